// Stand-in for the Studio host's device image layer: one painted, input-taking layer of a phone image.
package com.mc.device.access.views.device.image;

import com.mc.device.access.models.ImageZoom;

import java.awt.Graphics2D;
import java.awt.Point;

/**
 * Layers paint in the order they were added. Mouse points reach them in unzoomed phone pixels.
 */
public abstract class DeviceImageLayer {

	protected final DeviceImage m_parentImage;

	public DeviceImageLayer(DeviceImage parentImage) {
		m_parentImage = parentImage;
	}

	public abstract void renderLayer(Graphics2D g, ImageZoom zoom);

	public abstract String getLayerID();

	public void repaintDeviceImage() {
		m_parentImage.repaint();
	}

	protected void mousePressed(Point point, boolean shiftDown) {
	}

	protected void mouseReleased(Point point) {
	}
}
