// Replacement for JGo's JGoLayer: only the members this project calls.
package com.nwoods.jgo;

import java.util.ArrayList;
import java.util.List;

/** The document's objects in z-order: head (back) to tail (front). */
public class JGoLayer implements JGoObjectSimpleCollection
{
    private final JGoDocument m_doc;
    final List<JGoObject> m_objects = new ArrayList<JGoObject>();
    private volatile boolean m_modifiable = true;

    JGoLayer(JGoDocument doc)
    {
        m_doc = doc;
    }

    JGoDocument getDocument()
    {
        return m_doc;
    }

    public void setModifiable(boolean modifiable)
    {
        m_modifiable = modifiable;
    }

    boolean isModifiable()
    {
        return m_modifiable;
    }

    /**
     * This always returns true in this stub, which has no way to hide a layer. JGo layers can be
     * made invisible.
     */
    public boolean isVisible()
    {
        return true;
    }

    List<JGoObject> snapshot()
    {
        synchronized (m_objects)
        {
            return new ArrayList<JGoObject>(m_objects);
        }
    }

    public JGoListPosition getFirstObjectPos()
    {
        return JGoListPosition.first(m_objects);
    }

    public JGoListPosition getLastObjectPos()
    {
        return JGoListPosition.last(m_objects);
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
