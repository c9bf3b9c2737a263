// Stand-in for the Studio host's device controller.
package com.mc.device.access.controllers;

import com.mc.device.access.DeviceAccessContext;
import com.mc.device.access.models.DeviceModel;
import com.mc.device.access.views.device.panel.DevicePanel;
import com.mc.device.access.views.device.panel.DevicePanelFactory;

public class DeviceController {

	private final DeviceModel m_model;
	private final DeviceAccessContext m_context;

	public DeviceController(DeviceModel model, DeviceAccessContext context) {
		m_model = model;
		m_context = context;
	}

	public DeviceModel getModel() {
		return m_model;
	}

	/**
	 * The factory builds and loads the panel; the index picks a panel layout and is not used.
	 */
	public DevicePanel createDevicePanel(DevicePanelFactory factory, int index) {
		return factory.createDevicePanel(this, m_context);
	}
}
