// Stand-in for the phone's scout-mode commands: the part they share.
package com.mc.netobjects;

import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.net.NetMessage;

/** Scout-mode command for a phone. The phone interface has no entry for it, so sending only records it. */
public abstract class PhoneScoutCommand extends NetMessage
{
	protected int m_deviceID;
	protected int m_graphID;

	public void setDeviceID(int deviceID)
	{
		m_deviceID = deviceID;
	}

	public void setGraphID(int graphID)
	{
		m_graphID = graphID;
	}

	/** Fire and forget: no answer is awaited. */
	public void send(DeviceIF deviceIF)
	{
		Log.debug2("Net", getClass().getSimpleName() + " to device " + (deviceIF != null ? deviceIF.getDeviceID() : -1) + ": " + this);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[deviceID=" + m_deviceID + ", graphID=" + m_graphID + "]";
	}
}
