// Stand-in for the Studio host's device model registry.
package com.mc.device.access;

import com.mc.device.access.models.DeviceModel;
import com.mc.obmodel.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * One model per device, holding the device's phone.
 */
public class DeviceModelManager {

	private final DeviceAccessContext m_context;
	private final Map<Device, DeviceModel> m_models = new HashMap<Device, DeviceModel>();

	public DeviceModelManager(DeviceAccessContext context) {
		m_context = context;
	}

	/** The device's model, or null for no device. */
	public synchronized DeviceModel getDevice(Device device) {
		if (device == null) {
			return null;
		}
		DeviceModel model = m_models.get(device);
		if (model == null) {
			model = new DeviceModel(device, m_context.getMainFrame().getEnsembleManager().getDeviceInterface(device));
			m_models.put(device, model);
		}
		return model;
	}

	/** Connects the model's phone; a virtual phone is ready as soon as its model exists. */
	public void loadDevice(DeviceModel model) {
	}
}
