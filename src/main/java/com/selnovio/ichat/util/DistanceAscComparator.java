package com.selnovio.ichat.util;

import android.location.Location;

import com.selnovio.ichat.bean.Friend;
import com.selnovio.ichat.bean.User;

import java.util.Comparator;

/**
 * Friends, nearest to self first. A friend whose distance cannot be told (no coordinates on
 * either side) comes after every one whose distance can.
 */
public class DistanceAscComparator implements Comparator<Friend> {

	private final User self;

	public DistanceAscComparator(User self) {
		this.self = self;
	}

	@Override
	public int compare(Friend lhs, Friend rhs) {
		return Double.compare(distance(lhs), distance(rhs));
	}

	private double distance(User friend) {
		try {
			float[] results = new float[1];
			Location.distanceBetween(Double.parseDouble(self.latitude), Double.parseDouble(self.longitude),
					Double.parseDouble(friend.latitude), Double.parseDouble(friend.longitude), results);
			return results[0];
		} catch (RuntimeException e) {
			// null or malformed coordinates
			return Double.MAX_VALUE;
		}
	}
}
