// Stand-in for the Studio host's device model.
package com.mc.device.access.models;

import com.mc.common.ensemble.DeviceIF;
import com.mc.obmodel.Device;

public class DeviceModel {

	private final Device m_device;
	private final DeviceIF m_deviceIF;

	public DeviceModel(Device device, DeviceIF deviceIF) {
		m_device = device;
		m_deviceIF = deviceIF;
	}

	public Device getDevice() {
		return m_device;
	}

	public DeviceIF getDeviceIF() {
		return m_deviceIF;
	}
}
