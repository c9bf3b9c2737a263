package com.mc.phonescout.widgets.helpers;

import com.mc.common.DataNode;

import java.awt.Rectangle;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * A simple wrapper class that is able to write and read paginated rectangle lists.
 *
 */
public class PaginatedRectangleList
{
    private final Vector<Vector<Rectangle>> m_pages;

    /**
     * Simple constructor to be used to create a new paginated rectangle list
     */
    public PaginatedRectangleList()
    {
        this(null);
    }

    /**
     * Simple constructor to be used create a new paginated rectangle list with the
     * given paginated sets of rectangles
     * @param pages the paginated sets of rectangles
     */
    public PaginatedRectangleList(Vector<Vector<Rectangle>> pages)
    {
        // A given vector is used as is, not copied, so changes through either reference are
        // shared; getPages returns the same live vector.
        this.m_pages = pages != null ? pages : new Vector<Vector<Rectangle>>(1);
    }

    /**
     * Returns the pages contained in this paginated rectangle list.
     * @return Vector<Vector<Rectangle>> the pages
     */
    public Vector<Vector<Rectangle>> getPages()
    {
        return m_pages;
    }

    /**
     * Sets the set of rectangles corresponding to the given page index, growing the pages
     * if necessary.
     * @param pageIndex the page index
     * @param rectangles the paginated rectangles if any
     */
    public void addPage(int pageIndex, Vector<Rectangle> rectangles)
    {
        growPages(pageIndex);
        // Replaces the whole page; a null rectangles argument leaves the slot null, unlike
        // setPage, which stores an empty vector.
        m_pages.setElementAt(rectangles, pageIndex);
    }

    /**
     * Sets the <code>rectangle</code> for the given page and item index.
     * @param pageIndex the page index
     * @param itemIndex the item index
     * @param rectangle the corresponding rectangle
     */
    public void addRectangle(int pageIndex, int itemIndex, Rectangle rectangle)
    {
        growItems(pageIndex, itemIndex);
        // growItems creates the page and pads it, so any non-negative index can be set.
        m_pages.get(pageIndex).setElementAt(rectangle, itemIndex);
    }

    /**
     * Returns the rectangle contained at the given page and item index
     * @param pageIndex the page index
     * @param rectangleIndex the rectangle index
     * @return Rectangle the contained rectangle
     */
    public Rectangle getRectangle(int pageIndex, int rectangleIndex)
    {
        // Reading also grows the list: an index past the end returns null but leaves the page and
        // item vectors padded with nulls up to that index.
        growItems(pageIndex, rectangleIndex);
        if (m_pages.get(pageIndex) == null) {
            return null;
        }
        return m_pages.get(pageIndex).get(rectangleIndex);
    }

    /**
     * Returns the number of distinct item indexes holding a rectangle on any page.
     * @return int the number of rectangles
     */
    public int getRectangleCount()
    {
        // Counts item indexes, not rectangles: rectangles at items 0 and 1 on page 0 and item 1 on
        // page 1 give 2.
        final Set<Integer> rectangles = new HashSet<Integer>(); // using a set, since the rectangle pages can be sparse.
        for (int i = 0; i < m_pages.size(); ++i) {
            final Vector<Rectangle> items = m_pages.get(i);
            if (items != null) {
                for (int j = 0; j < items.size(); ++j) {
                    if (items.get(j) != null) {
                        rectangles.add(j);
                    }
                }
            }
        }
        return rectangles.size();
    }

    /**
     * Sets the given rectangles for the given page index. The method will automatically resize
     * the pages array so that it can hold the data.
     * @param pageIndex the page index to be set
     * @param pageData set of rectangles per page, <code>null</code> if no rectangle should be set
     */
    public void setPage(int pageIndex, Vector<Rectangle> pageData)
    {
        growPages(pageIndex);
        // A null argument stores an empty page, which toDataNode still writes as a Page node with
        // no children.
        final Vector<Rectangle> pageSet = pageData != null ? pageData : new Vector<Rectangle>(1);
        m_pages.setElementAt(pageSet, pageIndex);
    }

    /**
     * Returns the set of rectangles for the given page index.
     * @param pageIndex the page index
     * @return Vector<Rectangle> set of rectangles corresponding to a page
     */
    public Vector<Rectangle> getPage(int pageIndex)
    {
        // May return null, for example getPage(3) on an empty list pads it to four null pages and
        // returns null.
        growPages(pageIndex);
        return m_pages.get(pageIndex);
    }

    /**
     * Return a paginated rectangle list represented as a data node containing all the data.
     * @param name the name of the object
     * @return DataNode the representing object
     */
    public DataNode toDataNode(String name)
    {
        final DataNode pages = new DataNode("PaginatedRectangleList", name);
        for (int i = 0; i < m_pages.size(); ++i) {
            final Vector<Rectangle> items = m_pages.get(i);
            // Null pages are skipped; each written Page keeps its own index as its name, so gaps
            // survive a round trip.
            if (items != null) {
                final DataNode page = new DataNode("Page", String.valueOf(i));
                for (int j = 0; j < items.size(); ++j) {
                    final Rectangle rectangle = items.get(j);
                    if (rectangle != null) {
                        final DataNode rect = new DataNode("Rectangle", String.valueOf(j));
                        rect.putString("Area", toString(rectangle));
                        page.addChild(rect);
                    }
                }
                pages.addChild(page);
            }
        }
        return pages;
    }
    
    /**
     * Resizes the pages vector so that pageIndex is a valid index
     * @param pageIndex the page index to resize for
     */
    private void growPages(int pageIndex)
    {
        if (pageIndex >= m_pages.size()) {
            // Vector.setSize pads new slots with null.
            m_pages.setSize(pageIndex + 1);
        }
    }

    /**
     * Resizes the item vector for the given page so that rectangleIndex is a valid index
     * @param pageIndex the page index the rectangle should be set
     * @param rectangleIndex the rectangle index to grow the page for
     */
    private void growItems(int pageIndex, int rectangleIndex)
    {
        growPages(pageIndex);
        Vector<Rectangle> items = m_pages.get(pageIndex);
        if (items == null) {
            items = new Vector<Rectangle>(1);
            m_pages.setElementAt(items, pageIndex);
        }
        if (rectangleIndex >= items.size()) {
            // The new item slots are null until set.
            items.setSize(rectangleIndex + 1);
        }
    }

    /**
     * Creates a paginated rectangle list
     * @param pageNode the data node to parse
     * @return PaginatedRectangleList the paginated rectangle list, empty if no data node is given
     */
    public static PaginatedRectangleList fromDataNode(DataNode pageNode)
    {
        final PaginatedRectangleList result = new PaginatedRectangleList();
        if (pageNode != null) {
            final DataNode[] pages = pageNode.findChildren("Page");
            for (DataNode dataNode : pages) {
                // Page and Rectangle node names must be non-negative integers; anything else makes
                // parsing throw.
                final Integer page = Integer.parseInt(dataNode.getName());
                // Clears the slot first, so a Page node with no Rectangle children reads back as a
                // null page rather than an empty one.
                result.addPage(page, null);
                final DataNode[] rectangles = dataNode.findChildren("Rectangle");
                for (DataNode rectangle : rectangles) {
                    final Integer rect = Integer.parseInt(rectangle.getName());
                    result.addRectangle(page, rect, fromString(rectangle.getString("Area")));
                }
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
        // Same x;y;width;height format as Mask, for example "10;20;50;30".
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
        return new Rectangle(Integer.parseInt(tmp[0]), Integer.parseInt(tmp[1]),
                Integer.parseInt(tmp[2]), Integer.parseInt(tmp[3]));
    }
}
