// Replacement for JGo's JGoLabeledLink: only the members this project calls.
package com.nwoods.jgo;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

/** A link with a label drawn near its to-end. */
public class JGoLabeledLink extends JGoLink
{
    private static final long serialVersionUID = 1L;

    private JGoObject m_toLabel;

    public JGoLabeledLink()
    {
    }

    public JGoLabeledLink(JGoPort from, JGoPort to)
    {
        super(from, to);
    }

    public void setToLabel(JGoObject label)
    {
        if (m_toLabel instanceof JGoLinkLabel)
        {
            ((JGoLinkLabel) m_toLabel).m_link = null;
        }
        m_toLabel = label;
        if (label instanceof JGoLinkLabel)
        {
            ((JGoLinkLabel) label).m_link = this;
        }
        repaintViews();
    }

    public JGoObject getToLabel()
    {
        return m_toLabel;
    }

    /** Puts the label beside the line, a little before the to-end. */
    private void placeLabel()
    {
        Point2D[] s = getSegment();
        JGoObject label = m_toLabel;
        if (s == null || label == null)
        {
            return;
        }
        double dx = s[1].getX() - s[0].getX();
        double dy = s[1].getY() - s[0].getY();
        double len = Math.max(1, Math.hypot(dx, dy));
        double back = Math.min(len / 2, 22);
        double cx = s[1].getX() - dx / len * back;
        double cy = s[1].getY() - dy / len * back;
        // to the right of the direction, away from the line
        double side = 4 + Math.abs(dx / len) * label.getHeight() / 2 + Math.abs(dy / len) * label.getWidth() / 2;
        cx += -dy / len * side;
        cy += dx / len * side;
        label.setBoundsQuietly((int) Math.round(cx - label.getWidth() / 2.0), (int) Math.round(cy - label.getHeight() / 2.0),
                label.getWidth(), label.getHeight());
    }

    @Override
    public Rectangle getBoundingRect()
    {
        Rectangle r = super.getBoundingRect();
        if (m_toLabel != null && getSegment() != null)
        {
            placeLabel();
            r = r.union(m_toLabel.getBoundingRect());
        }
        return r;
    }

    @Override
    public boolean isPointInObj(Point p)
    {
        if (super.isPointInObj(p))
        {
            return true;
        }
        if (m_toLabel != null && getSegment() != null)
        {
            placeLabel();
            return m_toLabel.isVisible() && m_toLabel.getBoundingRect().contains(p);
        }
        return false;
    }

    @Override
    public void paint(Graphics2D g, JGoView view)
    {
        super.paint(g, view);
        if (m_toLabel != null && m_toLabel.isVisible() && getSegment() != null)
        {
            placeLabel();
            m_toLabel.paint(g, view);
        }
    }
}
