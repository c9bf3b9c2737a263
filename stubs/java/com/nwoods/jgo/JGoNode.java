// Replacement for JGo's JGoNode: only the members this project calls.
package com.nwoods.jgo;

/** An area that is a node of the graph; it may carry a tooltip. */
public class JGoNode extends JGoArea
{
    private static final long serialVersionUID = 1L;

    private String m_toolTipText;

    public JGoNode()
    {
    }

    public void setToolTipText(String text)
    {
        m_toolTipText = text;
    }

    @Override
    public String getToolTipText()
    {
        return m_toolTipText;
    }
}
