// Replacement for JGo's JGoObject: only the members this project calls.
package com.nwoods.jgo;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * A diagram object with bounds in document coordinates. Every move or resize goes through
 * setBoundingRect(int,int,int,int).
 */
public abstract class JGoObject implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private Rectangle m_bounds = new Rectangle();
    transient JGoArea m_parent;
    transient JGoLayer m_layer;
    private boolean m_visible = true;
    private boolean m_selectable = true;
    private boolean m_draggable = true;
    private boolean m_resizable = true;
    private boolean m_dragsNode;

    public JGoObject()
    {
    }

    public JGoObject(Rectangle bounds)
    {
        m_bounds = new Rectangle(bounds);
    }

    /** Paints the object in document coordinates. */
    public void paint(Graphics2D g, JGoView view)
    {
    }

    public void setBoundingRect(int x, int y, int width, int height)
    {
        Rectangle old = new Rectangle(m_bounds);
        if (old.x == x && old.y == y && old.width == width && old.height == height)
        {
            return;
        }
        m_bounds.setBounds(x, y, width, height);
        geometryChanged(old);
        repaintViews();
    }

    /** Called after the bounds changed; areas move their children. */
    void geometryChanged(Rectangle old)
    {
        if (m_parent != null)
        {
            m_parent.childGeometryChanged(this);
        }
    }

    /** Sets the bounds without notifying anything (used by areas). */
    void setBoundsQuietly(int x, int y, int w, int h)
    {
        m_bounds.setBounds(x, y, w, h);
    }

    public Rectangle getBoundingRect()
    {
        return new Rectangle(m_bounds);
    }

    public void setLocation(int x, int y)
    {
        setBoundingRect(x, y, m_bounds.width, m_bounds.height);
    }

    public void setLocation(Point p)
    {
        if (p != null)
        {
            setLocation(p.x, p.y);
        }
    }

    public Point getLocation()
    {
        return new Point(m_bounds.x, m_bounds.y);
    }

    public void setLocationOffset(Point p, Point offset)
    {
        setLocation(p.x + offset.x, p.y + offset.y);
    }

    public void setSize(int width, int height)
    {
        setBoundingRect(m_bounds.x, m_bounds.y, width, height);
    }

    public Dimension getSize()
    {
        return new Dimension(m_bounds.width, m_bounds.height);
    }

    public void setWidth(int width)
    {
        setSize(width, m_bounds.height);
    }

    public void setHeight(int height)
    {
        setSize(m_bounds.width, height);
    }

    public int getLeft()
    {
        return m_bounds.x;
    }

    public int getTop()
    {
        return m_bounds.y;
    }

    public int getWidth()
    {
        return m_bounds.width;
    }

    public int getHeight()
    {
        return m_bounds.height;
    }

    public boolean isPointInObj(Point p)
    {
        Rectangle r = getBoundingRect();
        r.grow(1, 1);
        return r.contains(p);
    }

    public void setVisible(boolean visible)
    {
        m_visible = visible;
        repaintViews();
    }

    public boolean isVisible()
    {
        return m_visible && (m_parent == null || m_parent.isVisible());
    }

    public void setSelectable(boolean selectable)
    {
        m_selectable = selectable;
    }

    boolean isSelectable()
    {
        return m_selectable;
    }

    public void setDraggable(boolean draggable)
    {
        m_draggable = draggable;
    }

    boolean isDraggable()
    {
        return m_draggable;
    }

    public void setResizable(boolean resizable)
    {
        m_resizable = resizable;
    }

    public void setDragsNode(boolean dragsNode)
    {
        m_dragsNode = dragsNode;
    }

    boolean isDragsNode()
    {
        return m_dragsNode;
    }

    JGoArea getParent()
    {
        return m_parent;
    }

    public JGoObject getTopLevelObject()
    {
        JGoObject o = this;
        while (o.m_parent != null)
        {
            o = o.m_parent;
        }
        return o;
    }

    JGoLayer getLayer()
    {
        return getTopLevelObject().m_layer;
    }

    JGoDocument getDocument()
    {
        JGoLayer layer = getLayer();
        return layer == null ? null : layer.getDocument();
    }

    /** The tooltip shown for this object; null for none. */
    public String getToolTipText()
    {
        return null;
    }

    /** Tells the document that this object changed, and repaints its views. */
    public void update()
    {
        JGoDocument doc = getDocument();
        if (doc != null)
        {
            doc.fireChanged(this);
        }
    }

    void repaintViews()
    {
        JGoDocument doc = getDocument();
        if (doc != null)
        {
            doc.repaintViews();
        }
    }

    /** A copy of this object of the same runtime class. */
    public JGoObject copyObject(JGoCopyEnvironment env)
    {
        try
        {
            JGoObject copy = (JGoObject) clone();
            copy.m_bounds = new Rectangle(m_bounds);
            copy.m_parent = null;
            copy.m_layer = null;
            if (env != null)
            {
                env.put(this, copy);
            }
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * This has an empty body in this stub, so nothing is recorded here for redo. In JGo the base
     * class saves the new values of its own changed properties, such as the bounds.
     */
    public void copyNewValueForRedo(JGoDocumentChangedEdit e)
    {
    }

    /**
     * This has an empty body in this stub, so undo and redo change nothing at this level. In JGo
     * the base class restores its own recorded properties, such as the bounds and visibility.
     */
    public void changeValue(JGoDocumentChangedEdit e, boolean undo)
    {
    }
}
