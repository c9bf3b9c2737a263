/*
 * Shows one widget's icon as a 50-pixel-square image that remembers the widget id and a fixed
 * position. Dragging the image moves its owning node. The overridden setBoundingRect puts the
 * image back at its native position and size whenever new bounds are set, and paint adds a black
 * outline.
 */
package com.mc.phonescout.freenav.ui.jgo;

import com.mc.common.Config;
import com.nwoods.jgo.JGoImage;
import com.nwoods.jgo.JGoView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Serializable;

public class AbstractWidgetView extends JGoImage implements Serializable {
	
	private static final long serialVersionUID = 7325735884473363329L;
	
	public static final int IMAGE_SIZE = 50;
	private final int m_widgetId;
	
	/**
	 * Pixel position fixed at construction; setBoundingRect always restores it, so requested moves
	 * and resizes through that method have no effect.
	 */
	private final int m_nativeX;
	private final int m_nativeY;

	public AbstractWidgetView(int widgetId, String widgetIconPath,
			int nativeX, int nativeY)
	{
		super(new Rectangle(0, 0, IMAGE_SIZE, IMAGE_SIZE));
		m_widgetId = widgetId;
		m_nativeX = nativeX;
		m_nativeY = nativeY;
		
		// The icon path is turned into a full URL through Config before the image is loaded.
		loadImage(Config.getFullUrl(widgetIconPath), true);
		setSelectable(true);
		setResizable(false);
		setDraggable(true);
		setDragsNode(true);
		
		setLocation(nativeX, nativeY);
	}
	
	public int getWidgetId() {
		return m_widgetId;
	}
	
	// The image always stays at its native position and size.
	@Override
	public void setBoundingRect(int x, int y, int width, int height) {
		super.setBoundingRect(m_nativeX, m_nativeY, IMAGE_SIZE, IMAGE_SIZE);
	}

	/**
	 * Paints the image with a thin black outline around it.
	 */
	@Override
	public void paint(Graphics2D g, JGoView view) {
		super.paint(g, view);
		
		g.setColor(Color.black);
		// The outline starts at the image's top-left corner and spans IMAGE_SIZE in each
		// direction.
		g.drawRect(this.getLeft(), this.getTop(), IMAGE_SIZE, IMAGE_SIZE);
	}
}
