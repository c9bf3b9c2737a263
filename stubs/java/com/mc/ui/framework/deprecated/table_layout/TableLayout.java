// Stand-in for the Studio framework's table layout: a grid of sized columns and rows with string constraints.
package com.mc.ui.framework.deprecated.table_layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Column and row sizes are pixels (1 and more), fractions of the free space (between 0 and 1),
 * PREFERRED (the largest preferred size of the components in that single column or row) or FILL
 * (an equal share of what is left). Constraints are "c, r", "c1, r1, c2, r2", "c, r, H, V" or
 * "c1, r1, c2, r2, H, V", with H one of L, C, R, F and V one of T, C, B, F (F, the default, fills
 * the cell).
 */
public class TableLayout implements LayoutManager2
{
	public static final double FILL = -1.0;
	public static final double PREFERRED = -2.0;

	private static final int LEFT = 0, CENTER = 1, RIGHT = 2, FULL = 3;

	private final double[] m_columns;
	private final double[] m_rows;
	private final Map<Component, Cell> m_cells = new HashMap<Component, Cell>();
	private int m_hGap;
	private int m_vGap;

	public TableLayout(double[][] sizes)
	{
		this(sizes[0], sizes[1]);
	}

	public TableLayout(double[] columns, double[] rows)
	{
		m_columns = columns.clone();
		m_rows = rows.clone();
	}

	public void setHGap(int hGap)
	{
		m_hGap = hGap;
	}

	public void setVGap(int vGap)
	{
		m_vGap = vGap;
	}

	public void addLayoutComponent(Component comp, Object constraints)
	{
		synchronized (m_cells)
		{
			m_cells.put(comp, Cell.parse(constraints instanceof String ? (String) constraints : "0, 0"));
		}
	}

	public void addLayoutComponent(String name, Component comp)
	{
		addLayoutComponent(comp, name);
	}

	public void removeLayoutComponent(Component comp)
	{
		synchronized (m_cells)
		{
			m_cells.remove(comp);
		}
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		return layoutSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		return layoutSize(parent, false);
	}

	public Dimension maximumLayoutSize(Container target)
	{
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container target)
	{
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target)
	{
		return 0.5f;
	}

	public void invalidateLayout(Container target)
	{
	}

	public void layoutContainer(Container parent)
	{
		synchronized (parent.getTreeLock())
		{
			Insets insets = parent.getInsets();
			int[] widths = sizes(parent, m_columns, true, parent.getWidth() - insets.left - insets.right, m_hGap);
			int[] heights = sizes(parent, m_rows, false, parent.getHeight() - insets.top - insets.bottom, m_vGap);
			int[] xs = offsets(widths, insets.left, m_hGap);
			int[] ys = offsets(heights, insets.top, m_vGap);
			for (Component component : parent.getComponents())
			{
				Cell cell = cellOf(component);
				if (cell == null || !component.isVisible())
					continue;
				int c1 = clamp(cell.m_col1, widths.length), c2 = clamp(cell.m_col2, widths.length);
				int r1 = clamp(cell.m_row1, heights.length), r2 = clamp(cell.m_row2, heights.length);
				if (c1 < 0 || r1 < 0)
					continue;
				int cellX = xs[c1], cellY = ys[r1];
				int cellW = xs[c2] + widths[c2] - cellX, cellH = ys[r2] + heights[r2] - cellY;
				Dimension pref = component.getPreferredSize();
				int w = cell.m_hAlign == FULL ? cellW : Math.min(pref.width, cellW);
				int h = cell.m_vAlign == FULL ? cellH : Math.min(pref.height, cellH);
				int x = cellX + align(cell.m_hAlign, cellW - w);
				int y = cellY + align(cell.m_vAlign, cellH - h);
				component.setBounds(x, y, w, h);
			}
		}
	}

	private Dimension layoutSize(Container parent, boolean preferred)
	{
		synchronized (parent.getTreeLock())
		{
			Insets insets = parent.getInsets();
			int width = sum(naturalSizes(parent, m_columns, true, preferred), m_hGap);
			int height = sum(naturalSizes(parent, m_rows, false, preferred), m_vGap);
			return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
		}
	}

	/** Sizes without free space: pixels as given, every other kind as its components need. */
	private int[] naturalSizes(Container parent, double[] spec, boolean horizontal, boolean preferred)
	{
		int[] result = new int[spec.length];
		for (int i = 0; i < spec.length; i++)
			result[i] = spec[i] >= 1 ? (int) spec[i] : componentSize(parent, i, horizontal, preferred);
		return result;
	}

