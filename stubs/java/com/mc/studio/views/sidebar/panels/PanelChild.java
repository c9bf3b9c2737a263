// Stand-in for the Studio host's child panel base class: a plain panel that knows the main frame.
package com.mc.studio.views.sidebar.panels;

import com.mc.studio.MainFrame;

import javax.swing.JPanel;

public abstract class PanelChild extends JPanel
{
    private static final long serialVersionUID = 1L;

    protected final MainFrame m_mainFrame;

    public PanelChild(PanelParent parent)
    {
        m_mainFrame = (parent != null) ? parent.getMainFrame() : null;
    }
}
