// Stand-in for the Studio framework's text wrapping helpers.
package com.mc.ui.framework.utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.LayoutManager;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TextUtils
{
	/**
	 * Makes a flow-laid-out panel wrap its children into rows at the given width: its preferred
	 * (and maximum) height becomes the height of those rows. Safe to call from validate().
	 */
	public static void wrapPanel(JPanel panel, int width)
	{
		if (width <= 0)
			return;
		LayoutManager layout = panel.getLayout();
		int hgap = 5, vgap = 5;
		if (layout instanceof FlowLayout)
		{
			FlowLayout flow = (FlowLayout) layout;
			if (flow.getAlignment() != FlowLayout.LEFT)
				flow.setAlignment(FlowLayout.LEFT);
			hgap = flow.getHgap();
			vgap = flow.getVgap();
		}
		Insets insets = panel.getInsets();
		int available = width - insets.left - insets.right - hgap * 2;
		int height = vgap, rowWidth = 0, rowHeight = 0;
		for (Component component : panel.getComponents())
		{
			if (!component.isVisible())
				continue;
			Dimension d = component.getPreferredSize();
			if (rowWidth > 0 && rowWidth + hgap + d.width > available)
			{
				height += rowHeight + vgap;
				rowWidth = 0;
				rowHeight = 0;
			}
			rowWidth += (rowWidth > 0 ? hgap : 0) + d.width;
			rowHeight = Math.max(rowHeight, d.height);
		}
		height += rowHeight + vgap + insets.top + insets.bottom;
		Dimension size = new Dimension(width, height);
		if (!size.equals(panel.getPreferredSize()) || !panel.isPreferredSizeSet())
		{
			panel.setPreferredSize(size);
			panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
			panel.revalidate();
		}
	}

	/** The text as label HTML, broken into lines no wider than width in the label's font. */
	public static String wrapLabelText(JLabel label, String text, int width)
	{
		if (text == null)
			return null;
		FontMetrics metrics = label.getFontMetrics(label.getFont());
		StringBuilder result = new StringBuilder("<html>");
		StringBuilder line = new StringBuilder();
		for (String word : text.split("\\s+"))
		{
			if (line.length() > 0 && width > 0 && metrics.stringWidth(line + " " + word) > width)
			{
				result.append(escape(line.toString())).append("<br>");
				line.setLength(0);
			}
			if (line.length() > 0)
				line.append(' ');
			line.append(word);
		}
		return result.append(escape(line.toString())).append("</html>").toString();
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
