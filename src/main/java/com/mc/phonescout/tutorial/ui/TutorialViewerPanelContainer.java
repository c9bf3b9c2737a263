package com.mc.phonescout.tutorial.ui;

import com.mc.common.Config;
import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.obmodel.Graph;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.studio.views.sidebar.panels.PanelSelect;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Panel host that creates and selects a tutorial viewer panel for each graph.
 */
public class TutorialViewerPanelContainer extends PanelSelect
{
    private static final long serialVersionUID = 1;

    /**
     * Panel ID prefix string
     */
    private static final String PREFIX_TUTORIAL_PANEL = "TutorialViewerPanel_";

    /**
     * Graph storage
     */
    private final Map<String, Graph> m_graphs = new HashMap<String, Graph>();

    /**
     * Main UI host panel
     */
    private final TutorialMainPanel m_tutorialMainPanel;

    /**
     * Constructor
     */
    public TutorialViewerPanelContainer(TutorialMainPanel displayMainPanel)
    {
        super(displayMainPanel);
        m_tutorialMainPanel = displayMainPanel;
    }

    /**
     * Notification of change in selected tutorial
     * 
     * @param graph
     */
    public void selectTutorial(Graph graph)
    {
        String panelId = getPanelID(graph);
        // The graph must be stored before selectPanel, because createPanel finds it only through
        // this map. A later graph with the same ID replaces the stored one.
        m_graphs.put(panelId, graph);
        selectPanel(panelId);
    }

    /* (non-Javadoc)
     * @see com.mc.studio.views.sidebar.panels.PanelSelect#selectPanel(java.lang.String)
     */
    @Override
    public synchronized PanelParent selectPanel(String panelName)
    {
    	PanelParent panel = super.selectPanel(panelName);
    	return panel;
    }
    
    /**
     * Creates display panels as requested
     * 
     */
    public PanelParent createPanel(String panelID) throws Exception
    {
        // Create a display panel for the panel ID
        if (isTutorialViewerPanel(panelID))
        {
            // A null here means createPanel was asked for a tutorial ID that never went through
            // selectTutorial.
            Graph graph = m_graphs.get(panelID);
            if (graph != null)
            {
                // Make it
                DeviceIF deviceIF = getMainFrame().getEnsembleManager().getDeviceInterface(graph.getDevice());
                // When the ensemble has no interface for the graph's device, a plain placeholder
                // with the same ID is returned, so the selection still succeeds.
                if (deviceIF != null)
                {
                    return new TutorialViewerPanel(m_tutorialMainPanel, this, graph, deviceIF);
                } else
                {
                    return new PanelParent(m_parentPanel, this, getPanelID(graph));
                }
            } else
            {
                // Internal error. No graph is stored for this panel ID.
                throw new RuntimeException("Invalid graphID for PhoneScout tutorial builder. Panel ID: " + panelID);
            }
        } else
        {
            // Internal error. Invalid panelID
            throw new RuntimeException("Invalid panelID for PhoneScout admin console. Panel ID: " + panelID);
        }
    }

    /**
     * Stops tracking the given panel
     */
    public void removePanel(String panelID)
    {
        // Only tracking stops here. The graph stored under this ID stays in m_graphs.
        unTrackAvailablePanel(panelID);
    }

    /**
     * Stops tracking every panel the graph was shown under; their IDs hold the devices it had then.
     */
    public void removePanels(Graph graph)
    {
        for (Map.Entry<String, Graph> entry : m_graphs.entrySet())
        {
            if (entry.getValue() == graph)
            {
                removePanel(entry.getKey());
            }
        }
    }

    /* (non-Javadoc)
     * @see com.mc.studio.views.sidebar.panels.PanelSelect#createEmptyPanel()
     */
    public void createEmptyPanel()
    {
        PanelParent emptyPanel = new PanelParent(m_parentPanel, this, "", new FlowLayout());
        boolean panelInititalized = false;
        try
        {
            // The page is loaded through the class loader, and a null URL means it is not on the
            // classpath. In that case the image fallback below is used.
            URL welcomeURL = getClass().getClassLoader().getResource("images/phonescout/welcome_tutorial.html");
            if (welcomeURL != null)
            {
                JTextPane textPane = new JTextPane();
                textPane.setEditable(false);
                textPane.setPage(welcomeURL);
                textPane.setHighlighter(null);

                JScrollPane scrollPane = new JScrollPane(textPane);
                scrollPane.setBorder(BorderFactory.createEmptyBorder());
                emptyPanel.setLayout(new BorderLayout());
                emptyPanel.add(scrollPane, BorderLayout.CENTER);
                panelInititalized = true;
            }
        } catch (Throwable e)
        {
            Log.error("Unable to display images/phonescout/welcome_tutorial.html", e);
        }
        // The fallback runs whenever the text pane was not fully set up, so the empty panel never
        // stays blank.
        if (panelInititalized == false)
        {
            emptyPanel.setBackground(new Color(232, 237, 233));
            emptyPanel.add(new JLabel(new ImageIcon(Config.getFullUrl(Messages.MSG_COMPONENT_IMAGESNOEDITORSELECTEDPNG))));
        }
    }

    // **************************************************
    // HELPERS
    // **************************************************

    /**
     * Are we a tutorial viewer panel?
     * 
     * @param panelID
     *            PanelID
     * @return True IFF we are
     */
    public static boolean isTutorialViewerPanel(String panelID)
    {
        // Only the prefix is tested, so any ID built by getPanelID passes whatever its graph and
        // device parts are.
        return panelID.startsWith(PREFIX_TUTORIAL_PANEL);
    }

    /**
     * Returns the panel ID
     * 
     * @param graph
     *            Graph of interest
     * @return The panelID
     */
    public static String getPanelID(Graph graph)
    {
        // Example: graph ID 42 on device 7 gives "TutorialViewerPanel_42:7". The same graph on
        // another device gets a separate panel.
        return PREFIX_TUTORIAL_PANEL + graph.getID() + ":" + graph.getDeviceID();
    }
}
