/*
 * Shows a device's phone face in a floating dialog and keeps the dialog title in step with the
 * device's primary lock and the pane's live or virtual mode. The constructor looks up the device
 * model, registers this panel for device events and model repaint notices, and builds the device
 * pane through the device controller. Lock updates from the device, mode changes from the pane and
 * repaint notices from the model each arrive at a listener method, which updates the shared flags
 * and then refreshes the title or the layout. The position is restored from FreeNavConfiguration
 * on display and saved to it on hide.
 */
package com.mc.phonescout.freenav.ui.panels;

import com.mc.classic.ui.ClassicUICommons;
import com.mc.classic.ui.deviceaccess.devicemodel.model.LegacyDeviceModel;
import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.event.callback.IDeviceStatusEvent;
import com.mc.common.resource.Messages;
import com.mc.device.access.DeviceAccessContext;
import com.mc.device.access.controllers.DeviceController;
import com.mc.netobjects.DeviceUpdate;
import com.mc.phonescout.common.ui.PhonescoutDeviceOuterPane;
import com.mc.phonescout.common.ui.PhonescoutDevicePanel;
import com.mc.phonescout.common.ui.PhonescoutDevicePanelFactory;
import com.mc.phonescout.freenav.FreeNavConfiguration;
import com.mc.phonescout.freenav.actions.TogglePanel;
import com.mc.studio.DAStudioContext;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.dialogs.DialogBase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public class PhonePanel extends DialogBase implements IDeviceStatusEvent,
													  PhonescoutDeviceOuterPane.VirtualModeListener,
													  PropertyChangeListener,
													  FloatingPanel {

	private static final long serialVersionUID = -4091244364938811964L;
	private static final FreeNavConfiguration s_configuration = FreeNavConfiguration.getInstance();

	private final DAStudioContext m_context;
	private final DeviceIF m_deviceIF;

	/**
	 * Optional second receiver for mode changes. notifyVirtualModeState forwards to it only once
	 * it has been set, and null is allowed.
	 */
	private PhonescoutDeviceOuterPane.VirtualModeListener m_virtualModeListener;

	private PhonescoutDevicePanel m_phoneOuterPanel;
	private JPanel m_phonePanel;

	//Used for indicating the status of the device
	private boolean m_isLocked = false;
	/**
	 * notifyVirtualModeState sets this to the inverse of the virtual-mode flag, and
	 * eventDeviceLockUpdate sets m_isLocked to the primary lock.
	 */
	private boolean m_isLive = true;

	/**
	 * Registers for device events after the model check. Throws a RuntimeException when the
	 * device has no device model, so callers must be ready for construction to fail.
	 */
	public PhonePanel(
			final DAStudioContext context,
			final DeviceIF deviceIF) {
		super(context.getMainFrame(), Messages.MSG_COMPONENT_PHONE, false);

		m_context = context;
		m_deviceIF = deviceIF;

		LegacyDeviceModel deviceModel = ClassicUICommons.getInstance().getGlobalDeviceModelSupport().getDeviceModel(m_deviceIF.getDeviceID());
		if (deviceModel == null) {
			Log.error("No device model found for device: " + m_deviceIF.getDeviceID());
			throw new RuntimeException("Unable to initialize phone panel: no device model found for device: " + m_deviceIF.getDeviceID());
		}
		// Because the exception comes first, a failed construction leaves no listener registered
		// on the device or the model.
		m_deviceIF.addListener(this);
		deviceModel.addPropertyChangeListener(this, "DEVICEMODEL_REPAINT");

		m_phonePanel = new JPanel();
		m_phonePanel.setOpaque(false);

		DeviceController deviceController = DeviceAccessContext.getDefaultContext().retreiveController(deviceModel.getDeviceModel());
		// The controller builds the pane from the supplied factory, and the result is cast to
		// PhonescoutDevicePanel so that this panel can become its virtual-mode listener.
		m_phoneOuterPanel = (PhonescoutDevicePanel) deviceController.createDevicePanel(new PhonescoutDevicePanelFactory(), 0);
		m_phoneOuterPanel.setVirtualModeListener(this);
		// Seeding the lock flag from the device makes the first title correct before any lock
		// update arrives.
		m_isLocked = m_deviceIF.getIsLockedPrimary();

		JScrollPane scrollPane = new JScrollPane(m_phonePanel);
        scrollPane.getViewport().setBackground(UIDefines.COLOR_PANEL_BACKGROUND);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(50);
        scrollPane.getVerticalScrollBar().setUnitIncrement(50);

        updateDialogTitle();
        initActions();

        this.setLayout(new BorderLayout());
        this.add(m_phoneOuterPanel, BorderLayout.CENTER);
        this.setResizable(true);
	}

	@Override
	public void displayPanel() {
		this.setVisible(true);
		// The stored location is applied after the dialog becomes visible, and pack then sizes the
		// dialog to the device pane's preferred size.
		this.setLocation(s_configuration.getPhonePanelLocation());
		this.pack();
	}

	@Override
	public void hidePanel() {
		this.setVisible(false);
		s_configuration.updatePhonePanelLocation(this.getLocation());
	}

	@Override
	public String getPanelName() {
		return Messages.MSG_COMPONENT_PHONE;
	}

	@Override
	public void dispose() {
		// Closing only hides the dialog and stores its location, through hidePanel.
		this.hidePanel();
	}

	public void setVirtualModeListener(
			PhonescoutDeviceOuterPane.VirtualModeListener virtualModeListener) {
		m_virtualModeListener = virtualModeListener;

	}

	public void refreshDevicePanel() {
		// The preferred size follows the device image when the pane reports one, and with no image
		// the previous preferred size stays. Nothing is packed here, so a new size takes effect at
		// the next pack, such as on display or on a repaint notice.
		Dimension imageSize = m_phoneOuterPanel.getDeviceImageSize();

		if(null != imageSize){
			this.setPreferredSize(imageSize);
		}

		//Set the title of the dialog.
		updateDialogTitle();
	}

	@Override
	public void eventDeviceDisplay(String inDeviceXML) {
	}

	@Override
	public void eventDeviceLockUpdate(
			DeviceIF inDeviceIF,
			boolean inLockPrimary,
			boolean inLockStudio,
			boolean inLockMonitor,
			boolean fromWaitQueue,
			boolean inRecording) {
		// The reference comparison ignores lock events for any other device object, and only the
		// primary lock flag affects the title.
		if (inDeviceIF == m_deviceIF) {
			m_isLocked = inLockPrimary;
			updateDialogTitle();
		}
	}

	public void eventStatusUpdate(DeviceUpdate inDeviceStatus) {
	}

	@Override
	public void notifyVirtualModeState(boolean virualModeEnabled) {
		// For example, notifyVirtualModeState(true) sets m_isLive to false, so the title ends with
		// the virtual-mode text.
		m_isLive = !virualModeEnabled;
		if(null != m_virtualModeListener){
			m_virtualModeListener.notifyVirtualModeState(virualModeEnabled);
		}

		//Set the title of the dialog.
		updateDialogTitle();
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		String evtName = evt.getPropertyName();
		if (evtName.equals("DEVICEMODEL_REPAINT")) {
			// pack resizes the dialog to the model's new preferred size before the dialog is
			// validated and repainted.
			this.pack();
			this.validate();
			this.repaint();
		}
	}

	/**
	 * The title has the form "<device name> (<locked text>) - <mode text>". The device pane
	 * starts live, and so does m_isLive.
	 */
	private void updateDialogTitle() {
		String deviceName = this.m_deviceIF.getDevice().getName();
		String title = deviceName + (m_isLocked ? " (" + Messages.MSG_COMPONENT_LOCKED_2 + ")" : "") + " - " +
						(m_isLive ? Messages.MSG_COMPONENT_LIVE_MODE : Messages.MSG_COMPONENT_VIRTUAL_MODE);
		this.setTitle(title);
	}

    /**
     * ctrl 1 is bound in the root pane's window input map, under the same action.toString() key
     * used in the action map.
     */
    private void initActions() {
        TogglePanel action = new TogglePanel(this, this);

        JComponent content = this.getRootPane();
        content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl 1"), action.toString());
        // In the window-wide map, ctrl 1 fires whichever component in the dialog has focus.
        content.getActionMap().put(action.toString(), action);
    }
}
