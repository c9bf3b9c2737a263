// Replacement for JGo's JGoListPosition: only the members this project calls.
package com.nwoods.jgo;

import java.util.List;

/** An iteration handle into one of the library's object lists; survives removals while walking. */
public final class JGoListPosition
{
    private final List<?> m_list;
    private final int m_index;
    private final Object m_obj;

    private JGoListPosition(List<?> list, int index, Object obj)
    {
        m_list = list;
        m_index = index;
        m_obj = obj;
    }

    static JGoListPosition first(List<?> list)
    {
        synchronized (list)
        {
            return list.isEmpty() ? null : new JGoListPosition(list, 0, list.get(0));
        }
    }

    static JGoListPosition last(List<?> list)
    {
        synchronized (list)
        {
            return list.isEmpty() ? null : new JGoListPosition(list, list.size() - 1, list.get(list.size() - 1));
        }
    }

    Object get()
    {
        return m_obj;
    }

    private int index()
    {
        if (m_index < m_list.size() && m_list.get(m_index) == m_obj)
        {
            return m_index;
        }
        for (int i = 0; i < m_list.size(); i++)
        {
            if (m_list.get(i) == m_obj)
            {
                return i;
            }
        }
        return -1;
    }

    JGoListPosition next()
    {
        synchronized (m_list)
        {
            int i = index();
            int n = i < 0 ? m_index : i + 1;
            return n < m_list.size() ? new JGoListPosition(m_list, n, m_list.get(n)) : null;
        }
    }

    JGoListPosition prev()
    {
        synchronized (m_list)
        {
            int i = index();
            int n = (i < 0 ? m_index : i) - 1;
            return n >= 0 && n < m_list.size() ? new JGoListPosition(m_list, n, m_list.get(n)) : null;
        }
    }
}
