// Stand-in for the phone's key pattern message.
package com.mc.netobjects;

import java.util.ArrayList;
import java.util.List;

import com.mc.net.NetMessage;

/** The key patterns of a device type. */
public class SetKeyPattern extends NetMessage
{
	private final List<KeyPattern> m_keyPatterns = new ArrayList<KeyPattern>();

	/** Appends a new, empty pattern and returns it. */
	public KeyPattern growKeyPattern()
	{
		KeyPattern pattern = new KeyPattern();
		m_keyPatterns.add(pattern);
		return pattern;
	}

	public KeyPattern[] getKeyPattern()
	{
		return m_keyPatterns.toArray(new KeyPattern[m_keyPatterns.size()]);
	}
}
