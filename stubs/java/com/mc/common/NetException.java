// Replacement for the Studio's network error type.
package com.mc.common;

/** A failed request to the server. */
public class NetException extends Exception
{
	public NetException(String message)
	{
		super(message);
	}

	public NetException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
