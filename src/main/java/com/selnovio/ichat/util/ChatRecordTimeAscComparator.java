package com.selnovio.ichat.util;

import com.selnovio.ichat.bean.Message;

import java.util.Comparator;

/**
 * Chat records, oldest first, by their createTime in milliseconds.
 */
public class ChatRecordTimeAscComparator implements Comparator<Message> {

	@Override
	public int compare(Message lhs, Message rhs) {
		return Long.compare(Long.parseLong(lhs.createTime), Long.parseLong(rhs.createTime));
	}
}
