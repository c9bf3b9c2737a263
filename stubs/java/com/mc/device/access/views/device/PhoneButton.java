// Stand-in for the Studio host's phone key button.
package com.mc.device.access.views.device;

import com.mc.device.access.models.ImageZoom;
import com.mc.device.access.views.device.image.DeviceImage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A key of the phone image: its mask index, label and place in unzoomed phone pixels.
 */
public class PhoneButton {

	private final int m_maskIndex;
	private final String m_label;
	private final Rectangle m_bounds;

	public PhoneButton(int maskIndex, String label, Rectangle bounds) {
		m_maskIndex = maskIndex;
		m_label = label;
		m_bounds = bounds;
	}

	public int getMaskIndex() {
		return m_maskIndex;
	}

	public Rectangle getBounds() {
		return m_bounds;
	}

	public void paint(Graphics2D g, ImageZoom zoom, boolean pressed) {
		final Rectangle r = zoomed(zoom);
		g.setColor(pressed ? new Color(120, 120, 130) : new Color(85, 85, 95));
		g.fillRoundRect(r.x, r.y, r.width, r.height, 10, 10);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
		final FontMetrics fm = g.getFontMetrics();
		g.drawString(m_label, r.x + (r.width - fm.stringWidth(m_label)) / 2, r.y + (r.height + fm.getAscent()) / 2 - 2);
	}

	/** Marks the key as one that leads somewhere. */
	public void paintActive(Graphics2D g, DeviceImage image, ImageZoom zoom) {
		final Rectangle r = zoomed(zoom);
		g.setColor(new Color(255, 200, 0));
		g.setStroke(new BasicStroke(3f));
		g.drawRoundRect(r.x, r.y, r.width, r.height, 10, 10);
	}

	private Rectangle zoomed(ImageZoom zoom) {
		return new Rectangle((int) Math.round(m_bounds.x * zoom.getZoomX()), (int) Math.round(m_bounds.y * zoom.getZoomY()),
				(int) Math.round(m_bounds.width * zoom.getZoomX()), (int) Math.round(m_bounds.height * zoom.getZoomY()));
	}
}
