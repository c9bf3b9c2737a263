// Stand-in for the Studio host's screen image holder.
package com.mc.common.ensemble;

import com.mc.common.device_bridge.Orientation;

import java.awt.image.BufferedImage;

/**
 * A screen image with the orientation it was taken in and its file type.
 */
public class ImageWrapper {

	private final BufferedImage m_image;
	private final Orientation m_orientation;
	private final String m_extensionType;

	public ImageWrapper(BufferedImage image, Orientation orientation, String extensionType) {
		m_image = image;
		m_orientation = orientation;
		m_extensionType = extensionType;
	}

	public ImageWrapper(BufferedImage image) {
		this(image, Orientation.OPEN, "png");
	}

	public BufferedImage getBufferedImage() {
		return m_image;
	}

	public Orientation getOrientation() {
		return m_orientation;
	}

	public String getExtensionType() {
		return m_extensionType;
	}
}
