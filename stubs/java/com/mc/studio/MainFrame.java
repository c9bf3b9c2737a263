// Stand-in for the Studio host's main window: starts the feature, shows its editor and keeps the host's services.
package com.mc.studio;

import com.mc.common.ensemble.EnsembleManager;
import com.mc.device.access.DeviceAccessContext;
import com.mc.obmodel.Customer;
import com.mc.obmodel.DataAccess;
import com.mc.phonescout.PhonescoutFeatureProvider;
import com.mc.studio.features.manager.FeatureProvider;
import com.mc.studio.views.sidebar.panels.PanelEditor;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.studio.views.sidebar.panels.PanelSelect;
import com.mc.ui.framework.Context;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The host's part of the start: data access (seed data), device context (stand-in phones), the
 * default framework context, then the feature: initialize, createEditor, loadConfig, the editor in
 * this frame with its actions in a menu, panelVisible; unloadConfig when the window closes.
 */
public class MainFrame extends JFrame
{
    private static final long serialVersionUID = 1L;

    private final DataAccess m_dataAccess;
    private final EnsembleManager m_ensembleManager = new EnsembleManager();
    private final StudioConfig m_config = new StudioConfig();
    private final DialogCommon m_dialogCommon = new DialogCommon(this);
    private final FeatureProvider m_provider = new PhonescoutFeatureProvider();
    private PanelEditor m_editor = null;

    private MainFrame(DataAccess dataAccess)
    {
        m_dataAccess = dataAccess;
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setSize(1280, 800);
        setLocationRelativeTo(null);
    }

    public static void main(String[] args) throws Exception
    {
        MainFrame frame = start();
        frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent e)
            {
                System.exit(0);
            }
        });
    }

    /**
     * Runs the start and returns the shown frame; the editor is loading in the background. Closing
     * the window saves the editor's settings and disposes the frame.
     */
    public static MainFrame start() throws Exception
    {
        final DataAccess dataAccess = new DataAccess();

        final AtomicReference<MainFrame> frameRef = new AtomicReference<MainFrame>();
        final AtomicReference<Exception> errorRef = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    MainFrame frame = new MainFrame(dataAccess);
                    DeviceAccessContext.createDefaultContext(frame);
                    Context.getDefaultContext();
                    frame.openEditor();
                    frameRef.set(frame);
                }
                catch (Exception e)
                {
                    errorRef.set(e);
                }
            }
        });
        if (errorRef.get() != null)
        {
            throw errorRef.get();
        }
        return frameRef.get();
    }

    private void openEditor() throws Exception
    {
        m_provider.initialize(this);

        HostPanel hostPanel = new HostPanel(this);
        HostSelect hostSelect = new HostSelect(hostPanel);
        m_editor = m_provider.createEditor(hostPanel, hostSelect);
        m_editor.loadConfig();

        setTitle(m_editor.getButtonText());
        getContentPane().add(m_editor, BorderLayout.CENTER);

        JMenu menu = new JMenu(m_editor.getMenuText());
        for (Action action : m_editor.getChildActions())
        {
            menu.add(action);
        }
        menu.addSeparator();
        menu.add(m_editor.getWelcomeAction());
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        setJMenuBar(menuBar);

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                m_editor.unloadConfig();
                m_provider.uninitialize();
            }
        });

        setVisible(true);
        m_editor.panelVisible();
    }

    public DataAccess getDataAccess()
    {
        return m_dataAccess;
    }

    public StudioConfig getConfig()
    {
        return m_config;
    }

    public EnsembleManager getEnsembleManager()
    {
        return m_ensembleManager;
    }

    /** The open editor if it is of the given class, else null. */
    public PanelEditor retrieveEditor(Class<?> editorClass)
    {
        return editorClass.isInstance(m_editor) ? m_editor : null;
    }

    public DialogCommon getDialogCommon()
    {
        return m_dialogCommon;
    }

    public Customer getCustomer()
    {
        return m_dataAccess.getCustomer();
    }

    /** The root panel the editor is created under. */
    private static class HostPanel extends PanelParent
    {
        private static final long serialVersionUID = 1L;

        HostPanel(MainFrame mainFrame)
        {
            super(null, null, "STUDIO");
            m_mainFrame = mainFrame;
        }
    }

    /**
     * The host's panel select. Editors and their main panels register in it; the host shows only the
     * editor, directly in the frame, and never selects here.
     */
    private static class HostSelect extends PanelSelect
    {
        private static final long serialVersionUID = 1L;

        HostSelect(PanelParent parentPanel)
        {
            super(parentPanel);
        }

        public PanelParent createPanel(String panelID) throws Exception
        {
            throw new IllegalArgumentException("The host builds no panel " + panelID);
        }

        public void createEmptyPanel()
        {
            new PanelParent(m_parentPanel, this, "");
        }

        public void removePanel(String panelID)
        {
            unTrackAvailablePanel(panelID);
        }
    }
}
