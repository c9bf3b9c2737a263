// Stand-in for the Studio host's phone image: the phone body with its screen, keys and layers.
package com.mc.device.access.views.device.image;

import com.mc.common.device_bridge.DeviceImageUtils;
import com.mc.common.device_bridge.Orientation;
import com.mc.common.ensemble.DeviceIF;
import com.mc.device.access.DeviceAccessContext;
import com.mc.device.access.controllers.DeviceController;
import com.mc.device.access.models.ImageZoom;
import com.mc.device.access.views.device.image.layers.DeviceKeyInputLayer;
import com.mc.device.access.views.device.image.layers.DeviceScreenLayer;
import com.mc.device.access.views.device.image.layers.DeviceTouchInputLayer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * Draws the phone body and then each layer. Phone coordinates: the screen sits at
 * (MARGIN, SCREEN_TOP), the key buttons below it.
 */
public class DeviceImage extends JComponent {

	private static final long serialVersionUID = 1L;

	public static final int MARGIN = 20;
	public static final int SCREEN_TOP = 40;

	protected final DeviceController m_deviceController;
	protected final Orientation m_orientation;
	protected final DeviceAccessContext m_context;
	protected final Collection<DeviceImageLayer> m_imageLayers = new CopyOnWriteArrayList<DeviceImageLayer>();
	protected ImageZoom m_zoom = ImageZoom.NO_ZOOM;
	private volatile BufferedImage m_screenImage;

	public DeviceImage(DeviceController deviceController, Orientation orientation, DeviceAccessContext context) {
		m_deviceController = deviceController;
		m_orientation = orientation;
		m_context = context;

		final MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				for (DeviceImageLayer layer : m_imageLayers) {
					layer.mousePressed(toPhonePoint(e), e.isShiftDown());
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				for (DeviceImageLayer layer : m_imageLayers) {
					layer.mouseReleased(toPhonePoint(e));
				}
			}
		};
		addMouseListener(mouse);
	}

	/**
	 * Adds the screen, key input and touch input layers. Call once after construction.
	 */
	public void initialize() {
		addLayer(new DeviceScreenLayer(this));
		addLayer(new DeviceKeyInputLayer(this));
		addLayer(new DeviceTouchInputLayer(this));
		updatePanelSize();
	}

	public void addLayer(DeviceImageLayer layer) {
		m_imageLayers.add(layer);
		repaint();
	}

	/** The layer with this id, or null. */
	public DeviceImageLayer getLayer(String layerID) {
		for (DeviceImageLayer layer : m_imageLayers) {
			if (layer.getLayerID().equals(layerID)) {
				return layer;
			}
		}
		return null;
	}

	/** Sizes the component to the phone at the current zoom. */
	protected void updatePanelSize() {
		final Dimension phone = getPhoneSize();
		final Dimension size = new Dimension((int) Math.round(phone.width * m_zoom.getZoomX()),
				(int) Math.round(phone.height * m_zoom.getZoomY()));
		setPreferredSize(size);
		setMinimumSize(size);
		revalidate();
		repaint();
	}

	public DeviceIF getDeviceIF() {
		return m_deviceController.getModel().getDeviceIF();
	}

	/** The screen rectangle in unzoomed phone pixels. */
	public Rectangle getScreenBounds() {
		final Dimension lcd = DeviceImageUtils.getLcdImageSize(m_deviceController.getModel().getDevice());
		return new Rectangle(MARGIN, SCREEN_TOP, lcd.width, lcd.height);
	}

	public Dimension getPhoneSize() {
		final Rectangle screen = getScreenBounds();
		final DeviceKeyInputLayer keys = (DeviceKeyInputLayer) getLayer(DeviceKeyInputLayer.LAYER_ID);
		final int keypadHeight = (keys != null) ? keys.getKeypadHeight() : 0;
		return new Dimension(screen.width + 2 * MARGIN, screen.y + screen.height + keypadHeight + MARGIN);
	}

	public void setScreenImage(BufferedImage image) {
		m_screenImage = image;
		repaint();
	}

	public BufferedImage getScreenImage() {
		return m_screenImage;
	}

	@Override
	protected void paintComponent(Graphics g) {
		final Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		final Dimension phone = getPhoneSize();
		g2.setColor(new Color(50, 50, 55));
		g2.fillRoundRect(0, 0, (int) Math.round(phone.width * m_zoom.getZoomX()) - 1,
				(int) Math.round(phone.height * m_zoom.getZoomY()) - 1, 30, 30);
		for (DeviceImageLayer layer : m_imageLayers) {
			layer.renderLayer(g2, m_zoom);
		}
		g2.dispose();
	}

	private Point toPhonePoint(MouseEvent e) {
		return new Point((int) Math.round(e.getX() / m_zoom.getZoomX()), (int) Math.round(e.getY() / m_zoom.getZoomY()));
	}
}
