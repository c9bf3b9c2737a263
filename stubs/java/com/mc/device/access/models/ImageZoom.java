// Stand-in for the Studio host's device image zoom.
package com.mc.device.access.models;

public class ImageZoom {

	public static final ImageZoom NO_ZOOM = new ImageZoom(1.0);

	private final double m_zoomX;
	private final double m_zoomY;

	public ImageZoom(double zoom) {
		m_zoomX = zoom;
		m_zoomY = zoom;
	}

	public double getZoomX() {
		return m_zoomX;
	}

	public double getZoomY() {
		return m_zoomY;
	}
}
