// Replacement for JGo's JGoLinkLabel: only the members this project calls.
package com.nwoods.jgo;

import java.awt.Color;
import java.awt.Graphics2D;

/** The text shown near the to-end of a labeled link. */
public class JGoLinkLabel extends JGoText
{
    private static final long serialVersionUID = 1L;

    transient JGoLabeledLink m_link;

    public JGoLinkLabel()
    {
        this("");
    }

    public JGoLinkLabel(String text)
    {
        super(text);
    }

    public JGoLabeledLink getLabeledLink()
    {
        return m_link;
    }

    @Override
    public JGoObject getTopLevelObject()
    {
        return m_link != null ? m_link.getTopLevelObject() : super.getTopLevelObject();
    }

    @Override
    public void paint(Graphics2D g, JGoView view)
    {
        if (getText() != null && !getText().isEmpty())
        {
            g.setColor(new Color(255, 255, 255, 200));
            g.fillRect(getLeft(), getTop(), getWidth(), getHeight());
        }
        super.paint(g, view);
    }
}
