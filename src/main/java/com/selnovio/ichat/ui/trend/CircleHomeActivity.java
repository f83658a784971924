package com.selnovio.ichat.ui.trend;

/**
 * A friend's circle, the friend given as the extra "friend".
 */
public class CircleHomeActivity extends BaseCircleHomeActivity {
}
