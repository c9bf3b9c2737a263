package com.mc.phonescout.common.ui;

import com.mc.common.device_bridge.Orientation;
import com.mc.common.ensemble.KeyManager;
import com.mc.device.access.DeviceAccessContext;
import com.mc.device.access.controllers.DeviceController;
import com.mc.device.access.models.ImageZoom;
import com.mc.device.access.views.device.image.DeviceImage;
import com.mc.device.access.views.device.image.DeviceImageLayer;
import com.mc.device.access.views.device.image.layers.DeviceKeyInputLayer;
import com.mc.device.access.views.device.image.layers.DeviceTouchInputLayer;

/**
 * This is the Phone Scout type {@link DeviceImage} instance.
 * It provides functionality to handle the <b>Virtual Image</b> mode.
 *
 */
public class PhonescoutDeviceImage extends DeviceImage {

	private static final long	serialVersionUID	= 1L;

	private boolean m_isInVirutalMode = false;
	
	/**
	 * Constructor.
	 */
	public PhonescoutDeviceImage(DeviceController deviceController, Orientation orientation, DeviceAccessContext context) {
		super(deviceController, orientation, context);
	}
	
	/**
	 * The virtual display layer is added only after super.initialize() has set up the base layers.
	 */
	@Override
	public void initialize() {
		super.initialize();
		
		/* Create and add the virtual display. */
		final PhonescoutImageLayer virtualDisplayLayer = new PhonescoutImageLayer(this);
		
		addLayer(virtualDisplayLayer);
	}
	
	/**
	 * Adds a device image layer to the collection.
	 * @param imageLayer The layer instance.
	 */
	public void addPhoneImageLayer(DeviceImageLayer imageLayer) {
		// Adds straight to the inherited layer list rather than going through addLayer.
		m_imageLayers.add(imageLayer);
	}
	
	/**
	 * Enabling forces NO_ZOOM and resizes the panel. Disabling only clears the flag and keeps
	 * whatever zoom is current.
	 */
	public void setVirtualModeEnabled(boolean isEnabled) {
		m_isInVirutalMode = isEnabled;
		
		if (m_isInVirutalMode) {
			/* Scale Images to 1:1 */
			final ImageZoom newZoom = ImageZoom.NO_ZOOM;
			m_zoom = newZoom;
			updatePanelSize();
		}
	}

	/**
	 * Sets the key manager.
	 * @param keyManager The key manager for the key and touch input layers.
	 */
	public void setKeyManager(KeyManager keyManager) {		
		/* Set Key Input Layer. */
		final DeviceKeyInputLayer keyInputLayer = (DeviceKeyInputLayer) getLayer("DEVICE_KEY_INPUT_LAYER");
		// Layers are looked up by string id and may be absent. A missing layer is skipped, not
		// treated as an error.
		if (keyInputLayer != null) {
			keyInputLayer.setKeyManager(keyManager);
		}

		/* Set Touch Input Layer. */
		final DeviceTouchInputLayer touchInputLayer = (DeviceTouchInputLayer) getLayer("DEVICE_TOUCH_INPUT_LAYER");
		if (touchInputLayer != null) {
			touchInputLayer.setKeyManager(keyManager);
		}
	}

	public boolean isInVirtualMode() {
		return m_isInVirutalMode;
	}
}
