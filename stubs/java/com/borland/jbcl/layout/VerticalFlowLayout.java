// Replacement for JBuilder's VerticalFlowLayout: only the members this project calls.
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * Stacks the visible components top to bottom at their preferred heights. With hfill they are
 * stretched to the column width; with vfill the last one takes the remaining height. Alignment:
 * 0 top, 1 middle, 2 bottom (other values: top).
 */
public class VerticalFlowLayout extends FlowLayout
{
    private static final long serialVersionUID = 1L;

    /**
     * Alignment is kept as a bare int: this stub declares none of the TOP, MIDDLE and BOTTOM
     * constants that the JBuilder class offers for it, so callers pass 0, 1 or 2 directly.
     */
    private final int m_align;
    private final boolean m_hfill;
    private final boolean m_vfill;

    public VerticalFlowLayout()
    {
        this(0, 5, 5, true, false);
    }

    public VerticalFlowLayout(int align)
    {
        this(align, 5, 5, true, false);
    }

    public VerticalFlowLayout(int align, int hgap, int vgap, boolean hfill, boolean vfill)
    {
        super(LEFT, hgap, vgap);
        m_align = align >= 0 && align <= 2 ? align : 0;
        m_hfill = hfill;
        m_vfill = vfill;
    }

    @Override
    public Dimension preferredLayoutSize(Container target)
    {
        return size(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target)
    {
        return size(target, false);
    }

    private Dimension size(Container target, boolean preferred)
    {
        synchronized (target.getTreeLock())
        {
            int w = 0;
            int h = 0;
            int n = 0;
            for (Component c : target.getComponents())
            {
                if (c.isVisible())
                {
                    Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                    w = Math.max(w, d.width);
                    h += d.height;
                    n++;
                }
            }
            Insets in = target.getInsets();
            return new Dimension(w + in.left + in.right + 2 * getHgap(), h + (n + 1) * getVgap() + in.top + in.bottom);
        }
    }

    @Override
    public void layoutContainer(Container target)
    {
        synchronized (target.getTreeLock())
        {
            Insets in = target.getInsets();
            int width = target.getWidth() - in.left - in.right - 2 * getHgap();
            int height = target.getHeight() - in.top - in.bottom;
            Component[] comps = target.getComponents();
            int total = getVgap();
            int last = -1;
            for (int i = 0; i < comps.length; i++)
            {
                if (comps[i].isVisible())
                {
                    total += comps[i].getPreferredSize().height + getVgap();
                    last = i;
                }
            }
            int y = in.top + getVgap();
            if (!m_vfill && m_align == 1)
            {
                y += Math.max(0, (height - total) / 2);
            }
            else if (!m_vfill && m_align == 2)
            {
                y += Math.max(0, height - total);
            }
            int x = in.left + getHgap();
            for (int i = 0; i < comps.length; i++)
            {
                Component c = comps[i];
                if (!c.isVisible())
                {
                    continue;
                }
                Dimension d = c.getPreferredSize();
                int h = d.height;
                if (m_vfill && i == last)
                {
                    h = Math.max(h, in.top + height - getVgap() - y);
                }
                c.setBounds(x, y, m_hfill ? Math.max(0, width) : Math.min(d.width, Math.max(0, width)), h);
                y += h + getVgap();
            }
        }
    }
}
