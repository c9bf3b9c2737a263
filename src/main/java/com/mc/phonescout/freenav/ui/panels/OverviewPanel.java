/*
 * Hosts the graph view's overview component in a floating dialog whose title is the graph's name,
 * with one dialog per OverviewType. displayPanel restores the position that FreeNavConfiguration
 * keeps for that type, and hidePanel saves it back, so the LEFT and RIGHT dialogs keep separate
 * positions. A TogglePanel action bound to ctrl 4 or ctrl 5 toggles the dialog from the keyboard.
 */
package com.mc.phonescout.freenav.ui.panels;

import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.FreeNavConfiguration;
import com.mc.phonescout.freenav.actions.TogglePanel;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.nwoods.jgo.JGoOverview;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.KeyStroke;

public class OverviewPanel extends DialogBase implements FloatingPanel {
    private static final long serialVersionUID = 1L;

    private static final FreeNavConfiguration s_configuration = FreeNavConfiguration.getInstance();

    private static final Dimension DEFAULT_SIZE = new Dimension(200, 200);

    private final OverviewType m_overviewType;
    private final FreeNavGraphController m_graphController;
    private final JGoOverview m_overview;

    public enum OverviewType {
        LEFT,
        RIGHT,
    }

    public OverviewPanel(MainFrame mainFrame, FreeNavGraphView graphView, OverviewType overviewType) {
        super(mainFrame, Messages.MSG_COMPONENT_PHONE, false);

        m_overviewType = overviewType;
        m_graphController = graphView.getGraphController();
        m_overview = graphView.getOverview();
        // Adding the overview to this dialog below detaches it from any earlier parent container,
        // because a Swing component has only one parent.
        m_overview.setPreferredSize(DEFAULT_SIZE);

        initActions();

        setLayout(new BorderLayout());
        add(m_overview, BorderLayout.CENTER);

        updateTitle();
    }

    @Override
    public void displayPanel() {
        this.setLocation(s_configuration.getOverviewLocation(m_overviewType));
        this.setVisible(true);
        // Refreshing here picks up the graph's current name, since the constructor set the title
        // only once.
        updateTitle();
        this.pack();
    }

    @Override
    public void hidePanel() {
        this.setVisible(false);
        s_configuration.updateOverviewLocation(this.getLocation(), m_overviewType);
    }

    @Override
    public String getPanelName() {
        return Messages.MSG_COMPONENT_OVERVIEW_PANEL;
    }

    @Override
    public void dispose() {
        // Closing goes through hidePanel, so the dialog is only hidden and its position is stored
        // under its OverviewType.
        this.hidePanel();
    }

    private void updateTitle() {
        String graphName = m_graphController.getGraph().getName();
        this.setTitle(graphName);
    }

    private void initActions() {
        TogglePanel action = new TogglePanel(this, this);

        if (m_overviewType == OverviewType.LEFT) {
            // These bindings sit in the overview's default input map, which Swing consults only
            // while the overview itself has focus. Each type gets its own key so the two dialogs
            // toggle separately.
            m_overview.getInputMap().put(KeyStroke.getKeyStroke("ctrl 4"), action.toString());
        }
        if (m_overviewType == OverviewType.RIGHT) {
            m_overview.getInputMap().put(KeyStroke.getKeyStroke("ctrl 5"), action.toString());
        }

        m_overview.getActionMap().put(action.toString(), action);
    }
}
