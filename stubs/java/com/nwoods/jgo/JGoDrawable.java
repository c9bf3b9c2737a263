// Replacement for JGo's JGoDrawable: only the members this project calls.
package com.nwoods.jgo;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/** An object painted with a pen and a brush. */
public abstract class JGoDrawable extends JGoObject
{
    private static final long serialVersionUID = 1L;

    private JGoPen m_pen = JGoPen.makeStockPen(java.awt.Color.black);
    private JGoBrush m_brush;

    public JGoDrawable()
    {
    }

    public JGoDrawable(Rectangle bounds)
    {
        super(bounds);
    }

    public void setPen(JGoPen pen)
    {
        m_pen = pen;
        repaintViews();
    }

    JGoPen getPen()
    {
        return m_pen;
    }

    public void setBrush(JGoBrush brush)
    {
        m_brush = brush;
        repaintViews();
    }

    public JGoBrush getBrush()
    {
        return m_brush;
    }

    public static void drawLine(Graphics2D g, JGoPen pen, int x1, int y1, int x2, int y2)
    {
        if (pen == null || !pen.isVisible())
        {
            return;
        }
        Stroke old = g.getStroke();
        g.setStroke(pen.getStroke());
        g.setColor(pen.getColor());
        g.drawLine(x1, y1, x2, y2);
        g.setStroke(old);
    }

    /** Fills the shape with the brush, then outlines it with the pen. */
    void paintShape(Graphics2D g, java.awt.Shape shape)
    {
        if (m_brush != null && m_brush.isVisible())
        {
            g.setColor(m_brush.getColor());
            g.fill(shape);
        }
        if (m_pen != null && m_pen.isVisible())
        {
            Stroke old = g.getStroke();
            g.setStroke(m_pen.getStroke());
            g.setColor(m_pen.getColor());
            g.draw(shape);
            g.setStroke(old);
        }
    }
}
