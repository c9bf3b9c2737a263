// Replacement for JGo's JGoOverview: only the members this project calls.
package com.nwoods.jgo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A miniature of another view's document, with a rectangle for that view's visible area.
 * Pressing or dragging scrolls the observed view; a double click on the rectangle fires 23
 * with getOverviewRect().
 */
public class JGoOverview extends JGoView
{
    private static final long serialVersionUID = 1L;

    private JGoView m_observed;
    private final JGoRectangle m_overviewRect = new JGoRectangle(new Rectangle());
    private Point m_dragOffset;

    public JGoOverview()
    {
        setScale(0.1);
        setHidingDisabledScrollbars(true);
        setDragEnabled(false);
        setDropEnabled(false);
        m_overviewRect.setSelectable(false);
        MouseAdapter mouse = new MouseAdapter()
        {
            @Override
            public void mouseDragged(MouseEvent e)
            {
                if (m_observed != null && m_dragOffset != null)
                {
                    Point dp = convertViewToDoc(new Point(e.getPoint()));
                    m_observed.setViewPosition(dp.x - m_dragOffset.x, dp.y - m_dragOffset.y);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                m_dragOffset = null;
            }
        };
        addMouseMotionListener(mouse);
        addMouseListener(mouse);
    }

    public void setObserved(JGoView view)
    {
        if (m_observed != null)
        {
            m_observed.m_overviews.remove(this);
        }
        m_observed = view;
        if (view != null)
        {
            view.m_overviews.add(this);
            setDocument(view.getDocument());
        }
        repaint();
    }

    public JGoView getObserved()
    {
        return m_observed;
    }

    /** The rectangle showing the observed view's visible area, in document coordinates. */
    public JGoObject getOverviewRect()
    {
        if (m_observed != null)
        {
            Rectangle r = m_observed.getViewRect();
            m_overviewRect.setBoundingRect(r.x, r.y, r.width, r.height);
        }
        return m_overviewRect;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onMousePressed(MouseEvent e)
    {
        if (m_observed == null)
        {
            return;
        }
        Point dp = convertViewToDoc(new Point(e.getPoint()));
        Rectangle r = m_observed.getViewRect();
        if (r.contains(dp))
        {
            m_dragOffset = new Point(dp.x - r.x, dp.y - r.y);
            if (e.getClickCount() >= 2)
            {
                fireViewEvent(23, getOverviewRect(), e.getModifiers(), e.getPoint());
            }
        }
        else
        {
            m_dragOffset = new Point(r.width / 2, r.height / 2);
            m_observed.setViewPosition(dp.x - r.width / 2, dp.y - r.height / 2);
        }
    }

    @Override
    protected void paintDocumentObjects(Graphics2D g2, Rectangle clip)
    {
        super.paintDocumentObjects(g2, clip);
        if (m_observed != null)
        {
            Rectangle r = getOverviewRect().getBoundingRect();
            Graphics2D g = (Graphics2D) g2.create();
            g.setColor(new Color(0, 0, 160, 30));
            g.fill(r);
            g.setColor(new Color(0, 0, 160));
            g.setStroke(new BasicStroke((float) (2 / getScale())));
            g.draw(r);
            g.dispose();
        }
    }
}
