// Stand-in for the phone's key press message: a sequence of keys and touches.
package com.mc.netobjects;

import java.util.ArrayList;
import java.util.List;

import com.mc.net.NetMessage;

/** Keys and touches to apply on a phone, in order (sent with DeviceIF.sendPressKeys). */
public class PressKeys extends NetMessage
{
	private final List<KeyData> m_keyData = new ArrayList<KeyData>();

	/** Appends a new, empty step and returns it. */
	public KeyData growKeyData()
	{
		KeyData keyData = new KeyData();
		m_keyData.add(keyData);
		return keyData;
	}

	/** The steps in the order they were added. */
	public KeyData[] getKeyData()
	{
		return m_keyData.toArray(new KeyData[m_keyData.size()]);
	}

	@Override
	public String toString()
	{
		return "PressKeys" + m_keyData;
	}
}
