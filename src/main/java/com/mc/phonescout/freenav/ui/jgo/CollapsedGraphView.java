/*
 * Shows a collapsed graph as a labelled JGo node. Its drawable is an inner rectangle that paints
 * an error or plain fill, the graph image and, when requested, a progress bar. Setters only store
 * values; updateView later applies pen, brush, selectability and label on the Swing event thread.
 * The inner painter reads the outer fields at paint time, so image, error and progress changes
 * appear on the next repaint. The tooltip combines the name with the progress text.
 */
package com.mc.phonescout.freenav.ui.jgo;

import com.mc.common.resource.Messages;
import com.mc.common.util.DrawHelper;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.nwoods.jgo.JGoBasicNode;
import com.nwoods.jgo.JGoBrush;
import com.nwoods.jgo.JGoPen;
import com.nwoods.jgo.JGoRectangle;
import com.nwoods.jgo.JGoView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

public class CollapsedGraphView extends JGoBasicNode {

	private static final long serialVersionUID = -3714509817604318133L;
	
	/**
	 * Locked graphs get the blue pen and fill; unlocked graphs get a black outline over a white
	 * fill, or over orange when highlighted.
	 */
	private final static JGoPen s_notComittedPen = new JGoPen(1, 1, Color.blue); 
	private final static JGoBrush s_notComittedBrush = new JGoBrush(Color.blue);
	private final static JGoPen s_normalPen = new JGoPen(65535, 1, Color.black); 
	private final static JGoBrush s_normalBrush = new JGoBrush(65535, Color.white);
	private final static JGoBrush s_highlightBrush = new JGoBrush(65535, Color.orange);
	private static final int BORDER = 1;
	private int m_graphId;
	private String m_graphName = "";
	private int m_maxDimention;
	/**
	 * Display state is transient, so it is not written when the node is serialized.
	 */
	private transient boolean m_isHightlighted = false;
	/**
	 * Starts as the controller's not-loaded image; if the image is set to null, paint falls back
	 * to s_graphImage.
	 */
	private transient Image m_image = FreeNavGraphController.s_notLoadedGraphImage;
	private transient boolean m_isLocked = false;
	private transient boolean m_isError = false;
	private transient boolean m_displayProgress;
	private transient int     m_progress;
	private transient String  m_progressCaption;

	public CollapsedGraphView()	{
	}
	
	public CollapsedGraphView(int graphId, Dimension size) {
		super(Messages.MSG_COMPONENT_NOT_DEFINED);
		m_graphId = graphId;
		// Only the larger side is kept, and the drawable is a square twice that size; for example
		// 30x20 gives a 60x60 rectangle.
		m_maxDimention = Math.max(size.width, size.height);
		CollapsedGraphImage cgImage = new CollapsedGraphImage(m_maxDimention);
		setDrawable(cgImage);
		setLabelSpot(6);
		setPort(null);
	}
	
	public int getGraphId() {
		return m_graphId;
	}

	public boolean isLocked() {
		return m_isLocked;
	}

	public void setGraphId(int graphId) {
		m_graphId = graphId;
	}

	public void setLocked(boolean isLocked) {
		m_isLocked = isLocked;
	}

	public void setIsError(boolean isError) {
		m_isError = isError;
	}

	public void setGraphName(String graphName) {
		m_graphName = graphName;
	}

	public void setHighlighted(boolean isHighlighted) {
		m_isHightlighted = isHighlighted;
	}
	
	public void setImage(Image image) {
		m_image = image;
	}
	
	/**
	 * Only stores the values; nothing is redrawn until the next repaint or updateView.
	 */
	public void setProgress(String caption, int progress) {
		m_displayProgress = true;
		m_progressCaption = caption;
		m_progress = progress;
	}
	
	public void clearProgress() {
		m_displayProgress = false;
	}
	
	public void updateView() {
		// The work is posted to the Swing event thread, so the fields are read when the runnable
		// runs, not when updateView is called.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Locked overrides highlight: a locked node is blue and can be neither selected
				// nor dragged, whatever m_isHightlighted holds.
				if (m_isLocked){
					setPen(s_notComittedPen);
					setBrush(s_notComittedBrush);
					setSelectable(false);
					setDraggable(false);
					setGrabChildSelection(false);
					
				} else {
					setPen(s_normalPen);
					if (m_isHightlighted) {
						setBrush(s_highlightBrush);
					} else {
						setBrush(s_normalBrush);
					}
					setDraggable(true);
					setSelectable(true);
					setGrabChildSelection(true);
				}
				getLabel().setText(m_graphName);
				update();
			}
		});
	}
	
	@Override
	public String getToolTipText() {
		// For example, name "Main" with caption "Loading" at 40 gives "Main (Loading: 40%)";
		// without progress, only the name is shown.
		String s = m_displayProgress ? " (" + m_progressCaption + ": " + m_progress + "%)" : "";
		return m_graphName + s;
	}
	
	private class CollapsedGraphImage extends JGoRectangle {

		/**
		 * supresses serialization warning:
		 */
		private static final long serialVersionUID = 1L;

		private CollapsedGraphImage(int maxDimention) {
			super(new Rectangle(2 * maxDimention, 2 * maxDimention));
		}
		
		@Override
		public void paint(Graphics2D g2, JGoView view) {
			super.paint(g2, view);
			Dimension size = getSize();
			// The fill is inset by BORDER plus 3, so with BORDER 1 it starts 4 pixels in and is 8
			// pixels narrower and shorter than the rectangle.
			int left = getLeft() + BORDER + 3;
			int top = getTop() + BORDER + 3;
			
			if (m_isError) {
				g2.setColor(Color.RED);
			} else {
				g2.setColor(Color.WHITE);
			}
			
			g2.fillRect(left, top, size.width - 2 * (BORDER + 3), size.height - 2 * (BORDER + 3));
			
			Image image;
			if (m_image != null) {
				image = m_image;
			} else {
				image = FreeNavGraphController.s_graphImage;
			}
			
			// The image is centred within the rectangle.
			left = getLeft() + size.width / 2 - image.getWidth(null) / 2;
			top = getTop() + size.height / 2 - image.getHeight(null) / 2;
			g2.drawImage(image, left, top, null);

			if (m_displayProgress) {
				int nodeHeight = getHeight();
				// The bar is one sixth of the rectangle's height and inset 4 pixels at the left,
				// right and bottom; a 120-pixel rectangle gives a 20-pixel bar whose top is 96
				// pixels below the rectangle's top.
				int barHeight = nodeHeight / 6;
				Rectangle area = new Rectangle (
						getLeft() + 4,
						getTop() + nodeHeight - 4 - barHeight,
						getWidth() - 8, barHeight);
				DrawHelper.drawProgress(g2, area, 1, m_progressCaption, m_progress);
			}
		}
		
	}

	@Override
	public String toString() {
		return "[Collapsed graph view: graph id:" + m_graphId + "]";
	}
}
