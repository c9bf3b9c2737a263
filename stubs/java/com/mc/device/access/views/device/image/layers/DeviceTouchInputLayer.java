// Stand-in for the Studio host's phone touch layer: touches on the screen, sent to the key manager.
package com.mc.device.access.views.device.image.layers;

import com.mc.common.ensemble.KeyManager;
import com.mc.device.access.models.ImageZoom;
import com.mc.device.access.views.device.image.DeviceImage;
import com.mc.device.access.views.device.image.DeviceImageLayer;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A press on the screen is a touch down and the release a touch up, in screen pixels. They go to
 * the key manager set here, or to the phone's current key manager when none is set.
 */
public class DeviceTouchInputLayer extends DeviceImageLayer {

	public static final String LAYER_ID = "DEVICE_TOUCH_INPUT_LAYER";

	private KeyManager m_keyManager;
	private KeyManager m_touchingManager;

	public DeviceTouchInputLayer(DeviceImage parentImage) {
		super(parentImage);
	}

	/** The phone's own manager is not kept, so a later change of the phone's manager is followed. */
	public void setKeyManager(KeyManager keyManager) {
		m_keyManager = (keyManager == m_parentImage.getDeviceIF().getKeyManager()) ? null : keyManager;
	}

	@Override
	protected void mousePressed(Point point, boolean shiftDown) {
		final Rectangle screen = m_parentImage.getScreenBounds();
		if (screen.contains(point)) {
			m_touchingManager = (m_keyManager != null) ? m_keyManager : m_parentImage.getDeviceIF().getKeyManager();
			m_touchingManager.sendTouchDown(point.x - screen.x, point.y - screen.y, shiftDown);
		}
	}

	/** The release is clamped to the screen. */
	@Override
	protected void mouseReleased(Point point) {
		if (m_touchingManager != null) {
			final Rectangle screen = m_parentImage.getScreenBounds();
			final int x = Math.max(0, Math.min(screen.width - 1, point.x - screen.x));
			final int y = Math.max(0, Math.min(screen.height - 1, point.y - screen.y));
			final KeyManager keyManager = m_touchingManager;
			m_touchingManager = null;
			keyManager.sendTouchUp(x, y);
		}
	}

	@Override
	public void renderLayer(Graphics2D g, ImageZoom zoom) {
	}

	@Override
	public String getLayerID() {
		return LAYER_ID;
	}
}
