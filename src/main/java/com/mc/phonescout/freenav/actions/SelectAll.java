/*
 * Action that selects every element of the free-nav graph view by delegating to the view's
 * selectAll; it keeps no state and takes its label from the tutorial UI definitions.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;

import java.awt.event.ActionEvent;

public class SelectAll extends FreeNavActionBase
{

    private static final long serialVersionUID = 1L;

    public SelectAll(FreeNavGraphView parent, FreeNavContext context)
    {
        super(parent, context, TutorialUIDefines.ACTION_SELECT_ALL);
    }

    protected void execute(ActionEvent e)
    {
        m_freeNavGraphView.selectAll();
    }
}
