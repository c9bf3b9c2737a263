// Replacement for JGo's JGoSelection: only the members this project calls.
package com.nwoods.jgo;

import java.util.ArrayList;
import java.util.List;

/** The objects selected in one view; the first one is the primary selection. */
public class JGoSelection implements JGoObjectSimpleCollection
{
    private final JGoView m_view;
    private final List<JGoObject> m_objects = new ArrayList<JGoObject>();

    JGoSelection(JGoView view)
    {
        m_view = view;
    }

    /** A detached copy of the given objects (used as drag-and-drop data). */
    JGoSelection(List<JGoObject> objects)
    {
        m_view = null;
        m_objects.addAll(objects);
    }

    public JGoObject getPrimarySelection()
    {
        synchronized (m_objects)
        {
            return m_objects.isEmpty() ? null : m_objects.get(0);
        }
    }

    public int getNumObjects()
    {
        synchronized (m_objects)
        {
            return m_objects.size();
        }
    }

    boolean isEmpty()
    {
        return getNumObjects() == 0;
    }

    boolean isInSelection(JGoObject obj)
    {
        synchronized (m_objects)
        {
            return m_objects.contains(obj);
        }
    }

    List<JGoObject> snapshot()
    {
        synchronized (m_objects)
        {
            return new ArrayList<JGoObject>(m_objects);
        }
    }

    /** Adds the object and fires 20. */
    void add(JGoObject obj)
    {
        synchronized (m_objects)
        {
            if (obj == null || m_objects.contains(obj))
            {
                return;
            }
            m_objects.add(obj);
        }
        if (m_view != null)
        {
            m_view.fireViewEvent(20, obj, 0, null);
        }
    }

    /** Removes the object and fires 21. */
    void remove(JGoObject obj)
    {
        boolean removed;
        synchronized (m_objects)
        {
            removed = m_objects.remove(obj);
        }
        if (removed && m_view != null)
        {
            m_view.fireViewEvent(21, obj, 0, null);
        }
    }

    public void clearSelection()
    {
        for (JGoObject obj : snapshot())
        {
            remove(obj);
        }
    }

    public JGoListPosition getFirstObjectPos()
    {
        return JGoListPosition.first(m_objects);
    }

    public JGoListPosition getNextObjectPos(JGoListPosition pos)
    {
        return pos == null ? null : pos.next();
    }

    public JGoObject getObjectAtPos(JGoListPosition pos)
    {
        return pos == null ? null : (JGoObject) pos.get();
    }
}
