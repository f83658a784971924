/*
 * Compares the last messages' createTime as longs, rhs against lhs to reverse the order;
 * non-numeric text throws NumberFormatException.
 */
package com.selnovio.ichat.util;

import com.selnovio.ichat.bean.ChatItem;

import java.util.Comparator;

/**
 * Conversations, newest last message first.
 */
public class MessageTimeDescComparator implements Comparator<ChatItem> {

	@Override
	public int compare(ChatItem lhs, ChatItem rhs) {
		return Long.compare(Long.parseLong(rhs.message.createTime), Long.parseLong(lhs.message.createTime));
	}
}
