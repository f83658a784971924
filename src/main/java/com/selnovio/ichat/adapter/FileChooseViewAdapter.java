/*
 * Lists files and folders for a file picker: folders show an arrow and a folder icon, and files
 * show their size and an icon chosen by file name. The list is sorted only when
 * notifyDataSetChanged runs, in place and with FileAscComparator, so until the first such call
 * rows appear in the caller's order. Rows are not cached in a holder, and each bind looks up its
 * views again.
 */
package com.selnovio.ichat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnovio.ichat.R;
import com.selnovio.ichat.util.FileTypeIconBuilder;
import com.selnovio.ichat.util.FileUtil;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 
 * @title FileChooseViewAdapter.java
 * @description 选择文件的列表适配器
 */
public class FileChooseViewAdapter extends BaseAdapter {

	/** 上下文 */
	protected Context context;

	/** 列表的文件 */
	protected List<File> list;

	public FileChooseViewAdapter(Context c, List<File> l) {
		context = c;
		list = l;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public File getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public void notifyDataSetChanged() {
		// Sorting before the superclass call means the list view re-reads rows already in their
		// new order.
		Collections.sort(list, new FileAscComparator());
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View itemView, ViewGroup parent) {
		File f = getItem(position);

		if (itemView == null) {
			itemView = LayoutInflater.from(context).inflate(
					R.layout.item_filechoose, null);
		}

		((TextView) itemView.findViewById(R.id.fileName)).setText(f.getName());
		// 如果是文件夹
		if (f.isDirectory()) {
			// Both branches set the arrow and size visibility explicitly, because a recycled view
			// may still carry the other kind's settings.
			itemView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
			itemView.findViewById(R.id.fileSize).setVisibility(View.GONE);
			((ImageView) itemView.findViewById(R.id.fileIcon))
					.setImageResource(R.drawable.file_icon_folder);
		} else {
			itemView.findViewById(R.id.fileSize).setVisibility(View.VISIBLE);
			((TextView) itemView.findViewById(R.id.fileSize)).setText(FileUtil
					.getSizeName(f.length()));

			itemView.findViewById(R.id.arrow).setVisibility(View.GONE);

			((ImageView) itemView.findViewById(R.id.fileIcon)).setImageResource(FileTypeIconBuilder.create(context).getFileIcon(f.getName(), false));

		}

		return itemView;
	}

	public static class FileAscComparator implements Comparator<File> {

		@Override
		public int compare(File lhs, File rhs) {
			// Directories come before files, and each group is ordered by name ignoring case, so
			// "b" (folder) precedes "A.txt". An entry that is not a directory, such as a broken
			// link, sorts among the files.
			if ((lhs.isDirectory() && rhs.isDirectory())
					|| (!lhs.isDirectory() && !rhs.isDirectory())) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			} else {
				if (lhs.isDirectory() && !rhs.isDirectory()) {
					return -1;
				} else if (!lhs.isDirectory() && rhs.isDirectory()) {
					return 1;
				} else
					return 0;
			}
		}
	}
}
