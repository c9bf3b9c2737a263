// Stand-in for the phone's scout-mode command: start automatic scouting.
package com.mc.netobjects;

import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.net.NetMessage;

/** Scout-mode command for a phone. The phone interface has no entry for it, so sending only records it. */
public class PhoneScoutAutoStart extends NetMessage
{
	private int m_deviceID;
	private int m_graphID;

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
		Log.debug2("Net", "PhoneScoutAutoStart to device " + (deviceIF != null ? deviceIF.getDeviceID() : -1) + ": " + this);
	}

	@Override
	public String toString()
	{
		return "PhoneScoutAutoStart[deviceID=" + m_deviceID + ", graphID=" + m_graphID + "]";
	}
}
