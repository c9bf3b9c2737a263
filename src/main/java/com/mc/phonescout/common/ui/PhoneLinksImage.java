/*
 * Turns a finished mouse selection on the image into a touch area and hands it to the image's
 * action listeners. A selection made with button 1 becomes a plain tap area over the selected
 * rectangle. Any other button gives a drag area, whose direction comes from the start and end
 * points. Areas held in the active list are painted unzoomed.
 */
package com.mc.phonescout.common.ui;

import com.mc.device.access.models.ImageZoom;
import com.mc.phonescout.common.DragArea;
import com.mc.phonescout.common.TouchArea;
import com.mc.phonescout.common.helpers.TouchAreaHelper;
import com.mc.ui.framework.components.images.SelectableImage;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

public class PhoneLinksImage extends SelectableImage {

	private static final long	serialVersionUID	= 1L;

	private final List<TouchArea>	m_activeTouchAreas = new ArrayList<TouchArea>();
	
	public PhoneLinksImage(Dimension imageSize) {
		super(imageSize);
	}

	protected void fireDragEnded(Point dragStart, Point dragEnd, Rectangle dragRectangle, int mouseButton) {
		TouchArea touchArea;
		DragArea.DragDirection dragDirection;
		
		if (mouseButton == 1) {
			// Left mouse Button - tap
			touchArea = new TouchArea(dragRectangle);
		}
		else {
			// Right mouse button - drag
			dragDirection = TouchAreaHelper.getDragDirection(dragStart, dragEnd);
			// The direction is derived from dragStart and dragEnd, because the rectangle alone
			// carries no direction.
			touchArea = new DragArea(dragRectangle, dragDirection);
		}
		
		// Every listener receives this same event object, in list order.
		final SelectableImage.AreaSelectedEvent selectedEvent = new SelectableImage.AreaSelectedEvent(this, touchArea);
		for (ActionListener current : m_actionListeners) {
			current.actionPerformed(selectedEvent);
		}
	}
	
	protected void paintActiveAreas(Graphics g) {
		for (TouchArea current : m_activeTouchAreas) {
			TouchAreaHelper.paintTouchArea(current, new ImageZoom(1.0), g);
		}
	}
	
}
