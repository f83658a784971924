/*
 * Renders the user's own posts as a timeline. Each row shows the text from the content JSON, the
 * first thumbnail with a total image count, and a month/day label. Rows compare their date with
 * both neighbours: the label is hidden when the previous post has the same day, and the bottom
 * padding and connecting line depend on the next post. Grouping therefore only merges same-day
 * posts that sit next to each other in the list.
 */
package com.selnovio.ichat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.selnovio.ichat.R;
import com.selnovio.ichat.bean.Article;
import com.selnovio.ichat.bean.SNSImage;
import com.selnovio.ichat.bean.User;
import com.selnovio.ichat.component.SNSImageView;
import com.selnovio.ichat.db.UserDBManager;
import com.selnovio.ichat.util.AppTools;
import com.selnovio.ichat.util.StringUtils;

import java.util.List;

public class MyCircleListViewAdapter extends BaseAdapter {

	private static class ViewHolder {
		SNSImageView singleImageView; // 独占一行的大图
		LinearLayout rootImageViewPanel; // 如果图片数量比较多，装N个imgaeview的容器
		 // (默认顶级容器，是线性布局，装一行imageview)
		LinearLayout liContainer;
		TextView text; // 文字内容
		TextView tvImageNums;
		TextView month;
		TextView day;
		
		RelativeLayout childContainer;
	}

	/** 上下文 */
	protected Context context;
	/** 数据源 */
	protected List<Article> list;
	
	User self;

	public MyCircleListViewAdapter(Context c, List<Article> l) {

		context = c;
		list = l;
		
		self = UserDBManager.getManager().getCurrentUser();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Article getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int index, View itemView, ViewGroup parent) {

		Article article = getItem(index);

		ViewHolder vh = null;
		if (itemView == null) {
			itemView = LayoutInflater.from(context).inflate(
					R.layout.sns_myarticle_item, null);

			vh = new ViewHolder();
			vh.day = (TextView) itemView.findViewById(R.id.day);
			vh.text = (TextView) itemView.findViewById(R.id.text);
			vh.month = (TextView) itemView.findViewById(R.id.month);
			vh.singleImageView = (SNSImageView) itemView
					.findViewById(R.id.singleImageView);
			vh.rootImageViewPanel = (LinearLayout) itemView
					.findViewById(R.id.rootImageViewPanel);
			vh.liContainer = (LinearLayout) itemView
					.findViewById(R.id.li_container);
			vh.tvImageNums = (TextView) itemView.findViewById(R.id.tv_img);
			vh.childContainer = (RelativeLayout) itemView.findViewById(R.id.relativeLayout1);

			itemView.setTag(vh);
		}
		else {
			vh = (ViewHolder)itemView.getTag();
		}
		
		JSONObject conObj = JSON.parseObject(article.content);

		// Empty post text hides the text view, so a row with only images has no blank line.
		if (StringUtils.isNotEmpty(conObj.getString("content"))) {
			vh.text.setVisibility(View.VISIBLE);
			vh.text.setText(conObj.getString("content"));
		} else {
			vh.text.setVisibility(View.GONE);
		}

		// 设置图片
		List<SNSImage> snsImages = null;
		// The thumbnail field is a JSON array of SNSImage. Only the first image is drawn, in
		// singleImageView, and rootImageViewPanel stays hidden in both branches. The label gives
		// the total, e.g. "(共3张)" for three images.
		if (!StringUtils.isEmpty(article.thumbnail)) {
			snsImages = JSON.parseObject(
					article.thumbnail,
					new TypeReference<List<SNSImage>>() {
					}.getType());

			vh.tvImageNums.setVisibility(View.VISIBLE);
			vh.tvImageNums.setText("(共" + snsImages.size() + "张)");
			vh.singleImageView.setVisibility(View.VISIBLE);
			vh.singleImageView.display(article, snsImages.get(0));
			vh.rootImageViewPanel.setVisibility(View.GONE);
			vh.liContainer.setVisibility(View.VISIBLE);
		} else {
			vh.liContainer.setVisibility(View.GONE);
			vh.tvImageNums.setVisibility(View.GONE);
			vh.rootImageViewPanel.setVisibility(View.GONE);
			vh.singleImageView.setVisibility(View.GONE);
		}

		// Month and day are built the same way for this row and its neighbours, so comparing the
		// joined strings tells whether two posts share a calendar day.
		String month = String.valueOf(AppTools.getMonth(Long
				.valueOf(article.timestamp)))
				+ "月";
		String day = AppTools.getDay(Long.valueOf(article.timestamp));

		vh.month.setText(month);
		vh.day.setText(day);

		// The first row always shows its date. Later rows hide it when the previous post has the
		// same day, using INVISIBLE so the space stays and the text stays aligned. For days 5, 5,
		// 4 the second row hides its date.
		if (index == 0) {
			vh.month.setVisibility(View.VISIBLE);
			vh.day.setVisibility(View.VISIBLE);

		} else {
			String m = String.valueOf(AppTools.getMonth(Long
					.valueOf(list.get(index - 1).timestamp)))
					+ "月";
			String d = AppTools.getDay(Long.valueOf(list.get(index - 1).timestamp));

			if ((month + day).equals((m + d))) {
				vh.month.setVisibility(View.INVISIBLE);
				vh.day.setVisibility(View.INVISIBLE);
			} else {
				vh.month.setVisibility(View.VISIBLE);
				vh.day.setVisibility(View.VISIBLE);
			}
		}
		
		// A different day on the next row adds the my_circle_item_margin bottom padding and hides
		// the line. The same day removes the padding and shows the line. The last row gets
		// neither. Padding is always reset because recycled views keep it. For days 5, 5, 4: row 0
		// shows the line, row 1 gets padding, and row 2 gets no line.
		if (index < list.size()-1) {
			String m = String.valueOf(AppTools.getMonth(Long
					.valueOf(list.get(index + 1).timestamp)))
					+ "月";
			String d = AppTools.getDay(Long.valueOf(list.get(index + 1).timestamp));

			if (!(month + day).equals((m + d))) {
				itemView.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.my_circle_item_margin));
				itemView.findViewById(R.id.line).setVisibility(View.GONE);
			}
			else {
				itemView.setPadding(0, 0, 0, 0);
				itemView.findViewById(R.id.line).setVisibility(View.VISIBLE);
			}
		} else {
			itemView.setPadding(0, 0, 0, 0);
			itemView.findViewById(R.id.line).setVisibility(View.GONE);
		}

		return itemView;
	}

}
