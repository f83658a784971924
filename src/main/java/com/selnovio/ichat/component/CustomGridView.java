package com.selnovio.ichat.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that tells its adapter whether its first measure is done, so rows asked for while
 * measuring need not load their images.
 */
public class CustomGridView extends GridView {
	private boolean measured = false;

	public CustomGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measured = true;
	}

	public boolean measured() {
		return measured;
	}
}
