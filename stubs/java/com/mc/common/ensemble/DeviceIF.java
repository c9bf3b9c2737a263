// Stand-in for the Studio host's phone interface: only the members this project calls.
package com.mc.common.ensemble;

import com.mc.common.event.callback.IDeviceStatusEvent;
import com.mc.net.callback.INetMessageEvent;
import com.mc.netobjects.FastKey;
import com.mc.netobjects.PressKeys;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Device;

/**
 * One phone: its screen frames, key and touch input, lock and key routing.
 */
public interface DeviceIF {

	Device getDevice();

	int getDeviceID();

	DataAccess getDataAccess();

	/** The id of the newest screen frame. */
	int getVideoFrameID();

	ImageManager getImageManager();

	void sendFastKey(FastKey fastKey);

	void sendPressKeys(PressKeys pressKeys);

	boolean getFlipClosed();

	/** The name of an Orientation constant. */
	String getOrientationState();

	boolean getIsLockedPrimary();

	void addListener(IDeviceStatusEvent listener);

	KeyManager getKeyManager();

	void setKeyManager(KeyManager keyManager);

	boolean getIsPhoneScoutEnabled();

	boolean getIsAutoScoutEnabled();

	boolean getIsScoutInCameraMode();

	void setActivity();

	void addMessageListener(INetMessageEvent listener);
}
