// Stand-in for the Studio host's ensemble of phones: one virtual phone per device.
package com.mc.common.ensemble;

import com.mc.obmodel.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the phone of a device; the phone is made on the first request.
 */
public class EnsembleManager {

	private final Map<Device, VirtualPhone> m_phones = new HashMap<Device, VirtualPhone>();

	/**
	 * The device's phone, or null for no device.
	 */
	public synchronized DeviceIF getDeviceInterface(Device device) {
		if (device == null) {
			return null;
		}
		VirtualPhone phone = m_phones.get(device);
		if (phone == null) {
			phone = new VirtualPhone(device);
			m_phones.put(device, phone);
		}
		return phone;
	}
}
