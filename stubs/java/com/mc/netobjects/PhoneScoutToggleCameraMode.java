// Stand-in for the phone's scout-mode command: switch camera mode.
package com.mc.netobjects;

import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.net.NetMessage;

/** Scout-mode command for a phone. The phone interface has no entry for it, so sending only records it. */
public class PhoneScoutToggleCameraMode extends NetMessage
{
	private int m_deviceID;
	private boolean m_isCameraMode;

	public void setDeviceID(int deviceID)
	{
		m_deviceID = deviceID;
	}

	public void setIsCameraMode(boolean isCameraMode)
	{
		m_isCameraMode = isCameraMode;
	}

	/** Fire and forget: no answer is awaited. */
	public void send(DeviceIF deviceIF)
	{
		Log.debug2("Net", "PhoneScoutToggleCameraMode to device " + (deviceIF != null ? deviceIF.getDeviceID() : -1) + ": " + this);
	}

	@Override
	public String toString()
	{
		return "PhoneScoutToggleCameraMode[deviceID=" + m_deviceID + ", isCameraMode=" + m_isCameraMode + "]";
	}
}
