// Replacement for the Studio's device status callback.
package com.mc.common.event.callback;

import com.mc.common.ensemble.DeviceIF;
import com.mc.netobjects.DeviceUpdate;

/** Events a phone sends to its listeners. */
public interface IDeviceStatusEvent
{
	void eventDeviceDisplay(String text);

	void eventDeviceLockUpdate(DeviceIF device, boolean primaryLock, boolean testLock, boolean monitorLock,
		boolean fromWaitQueue, boolean isRecording);

	void eventStatusUpdate(DeviceUpdate update);
}
