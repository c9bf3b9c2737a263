// Stand-in for the server's request: does a device exist in a customer environment?
package com.mc.netobjects;

import com.mc.net.NetMessage;

/** Asks whether the device with the given MCD (jumper position) is set up in an environment. */
public class WebAdminDeviceRequest extends NetMessage
{
	private int m_deviceMCD;
	private int m_customerEnvironmentID;

	public void setDeviceMCD(int deviceMCD)
	{
		m_deviceMCD = deviceMCD;
	}

	public void setCustomerEnvironmentID(int customerEnvironmentID)
	{
		m_customerEnvironmentID = customerEnvironmentID;
	}

	int getDeviceMCD()
	{
		return m_deviceMCD;
	}

	int getCustomerEnvironmentID()
	{
		return m_customerEnvironmentID;
	}
}
