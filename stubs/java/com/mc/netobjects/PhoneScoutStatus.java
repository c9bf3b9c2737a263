// Stand-in for a phone's scout-mode status message.
package com.mc.netobjects;

import com.mc.net.NetMessage;

/** Scout-mode state of a phone. */
public class PhoneScoutStatus extends NetMessage
{
	private final int m_deviceID;
	private final boolean m_isEnabled;
	private final boolean m_isSettled;
	private final boolean m_isCameraMode;

	PhoneScoutStatus(int deviceID, boolean isEnabled, boolean isSettled, boolean isCameraMode)
	{
		m_deviceID = deviceID;
		m_isEnabled = isEnabled;
		m_isSettled = isSettled;
		m_isCameraMode = isCameraMode;
	}

	/** The message as this type, or null for null or another type. */
	public static PhoneScoutStatus factory(NetMessage message)
	{
		return message instanceof PhoneScoutStatus ? (PhoneScoutStatus) message : null;
	}

	public int getDeviceID()
	{
		return m_deviceID;
	}

	public boolean getIsEnabled()
	{
		return m_isEnabled;
	}

	public boolean getIsSettled()
	{
		return m_isSettled;
	}

	public boolean getIsCameraMode()
	{
		return m_isCameraMode;
	}
}
