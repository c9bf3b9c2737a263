/*
 * Removes one or more nodes after the user confirms. The label is singular for exactly one node
 * and plural otherwise. The confirmation names the node's graph id when there is only one and
 * gives the count when there are several. All removals share one undoable data operation, which is
 * committed once.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

public class RemoveNodes extends FreeNavActionBase {
	private static final long serialVersionUID = 1L;
	private final List<FreeNavNodeController> m_nodeControllers;
	
	public RemoveNodes(FreeNavGraphView parent, FreeNavContext context, FreeNavNodeController nodeController) {
		this(parent, context, Arrays.asList(nodeController));
	}
	
	public RemoveNodes(FreeNavGraphView parent, FreeNavContext context, List<FreeNavNodeController> nodeControllers) {
		// The label is chosen from the list size at construction time.
		super(parent, context, nodeControllers.size() == 1 ? Messages.MSG_COMPONENT_REMOVE_NODE_2 : Messages.MSG_COMPONENT_REMOVE_NODES_2);
		m_nodeControllers = nodeControllers;
	}

	@Override
	protected void execute(ActionEvent e) {
		//CONFIRMATION
		if (m_nodeControllers.size() > 0) {
			String question;
			if (m_nodeControllers.size() == 1) {
				// For one node the question ends with its graph node id, for example "...remove
				// node 12 ?".
				question = Messages.MSG_COMPONENT_ARE_YOU_SURE_YOU_WANT_TO_REMOVE_NODE + m_nodeControllers.get(0).getGraphNodeId() + " ?";
			} else {
				question = "Are you sure you want to remove " + m_nodeControllers.size() + " nodes?";
			}
			if (confirmWithUser(Messages.MSG_COMPONENT_REMOVE_NODES, question)) {
				DataOperation dataOperation = createUndoableDataOperation("Remove link");
				// Each node removes itself into the shared operation, so the whole batch is undone
				// as one step.
				for (FreeNavNodeController nodeController : m_nodeControllers) {
					nodeController.remove(dataOperation);
				}
				dataOperation.commit();
			}
		}
	}
}
