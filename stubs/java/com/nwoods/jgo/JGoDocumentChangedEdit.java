// Replacement for JGo's JGoDocumentChangedEdit: only the members this project calls.
package com.nwoods.jgo;

/** One recorded change of a document object. */
public class JGoDocumentChangedEdit
{
    private final int m_flags;

    JGoDocumentChangedEdit(int flags)
    {
        m_flags = flags;
    }

    public int getFlags()
    {
        return m_flags;
    }
}
