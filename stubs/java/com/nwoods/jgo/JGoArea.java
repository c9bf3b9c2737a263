// Replacement for JGo's JGoArea: only the members this project calls.
package com.nwoods.jgo;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/** A group of child objects that move together; its bounds are the union of theirs. */
public class JGoArea extends JGoObject
{
    private static final long serialVersionUID = 1L;

    private ArrayList<JGoObject> m_children = new ArrayList<JGoObject>();
    private boolean m_grabChildSelection;
    private transient boolean m_inLayout;

    public JGoArea()
    {
    }

    public JGoObject addObjectAtHead(JGoObject obj)
    {
        return addChild(0, obj);
    }

    public JGoObject addObjectAtTail(JGoObject obj)
    {
        return addChild(-1, obj);
    }

    JGoObject addChild(int index, JGoObject obj)
    {
        if (obj == null)
        {
            return null;
        }
        synchronized (m_children)
        {
            if (index < 0)
            {
                m_children.add(obj);
            }
            else
            {
                m_children.add(Math.min(index, m_children.size()), obj);
            }
        }
        obj.m_parent = this;
        recomputeBounds();
        repaintViews();
        return obj;
    }

    public void removeObject(JGoObject obj)
    {
        boolean removed;
        synchronized (m_children)
        {
            removed = m_children.remove(obj);
        }
        if (removed)
        {
            obj.m_parent = null;
            recomputeBounds();
            repaintViews();
        }
    }

    List<JGoObject> getChildren()
    {
        synchronized (m_children)
        {
            return new ArrayList<JGoObject>(m_children);
        }
    }

    public void setGrabChildSelection(boolean grab)
    {
        m_grabChildSelection = grab;
    }

    boolean isGrabChildSelection()
    {
        return m_grabChildSelection;
    }

    @Override
    void geometryChanged(Rectangle old)
    {
        if (!m_inLayout)
        {
            m_inLayout = true;
            try
            {
                layoutChildren(old);
            }
            finally
            {
                m_inLayout = false;
            }
            recomputeBounds();
        }
        super.geometryChanged(old);
    }

    /** Default: the children move by the same delta as the area. */
    void layoutChildren(Rectangle old)
    {
        int dx = getLeft() - old.x;
        int dy = getTop() - old.y;
        if (dx == 0 && dy == 0)
        {
            return;
        }
        for (JGoObject child : getChildren())
        {
            child.setLocation(child.getLeft() + dx, child.getTop() + dy);
        }
    }

    void childGeometryChanged(JGoObject child)
    {
        if (!m_inLayout)
        {
            recomputeBounds();
        }
    }

    boolean isInLayout()
    {
        return m_inLayout;
    }

    void childTextResized(JGoObject child)
    {
        childGeometryChanged(child);
    }

    /** Runs a child layout without the area reacting to its children's moves. */
    void layoutQuietly(Runnable r)
    {
        boolean was = m_inLayout;
        m_inLayout = true;
        try
        {
            r.run();
        }
        finally
        {
            m_inLayout = was;
        }
        recomputeBounds();
    }

    void recomputeBounds()
    {
        Rectangle u = null;
        for (JGoObject child : getChildren())
        {
            Rectangle r = child.getBoundingRect();
            u = u == null ? r : u.union(r);
        }
        if (u != null)
        {
            setBoundsQuietly(u.x, u.y, u.width, u.height);
            if (m_parent != null)
            {
                m_parent.childGeometryChanged(this);
            }
        }
    }

    @Override
    public void paint(Graphics2D g, JGoView view)
    {
        for (JGoObject child : getChildren())
        {
            if (child.isVisible())
            {
                child.paint(g, view);
            }
        }
    }

    /** The topmost visible child (or grandchild) containing the point. */
    JGoObject pickChild(Point p)
    {
        List<JGoObject> children = getChildren();
        for (int i = children.size() - 1; i >= 0; i--)
        {
            JGoObject c = children.get(i);
            if (c.isVisible() && c.isPointInObj(p))
            {
                if (c instanceof JGoArea)
                {
                    JGoObject inner = ((JGoArea) c).pickChild(p);
                    return inner != null ? inner : c;
                }
                return c;
            }
        }
        return null;
    }

    @Override
    public boolean isPointInObj(Point p)
    {
        return pickChild(p) != null;
    }

    @Override
    public JGoObject copyObject(JGoCopyEnvironment env)
    {
        JGoArea copy = (JGoArea) super.copyObject(env);
        copy.m_children = new ArrayList<JGoObject>();
        for (JGoObject child : getChildren())
        {
            JGoObject c = child.copyObject(env);
            copy.m_children.add(c);
            c.m_parent = copy;
        }
        return copy;
    }
}
