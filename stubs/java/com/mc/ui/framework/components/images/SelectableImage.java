// Stand-in for the Studio framework's image on which rectangles are selected by mouse drag.
package com.mc.ui.framework.components.images;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;

/**
 * Shows an image unscaled at (0,0). Dragging with any mouse button draws a selection rectangle;
 * on release fireDragEnded is called (by default it sends an AreaSelectedEvent to the action
 * listeners). Active areas are outlined on top of the image.
 */
public class SelectableImage extends JComponent
{
	private static final long serialVersionUID = 1L;

	/** The event sent for a selected area. */
	public static class AreaSelectedEvent extends ActionEvent
	{
		private static final long serialVersionUID = 1L;
		private final Rectangle m_area;

		public AreaSelectedEvent(Object source, Rectangle area)
		{
			super(source, ACTION_PERFORMED, "areaSelected");
			m_area = area;
		}

		public Rectangle getActiveArea()
		{
			return m_area;
		}
	}

	private static final Color ACTIVE_AREA_COLOR = new Color(255, 140, 0);
	private static final Color SELECTION_COLOR = new Color(30, 110, 230);

	protected final List<ActionListener> m_actionListeners = new CopyOnWriteArrayList<ActionListener>();
	private final List<Rectangle> m_activeAreas = new ArrayList<Rectangle>();
	private final List<Rectangle> m_selections = new ArrayList<Rectangle>();
	private Image m_image;
	private boolean m_allowMultiSelect = true;
	private Point m_dragStart;
	private Rectangle m_dragRectangle;

	public SelectableImage()
	{
		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				m_dragStart = e.getPoint();
				m_dragRectangle = new Rectangle(m_dragStart);
				repaint();
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				if (m_dragStart != null)
				{
					m_dragRectangle = rectangle(m_dragStart, e.getPoint());
					repaint();
				}
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (m_dragStart == null)
					return;
				Point start = m_dragStart;
				Point end = e.getPoint();
				Rectangle area = rectangle(start, end);
				m_dragStart = null;
				m_dragRectangle = null;
				synchronized (m_selections)
				{
					if (!m_allowMultiSelect)
						m_selections.clear();
					m_selections.add(area);
				}
				repaint();
				fireDragEnded(start, end, new Rectangle(area), e.getButton());
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	/** Sized to the given image size until an image is set. */
	public SelectableImage(Dimension imageSize)
	{
		this();
		setPreferredSize(imageSize);
		setSize(imageSize);
	}

	/** Shows the image and sizes the component to it. */
	public void setImage(Image image)
	{
		m_image = image;
		Dimension size = image != null ? new Dimension(image.getWidth(null), image.getHeight(null)) : new Dimension(0, 0);
		setPreferredSize(size);
		setMinimumSize(size);
		setSize(size);
		revalidate();
		repaint();
	}

	public void addActionListenter(ActionListener listener)
	{
		m_actionListeners.add(listener);
	}

	/** With false, a new selection replaces the previous one. */
	public void setAllowMultiSelect(boolean allowMultiSelect)
	{
		m_allowMultiSelect = allowMultiSelect;
	}

	public void clearActiveAreas()
	{
		synchronized (m_activeAreas)
		{
			m_activeAreas.clear();
		}
		repaint();
	}

	public void addActiveArea(Rectangle area)
	{
		synchronized (m_activeAreas)
		{
			m_activeAreas.add(new Rectangle(area));
		}
		repaint();
	}

	public void clearSelection()
	{
		synchronized (m_selections)
		{
			m_selections.clear();
		}
		repaint();
	}

	/** Called when a drag ends; sends an AreaSelectedEvent for the rectangle to the listeners. */
	protected void fireDragEnded(Point dragStart, Point dragEnd, Rectangle dragRectangle, int mouseButton)
	{
		AreaSelectedEvent event = new AreaSelectedEvent(this, dragRectangle);
		for (ActionListener listener : m_actionListeners)
			listener.actionPerformed(event);
	}

	/** Hook for subclasses to paint their own areas over the image. */
	protected void paintActiveAreas(Graphics g)
	{
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		if (m_image != null)
			g2.drawImage(m_image, 0, 0, this);
		synchronized (m_activeAreas)
		{
			for (Rectangle area : m_activeAreas)
				paintArea(g2, area, ACTIVE_AREA_COLOR);
		}
		synchronized (m_selections)
		{
			for (Rectangle area : m_selections)
				paintArea(g2, area, SELECTION_COLOR);
		}
		if (m_dragRectangle != null)
			paintArea(g2, m_dragRectangle, SELECTION_COLOR);
		paintActiveAreas(g2);
		g2.dispose();
	}

	/** A translucent rectangle, or a ring around a point for an area without size. */
	private static void paintArea(Graphics2D g2, Rectangle area, Color color)
	{
		g2.setStroke(new BasicStroke(2f));
		if (area.width <= 1 && area.height <= 1)
		{
			g2.setColor(color);
			g2.drawOval(area.x - 6, area.y - 6, 12, 12);
			g2.fillOval(area.x - 2, area.y - 2, 4, 4);
			return;
		}
		Graphics2D fill = (Graphics2D) g2.create();
		fill.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
		fill.setColor(color);
		fill.fillRect(area.x, area.y, area.width, area.height);
		fill.dispose();
		g2.setColor(color);
		g2.drawRect(area.x, area.y, area.width, area.height);
	}

	private static Rectangle rectangle(Point a, Point b)
	{
		return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(a.x - b.x), Math.abs(a.y - b.y));
	}
}
