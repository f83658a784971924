package com.selnovio.ichat.util;

import com.selnovio.ichat.bean.Message;

/**
 * Turns a pushed message into the app's own message record.
 */
public class MessageUtil {

	/**
	 * The record keeps the pushed message's id as its gid, so every transform of one pushed
	 * message names the same stored row. A received message starts unread (status "0").
	 */
	public static Message transform(com.selnovio.cim.nio.mutual.Message message) {
		Message msg = new Message();
		msg.gid = message.getMid();
		msg.sender = message.getSender();
		msg.receiver = message.getReceiver();
		msg.content = message.getContent();
		msg.type = message.getType();
		msg.fileType = message.getFileType();
		msg.file = message.getFile();
		msg.createTime = String.valueOf(message.getTimestamp());
		msg.status = "0";
		return msg;
	}
}
