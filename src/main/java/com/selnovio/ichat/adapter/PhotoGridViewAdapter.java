/*
 * Feeds photo thumbnails into a grid, where a null entry in the list renders the add-photo button.
 * Data is bound only when the parent is a CustomGridView whose measured() returns true. Otherwise
 * each call inflates a fresh, empty item without reading the list.
 */
package com.selnovio.ichat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selnovio.ichat.R;
import com.selnovio.ichat.bean.SNSImage;
import com.selnovio.ichat.component.CustomGridView;
import com.selnovio.ichat.component.WebImageView;

import java.util.List;

/**
 * 
 * @title PhotoGridViewAdapter.java
 */
public class PhotoGridViewAdapter extends BaseAdapter {

	/** 上下文 */
	protected Context context;

	/** 列表的照片 */
	protected List<SNSImage> list;

	public PhotoGridViewAdapter(Context c, List<SNSImage> l) {
		context = c;
		list = l;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public SNSImage getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int index, View itemView, ViewGroup parent) {

		// Before measurement the recycled view is ignored and nothing is loaded, so measuring
		// passes cost one inflate each and no image loads.
		if (parent instanceof CustomGridView) {
			if (((CustomGridView) parent).measured()) {
				SNSImage f = getItem(index);
				if (itemView == null) {
					itemView = LayoutInflater.from(context).inflate(
							R.layout.item_grid_photo, null);
				}
				// A null item draws the add-photo button, and anything else loads its local
				// thumbnail path.
				if (f == null) {
					((WebImageView) itemView.findViewById(R.id.photo))
							.setImageResource(R.drawable.addphoto_button);
				} else {
					((WebImageView) itemView.findViewById(R.id.photo))
							.loadLocale(f.thumbnail);
				}

			} else {
				itemView = LayoutInflater.from(context).inflate(
						R.layout.item_grid_photo, null);
			}

		} else {
			itemView = LayoutInflater.from(context).inflate(
					R.layout.item_grid_photo, null);
		}

		return itemView;
	}
}
