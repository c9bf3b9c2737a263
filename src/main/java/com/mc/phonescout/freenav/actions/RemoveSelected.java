/*
 * Asks the user to confirm removal of the nodes, graphs and links selected in the free-nav graph
 * view, then removes them within one undoable data operation. execute reads the three selections
 * from the view and builds a confirmation question whose wording depends on which kinds are
 * selected and how many. It only shows the question when at least one list is non-empty. Nodes are
 * removed first, then graphs, then links, all through the same data operation, which is committed
 * once at the end so the whole removal forms a single undo step.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.phonescout.freenav.controllers.FreeNavLinkController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class RemoveSelected extends FreeNavActionBase
{

    private static final long serialVersionUID = 1L;

    /**
     * Shared 16 and 32 pixel delete icons; the constructor sets only the 16 pixel one, as the
     * action's small icon.
     */
    public final static Icon s_icon16 = new ImageIcon(UIDefines.IMG_DELETE_16);
    public final static Icon s_icon32 = new ImageIcon(UIDefines.IMG_DELETE_32);

    public RemoveSelected(FreeNavGraphView parent, FreeNavContext context)
    {
        super(parent, context, Messages.MSG_COMPONENT_REMOVE_NODES_2);
        putValue(Action.SMALL_ICON, s_icon16);
        putValue(Action.SHORT_DESCRIPTION, Messages.MSG_COMPONENT_REMOVE_SELECTED_OBJECTS);
    }

    protected void execute(ActionEvent e)
    {
        List<FreeNavNodeController> selectedNodes = m_freeNavGraphView.getSelectedNodes();
        List<FreeNavGraphController> selectedGraphs = m_freeNavGraphView.getSelectedGraphs();
        List<FreeNavLinkController> selectedLinks = m_freeNavGraphView.getSelectedLinks();
        String question;
        // Exactly one kind of element selected gets a tailored question; any mix of kinds falls
        // through to the combined message built in the last branch.
        if (!selectedNodes.isEmpty() && selectedGraphs.isEmpty() && selectedLinks.isEmpty())
        {
            if (selectedNodes.size() == 1)
            {
                // A single node is identified by its graph node id, appended between the message
                // prefix and " ?".
                question = Messages.MSG_COMPONENT_ARE_YOU_SURE_YOU_WANT_TO_REMOVE_NODE + selectedNodes.get(0).getGraphNodeId() + " ?";
            } else
            {
                question = "Are you sure you want to remove " + selectedNodes.size() + " nodes?";
            }
        } else if (selectedNodes.isEmpty() && !selectedGraphs.isEmpty() && selectedLinks.isEmpty())
        {
            if (selectedGraphs.size() == 1)
            {
                question = "Are you sure you want to remove graph \"" + selectedGraphs.get(0).getGraphName() + "\"?";
            } else
            {
                question = "Are you sure you want to remove " + selectedGraphs.size() + " graphs?";
            }
        } else if (selectedNodes.isEmpty() && selectedGraphs.isEmpty() && !selectedLinks.isEmpty())
        {
            if (selectedLinks.size() == 1)
            {
                question = "Are you sure you want to remove selected link?";
            } else
            {
                question = "Are you sure you want to remove " + selectedLinks.size() + " links?";
            }
        } else
        {
            // Each non-empty kind is added with its count and a singular or plural noun; for 2
            // nodes, 1 graph and 3 links the parts join as "2 nodes, 1 graph and 3 links?" (nouns
            // come from Messages, lowercased).
            StringBuffer questionBuffer = new StringBuffer(Messages.MSG_COMPONENT_ARE_YOU_SURE_YOU_WANT_TO_REMOVE);
            if (!selectedNodes.isEmpty())
            {
                questionBuffer.append(selectedNodes.size());
                questionBuffer.append(" ");
                questionBuffer.append(selectedNodes.size() == 1 ? Messages.MSG_COMPONENT_NODE.toLowerCase() : Messages.MSG_COMPONENT_NODES.toLowerCase());
            }
            if (!selectedGraphs.isEmpty())
            {
                // The separator before graphs depends on what follows: " and " when graphs are the
                // last part, a comma when links will still be appended.
                if (!selectedNodes.isEmpty())
                {
                    if (selectedLinks.isEmpty())
                    {
                        questionBuffer.append(" ");
                        questionBuffer.append(Messages.MSG_COMPONENT_AND);
                        questionBuffer.append(" ");
                    }
                    else
                    {
                        questionBuffer.append(", ");
                    }
                }
                questionBuffer.append(selectedGraphs.size());
                questionBuffer.append(" ");
                questionBuffer.append(selectedGraphs.size() == 1 ? Messages.MSG_COMPONENT_GRAPH.toLowerCase() : Messages.MSG_COMPONENT_GRAPHS.toLowerCase());
            }
            if (!selectedLinks.isEmpty())
            {
                // Links are always the final part, so they are joined with " and " whenever nodes
                // or graphs precede them.
                if (!selectedNodes.isEmpty() || !selectedGraphs.isEmpty())
                {
                    questionBuffer.append(" ");
                    questionBuffer.append(Messages.MSG_COMPONENT_AND);
                    questionBuffer.append(" ");
                }
                questionBuffer.append(selectedLinks.size());
                questionBuffer.append(" ");
                questionBuffer.append(selectedLinks.size() == 1 ? Messages.MSG_COMPONENT_LINK_2.toLowerCase() : Messages.MSG_COMPONENT_LINKS.toLowerCase());
            }
            questionBuffer.append("?");
            question = questionBuffer.toString();
        }
        // With nothing selected the last branch still builds a question, but this check skips both
        // the dialog and the removal.
        if ((!selectedNodes.isEmpty() || !selectedGraphs.isEmpty() || !selectedLinks.isEmpty()) && confirmWithUser(Messages.MSG_COMPONENT_REMOVE_SELECTED, question))
        {
            // All three loops share this operation, so a single undo restores the whole removed
            // selection.
            DataOperation dataOperation = createUndoableDataOperation("Remove selected");
            for (FreeNavNodeController nodeController : selectedNodes)
            {
                nodeController.remove(dataOperation);
            }
            for (FreeNavGraphController graphController : selectedGraphs)
            {
                graphController.remove(dataOperation);
            }
            for (FreeNavLinkController linkController : selectedLinks)
            {
                linkController.remove(dataOperation);
            }
            dataOperation.commit();
        }
    }
}
