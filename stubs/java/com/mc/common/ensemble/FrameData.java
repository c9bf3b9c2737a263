// Stand-in for the Studio host's captured frame.
package com.mc.common.ensemble;

public class FrameData {

	private final ImageWrapper m_image;

	public FrameData(ImageWrapper image) {
		m_image = image;
	}

	public boolean videoPresent() {
		return m_image != null;
	}

	public ImageWrapper getImage() {
		return m_image;
	}
}
