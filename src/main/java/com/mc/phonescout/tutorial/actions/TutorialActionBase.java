/*
 * Base class for actions on the tutorial graph view. It keeps the view, the context and the action
 * name, and gives subclasses helpers to get the single selected node and to create data operations
 * from the context's data manager. Undoable operations are labelled with the action name minus any
 * trailing "...".
 */
package com.mc.phonescout.tutorial.actions;

import com.mc.phonescout.common.actions.PhonescoutActionBase;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;
import com.mc.ui.framework.controllers.DataOperation;

import java.util.List;

abstract class TutorialActionBase extends PhonescoutActionBase
{
    private static final long serialVersionUID = 1L;
    protected final TutorialGraphView m_graphView;
    protected final TutorialContext m_context;
    protected final String m_actionName;
    
    public TutorialActionBase(TutorialGraphView graphView, TutorialContext context, String actionName)
    {
        super(context, actionName, null);
        m_graphView = graphView;
        m_context = context;
        m_actionName = actionName;
    }

    /**
     * Returns null both when nothing is selected and when several nodes are selected, so an action
     * that works on one node must check for null.
     */
    protected TutorialNodeController getSelectedNode()
    {
        List<TutorialNodeController> selectedNodes = m_graphView.getSelectedNodes();
        if (selectedNodes.size() == 1)
        {
            return selectedNodes.get(0);
        }
        
        return null;
    }

    protected DataOperation createDataOperation(String name)
    {
        return m_context.getDataManager().createDataOperation(name);
    }
    
    protected DataOperation createUndoableDataOperation(String debugName)
    {
        // The undo label comes from the action name and the debug name from the caller. For
        // example, an action named "Delete step..." shows "Delete step" in the undo list.
        return m_context.getDataManager().createUndoableDataOperation(getUndoPresentationName(), debugName);
    }
    
    protected String getUndoPresentationName()
    {
        // Only a literal three-dot suffix is removed. "Rename..." becomes "Rename", and "Rename"
        // is returned unchanged.
        if (m_actionName.endsWith("..."))
        {
            return m_actionName.substring(0, m_actionName.length() - 3);
        }
        
        return m_actionName;
    }
}
