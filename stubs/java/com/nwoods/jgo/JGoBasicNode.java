// Replacement for JGo's JGoBasicNode: only the members this project calls.
package com.nwoods.jgo;

import java.awt.Rectangle;

/**
 * A node made of a drawable, a small port at its centre and a text label at a spot around the
 * drawable. Spots: 1 centre, 2 top-left, 3 top-centre, 4 top-right, 5 right, 6 bottom-right,
 * 7 bottom-centre, 8 bottom-left, 9 left.
 */
public class JGoBasicNode extends JGoNode
{
    private static final long serialVersionUID = 1L;

    private JGoDrawable m_drawable;
    private JGoPort m_port;
    private JGoText m_label;
    private int m_labelSpot = 7;

    public JGoBasicNode()
    {
        this("");
    }

    public JGoBasicNode(String labelText)
    {
        JGoRectangle rect = new JGoRectangle(new Rectangle(0, 0, 30, 30));
        rect.setBrush(JGoBrush.white);
        m_drawable = rect;
        m_drawable.setSelectable(false);
        addObjectAtTail(m_drawable);
        m_port = new JGoPort();
        m_port.setBrush(JGoBrush.white);
        addObjectAtTail(m_port);
        m_label = new JGoText(labelText);
        m_label.setSelectable(false);
        addObjectAtTail(m_label);
        setGrabChildSelection(true);
        layoutParts();
    }

    public void setDrawable(JGoDrawable drawable)
    {
        JGoDrawable old = m_drawable;
        if (old != null)
        {
            drawable.setBoundsQuietly(old.getLeft(), old.getTop(), drawable.getWidth(), drawable.getHeight());
            removeObject(old);
        }
        m_drawable = drawable;
        if (drawable != null)
        {
            drawable.setSelectable(false);
            addChild(0, drawable);
        }
        layoutParts();
    }

    JGoDrawable getDrawable()
    {
        return m_drawable;
    }

    public void setLabelSpot(int spot)
    {
        m_labelSpot = spot;
        layoutParts();
    }

    public JGoPort getPort()
    {
        return m_port;
    }

    public void setPort(JGoPort port)
    {
        if (m_port != null)
        {
            removeObject(m_port);
        }
        m_port = port;
        if (port != null)
        {
            addChild(m_drawable == null ? 0 : 1, port);
        }
        layoutParts();
    }

    public JGoText getLabel()
    {
        return m_label;
    }

    public void setLabel(JGoText label)
    {
        if (m_label != null)
        {
            removeObject(m_label);
        }
        m_label = label;
        if (label != null)
        {
            label.setSelectable(false);
            addObjectAtTail(label);
        }
        layoutParts();
    }

    public String getText()
    {
        return m_label == null ? null : m_label.getText();
    }

    public void setText(String text)
    {
        if (m_label != null)
        {
            m_label.setText(text);
        }
    }

    public void setPen(JGoPen pen)
    {
        if (m_drawable != null)
        {
            m_drawable.setPen(pen);
        }
    }

    public void setBrush(JGoBrush brush)
    {
        if (m_drawable != null)
        {
            m_drawable.setBrush(brush);
        }
    }

    private boolean labelAbove()
    {
        return m_labelSpot >= 2 && m_labelSpot <= 4;
    }

    private boolean labelBelow()
    {
        return m_labelSpot >= 6 && m_labelSpot <= 8;
    }

    /** A resize goes to the drawable (the label keeps its size); a move moves every part. */
    @Override
    void layoutChildren(Rectangle old)
    {
        if (m_drawable == null || (old.width == getWidth() && old.height == getHeight()))
        {
            super.layoutChildren(old);
            return;
        }
        int lw = m_label == null ? 0 : m_label.getWidth();
        int lh = m_label == null ? 0 : m_label.getHeight();
        int w = getWidth();
        int h = getHeight();
        int x = getLeft();
        int y = getTop();
        if (labelAbove())
        {
            h -= lh;
            y += lh;
        }
        else if (labelBelow())
        {
            h -= lh;
        }
        else if (m_labelSpot == 9)
        {
            w -= lw;
            x += lw;
        }
        else if (m_labelSpot == 5)
        {
            w -= lw;
        }
        m_drawable.setBoundingRect(x, y, Math.max(1, w), Math.max(1, h));
        placeParts();
    }

    /** A resized port is centred again. */
    @Override
    void childGeometryChanged(JGoObject child)
    {
        if (child == m_port && !isInLayout())
        {
            layoutParts();
        }
        else
        {
            super.childGeometryChanged(child);
        }
    }

    @Override
    void childTextResized(JGoObject child)
    {
        if (child == m_label)
        {
            layoutParts();
        }
        else
        {
            super.childTextResized(child);
        }
    }

    private void layoutParts()
    {
        layoutQuietly(new Runnable()
        {
            public void run()
            {
                placeParts();
            }
        });
    }

    /** Centres the port on the drawable and puts the label at its spot. */
    private void placeParts()
    {
        if (m_drawable == null)
        {
            return;
        }
        Rectangle d = m_drawable.getBoundingRect();
        if (m_port != null)
        {
            m_port.setLocation(d.x + (d.width - m_port.getWidth()) / 2, d.y + (d.height - m_port.getHeight()) / 2);
        }
        if (m_label != null)
        {
            int lw = m_label.getWidth();
            int lh = m_label.getHeight();
            int x;
            int y;
            switch (m_labelSpot)
            {
            case 2: x = d.x; y = d.y - lh; break;
            case 3: x = d.x + (d.width - lw) / 2; y = d.y - lh; break;
            case 4: x = d.x + d.width - lw; y = d.y - lh; break;
            case 5: x = d.x + d.width; y = d.y + (d.height - lh) / 2; break;
            case 6: x = d.x + d.width - lw; y = d.y + d.height; break;
            case 8: x = d.x; y = d.y + d.height; break;
            case 9: x = d.x - lw; y = d.y + (d.height - lh) / 2; break;
            case 1: x = d.x + (d.width - lw) / 2; y = d.y + (d.height - lh) / 2; break;
            default: x = d.x + (d.width - lw) / 2; y = d.y + d.height; break;
            }
            m_label.setLocation(x, y);
        }
    }

    @Override
    public JGoObject copyObject(JGoCopyEnvironment env)
    {
        JGoCopyEnvironment e = env != null ? env : new JGoCopyEnvironment();
        JGoBasicNode copy = (JGoBasicNode) super.copyObject(e);
        copy.m_drawable = (JGoDrawable) e.get(m_drawable);
        copy.m_port = (JGoPort) e.get(m_port);
        copy.m_label = (JGoText) e.get(m_label);
        return copy;
    }
}
