package com.mc.phonescout.common.ui;

import com.mc.device.access.DeviceAccessContext;
import com.mc.device.access.controllers.DeviceController;
import com.mc.device.access.views.device.panel.DevicePanel;
import com.mc.device.access.views.device.panel.DevicePanelFactory;

/**
 * This factory produces device panel instances from the PhoneScout type.
 * 
 */
public class PhonescoutDevicePanelFactory implements DevicePanelFactory {

	/**
	 * Create a new device panel.
	 * @param deviceController The device controller instance which controls the screen.
	 * @param context The {@link DeviceAccessContext} instance carries the DeviceAccess environment.
	 */
	public DevicePanel createDevicePanel(DeviceController deviceController, DeviceAccessContext context) {
		/* Create instance and load the device. */
		final PhonescoutDevicePanel result =  new PhonescoutDevicePanel(deviceController, context);
		// The panel is handed out with its device already loaded. Callers get a ready panel and
		// need not call loadDevice themselves.
		result.loadDevice();
		
		return result;
	}

}
