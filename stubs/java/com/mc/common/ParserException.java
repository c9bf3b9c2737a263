// Replacement for the Studio's parse error type, thrown by DataNode.fromXML.
package com.mc.common;

/** Text that cannot be parsed. */
public class ParserException extends Exception
{
	public ParserException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
