// Stand-in for the Studio framework's vertical layout: children stacked top to bottom.
package com.mc.ui.framework.deprecated;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible children from the top at their preferred heights, vgap apart. Horizontally
 * each child is centred, right- or left-aligned at its preferred width, or stretched (BOTH, the
 * default).
 */
public class VerticalLayout implements LayoutManager
{
	public static final int CENTER = 0;
	public static final int RIGHT = 1;
	public static final int LEFT = 2;
	public static final int BOTH = 3;

	private final int m_vgap;
	private final int m_alignment;

	public VerticalLayout(int vgap)
	{
		this(vgap, BOTH);
	}

	public VerticalLayout(int vgap, int alignment)
	{
		m_vgap = vgap;
		m_alignment = alignment;
	}

	public void addLayoutComponent(String name, Component comp)
	{
	}

	public void removeLayoutComponent(Component comp)
	{
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		return layoutSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		return layoutSize(parent, false);
	}

	public void layoutContainer(Container parent)
	{
		synchronized (parent.getTreeLock())
		{
			Insets insets = parent.getInsets();
			int width = parent.getWidth() - insets.left - insets.right;
			int y = insets.top;
			for (Component component : parent.getComponents())
			{
				if (!component.isVisible())
					continue;
				Dimension pref = component.getPreferredSize();
				int w = m_alignment == BOTH ? width : Math.min(pref.width, width);
				int x = insets.left + (m_alignment == CENTER ? (width - w) / 2 : m_alignment == RIGHT ? width - w : 0);
				component.setBounds(x, y, w, pref.height);
				y += pref.height + m_vgap;
			}
		}
	}

	private Dimension layoutSize(Container parent, boolean preferred)
	{
		synchronized (parent.getTreeLock())
		{
			int width = 0, height = 0, count = 0;
			for (Component component : parent.getComponents())
			{
				if (!component.isVisible())
					continue;
				Dimension d = preferred ? component.getPreferredSize() : component.getMinimumSize();
				width = Math.max(width, d.width);
				height += d.height;
				count++;
			}
			Insets insets = parent.getInsets();
			return new Dimension(width + insets.left + insets.right, height + m_vgap * Math.max(0, count - 1) + insets.top + insets.bottom);
		}
	}
}
