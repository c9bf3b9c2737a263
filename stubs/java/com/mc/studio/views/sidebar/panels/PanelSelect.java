// Stand-in for the Studio host's panel switcher: builds panels on demand by id and shows the selected one.
package com.mc.studio.views.sidebar.panels;

import com.mc.common.Log;
import com.mc.studio.MainFrame;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Panels register under their id (see PanelParent). selectPanel(id) builds an unknown id through
 * createPanel, or through createEmptyPanel for "", then shows it in place of the previous one.
 * The empty panel "" is built and selected at construction, so getSelectedState is never null.
 */
public abstract class PanelSelect extends JPanel
{
    private static final long serialVersionUID = 1L;

    protected final PanelParent m_parentPanel;
    protected final MainFrame m_mainFrame;
    protected final Map<String, PanelParent> m_displayPanels = Collections.synchronizedMap(new HashMap<String, PanelParent>());

    private volatile PanelParent m_selected = null;
    private PanelParent m_shown = null;                 // the child on screen (EDT only)

    public PanelSelect(PanelParent parentPanel)
    {
        super(new BorderLayout());
        m_parentPanel = parentPanel;
        m_mainFrame = (parentPanel != null) ? parentPanel.getMainFrame() : null;

        createEmptyPanel();
        PanelParent empty = m_displayPanels.get("");
        if (empty != null)
        {
            show(empty);
        }
    }

    /** Builds the panel for an id that is not tracked yet. "" never comes here. */
    public abstract PanelParent createPanel(String panelID) throws Exception;

    /** Builds the panel with id "" (it registers itself through its constructor). */
    public abstract void createEmptyPanel();

    public abstract void removePanel(String panelID);

    /**
     * Shows the panel with this id, building it first if needed. Returns the panel, or null when it
     * could not be built (the previous panel stays shown).
     */
    public synchronized PanelParent selectPanel(String panelID)
    {
        PanelParent panel = m_displayPanels.get(panelID);
        if (panel == null)
        {
            try
            {
                if (panelID.equals(""))
                {
                    createEmptyPanel();
                    panel = m_displayPanels.get("");
                }
                else
                {
                    panel = createPanel(panelID);
                    if (panel != null)
                    {
                        m_displayPanels.put(panelID, panel);
                    }
                }
            }
            catch (Exception e)
            {
                Log.error("Unable to create panel " + panelID, e);
                return null;
            }
        }

        if (panel != null)
        {
            show(panel);
        }
        return panel;
    }

    public PanelParent getSelectedState()
    {
        return m_selected;
    }

    public MainFrame getMainFrame()
    {
        return m_mainFrame;
    }

    /** Forgets the panel, so the next selectPanel(id) builds a new one. */
    public void unTrackAvailablePanel(String panelID)
    {
        m_displayPanels.remove(panelID);
    }

    void trackAvailablePanel(String panelID, PanelParent panel)
    {
        m_displayPanels.put(panelID, panel);
    }

    /** Records the selection now; the shown child follows on the EDT. */
    private void show(PanelParent panel)
    {
        if (m_selected == panel)
        {
            return;
        }
        m_selected = panel;

        Runnable swap = new Runnable()
        {
            public void run()
            {
                showSelected();
            }
        };
        if (SwingUtilities.isEventDispatchThread())
        {
            swap.run();
        }
        else
        {
            SwingUtilities.invokeLater(swap);
        }
    }

    /** EDT only: puts the selected panel in place of the shown one and tells both. */
    private void showSelected()
    {
        PanelParent panel = m_selected;
        if (panel == m_shown)
        {
            return;
        }
        if (m_shown != null)
        {
            m_shown.panelInvisible();
            remove(m_shown);
        }
        m_shown = panel;
        add(panel, BorderLayout.CENTER);
        revalidate();
        repaint();
        panel.panelVisible();
    }
}
