// Stand-in for the Studio host's phone screen source (what DeviceIF.getImageManager() gives).
package com.mc.common.ensemble;

public interface ImageManager {

	/** The screen the phone shows now. */
	ImageWrapper getVisibleImage();
}
