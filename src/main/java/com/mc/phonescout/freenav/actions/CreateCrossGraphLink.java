/*
 * Links one node in the left graph viewer to one node in the right viewer by handing the pair to
 * CreateFastLink. It acts only when both viewers currently show a graph view, the two views are
 * different objects, and each view has exactly one selected node; in every other case it does
 * nothing.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.FreeNavGraphViewer;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;

import java.awt.event.ActionEvent;
import java.util.List;

public class CreateCrossGraphLink extends ActionBase
{
    private static final long serialVersionUID = 1L;

    private final FreeNavContext m_context;
    private final FreeNavGraphViewer m_leftGraphViewer;
    private final FreeNavGraphViewer m_rightGraphViewer;

    public CreateCrossGraphLink(FreeNavContext context, FreeNavGraphViewer leftGraphViewer,
        FreeNavGraphViewer rightGraphViewer)
    {
        m_context = context;
        m_leftGraphViewer = leftGraphViewer;
        m_rightGraphViewer = rightGraphViewer;
    }

    @Override
    protected void execute(ActionEvent e)
    {
        FreeNavGraphView leftGraphView = m_leftGraphViewer.getCurrentGraphView();
        FreeNavGraphView rightGraphView = m_rightGraphViewer.getCurrentGraphView();

        // The views are compared by identity: if both viewers showed the same view, both
        // selections would come from one graph and nothing is linked.
        if (leftGraphView != null && rightGraphView != null && leftGraphView != rightGraphView)
        {
            List<FreeNavNodeController> leftControllers = leftGraphView.getSelectedNodes();
            List<FreeNavNodeController> rightControllers = rightGraphView.getSelectedNodes();

            if (leftControllers.size() == 1 && rightControllers.size() == 1)
            {
                // Link the single selected node on the left to the single selected node on the right
                CreateFastLink createLinkAction = new CreateFastLink(leftGraphView, m_context, leftControllers.get(0),
                    rightControllers.get(0));

                // execute is called directly on the new action rather than through
                // actionPerformed. The link editor it opens works on the left view and the shared
                // context.
                createLinkAction.execute(e);
            }
        }
    }
}
