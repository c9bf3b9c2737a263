// Stand-in for the Studio host's device panel factory.
package com.mc.device.access.views.device.panel;

import com.mc.device.access.DeviceAccessContext;
import com.mc.device.access.controllers.DeviceController;

public interface DevicePanelFactory {

	DevicePanel createDevicePanel(DeviceController deviceController, DeviceAccessContext context);
}
