package com.selnovio.ichat.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnovio.ichat.R;
import com.selnovio.ichat.app.Constant;
import com.selnovio.ichat.bean.Comment;
import com.selnovio.ichat.bean.Notice;

import java.util.List;

/**
 * The circle list: a LoadMoreListView whose pull down from the top asks for a refresh. It holds
 * two headers: the cover (cover picture and icon) and the notice remind, which shows the icons of
 * the newest notices' authors and the newest notice's text.
 */
public class CirclePullRefreshListView extends LoadMoreListView {

	public interface OnRefreshListener extends LoadMoreListView.OnRefreshListener {
		void onRefresh();
	}

	public interface OnScrollingListener {
		void onScrolling();
	}

	private static final int[] NOTIFY_ICONS = {R.id.sns_notify_firstimg, R.id.sns_notify_secondimg, R.id.sns_notify_lastimg};
	private OnRefreshListener onRefreshListener;
	private OnScrollingListener onScrollingListener;
	private View headerView, notifyView;
	private boolean refreshing = false;
	/** The current gesture started a refresh, so its scroll coming to rest asks for no next page. */
	private boolean pulled = false;
	private float downY = -1;

	public CirclePullRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerView = LayoutInflater.from(context).inflate(R.layout.layout_circle_listheader, this, false);
		addHeaderView(headerView, null, false);
		notifyView = LayoutInflater.from(context).inflate(R.layout.layout_notify_view, this, false);
		addHeaderView(notifyView, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		super.setOnRefreshListener(listener);
		onRefreshListener = listener;
	}

	public void setOnScrollingListener(OnScrollingListener listener) {
		onScrollingListener = listener;
	}

	/** A pull that starts at the top and goes down by more than 60dp asks for a refresh. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				boolean atTop = getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
				downY = atTop ? ev.getY() : -1;
				pulled = false;
				break;
			case MotionEvent.ACTION_UP:
				if (downY >= 0 && ev.getY() - downY > 60 * getResources().getDisplayMetrics().density
						&& !refreshing && onRefreshListener != null) {
					refreshing = true;
					pulled = true;
					onRefreshListener.onRefresh();
				}
				downY = -1;
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	public void refreshComplete() {
		refreshing = false;
	}

	public void showMoreComplete() {
		showMoreComplete(true);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL && onScrollingListener != null) {
			onScrollingListener.onScrolling();
		}
		if (!pulled) {
			super.onScrollStateChanged(view, scrollState);
		}
	}

	/** Takes the cover header away. */
	public void removeHeaderView() {
		removeHeaderView(headerView);
	}

	public void setHeaderImageBitmap(Bitmap bitmap) {
		((ImageView) headerView.findViewById(R.id.iv_bg_circle)).setImageBitmap(bitmap);
	}

	/** notices: the newest first; each one's content is a Comment as JSON. */
	public void showMessageRemind(List<Notice> notices) {
		View remind = notifyView.findViewById(R.id.sns_message_remind);
		if (notices == null || notices.isEmpty()) {
			remind.setVisibility(View.GONE);
			return;
		}
		remind.setVisibility(View.VISIBLE);
		for (int i = 0; i < NOTIFY_ICONS.length; i++) {
			WebImageView icon = (WebImageView) notifyView.findViewById(NOTIFY_ICONS[i]);
			if (i < notices.size()) {
				Comment comment = JSON.parseObject(notices.get(i).content, Comment.class);
				icon.setVisibility(View.VISIBLE);
				icon.load(Constant.BuildIconUrl.getUserIconUrlByAccount(comment.account));
			} else {
				icon.setVisibility(View.GONE);
			}
		}
		Comment newest = JSON.parseObject(notices.get(0).content, Comment.class);
		JSONObject json = JSON.parseObject(newest.content);
		((TextView) notifyView.findViewById(R.id.new_msg_count_label)).setText(json.getString("name") + ": " + json.getString("content"));
	}
}
