package com.selnovio.ichat.util;

import com.selnovio.ichat.bean.Comment;

import java.util.Comparator;

/**
 * Comments, earliest published first, by their timestamp in milliseconds.
 */
public class PublishTimeAscComparator implements Comparator<Comment> {

	@Override
	public int compare(Comment lhs, Comment rhs) {
		return Long.compare(Long.parseLong(lhs.timestamp), Long.parseLong(rhs.timestamp));
	}
}
