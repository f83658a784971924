/*
 * Builds one EmoticonsTextView row per comment by parsing the comment's JSON content, and keeps
 * the held list and the rows in step. setCommentList replaces both, and appendComment adds to
 * both. A tap on a row hands the listener this view and that row's Comment.
 */
package com.selnovio.ichat.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnovio.ichat.R;
import com.selnovio.ichat.bean.Comment;

import java.util.ArrayList;
import java.util.List;

/**
 * An article's comments, one line each ("name: text", or "name → replyName: text" for a reply),
 * laid out in place so it can sit inside a list row.
 */
public class CommentListView extends LinearLayout {

	public interface OnCommentItemClickListener {
		void onCommentClick(CommentListView commentListView, Comment comment);
	}

	private List<Comment> list;
	private OnCommentItemClickListener onItemClickListener;

	public CommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setOnItemClickListener(OnCommentItemClickListener listener) {
		onItemClickListener = listener;
	}

	/** The list is kept, so an appended comment joins it. */
	public void setCommentList(List<Comment> commentList) {
		// A null list becomes an empty one, so appendComment always has something to add to.
		list = commentList == null ? new ArrayList<Comment>() : commentList;
		// Old rows are cleared first, so a second call replaces the rows rather than stacking
		// them.
		removeAllViews();
		for (Comment comment : list) {
			addRow(comment);
		}
	}

	public void appendComment(Comment comment) {
		// appendComment before any setCommentList starts a fresh list.
		if (list == null) {
			list = new ArrayList<Comment>();
		}
		list.add(comment);
		addRow(comment);
	}

	private void addRow(final Comment comment) {
		JSONObject json = JSON.parseObject(comment.content);
		// String.valueOf turns a missing name into the text "null" instead of failing in the
		// builder.
		StringBuilder text = new StringBuilder(String.valueOf(json.getString("name")));
		// Type "1" marks a reply. For example, name A, replyName B and content hi give "A → B:
		// hi".
		if ("1".equals(comment.type)) {
			text.append(" → ").append(json.getString("replyName"));
		}
		text.append(": ").append(json.getString("content"));
		TextView row = new EmoticonsTextView(getContext());
		row.setText(text);
		row.setTextColor(getResources().getColor(R.color.txt_comment_content));
		// The padding is in raw pixels, not dp.
		row.setPadding(0, 4, 0, 4);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at tap time, so one set after the rows exist still hears
				// taps.
				if (onItemClickListener != null) {
					onItemClickListener.onCommentClick(CommentListView.this, comment);
				}
			}
		});
		addView(row);
	}
}
