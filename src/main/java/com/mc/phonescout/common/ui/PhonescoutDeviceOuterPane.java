package com.mc.phonescout.common.ui;

import com.mc.common.device_bridge.Orientation;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.ImageWrapper;
import com.mc.common.resource.Messages;
import com.mc.common.util.ListenerSupport;
import com.mc.device.access.DeviceAccessContext;
import com.mc.device.access.controllers.DeviceController;
import com.mc.device.access.views.console.DeviceConsolePanel;
import com.mc.device.access.views.device.image.DeviceImage;
import com.mc.device.access.views.device.panel.DeviceOuterPane;
import com.mc.phonescout.PhoneScoutEditor;
import com.mc.phonescout.adminconsole.graphviewer.GraphViewer;
import com.mc.phonescout.common.playback.VirtualPlaybackManager;
import com.mc.phonescout.common.playback.VirtualPlaybackManagerPool;
import com.mc.ui.framework.UIDefines;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * This outer panel supports a <code>Live Image</code> or <code>Virtual Image</code> mode, respectively.
 * 
 */
public class PhonescoutDeviceOuterPane extends DeviceOuterPane {

	private static final long			serialVersionUID	= 1L;

	private final JRadioButton			m_buttonVirtual;
	private final JRadioButton			m_buttonLive;
	private final DeviceAccessContext	m_context;

	public static interface VirtualModeListener {
		void notifyVirtualModeState(boolean isEnabled);
	}

	/**
	 * Fired on every switch call, even when the mode was already the requested one.
	 */
	private ListenerSupport<VirtualModeListener>  m_virtualModeListeners = new ListenerSupport<VirtualModeListener>("virutal mode listeners");
	
	/**
	 * Constructor.
	 * 
	 * @param consolePanel The console panel which goes in here.
	 * @param device       The device instance.
	 * @param context      The context we work in.
	 */
	PhonescoutDeviceOuterPane(DeviceConsolePanel consolePanel, DeviceController device, DeviceAccessContext context) {
		super(consolePanel, device, context);
		m_context = context;

		final JPanel inputTypePanel;
		final JLabel input;

		/* Create Toggle Buttons for Virtual Image Preview Mode. */
		m_buttonVirtual = new JRadioButton(Messages.MSG_COMPONENT_VIRTUAL);
		m_buttonVirtual.setBackground(null);
		m_buttonVirtual.addActionListener(new ActionListener() {
			/**
			 * Handles an action event: Selected virtual modus.
			 */
			@Override
			public void actionPerformed(ActionEvent e) {
				switchToVirtualInputMode();
			}
		});

		/* Create Toggle Buttons for Live Image Mode. */
		m_buttonLive = new JRadioButton(Messages.MSG_COMPONENT_LIVE);
		m_buttonLive.setBackground(null);
		// Live is the starting mode. handleImageUpdated passes images through only while this
		// button is selected.
		m_buttonLive.setSelected(true);
		m_buttonLive.addActionListener(new ActionListener() {
			/**
			 * Handles an action event: Selected live/real modus.
			 */
			@Override
			public void actionPerformed(ActionEvent e) {
				switchToLiveInputMode();
			}
		});

		/* Create Button Group. */
		final ButtonGroup grp = new ButtonGroup();
		// The group keeps at most one of the two modes selected at a time.
		grp.add(m_buttonVirtual);
		grp.add(m_buttonLive);

		/* Create components for top. */
		input = new JLabel(Messages.MSG_COMPONENT_SELECT_INPUT);
		input.setBackground(null);

		inputTypePanel = new JPanel(new MigLayout("fillx", "0[]5[]7[]push", "0[]0"));
		inputTypePanel.setBackground(null);
		inputTypePanel.add(input);
		inputTypePanel.add(m_buttonVirtual);
		inputTypePanel.add(m_buttonLive);

		/* Re-create panel. */
		removeAll();
		// removeAll drops the layout built by the base constructor. The pane is rebuilt with the
		// selector row spanning both columns, above the image panel and the console.
		setLayout(new MigLayout("fill", "10[]8[]10", "10[]0[]0"));
		setOpaque(true);
		setBackground(UIDefines.COLOR_DEVICE_BACKGOUND);

		add(inputTypePanel, "spanx 2, growx, wrap");
		add(m_phoneImagePanel, "aligny top, shrinkx");
		// The console panel is optional. Without it, only the image panel sits under the selector
		// row.
		if (consolePanel != null) {
			add(consolePanel, "grow, gaptop 10, aligny top, hidemode 2");
		}
	}

	public void setEnabled(boolean enabled) {
		/* Do nothing here. */
	}

	public void setOrientation(Orientation orientation) {
		/* Grab the images for the device. */
		updateDeviceImages(orientation);
	}

	/**
	 * The mode is read from the radio button here, not from the device images' own virtual flag.
	 */
	@Override
	protected void handleImageUpdated(ImageWrapper imageWrapper) {
		/*
		 * No updates from images if in virtual mode.
		 */
		if ((m_buttonLive == null) || m_buttonLive.isSelected()) { // <- Note: Check the flag to avoid initializing
																   // state conditions.
			super.handleImageUpdated(imageWrapper);
		}
	}

	protected DeviceImage createDeviceImage(DeviceController deviceController, Orientation orientation,
			DeviceAccessContext context) {
		// Every device image in this pane is a PhonescoutDeviceImage. The casts in
		// retrieveDeviceImages rely on this.
		return new PhonescoutDeviceImage(deviceController, orientation, context);
	}

	/**
	 * Adds a new virutl mode listener.
	 * @param listener A listener executed on virtual mode selection.
	 */
	public void addVirtualModeListener(VirtualModeListener listener){
		m_virtualModeListeners.addListener(listener);
	}
	
