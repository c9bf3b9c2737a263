// Replacement for JGo's JGoBrush: only the members this project calls.
package com.nwoods.jgo;

import java.awt.Color;
import java.io.Serializable;

/** Fill colour; the Null brush fills nothing. */
public class JGoBrush implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final JGoBrush white = new JGoBrush(Color.white);
    public static final JGoBrush black = new JGoBrush(Color.black);
    public static final JGoBrush blue = new JGoBrush(Color.blue);
    public static final JGoBrush Null = new JGoBrush(0, null);

    private final int m_style;
    private final Color m_color;

    public JGoBrush(Color color)
    {
        this(65535, color);
    }

    public JGoBrush(int style, Color color)
    {
        m_style = style;
        m_color = color;
    }

    public Color getColor()
    {
        return m_color;
    }

    boolean isVisible()
    {
        return m_style != 0 && m_color != null;
    }
}
