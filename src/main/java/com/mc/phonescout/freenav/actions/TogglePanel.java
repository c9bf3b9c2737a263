/*
 * Shows or hides a floating panel and keeps the action's name matched to the panel's visibility.
 * The name is computed from the panel's state at construction and recomputed after each toggle, so
 * the label offers the opposite of the state the action left behind.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.ui.panels.FloatingPanel;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.Action;

public class TogglePanel extends ActionBase
{

    private static final long serialVersionUID = 1L;

    private final FloatingPanel m_panel;

    public TogglePanel(Container parent, FloatingPanel panel)
    {
        super(parent, createActionName(panel), null);
        m_panel = panel;
    }

    protected void execute(ActionEvent e)
    {
        if (m_panel.isVisible())
        {
            m_panel.hidePanel();
        } else
        {
            m_panel.displayPanel();
        }
        // Recomputed after the toggle so the label now offers the reverse operation.
        putValue(Action.NAME, createActionName(m_panel));
    }

    // A visible panel is offered to be hidden, a hidden one to be shown
    private static String createActionName(FloatingPanel panel)
    {
        return (panel.isVisible() ? Messages.MSG_COMPONENT_HIDE : Messages.MSG_COMPONENT_SHOW) + panel.getPanelName();
    }
}
