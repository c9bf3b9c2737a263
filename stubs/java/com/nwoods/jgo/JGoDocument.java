// Replacement for JGo's JGoDocument: only the members this project calls.
package com.nwoods.jgo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the diagram objects in one layer. It may be changed from any thread; listeners hear
 * every change synchronously in the thread that made it (2 inserted, 3 changed, 4 removed).
 */
public class JGoDocument
{
    private static DataFlavor s_flavor;

    private final JGoLayer m_layer = new JGoLayer(this);
    private final List<JGoDocumentListener> m_listeners = new CopyOnWriteArrayList<JGoDocumentListener>();
    final List<JGoView> m_views = new CopyOnWriteArrayList<JGoView>();
    private volatile boolean m_modifiable = true;
    private volatile Color m_paperColor = Color.white;
    private final Dimension m_minSize = new Dimension();
    private volatile JGoUndoManager m_undoManager;

    /** The flavor under which dragged objects travel, as a JGoObjectSimpleCollection. */
    public static synchronized DataFlavor getStandardDataFlavor()
    {
        if (s_flavor == null)
        {
            try
            {
                s_flavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + JGoObjectSimpleCollection.class.getName(),
                        "JGo objects", JGoDocument.class.getClassLoader());
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return s_flavor;
    }

    public void addDocumentListener(JGoDocumentListener l)
    {
        if (l != null && !m_listeners.contains(l))
        {
            m_listeners.add(l);
        }
    }

    void fireUpdate(int hint, JGoObject obj)
    {
        JGoDocumentEvent e = new JGoDocumentEvent(this, hint, 0, obj);
        for (JGoDocumentListener l : m_listeners)
        {
            l.documentChanged(e);
        }
        repaintViews();
    }

    void fireChanged(JGoObject obj)
    {
        fireUpdate(3, obj);
    }

    void repaintViews()
    {
        for (JGoView v : m_views)
        {
            v.documentRepainted();
        }
    }

    public JGoLayer getDefaultLayer()
    {
        return m_layer;
    }

    /**
     * This stub keeps a single layer, so the default layer and the last layer are always the same
     * object. In JGo a document can hold several layers, and the last one is the topmost.
     */
    public JGoLayer getLastLayer()
    {
        return m_layer;
    }

    boolean isModifiable()
    {
        return m_modifiable;
    }

    public void setModifiable(boolean modifiable)
    {
        m_modifiable = modifiable;
    }

    public void setPaperColor(Color color)
    {
        m_paperColor = color;
        repaintViews();
    }

    Color getPaperColor()
    {
        return m_paperColor;
    }

    public void setUndoManager(JGoUndoManager undoManager)
    {
        m_undoManager = undoManager;
    }

    JGoUndoManager getUndoManager()
    {
        return m_undoManager;
    }

    public void undo()
    {
        JGoUndoManager um = m_undoManager;
        if (um != null)
        {
            um.undo(this);
        }
    }

    public void redo()
    {
        JGoUndoManager um = m_undoManager;
        if (um != null)
        {
            um.redo(this);
        }
    }

    public JGoObject addObjectAtHead(JGoObject obj)
    {
        return insert(obj, true);
    }

    public JGoObject addObjectAtTail(JGoObject obj)
    {
        return insert(obj, false);
    }

    private JGoObject insert(JGoObject obj, boolean head)
    {
        if (obj == null)
        {
            return null;
        }
        if (obj.m_layer != null && obj.m_layer != m_layer)
        {
            obj.m_layer.getDocument().removeObject(obj);
        }
        synchronized (m_layer.m_objects)
        {
            if (m_layer.m_objects.contains(obj))
            {
                return obj;
            }
            if (head)
            {
                m_layer.m_objects.add(0, obj);
            }
            else
            {
                m_layer.m_objects.add(obj);
            }
            obj.m_layer = m_layer;
        }
        if (obj instanceof JGoLink)
        {
            ((JGoLink) obj).attach(true);
        }
        JGoUndoManager um = m_undoManager;
        if (um != null)
        {
            um.recordInsert(obj);
        }
        fireUpdate(2, obj);
        return obj;
    }

    /** Runs the changes as one undoable step. */
    void asOneEdit(Runnable r)
    {
        JGoUndoManager um = m_undoManager;
        if (um != null)
        {
            um.startGroup();
        }
        try
        {
            r.run();
        }
        finally
        {
            if (um != null)
            {
                um.endGroup();
            }
        }
    }

    /** Removes a top-level object; a node's remaining links go with it. Unknown objects are ignored. */
    public void removeObject(final JGoObject obj)
    {
        asOneEdit(new Runnable()
        {
            public void run()
            {
                remove(obj);
            }
        });
    }

    private void remove(JGoObject obj)
    {
        if (obj == null)
        {
            return;
        }
        synchronized (m_layer.m_objects)
        {
            if (!m_layer.m_objects.remove(obj))
            {
                return;
            }
        }
        for (JGoView v : m_views)
        {
            v.objectRemoved(obj);
        }
        JGoUndoManager um = m_undoManager;
        if (um != null)
        {
            um.recordRemove(obj);
        }
        fireUpdate(4, obj);
        obj.m_layer = null;
        if (obj instanceof JGoLink)
        {
            ((JGoLink) obj).attach(false);
        }
        else if (obj instanceof JGoArea)
        {
            for (JGoPort port : portsOf((JGoArea) obj, new ArrayList<JGoPort>()))
            {
                for (JGoLink link : port.getLinks())
                {
                    remove(link);
                }
            }
        }
    }

    private static List<JGoPort> portsOf(JGoArea area, List<JGoPort> out)
    {
        for (JGoObject c : area.getChildren())
        {
            if (c instanceof JGoPort)
            {
                out.add((JGoPort) c);
            }
            else if (c instanceof JGoArea)
            {
                portsOf((JGoArea) c, out);
            }
        }
        return out;
    }

    public void deleteContents()
    {
        asOneEdit(new Runnable()
        {
            public void run()
            {
                List<JGoObject> all = m_layer.snapshot();
                for (int i = all.size() - 1; i >= 0; i--)
                {
                    remove(all.get(i));
                }
            }
        });
    }

    public void bringObjectToFront(JGoObject obj)
    {
        move(obj, false);
    }

    public void sendObjectToBack(JGoObject obj)
    {
        move(obj, true);
    }

    private void move(JGoObject obj, boolean toHead)
    {
        synchronized (m_layer.m_objects)
        {
            if (!m_layer.m_objects.remove(obj))
            {
                return;
            }
            if (toHead)
            {
                m_layer.m_objects.add(0, obj);
            }
            else
            {
                m_layer.m_objects.add(obj);
            }
        }
        repaintViews();
    }

    /** Repaints every view of this document. */
    public void update()
    {
        repaintViews();
    }

    /** The set minimum size, grown to cover every object. */
    public Dimension getDocumentSize()
    {
        Dimension d;
        synchronized (m_minSize)
        {
            d = new Dimension(m_minSize);
        }
        for (JGoObject obj : m_layer.snapshot())
        {
            if (obj.isVisible())
            {
                Rectangle r = obj.getBoundingRect();
                d.width = Math.max(d.width, r.x + r.width);
                d.height = Math.max(d.height, r.y + r.height);
            }
        }
        return d;
    }

    public void setDocumentSize(int width, int height)
    {
        synchronized (m_minSize)
        {
            m_minSize.setSize(width, height);
        }
        repaintViews();
    }

    public void setDocumentSize(Dimension d)
    {
        setDocumentSize(d.width, d.height);
    }
}
