// Stand-in for the phone's scout-mode command: start scouting a graph.
package com.mc.netobjects;

import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.net.NetMessage;

/** Scout-mode command for a phone. The phone interface has no entry for it, so sending only records it. */
public class PhoneScoutStart extends NetMessage
{
	private int m_deviceID;
	private int m_graphID;
	private int m_nodeID;
	private boolean m_isVideoMode;

	public void setDeviceID(int deviceID)
	{
		m_deviceID = deviceID;
	}

	public void setGraphID(int graphID)
	{
		m_graphID = graphID;
	}

	public void setNodeID(int nodeID)
	{
		m_nodeID = nodeID;
	}

	public void setIsVideoMode(boolean isVideoMode)
	{
		m_isVideoMode = isVideoMode;
	}

	/** Fire and forget: no answer is awaited. */
	public void send(DeviceIF deviceIF)
	{
		Log.debug2("Net", "PhoneScoutStart to device " + (deviceIF != null ? deviceIF.getDeviceID() : -1) + ": " + this);
	}

	@Override
	public String toString()
	{
		return "PhoneScoutStart[deviceID=" + m_deviceID + ", graphID=" + m_graphID + ", nodeID=" + m_nodeID + ", isVideoMode=" + m_isVideoMode + "]";
	}
}
