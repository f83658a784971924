/*
 * Serializable type that declares no fields, only its serial version.
 */
package com.selnovio.cim.nio.mutual;

import java.io.Serializable;

/**
 * 客户端发送的请求
 */
public class SentBody implements Serializable {

	private static final long serialVersionUID = 1L;
}
