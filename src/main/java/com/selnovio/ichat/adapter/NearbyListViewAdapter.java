/*
 * Shows nearby users with avatar, name, gender icon, distance and location. The current user is
 * read once in the constructor and shared by two steps: notifyDataSetChanged sorts the list in
 * place with a DistanceAscComparator built from that user, and getView computes each distance from
 * that user's coordinates to the friend's. Rows are not cached in a holder, so each bind looks up
 * its views again.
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
import com.selnovio.ichat.app.Constant;
import com.selnovio.ichat.bean.Friend;
import com.selnovio.ichat.bean.User;
import com.selnovio.ichat.component.WebImageView;
import com.selnovio.ichat.db.UserDBManager;
import com.selnovio.ichat.util.AppTools;
import com.selnovio.ichat.util.DistanceAscComparator;
import com.selnovio.ichat.util.StringUtils;

import java.util.Collections;
import java.util.List;

public class NearbyListViewAdapter extends BaseAdapter {

	/** 上下文 */
	protected Context context;
	/** 数据源 */
	protected List<Friend> list;

	User self;

	public NearbyListViewAdapter(Context c, List<Friend> l) {

		context = c;
		list = l;

		// This snapshot is reused for every sort and distance, so the adapter keeps using it until
		// it is rebuilt.
		self = UserDBManager.getManager().getCurrentUser();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Friend getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public void notifyDataSetChanged() {
		Collections.sort(list, new DistanceAscComparator(self));
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int index, View friendItemView, ViewGroup parent) {

		Friend friend = getItem(index);

		if (friendItemView == null) {
			friendItemView = LayoutInflater.from(context).inflate(
					R.layout.item_nearby_user, null);

		}

		((WebImageView) friendItemView.findViewById(R.id.child_item_head))
				.load(Constant.BuildIconUrl.geIconUrl(friend.icon),
						R.drawable.icon_head_default);

		((TextView) friendItemView.findViewById(R.id.username))
				.setText(friend.name);

		ImageView imgGender = (ImageView) friendItemView
				.findViewById(R.id.imgGender);
		// "男" selects the man icon, any other non-empty value the woman icon, and an empty value
		// hides the icon.
		if (StringUtils.isNotEmpty(friend.sex)) {
			imgGender.setVisibility(View.VISIBLE);
			if (friend.sex.equals("男")) {
				imgGender.setImageDrawable(context.getResources().getDrawable(
						R.drawable.widget_gender_man));
			} else {
				imgGender.setImageDrawable(context.getResources().getDrawable(
						R.drawable.widget_gender_woman));
			}
		} else {
			imgGender.setVisibility(View.GONE);
		}

		// Only the current user's coordinates are checked for null. The friend's longitude and
		// latitude must hold numeric text, because Double.parseDouble throws otherwise.
		if ((self.longitude != null) && (self.latitude != null)) {
			((TextView) friendItemView.findViewById(R.id.distance))
					.setText(AppTools.transformDistance(
							Double.parseDouble(self.longitude),
							Double.parseDouble(self.latitude),
							Double.parseDouble(friend.longitude),
							Double.parseDouble(friend.latitude)));
		} else {
			((TextView) friendItemView.findViewById(R.id.distance))
					.setText(R.string.tip_unknow_distance);
		}
		
		((TextView) friendItemView.findViewById(R.id.location))
		.setText(friend.location);

		return friendItemView;
	}

}
