package com.mc.phonescout.tutorial.actions;

import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;

import java.awt.event.ActionEvent;

/**
 * <p>
 * Action to select all nodes and links in the tutorial view
 * </p>
 * 
 */
public class SelectAll extends TutorialActionBase {
    private static final long serialVersionUID = 1L;

    /**
     * @param parent
     *            the graph view
     * @param context
     *            the tutorial context
     */
    public SelectAll(TutorialGraphView parent, TutorialContext context) {
        // The action label comes from the select-all define.
        super(parent, context, TutorialUIDefines.ACTION_SELECT_ALL);
    }

    /**
     * @see com.mc.phonescout.tutorial.actions.TutorialActionBase#execute(java.awt.event.ActionEvent)
     */
    @Override
    protected void execute(ActionEvent e) {
        // Selection is delegated to the view; it covers both nodes and links.
        m_graphView.selectAll();
    }
}
