package com.selnovio.ichat.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.selnovio.ichat.R;
import com.selnovio.ichat.app.Constant;

/**
 * A user's circle: a LoadMoreListView under a header with the cover picture, icon, tv_name and
 * tv_sign.
 */
public class MyCircleLoadMoreListView extends LoadMoreListView {
	private WebImageView cover;

	public MyCircleLoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View header = LayoutInflater.from(context).inflate(R.layout.layout_circle_listheader, this, false);
		cover = (WebImageView) header.findViewById(R.id.iv_bg_circle);
		addHeaderView(header, null, false);
	}

	/** bgpic is the cover's file key; with none, the default cover stays. */
	public void setHeaderImageBgByUrl(String bgpic) {
		cover.load(Constant.BuildIconUrl.getBgPicUrl(bgpic), R.drawable.profile_cover_background);
	}
}
