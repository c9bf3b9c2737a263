// Replacement for the data model's map from a device type's button mask index to a virtual key.
package com.mc.obmodel;

public class KeyDeviceTypeMap extends DataObject
{
	// DATA MEMBERS
	DeviceType m_deviceType;
	private int m_visualMaskIndex;
	private String m_keyVirtualID;

	// CTOR's
	KeyDeviceTypeMap()
	{
	}

	// IMPLEMENTATION
	public int getVisualMaskIndex()
	{
		return m_visualMaskIndex;
	}

	public String getKeyVirtualID()
	{
		return m_keyVirtualID;
	}
}
