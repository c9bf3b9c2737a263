// Stand-in for the Studio host's phone image state (flip and orientation).
package com.mc.common.ensemble;

import com.mc.common.device_bridge.Orientation;

public class PhoneImageState {

	private final boolean m_flipClosed;
	private final Orientation m_orientation;

	public PhoneImageState(boolean flipClosed, Orientation orientation) {
		m_flipClosed = flipClosed;
		m_orientation = orientation;
	}

	public Orientation getOrientation() {
		return m_orientation;
	}
}
