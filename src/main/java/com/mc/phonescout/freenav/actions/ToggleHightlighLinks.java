/*
 * Flips the link highlighting of one free-nav node fixed at construction: each run reads the
 * node's current highlight flag and sets its negation, so two runs restore the original state.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;

import java.awt.event.ActionEvent;

public class ToggleHightlighLinks extends FreeNavActionBase
{

    private static final long serialVersionUID = 1L;

    private final FreeNavNodeController m_nodeController;

    public ToggleHightlighLinks(FreeNavGraphView freeNavGraphView, FreeNavContext context, FreeNavNodeController nodeController)
    {
        super(freeNavGraphView, context, Messages.MSG_COMPONENT_HIGHLIGHT_LINKS);
        m_nodeController = nodeController;
    }

    @Override
    protected void execute(ActionEvent e)
    {
        m_nodeController.setLinksHighlighted(!m_nodeController.isLinksHighlighted());        
    }

}
