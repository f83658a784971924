/*
 * Shows comments as list rows, sorted once in the constructor with PublishTimeAscComparator and
 * capped at counts rows (10 unless setCounts changes it). Each row parses the comment's content as
 * JSON to get the name, the text and, for replies, the reply target. The avatar and the time come
 * from the comment's own account and timestamp fields. Rows reuse a ViewHolder kept in the view's
 * tag.
 */
package com.selnovio.ichat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnovio.ichat.R;
import com.selnovio.ichat.app.Constant;
import com.selnovio.ichat.bean.Comment;
import com.selnovio.ichat.component.WebImageView;
import com.selnovio.ichat.util.AppTools;
import com.selnovio.ichat.util.PublishTimeAscComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomCommentListAdapter extends BaseAdapter {

	private static class ViewHolder {
		WebImageView icon;
		TextView name;
		TextView time;
		TextView content;
		TextView reply;
		TextView replyName;
		View line;
	}

	/** 上下文 */
	protected Context context;
	/** 数据源 */
	protected List<Comment> list;

	/**
	 * Upper bound on rows shown: with 25 comments and counts 10, getCount returns 10, while
	 * getItem can still reach all 25.
	 */
	private int counts = 10;

	public CustomCommentListAdapter(Context c, List<Comment> l) {
		context = c;
		// A null source becomes an empty list, so getCount returns 0 instead of throwing.
		if (l == null) {
			list = new ArrayList<Comment>();
		} else {
			list = l;
		}
		// Sorts the given list in place, so the caller's list is reordered too; only the
		// constructor sorts, so items added later are not re-sorted.
		Collections.sort(list, new PublishTimeAscComparator());
	}

	@Override
	public int getCount() {
		return list.size() > counts ? counts : list.size();
	}

	/**
	 * 设置需要显示的条数
	 * 
	 * @param counts
	 */
	public void setCounts(int counts) {
		this.counts = counts;
	}

	@Override
	public Comment getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int index, View commentItemView, ViewGroup parent) {

		Comment comment = getItem(index);
		JSONObject conObj = JSON.parseObject(comment.content);
		ViewHolder vh = null;
		if (commentItemView == null) {
			commentItemView = LayoutInflater.from(context).inflate(
					R.layout.item_circle_message, null);

			vh = new ViewHolder();
			vh.name = (TextView) commentItemView.findViewById(R.id.name);
			vh.reply = (TextView) commentItemView.findViewById(R.id.reply);
			vh.replyName = (TextView) commentItemView
					.findViewById(R.id.replyName);
			vh.icon = (WebImageView) commentItemView.findViewById(R.id.icon);
			vh.content = (TextView) commentItemView.findViewById(R.id.content);
			vh.time = (TextView) commentItemView.findViewById(R.id.time);

			vh.line = commentItemView.findViewById(R.id.view1);

			// Keeping the holder as the tag lets recycled rows skip the findViewById lookups.
			commentItemView.setTag(vh);
		} else {
			vh = (ViewHolder) commentItemView.getTag();
		}

		vh.icon.load(Constant.BuildIconUrl
				.getUserIconUrlByAccount(comment.account),
				R.drawable.icon_head_default);

		vh.name.setText(conObj.getString("name"));
		vh.content.setText(conObj.getString("content"));
		vh.time.setText(AppTools.howTimeAgo(context,
				Long.valueOf(comment.timestamp)));

		// 回复
		if ("1".equals(comment.type)) {
			// Type "1" marks a reply, which shows the reply label and the replyName from the JSON;
			// any other type hides both, also clearing state left on a recycled row.
			vh.reply.setVisibility(View.VISIBLE);
			vh.replyName.setVisibility(View.VISIBLE);

			vh.replyName.setText(conObj.getString("replyName"));
		} else {// 评论
			vh.reply.setVisibility(View.GONE);
			vh.replyName.setVisibility(View.GONE);
		}

		// The last shown row has no divider, also when more than counts items exist.
		if (index == getCount() - 1) {
			vh.line.setVisibility(View.INVISIBLE);
		} else {
			vh.line.setVisibility(View.VISIBLE);
		}

		return commentItemView;
	}

}
