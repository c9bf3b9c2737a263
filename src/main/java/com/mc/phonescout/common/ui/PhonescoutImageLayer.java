package com.mc.phonescout.common.ui;

import com.mc.common.util.ImageSizeHelper;
import com.mc.device.access.models.ImageZoom;
import com.mc.device.access.views.device.PhoneButton;
import com.mc.device.access.views.device.image.DeviceImageLayer;
import com.mc.device.access.views.device.image.layers.DeviceKeyInputLayer;
import com.mc.device.access.views.device.image.layers.DeviceScreenLayer;
import com.mc.phonescout.common.TouchArea;
import com.mc.phonescout.common.helpers.TouchAreaHelper;
import com.mc.ui.framework.UIDefines;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.ImageIcon;

/**
 * This is the <b>Virtual Device Image Layer</b>.
 * <br><br>
 * This <b>Image Layer</b> shows the <b>Virtual Device Image View</b>.
 * 
 */
public class PhonescoutImageLayer extends DeviceImageLayer  {

	/**
	 * Layer id. Other layers of the parent image are fetched by their string ids in the same way.
	 */
	public static final String LAYER_ID = "VIRTUAL_DISPLAY_LAYER";
	
	/**
	 * Static, so a single endpoint icon is shared by all layer instances.
	 */
	private static Image s_endpointImage = new ImageIcon(UIDefines.IMG_DROP_BLUE24).getImage();
	
	private final PhonescoutDeviceImage m_deviceImage;
	
	/**
	 * Hash sets: duplicate areas and buttons collapse, and paint order among them is unspecified.
	 */
	private final Collection<TouchArea> m_activeAreas = new HashSet<>();
	private boolean m_isEndpoint;
	private final Collection<PhoneButton>		m_activeButtons = new HashSet<>();
	
	BufferedImage m_visibleImage;
	
	/**
	 * Constructor.
	 * @param parentImage The parent device image.
	 */
	public PhonescoutImageLayer(PhonescoutDeviceImage parentImage) {
		super(parentImage);
		
		m_deviceImage = parentImage;
	}
	
	/**
	 * Clears the active keys.
	 */
	public void clearActiveKeys() {
		m_activeButtons.clear();
	}
	
	/**
	 * Clears the active areas.
	 */
	public void clearActiveAreas(){
		m_activeAreas.clear();
	}
	
	/**
	 * Clears the whole image.
	 */
	public void clearImage(){
		m_visibleImage = null;
	}
	
	/**
	 * Sets active keys which are displayed in this image.
	 * 
	 * @param activeKeys The {@link Collection} of key names which are regarded as active keys.
	 */
	public synchronized void setActiveKeys(Collection<String> activeKeys) {
		/* Abort if no real data was specified. */
		if (activeKeys == null) {
			throw new IllegalArgumentException("No active keys specified");
		}

		/*
		 * Clear current keys.
		 */
		clearActiveKeys();

		/*
		 * Retrieve the 'Key Buttons' layer.
		 */
		final DeviceKeyInputLayer buttonsLayer = (DeviceKeyInputLayer) m_parentImage.getLayer("DEVICE_KEY_INPUT_LAYER");

		/*
		 * Filter and set 'active' keys.
		 */
		String buttonKey;
		// Precondition: the parent image has a key input layer; it is used without a null check.
		// Buttons match by the UI key name of their mask index. Names with no button are ignored.
		for (PhoneButton button : buttonsLayer.retrieveButtons()) {
			buttonKey = buttonsLayer.maskToVkeyForUI(button.getMaskIndex());
			if (activeKeys.contains(buttonKey)) {
				m_activeButtons.add(button);
			}
		}
	}
	
	/**
	 * Sets the endpoint flag. 
	 * @param endpoint <code>true</code> if the event occurs at an endpoint, <code>false</code> else.
	 */
	public void setEndpoint(boolean endpoint) {
		m_isEndpoint = endpoint;
	}
	
	/**
	 * Sets the active touch/listen areas.
	 * @param activeAreas The touch/listen areas.
	 */
	public void setActiveAreas(Collection<TouchArea> activeAreas) {
		// Replaces rather than merges. A null collection throws after the old areas are already
		// cleared.
		clearActiveAreas();		
		m_activeAreas.addAll(activeAreas);
	}
	
	/**
	 * Sets the visible image.
	 * @param image The visible image.
	 */
	public void setVisibleImage(BufferedImage image){
		// Only this method and clear() trigger a repaint. After setActiveKeys, setActiveAreas or
		// setEndpoint, the caller must repaint.
		m_visibleImage = image;
		
		repaintDeviceImage();
	}
	
	/**
	 * Clears this layer.
	 */
	public void clear(){
		// Resets flag, image, areas and keys together, then repaints once.
		m_isEndpoint = false;
		
		m_visibleImage = null;
		clearActiveAreas();
		clearActiveKeys();
		
		repaintDeviceImage();
	}

	public void renderLayer(Graphics2D g, ImageZoom zoom) {
		// Nothing is drawn outside virtual mode, but the layer state is kept for when the mode
		// returns.
		if (m_deviceImage.isInVirtualMode()) {
			/*
			 * Retrieve the screen display rectangle.
			 */
			final DeviceScreenLayer deviceScreenLayer = (DeviceScreenLayer) m_parentImage.getLayer("DEVICE_SCREEN_LAYER");
			// The screen rectangle at the current zoom is the origin for all painting below.
			final Rectangle display = deviceScreenLayer.retrieveScreenRectangle(zoom);

			/*
			 * Render...
			 */
			if (m_visibleImage != null) {
				// The image is scaled per axis by the zoom factors before drawing.
				g.drawImage(ImageSizeHelper.resize(m_visibleImage, zoom.getZoomX(), zoom.getZoomY()), display.x, display.y, null);
			}

			/* Mark as endpoint if necessary. */
			if (m_isEndpoint) {
				/* Mark as endpoint. */
				g.fillRect(display.x + 3, display.y + 3, s_endpointImage.getWidth(null) + 4, s_endpointImage.getHeight(null) + 4);
				// The icon is drawn 2 px inside the box filled above: the box starts at +3 and is
				// width+4 wide, the icon starts at +5. This leaves a 2 px margin on every side.
				// The box uses whatever color g currently holds.
				g.drawImage(s_endpointImage, display.x + 5, display.y + 5, null);

			}

			// Draw order is image, endpoint marker, touch areas, then active buttons, so later
			// items cover earlier ones. Touch areas are offset by the screen origin.
			for (TouchArea touchArea : m_activeAreas) {
				TouchAreaHelper.paintTouchArea(touchArea, display.x, display.y, zoom, g);
			}

			for (PhoneButton activeButton : m_activeButtons) {
				activeButton.paintActive(g, m_parentImage, zoom);
			}
		}
	}


	public String getLayerID() {
		return LAYER_ID;
	}
	
}
