// Stand-in for the Studio host's device panel: holds the phone pane of one device.
package com.mc.device.access.views.device.panel;

import com.mc.device.access.DeviceAccessContext;
import com.mc.device.access.controllers.DeviceController;
import com.mc.device.access.views.console.DeviceConsolePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * The pane is built by loadDevice, not by the constructor, so subclasses can prepare it first.
 */
public class DevicePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	protected final DeviceController m_deviceController;
	protected final DeviceAccessContext m_context;
	protected final DeviceConsolePanel m_consolePanel;
	private DeviceOuterPane m_outerPane;

	public DevicePanel(DeviceController deviceController, DeviceAccessContext context) {
		super(new BorderLayout());
		m_deviceController = deviceController;
		m_context = context;
		m_consolePanel = null;
	}

	public void loadDevice() {
		if (m_outerPane != null) {
			remove(m_outerPane);
		}
		m_outerPane = createDeviceOuterPanel(m_consolePanel);
		add(m_outerPane, BorderLayout.CENTER);
		revalidate();
	}

	protected DeviceOuterPane createDeviceOuterPanel(DeviceConsolePanel consolePanel) {
		return new DeviceOuterPane(consolePanel, m_deviceController, m_context);
	}

	/** The size the phone pane needs to show the phone image with what surrounds it, or null before loadDevice. */
	public Dimension getDeviceImageSize() {
		return (m_outerPane != null) ? getPreferredSize() : null;
	}
}