	/**
	 * Switches to <b>Live Input Mode</b>.
	 */
	public void switchToLiveInputMode() {

		/*
		 * Smooth switch between modus: Make sure the virtual channel is stopped.
		 */
		final GraphViewer graphViewer = getSelectedPhoneScoutGraphViewer();
		// Dropping the selected viewer's state manager ends virtual playback before live input is
		// restored. It is only cleared when one is set.
		if (graphViewer != null) {
			if (graphViewer.getPhoneScoutStateManager() != null){
				graphViewer.setPhoneScoutStateManager(null);
			}
		}

		// All device images get the device's own key manager as their key/touch input target.
		final DeviceIF deviceIF = m_device.getModel().getDeviceIF();

		/*
		 * Set 'Live' image source for key/touch input capturing.
		 */
		for (PhonescoutDeviceImage bufImage : retrieveDeviceImages()) {

			/*
			 * Disable Virtual Mode.
			 */
			bufImage.setVirtualModeEnabled(false);

			/*
			 * Set Real Time Key Manager 'Live / Real' Source.
			 */
			bufImage.setKeyManager(deviceIF.getKeyManager());
		}

		/* Switch radio buttons. */
		m_buttonLive.setSelected(true);
		m_buttonVirtual.setSelected(false);

		// Listeners are notified only after the images and buttons are updated, so they see the
		// final state.
		m_virtualModeListeners.fire(new ListenerSupport.FireOp<PhonescoutDeviceOuterPane.VirtualModeListener>() {
			@Override
			public void fire(VirtualModeListener listener) {
				listener.notifyVirtualModeState(false);
			}
		});
		
	}

	/**
	 * Switches to <b>Virtual Input Mode</b>.
	 */
	public void switchToVirtualInputMode() {

		/*
		 * Set 'Virtual' image source for key/touch input capturing.
		 */
		final PhoneScoutEditor phoneScoutEditor = (PhoneScoutEditor) m_context.getMainFrame().retrieveEditor(PhoneScoutEditor.class);
		final String selectedPanelId = (phoneScoutEditor != null) ? phoneScoutEditor.getSelectedPanelId() : null;
		// With no selected panel or no pooled playback manager, the images keep their current mode
		// and key manager. The buttons still switch to virtual and listeners still get true.
		if (selectedPanelId != null) {
			final VirtualPlaybackManager vpm = VirtualPlaybackManagerPool.getVirtualPlaybackManager(selectedPanelId);
			if (vpm != null) {
				// The playback manager registers this pane and becomes the key manager of every
				// device image.
				vpm.addControlledDevicePane(this);

				for (PhonescoutDeviceImage bufImage : retrieveDeviceImages()) {

					/*
					 * Enable Virtual Mode.
					 */
					bufImage.setVirtualModeEnabled(true);

					/*
					 * Set Virtual Key Manager for key/touch input capturing.
					 */
					bufImage.setKeyManager(vpm);
				}
			}
		}

		/* Switch radio buttons. */
		m_buttonLive.setSelected(false);
		m_buttonVirtual.setSelected(true);

		m_virtualModeListeners.fire(new ListenerSupport.FireOp<PhonescoutDeviceOuterPane.VirtualModeListener>() {
			@Override
			public void fire(VirtualModeListener listener) {
				listener.notifyVirtualModeState(true);
			}
		});
	}

	/**
	 * Retrieves the <b>currently selected</b> <code>GraphViewer</code> instance.
	 * @return The <b>currently selected</b> <code>GraphViewer</code> instance.
	 */
	public GraphViewer getSelectedPhoneScoutGraphViewer() {
		// Returns null when no PhoneScoutEditor is available, or passes on whatever the editor
		// reports as selected.
		final PhoneScoutEditor phoneScoutEditor = (PhoneScoutEditor) m_context.getMainFrame().retrieveEditor(PhoneScoutEditor.class);
		if (phoneScoutEditor != null) {
			return phoneScoutEditor.getSelectedGraphViewer();
		}

		return null;
	}
	
	/**
	 * Provides the {@link Collection} of {@link PhonescoutDeviceImage} instances contained in this panel.
	 * @return The {@link Collection} of {@link PhonescoutDeviceImage} instances contained in this panel.
	 */
	public Collection<PhonescoutDeviceImage> retrieveDeviceImages() {
		/* Retrieve all importand channels. */
		final HashSet<PhonescoutDeviceImage> bufDeviceImages = new HashSet<>();
		// The set drops duplicates when one image object fills several orientation slots.
		// Iteration order is unspecified.
		if (m_phoneImageOpen != null) {
			bufDeviceImages.add((PhonescoutDeviceImage) m_phoneImageOpen);
		}
		if ((m_phoneImageLeft) != null) {
			bufDeviceImages.add((PhonescoutDeviceImage) m_phoneImageLeft);
		}
		if (m_phoneImageRight != null) {
			bufDeviceImages.add((PhonescoutDeviceImage) m_phoneImageRight);
		}
		if (m_phoneImageVertical != null) {
			bufDeviceImages.add((PhonescoutDeviceImage) m_phoneImageVertical);
		}
		
		return bufDeviceImages;
	}
	
	/**
	 * Checks if we act within <b>Virtual Mode</b>.
	 * @return <code>true</code> if we act within <b>Virtual Mode</b>, <code>false</code> else.
	 */
	public boolean isInVirtualMode(){
		// Reads the radio button, so this reports the selected mode even when no playback manager
		// was found.
		return m_buttonVirtual.isSelected();
	}
}