	/** Sizes that share out the available space among fractions and FILL entries. */
	private int[] sizes(Container parent, double[] spec, boolean horizontal, int available, int gap)
	{
		int[] result = new int[spec.length];
		int free = available - gap * Math.max(0, spec.length - 1);
		int fillCount = 0;
		for (int i = 0; i < spec.length; i++)
		{
			if (spec[i] >= 1)
				result[i] = (int) spec[i];
			else if (spec[i] == PREFERRED)
				result[i] = componentSize(parent, i, horizontal, true);
			else if (spec[i] == FILL)
				fillCount++;
			free -= result[i];
		}
		free = Math.max(0, free);
		int fractionTotal = 0;
		for (int i = 0; i < spec.length; i++)
		{
			if (spec[i] > 0 && spec[i] < 1)
			{
				result[i] = (int) (spec[i] * free);
				fractionTotal += result[i];
			}
		}
		int left = Math.max(0, free - fractionTotal);
		for (int i = 0; i < spec.length && fillCount > 0; i++)
		{
			if (spec[i] == FILL)
			{
				result[i] = left / fillCount;
				left -= result[i];
				fillCount--;
			}
		}
		return result;
	}

	/** The largest size of the visible components placed in that single column or row. */
	private int componentSize(Container parent, int index, boolean horizontal, boolean preferred)
	{
		int size = 0;
		for (Component component : parent.getComponents())
		{
			Cell cell = cellOf(component);
			if (cell == null || !component.isVisible())
				continue;
			boolean inside = horizontal ? cell.m_col1 == index && cell.m_col2 == index : cell.m_row1 == index && cell.m_row2 == index;
			if (inside)
			{
				Dimension d = preferred ? component.getPreferredSize() : component.getMinimumSize();
				size = Math.max(size, horizontal ? d.width : d.height);
			}
		}
		return size;
	}

	private Cell cellOf(Component component)
	{
		synchronized (m_cells)
		{
			return m_cells.get(component);
		}
	}

	private static int[] offsets(int[] sizes, int start, int gap)
	{
		int[] result = new int[sizes.length];
		int position = start;
		for (int i = 0; i < sizes.length; i++)
		{
			result[i] = position;
			position += sizes[i] + gap;
		}
		return result;
	}

	private static int sum(int[] sizes, int gap)
	{
		int total = gap * Math.max(0, sizes.length - 1);
		for (int size : sizes)
			total += size;
		return total;
	}

	private static int clamp(int index, int length)
	{
		return length == 0 ? -1 : Math.max(0, Math.min(index, length - 1));
	}

	private static int align(int alignment, int space)
	{
		return alignment == CENTER ? space / 2 : alignment == RIGHT ? space : 0;
	}

	/** The cells a component spans and its alignment in them. */
	private static class Cell
	{
		int m_col1, m_row1, m_col2, m_row2;
		int m_hAlign = FULL, m_vAlign = FULL;

		static Cell parse(String constraints)
		{
			String[] tokens = constraints.split(",");
			for (int i = 0; i < tokens.length; i++)
				tokens[i] = tokens[i].trim().toUpperCase();
			Cell cell = new Cell();
			try
			{
				cell.m_col1 = cell.m_col2 = Integer.parseInt(tokens[0]);
				cell.m_row1 = cell.m_row2 = Integer.parseInt(tokens[1]);
				int next = 2;
				if (tokens.length >= 4 && tokens[2].matches("\\d+"))
				{
					cell.m_col2 = Integer.parseInt(tokens[2]);
					cell.m_row2 = Integer.parseInt(tokens[3]);
					next = 4;
				}
				if (tokens.length > next)
					cell.m_hAlign = alignment(tokens[next]);
				if (tokens.length > next + 1)
					cell.m_vAlign = alignment(tokens[next + 1]);
			}
			catch (RuntimeException e)
			{
				throw new IllegalArgumentException("Bad table layout constraint: " + constraints, e);
			}
			return cell;
		}

		private static int alignment(String token)
		{
			switch (token.isEmpty() ? 'F' : token.charAt(0))
			{
			case 'L':
			case 'T':
				return LEFT;
			case 'C':
				return CENTER;
			case 'R':
			case 'B':
				return RIGHT;
			default:
				return FULL;
			}
		}
	}
}
