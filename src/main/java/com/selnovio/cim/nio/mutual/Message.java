/*
 * Plain serializable holder for one pushed message: eight fields, each read and written only
 * through its own getter and setter with no checks. Any string field may be null, and timestamp is
 * 0 until set.
 */
package com.selnovio.cim.nio.mutual;

import java.io.Serializable;

/**
 * 推送的消息
 */
public class Message implements Serializable {

	/**
	 * Fixed at 1, so Java serialization uses this value instead of deriving a version from the
	 * class shape.
	 */
	private static final long serialVersionUID = 1L;

	private String mid;
	private String type;
	private String content;
	private String file;
	private String fileType;
	private String sender;
	private String receiver;
	/**
	 * A primitive, so it is 0 rather than null when never set; this class fixes no unit for it.
	 */
	private long timestamp;

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
