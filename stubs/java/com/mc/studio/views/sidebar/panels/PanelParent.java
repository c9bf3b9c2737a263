// Stand-in for the Studio host's panel base class.
package com.mc.studio.views.sidebar.panels;

import com.mc.obmodel.DataAccess;
import com.mc.studio.MainFrame;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A host panel with a state id. It takes the main frame from its parent and registers itself with
 * its PanelSelect under its id (map only: the select shows it when that id is selected).
 */
public class PanelParent extends JPanel
{
    private static final long serialVersionUID = 1L;

    protected MainFrame m_mainFrame;
    protected PanelParent m_parentPanel;
    protected PanelSelect m_parentSelection;

    private final String m_stateID;

    public PanelParent(PanelParent parent, PanelSelect parentSelection, String stateID)
    {
        this(parent, parentSelection, stateID, new BorderLayout());
    }

    public PanelParent(PanelParent parent, PanelSelect parentSelection, String stateID, LayoutManager layout)
    {
        super(layout);
        m_parentPanel = parent;
        m_parentSelection = parentSelection;
        m_stateID = stateID;
        m_mainFrame = (parent != null) ? parent.getMainFrame() : null;

        if (parentSelection != null)
        {
            parentSelection.trackAvailablePanel(stateID, this);
        }
    }

    public MainFrame getMainFrame()
    {
        return m_mainFrame;
    }

    public DataAccess getDataAccess()
    {
        return (m_mainFrame != null) ? m_mainFrame.getDataAccess() : null;
    }

    public String getID()
    {
        return m_stateID;
    }

    /** Called when this panel becomes the shown one of its PanelSelect, or when the host shows it. */
    public void panelVisible()
    {
    }

    /** Called when another panel replaces this one in its PanelSelect. */
    public void panelInvisible()
    {
    }
}
