// Replacement for JGo's JGoLink: only the members this project calls.
package com.nwoods.jgo;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * A straight line from its from-port to its to-port, clipped to the edges of the two nodes'
 * drawables, with optional arrowheads filled with the brush. Equality is identity.
 */
public class JGoLink extends JGoDrawable
{
    private static final long serialVersionUID = 1L;

    private static final int ARROW_LENGTH = 10;
    private static final int ARROW_WIDTH = 8;

    private transient JGoPort m_from;
    private transient JGoPort m_to;
    private boolean m_arrowAtFrom;
    private boolean m_arrowAtTo;

    public JGoLink()
    {
        setResizable(false);
    }

    public JGoLink(JGoPort from, JGoPort to)
    {
        this();
        setFromPort(from);
        setToPort(to);
    }

    public JGoPort getFromPort()
    {
        return m_from;
    }

    public JGoPort getToPort()
    {
        return m_to;
    }

    public void setFromPort(JGoPort port)
    {
        if (m_from != null && m_from != m_to)
        {
            m_from.removeLink(this);
        }
        m_from = port;
        if (port != null)
        {
            port.addLink(this);
        }
        portsChanged();
    }

    public void setToPort(JGoPort port)
    {
        if (m_to != null && m_to != m_from)
        {
            m_to.removeLink(this);
        }
        m_to = port;
        if (port != null)
        {
            port.addLink(this);
        }
        portsChanged();
    }

    private void portsChanged()
    {
        if (getDocument() != null)
        {
            update();
        }
    }

    /** Called when the document adds (true) or removes (false) the link. */
    void attach(boolean inDocument)
    {
        for (JGoPort p : new JGoPort[] {m_from, m_to})
        {
            if (p != null)
            {
                if (inDocument)
                {
                    p.addLink(this);
                }
                else
                {
                    p.removeLink(this);
                }
            }
        }
    }

    public void setArrowHeads(boolean atFrom, boolean atTo)
    {
        m_arrowAtFrom = atFrom;
        m_arrowAtTo = atTo;
        repaintViews();
    }

    /**
     * This flag is ignored in this stub, so the link is always one straight segment. In JGo it
     * makes the link's route go around other nodes.
     */
    public void setAvoidsNodes(boolean b)
    {
    }

    /**
     * This flag is ignored in this stub, so crossings are drawn plainly. In JGo it draws a small
     * hop where this link crosses another.
     */
    public void setJumpsOver(boolean b)
    {
    }

    /**
     * This flag is ignored in this stub. In JGo it decides whether the user may drag an end of the
     * link onto another port to reconnect it.
     */
    public void setRelinkable(boolean b)
    {
    }

    /** The visible segment [from, to], or null when a port is missing. */
    Point2D[] getSegment()
    {
        JGoPort from = m_from;
        JGoPort to = m_to;
        if (from == null || to == null)
        {
            return null;
        }
        Rectangle fr = shapeOf(from);
        Rectangle tr = shapeOf(to);
        Point2D a = new Point2D.Double(fr.getCenterX(), fr.getCenterY());
        Point2D b = new Point2D.Double(tr.getCenterX(), tr.getCenterY());
        if (fr.equals(tr))
        {
            // a loop on one node: leave from the right edge and come back on the top edge
            a = new Point2D.Double(fr.getMaxX(), fr.getCenterY() - fr.height / 4.0);
            b = new Point2D.Double(fr.getCenterX() + fr.width / 4.0, fr.getMinY());
            return new Point2D[] {a, b};
        }
        // shift a little to the right of the direction, so links in both directions stay apart
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double len = Math.max(1, Math.hypot(dx, dy));
        double ox = -dy / len * 3;
        double oy = dx / len * 3;
        a.setLocation(a.getX() + ox, a.getY() + oy);
        b.setLocation(b.getX() + ox, b.getY() + oy);
        Point2D ca = clip(b, a, fr);
        Point2D cb = clip(a, b, tr);
        return new Point2D[] {ca, cb};
    }

    private static Rectangle shapeOf(JGoPort port)
    {
        JGoObject parent = port.getParent();
        if (parent instanceof JGoBasicNode && ((JGoBasicNode) parent).getDrawable() != null)
        {
            return ((JGoBasicNode) parent).getDrawable().getBoundingRect();
        }
        return port.getBoundingRect();
    }

