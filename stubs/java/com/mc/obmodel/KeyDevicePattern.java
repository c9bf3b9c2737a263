// Replacement for the data model's key pattern of a device type (key mode, virtual key, pattern).
package com.mc.obmodel;

public class KeyDevicePattern extends DataObject
{
	// DATA MEMBERS
	DeviceType m_deviceType;
	private int m_keyModeID;
	private String m_keyVirtualID;
	private String m_pattern;

	// CTOR's
	KeyDevicePattern()
	{
	}

	// IMPLEMENTATION
	public int getKeyModeID()
	{
		return m_keyModeID;
	}

	public String getKeyVirtualID()
	{
		return m_keyVirtualID;
	}

	public String getPattern()
	{
		return m_pattern;
	}
}
