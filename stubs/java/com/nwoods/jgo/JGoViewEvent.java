// Replacement for JGo's JGoViewEvent: only the members this project calls.
package com.nwoods.jgo;

import java.awt.Point;
import java.util.EventObject;

/**
 * A view event. Hints: 20 selection gained, 21 selection lost, 22 click, 23 double click,
 * 24 background click, 25 background double click, 26 selection moved, 31 link created.
 */
public class JGoViewEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final int m_hint;
    private final transient JGoObject m_obj;
    private final int m_modifiers;
    private final Point m_viewPoint;

    public JGoViewEvent(JGoView view, int hint, JGoObject obj, int modifiers, Point viewPoint)
    {
        super(view);
        m_hint = hint;
        m_obj = obj;
        m_modifiers = modifiers;
        m_viewPoint = viewPoint == null ? new Point() : new Point(viewPoint);
    }

    public int getHint()
    {
        return m_hint;
    }

    public JGoObject getJGoObject()
    {
        return m_obj;
    }

    public int getModifiers()
    {
        return m_modifiers;
    }

    public Point getPointViewCoords()
    {
        return new Point(m_viewPoint);
    }
}