    /** The point where the segment from outside to inside crosses the rectangle's edge. */
    private static Point2D clip(Point2D outside, Point2D inside, Rectangle r)
    {
        if (r.contains(outside))
        {
            return inside;
        }
        double t = 1;
        double dx = inside.getX() - outside.getX();
        double dy = inside.getY() - outside.getY();
        double lo = 0;
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {outside.getX() - r.getMinX(), r.getMaxX() - outside.getX(), outside.getY() - r.getMinY(), r.getMaxY() - outside.getY()};
        for (int i = 0; i < 4; i++)
        {
            if (p[i] == 0)
            {
                continue;
            }
            double u = q[i] / p[i];
            if (p[i] < 0)
            {
                lo = Math.max(lo, u);
            }
            else
            {
                t = Math.min(t, u);
            }
        }
        return lo <= t ? new Point2D.Double(outside.getX() + lo * dx, outside.getY() + lo * dy) : inside;
    }

    @Override
    public Rectangle getBoundingRect()
    {
        Point2D[] s = getSegment();
        if (s == null)
        {
            return super.getBoundingRect();
        }
        Rectangle r = new Line2D.Double(s[0], s[1]).getBounds();
        r.grow(ARROW_WIDTH, ARROW_WIDTH);
        return r;
    }

    @Override
    public Point getLocation()
    {
        Rectangle r = getBoundingRect();
        return new Point(r.x, r.y);
    }

    @Override
    public boolean isPointInObj(Point p)
    {
        Point2D[] s = getSegment();
        return s != null && Line2D.ptSegDist(s[0].getX(), s[0].getY(), s[1].getX(), s[1].getY(), p.x, p.y) <= 4;
    }

    @Override
    public void paint(Graphics2D g, JGoView view)
    {
        Point2D[] s = getSegment();
        if (s == null)
        {
            return;
        }
        JGoPen pen = getPen();
        if (pen == null || !pen.isVisible())
        {
            pen = JGoPen.makeStockPen(java.awt.Color.black);
        }
        Stroke old = g.getStroke();
        g.setStroke(pen.getStroke());
        g.setColor(pen.getColor());
        if (s[0].distance(s[1]) > 0 && getFromPort() != null && shapeOf(getFromPort()).equals(shapeOf(getToPort())))
        {
            // self loop
            Path2D path = new Path2D.Double();
            path.moveTo(s[0].getX(), s[0].getY());
            path.curveTo(s[0].getX() + 30, s[0].getY() - 10, s[1].getX() + 10, s[1].getY() - 30, s[1].getX(), s[1].getY());
            g.draw(path);
            g.setStroke(old);
            if (m_arrowAtTo)
            {
                paintArrow(g, new Point2D.Double(s[1].getX() + 5, s[1].getY() - 15), s[1], pen);
            }
            return;
        }
        g.draw(new Line2D.Double(s[0], s[1]));
        g.setStroke(old);
        if (m_arrowAtTo)
        {
            paintArrow(g, s[0], s[1], pen);
        }
        if (m_arrowAtFrom)
        {
            paintArrow(g, s[1], s[0], pen);
        }
    }

    private void paintArrow(Graphics2D g, Point2D from, Point2D tip, JGoPen pen)
    {
        double dx = tip.getX() - from.getX();
        double dy = tip.getY() - from.getY();
        double len = Math.hypot(dx, dy);
        if (len == 0)
        {
            return;
        }
        double ux = dx / len;
        double uy = dy / len;
        double bx = tip.getX() - ux * ARROW_LENGTH;
        double by = tip.getY() - uy * ARROW_LENGTH;
        Path2D head = new Path2D.Double();
        head.moveTo(tip.getX(), tip.getY());
        head.lineTo(bx - uy * ARROW_WIDTH / 2, by + ux * ARROW_WIDTH / 2);
        head.lineTo(bx + uy * ARROW_WIDTH / 2, by - ux * ARROW_WIDTH / 2);
        head.closePath();
        JGoBrush brush = getBrush();
        g.setColor(brush != null && brush.isVisible() ? brush.getColor() : pen.getColor());
        g.fill(head);
        g.setColor(pen.getColor());
        g.draw(head);
    }
}
