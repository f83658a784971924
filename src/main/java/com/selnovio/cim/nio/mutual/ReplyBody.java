/*
 * Serializable type that declares no fields, only its serial version.
 */
package com.selnovio.cim.nio.mutual;

import java.io.Serializable;

/**
 * 服务端的应答
 */
public class ReplyBody implements Serializable {

	private static final long serialVersionUID = 1L;
}
