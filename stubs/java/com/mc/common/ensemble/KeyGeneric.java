// Stand-in for the Studio host's key manager that sends input to a phone.
package com.mc.common.ensemble;

import com.mc.obmodel.Device;

import java.awt.Point;

/**
 * The phone's own key manager. Subclasses override the send methods to watch or replace the input;
 * only the base sendFastKey, sendKeyboardDown and sendTouchUp methods change the phone.
 * sendKeyboardDownAndUp goes through the overridable sendKeyboardDown and sendKeyboardUp, so a
 * subclass sees each key once.
 */
public class KeyGeneric implements KeyManager {

	private final DeviceIF m_deviceIF;
	private Point m_touchDown;

	/** The device is the phone's own (deviceIF.getDevice()). */
	public KeyGeneric(DeviceIF deviceIF, Device device) {
		m_deviceIF = deviceIF;
	}

	@Override
	public void sendFastKey(String vkeyCode) {
		phoneKey(vkeyCode);
	}

	public void sendKeyboardDown(String vkeyCode) {
		phoneKey(vkeyCode);
	}

	/**
	 * The phone acts on key down, so a release changes nothing.
	 */
	public void sendKeyboardUp(String vkeyCode) {
	}

	public void sendKeyboardDownAndUp(String vkeyCode) {
		this.sendKeyboardDown(vkeyCode);
		this.sendKeyboardUp(vkeyCode);
	}

	@Override
	public synchronized void sendTouchDown(int x, int y, boolean shiftKeyDown) {
		m_touchDown = new Point(x, y);
	}

	/**
	 * The touch lands where it went down; a release far from there is a drag.
	 */
	@Override
	public synchronized void sendTouchUp(int x, int y) {
		final Point down = (m_touchDown != null) ? m_touchDown : new Point(x, y);
		m_touchDown = null;
		if (m_deviceIF instanceof VirtualPhone) {
			((VirtualPhone) m_deviceIF).touch(down, new Point(x, y));
		}
	}

	public synchronized void sendTouchUp() {
		final Point down = m_touchDown;
		m_touchDown = null;
		if ((down != null) && (m_deviceIF instanceof VirtualPhone)) {
			((VirtualPhone) m_deviceIF).touch(down, down);
		}
	}

	private void phoneKey(String vkeyCode) {
		if (m_deviceIF instanceof VirtualPhone) {
			((VirtualPhone) m_deviceIF).pressKey(vkeyCode);
		}
	}
}
