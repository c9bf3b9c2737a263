// Stand-in for the Studio host's overlay icon: only the members this project calls.
package com.mc.classic.ui.components.icon;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A base icon with a smaller overlay icon painted in one corner.
 */
public class DecoratedIcon
    implements Icon {

    /** The corner the overlay goes to. */
    public enum Location {
        UPPER_LEFT, UPPER_RIGHT, LOWER_LEFT, LOWER_RIGHT
    }

    private final Icon     m_base;
    private final Icon     m_overlay;
    private final Location m_location;

    public DecoratedIcon(Icon base, Icon overlay, Location location) {
        m_base = base;
        m_overlay = overlay;
        m_location = location;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (m_base != null) {
            m_base.paintIcon(c, g, x, y);
        }
        if (m_overlay != null) {
            boolean right = m_location == Location.UPPER_RIGHT || m_location == Location.LOWER_RIGHT;
            boolean lower = m_location == Location.LOWER_LEFT || m_location == Location.LOWER_RIGHT;
            int ox = x + (right ? getIconWidth() - m_overlay.getIconWidth() : 0);
            int oy = y + (lower ? getIconHeight() - m_overlay.getIconHeight() : 0);
            m_overlay.paintIcon(c, g, ox, oy);
        }
    }

    public int getIconWidth() {
        return Math.max(m_base != null ? m_base.getIconWidth() : 0, m_overlay != null ? m_overlay.getIconWidth() : 0);
    }

    public int getIconHeight() {
        return Math.max(m_base != null ? m_base.getIconHeight() : 0, m_overlay != null ? m_overlay.getIconHeight() : 0);
    }
}
