// Stand-in for a phone's scout-mode status message.
package com.mc.netobjects;

import com.mc.net.NetMessage;

/** Scout-mode state of a phone. The stand-in phone never enters scout mode, so none is ever sent. */
public class PhoneScoutStatus extends NetMessage
{
	private int m_deviceID;
	private boolean m_isEnabled;
	private boolean m_isSettled;
	private boolean m_isCameraMode;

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
