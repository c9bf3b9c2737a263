// Replacement for JBuilder's XYConstraints: only the members this project calls.
package com.borland.jbcl.layout;

import java.io.Serializable;

/** Position and size of a component in an XYLayout; a width or height of 0 or less means preferred. */
public class XYConstraints implements Serializable
{
    private static final long serialVersionUID = 1L;

    final int m_x;
    final int m_y;
    final int m_width;
    final int m_height;

    public XYConstraints(int x, int y, int width, int height)
    {
        m_x = x;
        m_y = y;
        m_width = width;
        m_height = height;
    }
}
