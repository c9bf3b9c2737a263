// Stand-in for the Studio host's phone screen layer: shows the latest live screen.
package com.mc.device.access.views.device.image.layers;

import com.mc.device.access.models.ImageZoom;
import com.mc.device.access.views.device.image.DeviceImage;
import com.mc.device.access.views.device.image.DeviceImageLayer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class DeviceScreenLayer extends DeviceImageLayer {

	public static final String LAYER_ID = "DEVICE_SCREEN_LAYER";

	public DeviceScreenLayer(DeviceImage parentImage) {
		super(parentImage);
	}

	/** The screen area inside the phone image at this zoom. */
	public Rectangle retrieveScreenRectangle(ImageZoom zoom) {
		final Rectangle screen = m_parentImage.getScreenBounds();
		return new Rectangle((int) Math.round(screen.x * zoom.getZoomX()), (int) Math.round(screen.y * zoom.getZoomY()),
				(int) Math.round(screen.width * zoom.getZoomX()), (int) Math.round(screen.height * zoom.getZoomY()));
	}

	@Override
	public void renderLayer(Graphics2D g, ImageZoom zoom) {
		final Rectangle screen = retrieveScreenRectangle(zoom);
		final BufferedImage image = m_parentImage.getScreenImage();
		if (image != null) {
			g.drawImage(image, screen.x, screen.y, screen.width, screen.height, null);
		} else {
			g.setColor(Color.BLACK);
			g.fillRect(screen.x, screen.y, screen.width, screen.height);
		}
	}

	@Override
	public String getLayerID() {
		return LAYER_ID;
	}
}
