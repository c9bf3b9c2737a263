/*
 * Callback through which image find/replace processing reports percent progress and asks which
 * proposed frame replacements to apply.
 */
package com.mc.phonescout.adminconsole.graphviewer;

import com.mc.obmodel.DataObject;

import java.awt.image.BufferedImage;

public interface ImageProcessingListener {
	public boolean[] confirmImageReplace(DataObject obj, BufferedImage[] images, boolean[] proposedReplacement);

	public boolean progressUpdate(int pct); 
}
