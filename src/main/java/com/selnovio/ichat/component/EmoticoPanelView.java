/*
 * Builds a key array of every emoticon key plus a trailing "DELETE" entry and serves it through an
 * inline adapter. A cell's grid position is its index in that array, so a tap reports
 * keys[position]. Each emoticon cell's image comes from MChatApplication.emoticonsIdMap, which the
 * application's onCreate fills from the same key array.
 */
package com.selnovio.ichat.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.selnovio.ichat.R;
import com.selnovio.ichat.app.MChatApplication;

/**
 * A grid of the emoticons (R.array.emoticoKeys) and a delete key; a tap reports the key, or
 * "DELETE".
 */
public class EmoticoPanelView extends GridView implements AdapterView.OnItemClickListener {

	public interface OnEmoticoSelectedListener {
		void onEmoticoSelected(String key);
	}

	private String[] keys;
	private OnEmoticoSelectedListener onEmoticoSelectedListener;

	public EmoticoPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		String[] emoticoKeys = getResources().getStringArray(R.array.emoticoKeys);
		// There is one slot more than the emoticons, for the delete key at the end. For example,
		// 20 keys give 21 cells, and the last is DELETE.
		keys = new String[emoticoKeys.length + 1];
		System.arraycopy(emoticoKeys, 0, keys, 0, emoticoKeys.length);
		keys[emoticoKeys.length] = "DELETE";
		// Seven cells per row, so 21 cells make three full rows.
		setNumColumns(7);
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return keys.length;
			}

			@Override
			public String getItem(int position) {
				return keys[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView view = (ImageView) convertView;
				// Only a new cell gets its size and padding; a recycled cell keeps them.
				if (view == null) {
					int size = getResources().getDimensionPixelSize(R.dimen.inputpanel_emotico_size);
					int padding = getResources().getDimensionPixelSize(R.dimen.inputpanel_emotico_padding);
					view = new ImageView(getContext());
					// Each cell is a square of the icon size plus padding on both sides. For
					// example, a 24px icon with 4px padding gives a 32px cell.
					view.setLayoutParams(new AbsListView.LayoutParams(size + 2 * padding, size + 2 * padding));
					view.setPadding(padding, padding, padding, padding);
				}
				// The image and description are set on every call, because a recycled cell may
				// have shown another key.
				if ("DELETE".equals(keys[position])) {
					view.setImageResource(R.drawable.delete_button);
					view.setContentDescription(getResources().getString(R.string.common_delete));
				} else {
					view.setImageResource(MChatApplication.emoticonsIdMap.get(keys[position]));
					// The description is the key itself, so an emoticon cell is announced by its
					// key.
					view.setContentDescription(keys[position]);
				}
				return view;
			}
		});
		setOnItemClickListener(this);
	}

	public void setOnEmoticoSelectedListener(OnEmoticoSelectedListener listener) {
		onEmoticoSelectedListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (onEmoticoSelectedListener != null) {
			// The delete cell sends "DELETE" and any other cell sends its emoticon key. The
			// listener is read at tap time.
			onEmoticoSelectedListener.onEmoticoSelected(keys[position]);
		}
	}
}
