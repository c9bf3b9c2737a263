// Replacement for the data model's device: a phone of the customer, with its type and virtual keys.
package com.mc.obmodel;

public class Device extends DataObject
{
	// DATA MEMBERS
	private String m_name;
	private int m_jumperPosition;
	private boolean m_isDualDisplay;
	private DeviceType m_deviceType;

	// CTOR's
	Device()
	{
	}

	// IMPLEMENTATION
	public String getName()
	{
		return m_name;
	}

	public int getJumperPosition()
	{
		return m_jumperPosition;
	}

	public boolean getIsDualDisplay()
	{
		return m_isDualDisplay;
	}

	public DeviceType getDeviceType()
	{
		return m_deviceType;
	}

	public KeyDeviceMap[] getKeyDeviceMaps()
	{
		return m_dataAccess.select(KeyDeviceMap.class,k -> k.m_device==this);
	}

	/** The graphs on this device. */
	public Graph[] getGraphs()
	{
		return m_dataAccess.select(Graph.class,g -> g.getDevice()==this);
	}
}
