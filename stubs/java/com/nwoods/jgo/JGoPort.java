// Replacement for JGo's JGoPort: only the members this project calls.
package com.nwoods.jgo;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.List;

/** A small connection point of a node; it lists every link that starts or ends at it. */
public class JGoPort extends JGoDrawable
{
    private static final long serialVersionUID = 1L;

    private transient ArrayList<JGoLink> m_links = new ArrayList<JGoLink>();
    private boolean m_validSource = true;
    private boolean m_validDestination = true;
    private boolean m_validDuplicateLinks = true;
    private boolean m_validSelfNode;

    public JGoPort()
    {
        super(new java.awt.Rectangle(0, 0, 7, 7));
        setSelectable(false);
    }

    public void setValidSource(boolean b)
    {
        m_validSource = b;
    }

    boolean isValidSource()
    {
        return m_validSource;
    }

    public void setValidDestination(boolean b)
    {
        m_validDestination = b;
    }

    boolean isValidDestination()
    {
        return m_validDestination;
    }

    public void setValidDuplicateLinks(boolean b)
    {
        m_validDuplicateLinks = b;
    }

    boolean isValidDuplicateLinks()
    {
        return m_validDuplicateLinks;
    }

    public void setValidSelfNode(boolean b)
    {
        m_validSelfNode = b;
    }

    boolean isValidSelfNode()
    {
        return m_validSelfNode;
    }

    /** The nearest enclosing node. */
    public JGoNode getParentNode()
    {
        JGoObject o = getParent();
        while (o != null && !(o instanceof JGoNode))
        {
            o = o.getParent();
        }
        return (JGoNode) o;
    }

    void addLink(JGoLink link)
    {
        synchronized (links())
        {
            if (!m_links.contains(link))
            {
                m_links.add(link);
            }
        }
    }

    void removeLink(JGoLink link)
    {
        synchronized (links())
        {
            m_links.remove(link);
        }
    }

    private List<JGoLink> links()
    {
        if (m_links == null)
        {
            m_links = new ArrayList<JGoLink>();
        }
        return m_links;
    }

    List<JGoLink> getLinks()
    {
        synchronized (links())
        {
            return new ArrayList<JGoLink>(m_links);
        }
    }

    public JGoListPosition getFirstLinkPos()
    {
        return JGoListPosition.first(links());
    }

    public JGoListPosition getNextLinkPos(JGoListPosition pos)
    {
        return pos == null ? null : pos.next();
    }

    public JGoLink getLinkAtPos(JGoListPosition pos)
    {
        return pos == null ? null : (JGoLink) pos.get();
    }

    @Override
    public void paint(Graphics2D g, JGoView view)
    {
        paintShape(g, new Ellipse2D.Double(getLeft(), getTop(), getWidth(), getHeight()));
    }

    @Override
    public JGoObject copyObject(JGoCopyEnvironment env)
    {
        JGoPort copy = (JGoPort) super.copyObject(env);
        copy.m_links = new ArrayList<JGoLink>();
        return copy;
    }
}
