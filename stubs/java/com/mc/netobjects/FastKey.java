// Stand-in for the phone's single key message.
package com.mc.netobjects;

import com.mc.net.NetMessage;

/** One full key press, by virtual key id (sent with DeviceIF.sendFastKey). */
public class FastKey extends NetMessage
{
	private String m_keyCode;

	public void setKeyCode(String keyCode)
	{
		m_keyCode = keyCode;
	}

	public String getKeyCode()
	{
		return m_keyCode;
	}

	@Override
	public String toString()
	{
		return "FastKey[" + m_keyCode + "]";
	}
}
