// Stand-in for the Studio host's device access context: the phones of the seeded devices.
package com.mc.device.access;

import com.mc.device.access.controllers.DeviceController;
import com.mc.device.access.models.DeviceModel;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Device;
import com.mc.studio.MainFrame;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one controller per device of the main frame's data access; each controller's model gives
 * the device's phone from the main frame's ensemble manager.
 */
public class DeviceAccessContext {

	private static DeviceAccessContext s_defaultContext;

	private final MainFrame m_mainFrame;
	private final DeviceModelManager m_deviceManager;
	private final Map<DeviceModel, DeviceController> m_controllers = new HashMap<DeviceModel, DeviceController>();

	/**
	 * A context for the host's main frame. With null, the newest open main frame is used.
	 */
	public DeviceAccessContext(MainFrame mainFrame) {
		m_mainFrame = mainFrame;
		m_deviceManager = new DeviceModelManager(this);
	}

	/**
	 * Makes a context for the host's main frame the default one.
	 */
	public static synchronized DeviceAccessContext createDefaultContext(MainFrame mainFrame) {
		s_defaultContext = new DeviceAccessContext(mainFrame);
		return s_defaultContext;
	}

	/** The default context; made on first use, for the newest open main frame, if the host made none. */
	public static synchronized DeviceAccessContext getDefaultContext() {
		if (s_defaultContext == null) {
			s_defaultContext = new DeviceAccessContext(null);
		}
		return s_defaultContext;
	}

	public MainFrame getMainFrame() {
		if (m_mainFrame != null) {
			return m_mainFrame;
		}
		MainFrame newest = null;
		for (Frame frame : Frame.getFrames()) {
			if ((frame instanceof MainFrame) && ((newest == null) || frame.isDisplayable() || !newest.isDisplayable())) {
				newest = (MainFrame) frame;
			}
		}
		return newest;
	}

	public DeviceModelManager getDeviceManager() {
		return m_deviceManager;
	}

	/** A controller for every device the main frame's data access tracks. */
	public Iterable<DeviceController> getDevices() {
		final List<DeviceController> result = new ArrayList<DeviceController>();
		for (DataObject device : getMainFrame().getDataAccess().getTrackingObjects(Device.class)) {
			result.add(retreiveController(m_deviceManager.getDevice((Device) device)));
		}
		return result;
	}

	public synchronized DeviceController retreiveController(DeviceModel model) {
		if (model == null) {
			return null;
		}
		DeviceController controller = m_controllers.get(model);
		if (controller == null) {
			controller = new DeviceController(model, this);
			m_controllers.put(model, controller);
		}
		return controller;
	}
}
