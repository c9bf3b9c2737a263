// Stand-in for the Studio host's key routing interface: only the members the device panel calls.
package com.mc.common.ensemble;

/**
 * Receives the key and touch input of a device panel. Touch coordinates are screen pixels.
 */
public interface KeyManager {

	void sendFastKey(String vkeyCode);

	void sendTouchDown(int x, int y, boolean shiftKeyDown);

	void sendTouchUp(int x, int y);
}
