/*
 * A checked exception with a no-argument and a message constructor; it holds nothing beyond what
 * Exception already stores.
 */
package com.selnovio.cim.client.android;

/**
 * 网络不可用异常
 */
public class NetWorkDisableException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public NetWorkDisableException()
	{
		super();
	}
	
	public NetWorkDisableException(String message)
	{
		super(message);
	}
}
