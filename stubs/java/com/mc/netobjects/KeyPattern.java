// Stand-in for one entry of a SetKeyPattern message.
package com.mc.netobjects;

/** A key pattern of a device type: key mode, virtual key and pattern text. */
public class KeyPattern
{
	private int m_keyModeID;
	private String m_keyVirtualID;
	private String m_pattern;

	KeyPattern()
	{
	}

	public void setKeyModeID(int keyModeID)
	{
		m_keyModeID = keyModeID;
	}

	public void setKeyVirtualID(String keyVirtualID)
	{
		m_keyVirtualID = keyVirtualID;
	}

	public void setPattern(String pattern)
	{
		m_pattern = pattern;
	}
}
