// Replacement for the Studio's image scaling helpers: only the members this project calls.
package com.mc.common.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** Image scaling. */
public class ImageSizeHelper
{
	/** Scales the image, keeping its aspect ratio, so that it fits inside maxW x maxH. */
	public static BufferedImage resizeToFit(BufferedImage img, int maxW, int maxH)
	{
		double scale = Math.min((double) maxW / img.getWidth(), (double) maxH / img.getHeight());
		return scale(img, Math.max(1, (int) Math.round(img.getWidth() * scale)),
			Math.max(1, (int) Math.round(img.getHeight() * scale)));
	}

	/** Scales the image by the given factors per axis. */
	public static Image resize(BufferedImage img, double zoomX, double zoomY)
	{
		if (zoomX == 1.0 && zoomY == 1.0) {
			return img;
		}
		return scale(img, Math.max(1, (int) Math.round(img.getWidth() * zoomX)),
			Math.max(1, (int) Math.round(img.getHeight() * zoomY)));
	}

	private static BufferedImage scale(BufferedImage img, int w, int h)
	{
		BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return result;
	}
}
