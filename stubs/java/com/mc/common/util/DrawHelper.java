// Replacement for the Studio's drawing helpers: only the members this project calls.
package com.mc.common.util;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

/** Small painting routines shared by the node views. */
public class DrawHelper
{
	private static final Color BORDER_COLOR = Color.DARK_GRAY;
	private static final Color PROGRESS_BACKGROUND = new Color(240, 240, 240);
	private static final Color PROGRESS_BAR = new Color(110, 160, 220);

	/** Draws the image at (x, y) with a border of the given width around it. */
	public static void drawBorderedImage(Graphics2D g, int x, int y, int border, Image img)
	{
		if (img == null) {
			return;
		}
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		if (w > 0 && h > 0 && border > 0) {
			g.setColor(BORDER_COLOR);
			g.fillRect(x - border, y - border, w + 2 * border, h + 2 * border);
		}
		g.drawImage(img, x, y, null);
	}

	/** Draws a progress bar filling the area, with an optional caption and the percentage. */
	public static void drawProgress(Graphics2D g, Rectangle area, int border, String caption, int percent)
	{
		int p = Math.max(0, Math.min(100, percent));
		g.setColor(BORDER_COLOR);
		g.fillRect(area.x, area.y, area.width, area.height);
		int innerW = area.width - 2 * border;
		int innerH = area.height - 2 * border;
		g.setColor(PROGRESS_BACKGROUND);
		g.fillRect(area.x + border, area.y + border, innerW, innerH);
		g.setColor(PROGRESS_BAR);
		g.fillRect(area.x + border, area.y + border, innerW * p / 100, innerH);
		String text = (caption != null && caption.length() > 0 ? caption + " " : "") + p + "%";
		FontMetrics fm = g.getFontMetrics();
		g.setColor(Color.BLACK);
		g.drawString(text, area.x + Math.max(border, (area.width - fm.stringWidth(text)) / 2),
			area.y + (area.height + fm.getAscent() - fm.getDescent()) / 2);
	}
}
