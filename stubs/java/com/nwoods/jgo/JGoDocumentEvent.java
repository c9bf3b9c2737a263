// Replacement for JGo's JGoDocumentEvent: only the members this project calls.
package com.nwoods.jgo;

import java.util.EventObject;

/** A document change. Hints: 2 inserted, 3 changed, 4 removed, 5 document size changed. */
public class JGoDocumentEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final int m_hint;
    private final transient JGoObject m_obj;

    public JGoDocumentEvent(JGoDocument doc, int hint, int flags, JGoObject obj)
    {
        super(doc);
        m_hint = hint;
        m_obj = obj;
    }

    public int getHint()
    {
        return m_hint;
    }

    public JGoObject getJGoObject()
    {
        return m_obj;
    }
}
