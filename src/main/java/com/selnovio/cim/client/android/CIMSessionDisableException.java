/*
 * A checked exception with a no-argument and a message constructor; it adds no state of its own
 * beyond Exception.
 */
package com.selnovio.cim.client.android;

public class CIMSessionDisableException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public CIMSessionDisableException() {
		super();
	}
	
	public CIMSessionDisableException(String message)
	{
		super(message);
	}
}
