package com.mc.phonescout.widgets.helpers;

import com.mc.common.DataNode;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A wrapper mask class that is in essence a set of rectangles.
 *
 */
public class Mask
{
    private final List<Rectangle> m_rectangles = new ArrayList<Rectangle>();

    /**
     * Return all the rectangles in this mask
     * @return Vector<Rectangle> a copy of the rectangles
     */
    public Vector<Rectangle> getRectangles()
    {
        // The Vector is a new list, so adding to or removing from it leaves this mask unchanged.
        final Vector<Rectangle> result = new Vector<Rectangle>(m_rectangles.size());
        result.addAll(m_rectangles);
        return result;
    }

    /**
     * Returns <code>true</code> if the given point is contained in any of the
     * rectangles associated with this mask, false otherwise.
     * @param x x coordinate
     * @param y y coordinate
     * @return boolean <code>true</code> if the point is contained within a rectangle, <code>false</code>
     * otherwise
     */
    public boolean containsPoint(int x, int y)
    {
        for (Rectangle rect : m_rectangles) {
            // Rectangle.contains includes the left and top edges but excludes the right and bottom
            // ones.
            if (rect.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the given rectangle from the mask if equal.
     * @param rect the rectangle to remove
     */
    public void removeRectangle(Rectangle rect)
    {
        // Iterates over a copy because removing from m_rectangles while iterating it would throw
        // ConcurrentModificationException; every equal rectangle is removed, including duplicates.
        for (Rectangle rectangle : getRectangles()) {
            if (rectangle.equals(rect)) {
                m_rectangles.remove(rectangle);
            }
        }
    }

    /**
     * Adds the given rectangle to the mask
     * @param rect the rectangle to be added
     */
    public void addRectangle(Rectangle rect)
    {
        // Duplicates are kept; removeRectangle removes all of them at once.
        m_rectangles.add(rect);
    }

    /**
     * Return a the object represented as a data node containing all the data.
     * @param name the name of the object
     * @return DataNode the representing object
     */
    public DataNode toDataNode(String name)
    {
        final DataNode mask = new DataNode("Mask", name);
        int counter = 0;
        for (Rectangle rect : m_rectangles) {
            // Children are named 0, 1, 2 by position; fromDataNode ignores the names and adds them
            // in the order found.
            final DataNode rectangle = new DataNode("Rectangle", String.valueOf(counter++));
            rectangle.putString("Area", toString(rect));
            mask.addChild(rectangle);
        }
        return mask;
    }

    /**
     * Creates a mask from the given data node
     * @param maskNode the data node to parse
     * @return Mask the mask, empty if no data node is given
     */
    public static Mask fromDataNode(DataNode maskNode)
    {
        final Mask result = new Mask();
        if (maskNode != null) {
            final DataNode[] rectangles = maskNode.findChildren("Rectangle");
            for (DataNode rectangle : rectangles) {
                result.addRectangle(fromString(rectangle.getString("Area")));
            }
        }
        return result;
    }

    /**
     * Returns a string representation of the give rectangle
     * @param rectangle the rectangle
     * @return String the string representation
     */
    private static String toString(Rectangle rectangle)
    {
        // Written as x;y;width;height, for example "10;20;50;30", which fromString reads back.
        return rectangle.x + ";" + rectangle.y + ";" + rectangle.width + ";" + rectangle.height;
    }

    /**
     * Returns a rectangle parsed back from a string representation
     * @param rectangle the rectangle string representation
     * @return Rectangle the rectangle parsed
     */
    private static Rectangle fromString(String rectangle)
    {
        final String[] tmp = rectangle.split(";");
        // Fewer than four parts or a non-numeric part makes parsing throw.
        return new Rectangle(Integer.parseInt(tmp[0]), Integer.parseInt(tmp[1]),
                Integer.parseInt(tmp[2]), Integer.parseInt(tmp[3]));
    }
}
