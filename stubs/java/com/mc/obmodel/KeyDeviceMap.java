// Replacement for the data model's virtual key of a device.
package com.mc.obmodel;

public class KeyDeviceMap extends DataObject
{
	// DATA MEMBERS
	Device m_device;
	private String m_keyVirtualID;

	// CTOR's
	KeyDeviceMap()
	{
	}

	// IMPLEMENTATION
	public String getKeyVirtualID()
	{
		return m_keyVirtualID;
	}
}
