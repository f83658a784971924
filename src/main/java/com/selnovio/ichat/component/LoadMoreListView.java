package com.selnovio.ichat.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.selnovio.ichat.R;

/**
 * A ListView that asks its listener for the next page when a scroll comes to rest at its end,
 * showing the loading footer until showMoreComplete.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onShowNextPage();
	}

	private OnRefreshListener onRefreshListener;
	private View footerProgress, footerHint;
	private boolean loadingMore = false;
	private boolean hasMore = true;

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View footer = LayoutInflater.from(context).inflate(R.layout.list_footer, this, false);
		footerProgress = footer.findViewById(R.id.footer_progressBar);
		footerHint = footer.findViewById(R.id.footer_hint);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/** Ends a next-page load; with hasMore false, scrolling to the end asks for no more pages. */
	public void showMoreComplete(boolean hasMore) {
		this.hasMore = hasMore;
		loadingMore = false;
		footerProgress.setVisibility(View.GONE);
		footerHint.setVisibility(View.GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && hasMore && !loadingMore && onRefreshListener != null
				&& getLastVisiblePosition() == getCount() - 1) {
			loadingMore = true;
			footerProgress.setVisibility(View.VISIBLE);
			footerHint.setVisibility(View.VISIBLE);
			onRefreshListener.onShowNextPage();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
