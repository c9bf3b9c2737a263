/*
 * Lays widget icons out on a grid in a JGo view. The constructor sets the grid spacing and origin
 * and turns on dragging. It also removes both scroll bars. addAbstractWidget wraps each widget's
 * icon in an AbstractWidgetView placed at a grid cell inside its own node. paintView draws the
 * paper, the background and then the document objects, switching rendering hints between those
 * stages.
 */
package com.mc.phonescout.freenav.ui.jgo;

import com.mc.phonescout.widgets.AbstractWidget;
import com.mc.ui.framework.UIDefines;
import com.nwoods.jgo.JGoNode;
import com.nwoods.jgo.JGoView;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;

public class AbstractWidgetArea extends JGoView {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Pixel pitch of one cell in both directions when addAbstractWidget places icons; for example
	 * cell (2, 1) lands at (5 + 2*55, 5 + 1*55) = (115, 60).
	 */
	public static final int GRID_SIZE = 55;
	public static final int LEFT_OFF = 5;
	public static final int TOP_OFF = 5;

	public AbstractWidgetArea() {
		super();
		getDocument().setPaperColor(UIDefines.COLOR_PANEL_BACKGROUND);
		
		setGridHeight(GRID_SIZE);
		setGridWidth(40);
		// The grid is shifted by the same margins that addAbstractWidget adds to every icon
		// position.
		setGridOrigin(new Point(LEFT_OFF, TOP_OFF));
		setGridStyle(0);
		
		setDragsRealtime(true);
		setMouseEnabled(true);
		setDragEnabled(true);
		setDropEnabled(false);
		setHorizontalScrollBar(null);
		setVerticalScrollBar(null);
		setSnapMove(1);
		setHidingDisabledScrollbars(true);
	}
	
	public void addAbstractWidget(AbstractWidget w, int gridX, int gridY) {
		// A null widget is rejected up front, before w.getWidget() would be called on it.
		if (w == null) {
			throw new IllegalArgumentException("No widget specified");
		}
		
		AbstractWidgetView viewObject = new AbstractWidgetView(
				w.getWidget().getID(), w.getIconPath(),
				LEFT_OFF + gridX * GRID_SIZE,
				TOP_OFF + gridY * GRID_SIZE);
		// Each icon gets its own node so that the widget name can be attached to it as that node's
		// tooltip.
		JGoNode topNode = new JGoNode();
		topNode.addObjectAtHead(viewObject);
		topNode.setToolTipText(w.getWidget().getName());
		getDocument().addObjectAtTail(topNode);
	}
	
	/**
	 * Paints the paper, the background decoration and the document objects
	 * with the rendering hints set below.
	 */
	protected void paintView(Graphics2D g2, Rectangle r) {
		
		// These flags should turn off fancy rendering:
		g2.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_SPEED);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		
		paintPaperColor(g2, r);
		paintBackgroundDecoration(g2, r);

		// Antialiasing is switched on only after the paper and background are painted, so it
		// applies only to document objects, while text stays unsmoothed.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		
		paintDocumentObjects(g2, r);
	}
}
