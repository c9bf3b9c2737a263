// Stand-in for the Studio framework's toolbar with a gradient background.
package com.mc.ui.framework.components.panels;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import javax.swing.JToolBar;

/** A non-floatable toolbar painted with a GradientPaint from (x1,y1,c1) to (x2,y2,c2). */
public class GradientToolbar extends JToolBar
{
	private static final long serialVersionUID = 1L;

	private final GradientPaint m_paint;

	public GradientToolbar(int x1, int y1, Color c1, int x2, int y2, Color c2)
	{
		m_paint = new GradientPaint(x1, y1, c1, x2, y2, c2);
		setFloatable(false);
		setOpaque(false);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(m_paint);
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();
		super.paintComponent(g);
	}
}
