// Replacement for JGo's JGoPen: only the members this project calls.
package com.nwoods.jgo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.io.Serializable;

/** Line style, width and colour. Style 1 is dashed, 0 draws nothing, anything else is solid. */
public class JGoPen implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final JGoPen white = new JGoPen(65535, 1, Color.white);

    private final int m_style;
    private final int m_width;
    private final Color m_color;
    private transient Stroke m_stroke;

    public JGoPen(int style, int width, Color color)
    {
        m_style = style;
        m_width = width;
        m_color = color;
    }

    public static JGoPen makeStockPen(Color color)
    {
        return new JGoPen(65535, 1, color);
    }

    Color getColor()
    {
        return m_color;
    }

    int getWidth()
    {
        return m_width;
    }

    boolean isVisible()
    {
        return m_style != 0 && m_color != null;
    }

    Stroke getStroke()
    {
        if (m_stroke == null)
        {
            float w = Math.max(1, m_width);
            m_stroke = m_style == 1
                    ? new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {4f * w, 3f * w}, 0f)
                    : new BasicStroke(w);
        }
        return m_stroke;
    }
}
