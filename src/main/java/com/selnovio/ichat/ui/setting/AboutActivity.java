package com.selnovio.ichat.ui.setting;

import android.os.Bundle;
import android.widget.TextView;

import com.selnovio.ichat.R;
import com.selnovio.ichat.ui.base.CommonBaseActivity;

/**
 * Opens with its title only: the screen itself is another part of the program.
 */
public class AboutActivity extends CommonBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView title = new TextView(this);
		title.setText(R.string.about_title);
		setContentView(title);
	}
}
