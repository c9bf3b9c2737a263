/*
 * Action that opens a GraphPushDialog for one graph, passing along the push listener and the
 * context; the dialog is created inside execute.
 */
package com.mc.phonescout.common.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.common.managers.GraphPusher;
import com.mc.phonescout.common.managers.PhonescoutContext;
import com.mc.phonescout.common.ui.GraphPushDialog;
import com.mc.studio.DAStudioContext;

import java.awt.event.ActionEvent;

public class PushGraph extends PhonescoutActionBase {
    
    private static final long serialVersionUID = 1L;
    
    protected final GraphController m_graphController;
    protected final GraphPusher.GraphPushListener m_listener;
    /**
     * Declared here as well as in the base class, so inside this class m_context means this field;
     * the constructor stores the same context in both.
     */
    protected final DAStudioContext m_context;

    /**
     * Leaves every field null and the action disabled.
     */
    protected PushGraph() {
        super(Messages.MSG_COMPONENT_PUSH_GRAPH, null);
        m_graphController = null;
        m_listener = null;
        m_context = null;
    }
    
    protected PushGraph(GraphController graph, GraphPusher.GraphPushListener listener, PhonescoutContext context) {
        super(context, Messages.MSG_COMPONENT_PUSH_GRAPH, null);
        m_graphController = graph;
        m_listener = listener;
        m_context = context;
    }
    
    @Override
    protected void execute(ActionEvent e) {
        new GraphPushDialog(m_graphController, m_listener, m_context);
    }
}
