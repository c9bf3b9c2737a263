// Stand-in for the server's answer to a WebAdminDeviceRequest.
package com.mc.netobjects;

import com.mc.net.NetMessage;

/** Whether the request succeeded and, if so, whether the device exists. */
public class WebAdminDeviceResponse extends NetMessage
{
	private final boolean m_isSuccessful;
	private final String m_errorMessage;
	private final boolean m_deviceExists;

	WebAdminDeviceResponse(boolean isSuccessful, String errorMessage, boolean deviceExists)
	{
		m_isSuccessful = isSuccessful;
		m_errorMessage = errorMessage;
		m_deviceExists = deviceExists;
	}

	/** The message as this type, or null for null or another type. */
	public static WebAdminDeviceResponse factory(NetMessage message)
	{
		return message instanceof WebAdminDeviceResponse ? (WebAdminDeviceResponse) message : null;
	}

	public boolean getIsSuccessful()
	{
		return m_isSuccessful;
	}

	public String getErrorMessage()
	{
		return m_errorMessage;
	}

	public boolean getDeviceExists()
	{
		return m_deviceExists;
	}
}
