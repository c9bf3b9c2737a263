// Stand-in for the Studio host's context of a feature's views: the framework context plus the host's data.
package com.mc.studio;

import com.mc.obmodel.DataAccess;
import com.mc.ui.framework.Context;
import com.mc.ui.framework.controllers.DataManager;

public class DAStudioContext extends Context
{
    private final MainFrame m_mainFrame;
    private DataManager m_dataManager = null;
    private FieldAccess m_fieldAccess = null;

    public DAStudioContext(MainFrame mainFrame)
    {
        m_mainFrame = mainFrame;
    }

    public MainFrame getMainFrame()
    {
        return m_mainFrame;
    }

    public DataAccess getDataAccess()
    {
        return m_mainFrame.getDataAccess();
    }

    /** A plain data manager on the host's data, made on first use; subclasses return their own. */
    public synchronized DataManager getDataManager()
    {
        if (m_dataManager == null)
        {
            m_dataManager = new DataManager(getDataAccess());
        }
        return m_dataManager;
    }

    public synchronized FieldAccess getFieldAccess()
    {
        if (m_fieldAccess == null)
        {
            m_fieldAccess = new FieldAccess(getDataAccess());
        }
        return m_fieldAccess;
    }
}
