package com.selnovio.ichat.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.selnovio.ichat.bean.Message;

/**
 * The chat's message list. Pulling it down while it shows its first row asks for the previous
 * (older) page; a touch on it is reported first, so the screen can collapse its input panel.
 */
public class ChatListView extends ListView {

	public static interface OnPreviouListener {
		public void onPreviou();
	}

	public static interface OnTouchDownListenter {
		public void onTouchDown();
	}

	public static interface OnMessageDeleteListenter {
		public void onDelete(Message msg);
	}

	OnPreviouListener    onPreviouListener;
	OnTouchDownListenter onTouchDownListenter;
	/** Where the current touch started; NaN when it did not start at the top of the list. */
	float                pullStartY = Float.NaN;
	/** Set while a previous page is being loaded, until previousComplete. */
	boolean              loadingPrevious = false;

	public ChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPreviouListener(OnPreviouListener listener) {
		onPreviouListener = listener;
	}

	public void setOnTouchDownListenter(OnTouchDownListenter listener) {
		onTouchDownListenter = listener;
	}

	/**
	 * Ends the pull, so the next one may ask for another page.
	 */
	public void previousComplete() {
		loadingPrevious = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// seen here rather than in onTouchEvent, which a row that takes the touch never calls
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (onTouchDownListenter != null) onTouchDownListenter.onTouchDown();
				pullStartY = canScrollVertically(-1) ? Float.NaN : ev.getY();
				break;
			case MotionEvent.ACTION_UP:
				// a downward drag longer than a tap, begun with the first row fully shown
				float pulled = ev.getY() - pullStartY;
				pullStartY = Float.NaN;
				if (pulled > ViewConfiguration.get(getContext()).getScaledTouchSlop() && !loadingPrevious
						&& onPreviouListener != null) {
					loadingPrevious = true;
					onPreviouListener.onPreviou();
				}
				break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
