// Replacement for the Studio's phone orientation type.
package com.mc.common.device_bridge;

/** Phone orientations. The net id is the position, so {@code values()[getNetID()]} gives the constant back. */
public enum Orientation
{
	OPEN, LEFT, RIGHT, CLOSED_VERTICAL;

	public int getNetID()
	{
		return ordinal();
	}
}
