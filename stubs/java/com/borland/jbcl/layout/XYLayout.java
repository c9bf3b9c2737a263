// Replacement for JBuilder's XYLayout: only the members this project calls.
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Places each component at its XYConstraints (inside the insets). A component without
 * constraints keeps its bounds. The preferred size covers every component.
 */
public class XYLayout implements LayoutManager2, Serializable
{
    private static final long serialVersionUID = 1L;

    private final Map<Component, XYConstraints> m_constraints = new IdentityHashMap<Component, XYConstraints>();

    public XYLayout()
    {
    }

    public void addLayoutComponent(Component comp, Object constraints)
    {
        if (constraints instanceof XYConstraints)
        {
            m_constraints.put(comp, (XYConstraints) constraints);
        }
    }

    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
        m_constraints.remove(comp);
    }

    private Rectangle boundsOf(Component comp, Insets in)
    {
        XYConstraints c = m_constraints.get(comp);
        if (c == null)
        {
            return comp.getBounds();
        }
        Dimension pref = (c.m_width > 0 && c.m_height > 0) ? null : comp.getPreferredSize();
        return new Rectangle(in.left + c.m_x, in.top + c.m_y, c.m_width > 0 ? c.m_width : pref.width,
                c.m_height > 0 ? c.m_height : pref.height);
    }

    public void layoutContainer(Container parent)
    {
        synchronized (parent.getTreeLock())
        {
            Insets in = parent.getInsets();
            for (Component comp : parent.getComponents())
            {
                if (comp.isVisible())
                {
                    comp.setBounds(boundsOf(comp, in));
                }
            }
        }
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        synchronized (parent.getTreeLock())
        {
            Insets in = parent.getInsets();
            int w = 0;
            int h = 0;
            for (Component comp : parent.getComponents())
            {
                if (comp.isVisible())
                {
                    Rectangle r = boundsOf(comp, in);
                    w = Math.max(w, r.x + r.width);
                    h = Math.max(h, r.y + r.height);
                }
            }
            return new Dimension(w + in.right, h + in.bottom);
        }
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return preferredLayoutSize(parent);
    }

    public Dimension maximumLayoutSize(Container parent)
    {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public float getLayoutAlignmentX(Container parent)
    {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container parent)
    {
        return 0.5f;
    }

    public void invalidateLayout(Container parent)
    {
    }
}
