package com.mc.phonescout.common.ui;

import com.mc.device.access.DeviceAccessContext;
import com.mc.device.access.controllers.DeviceController;
import com.mc.device.access.views.console.DeviceConsolePanel;
import com.mc.device.access.views.device.panel.DeviceOuterPane;
import com.mc.device.access.views.device.panel.DevicePanel;

public class PhonescoutDevicePanel extends DevicePanel {

	private static final long	serialVersionUID	= 1L;
	
	/**
	 * Created once per panel from the inherited fields as they stand after the base constructor
	 * has returned.
	 */
	private final PhonescoutDeviceOuterPane m_deviceOuterPane = new PhonescoutDeviceOuterPane(m_consolePanel, m_deviceController, m_context);
	
	/**
	 * Constructor.
	 * @param deviceController The device controller of the device.
	 * @param context          The context we work in.
	 */
	public PhonescoutDevicePanel(DeviceController deviceController, DeviceAccessContext context) {
		super(deviceController, context);
	}
	
	/**
	 * Always returns the same pane instance; the consolePanel argument is not used.
	 */
	protected DeviceOuterPane createDeviceOuterPanel(DeviceConsolePanel consolePanel) {
		return m_deviceOuterPane;
	}
	
	/**
	 * Checks if the phone is switched to virtual mode.
	 * @return <code>true</code> if the phone is in virtual mode, <code>false</code> else.
	 */
	public boolean inVirtualMode(){
		return m_deviceOuterPane.isInVirtualMode();
	}

	/**
	 * Despite the name, each call adds a further listener and earlier ones stay registered.
	 */
	public void setVirtualModeListener(PhonescoutDeviceOuterPane.VirtualModeListener listener) {
		m_deviceOuterPane.addVirtualModeListener(listener);
	}
	
}
