/*
 * A checked exception with an optional message; its explicit Serializable declaration adds
 * nothing, since Throwable already implements Serializable.
 */
package com.selnovio.cim.client.android;

import java.io.Serializable;

/**
 * 向已关闭的会话写入数据异常
 */
public class WriteToClosedSessionException extends Exception implements
		Serializable {

	private static final long serialVersionUID = 1L;

	public WriteToClosedSessionException() {
		super();
	}

	public WriteToClosedSessionException(String message) {
		super(message);
	}
}
