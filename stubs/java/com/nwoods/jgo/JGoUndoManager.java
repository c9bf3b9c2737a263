// Replacement for JGo's JGoUndoManager: only the members this project calls.
package com.nwoods.jgo;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** Records the insertions, removals and moves of a document so they can be undone and redone. */
public class JGoUndoManager
{
    /** One step: inserts, removals and moves made together. */
    static final class Edit
    {
        final List<Object[]> m_actions = new ArrayList<Object[]>();
    }

    private static final int INSERT = 0;
    private static final int REMOVE = 1;
    private static final int MOVE = 2;

    private final LinkedList<Edit> m_undo = new LinkedList<Edit>();
    private final LinkedList<Edit> m_redo = new LinkedList<Edit>();
    private boolean m_applying;
    private Edit m_group;
    private int m_groupDepth;

    public JGoUndoManager()
    {
    }

    synchronized void recordInsert(JGoObject obj)
    {
        record(new Object[] {INSERT, obj});
    }

    synchronized void recordRemove(JGoObject obj)
    {
        record(new Object[] {REMOVE, obj});
    }

    synchronized void recordMoves(List<JGoObject> objs, List<Rectangle> before)
    {
        if (m_applying || objs.isEmpty())
        {
            return;
        }
        Edit e = new Edit();
        for (int i = 0; i < objs.size(); i++)
        {
            e.m_actions.add(new Object[] {MOVE, objs.get(i), before.get(i), objs.get(i).getBoundingRect()});
        }
        push(e);
    }

    /** Starts (or nests) a group: everything recorded until the matching endGroup is one step. */
    synchronized void startGroup()
    {
        if (m_groupDepth++ == 0)
        {
            m_group = new Edit();
        }
    }

    synchronized void endGroup()
    {
        if (m_groupDepth > 0 && --m_groupDepth == 0)
        {
            Edit e = m_group;
            m_group = null;
            if (!e.m_actions.isEmpty())
            {
                push(e);
            }
        }
    }

    private void record(Object[] action)
    {
        if (m_applying)
        {
            return;
        }
        if (m_group != null)
        {
            m_group.m_actions.add(action);
            return;
        }
        Edit e = new Edit();
        e.m_actions.add(action);
        push(e);
    }

    private void push(Edit e)
    {
        m_undo.add(e);
        if (m_undo.size() > 200)
        {
            m_undo.removeFirst();
        }
        m_redo.clear();
    }

    /**
     * Undo and redo here take the document and are package-private. JGo's JGoUndoManager extends
     * Swing's UndoManager and offers public undo() and redo().
     */
    void undo(JGoDocument doc)
    {
        Edit e;
        synchronized (this)
        {
            e = m_undo.pollLast();
        }
        if (e != null)
        {
            apply(doc, e, true);
            synchronized (this)
            {
                m_redo.add(e);
            }
        }
    }

    void redo(JGoDocument doc)
    {
        Edit e;
        synchronized (this)
        {
            e = m_redo.pollLast();
        }
        if (e != null)
        {
            apply(doc, e, false);
            synchronized (this)
            {
                m_undo.add(e);
            }
        }
    }

    /**
     * Only the recorded inserts, removals and moves are replayed. Property changes such as
     * JGoText.setText are never recorded here, whereas JGo also records them as undoable document
     * changes.
     */
    private void apply(JGoDocument doc, Edit e, boolean undo)
    {
        m_applying = true;
        try
        {
            List<Object[]> actions = new ArrayList<Object[]>(e.m_actions);
            if (undo)
            {
                java.util.Collections.reverse(actions);
            }
            for (Object[] a : actions)
            {
                JGoObject obj = (JGoObject) a[1];
                int kind = (Integer) a[0];
                if (kind == MOVE)
                {
                    Rectangle r = (Rectangle) a[undo ? 2 : 3];
                    obj.setLocation(r.x, r.y);
                }
                else if ((kind == INSERT) == undo)
                {
                    doc.removeObject(obj);
                }
                else
                {
                    doc.addObjectAtTail(obj);
                }
            }
        }
        finally
        {
            m_applying = false;
        }
    }
}
