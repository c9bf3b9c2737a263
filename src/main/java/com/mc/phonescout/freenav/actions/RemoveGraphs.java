/*
 * Removes one or more graphs after the user confirms. The action label is singular for exactly one
 * graph and plural otherwise. The confirmation names the graph when there is only one and gives
 * the count when there are several. Every removal is added to one undoable data operation and
 * committed together.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

public class RemoveGraphs extends FreeNavActionBase {
	private static final long serialVersionUID = 1L;
	private final List<FreeNavGraphController> m_graphControllers;
	
	public RemoveGraphs(FreeNavGraphView parent, FreeNavContext context, FreeNavGraphController graphController) {
		this(parent, context, Arrays.asList(graphController));
	}
	
	public RemoveGraphs(FreeNavGraphView parent, FreeNavContext context, List<FreeNavGraphController> graphControllers) {
		// The label is fixed from the list size at construction, so it does not follow later
		// changes to the list.
		super(parent, context, graphControllers.size() == 1 ? Messages.MSG_COMPONENT_REMOVE_GRAPH_2 : Messages.MSG_COMPONENT_REMOVE_GRAPHS_2);
		m_graphControllers = graphControllers;
	}

	@Override
	protected void execute(ActionEvent e) {
		//CONFIRMATION
		if (m_graphControllers.size() > 0) {
			String question;
			if (m_graphControllers.size() == 1) {
				question = "Are you sure you want to remove graph \"" + m_graphControllers.get(0).getGraphName() + "\"?";
			} else {
				question = "Are you sure you want to remove " + m_graphControllers.size() + " graphs?";
			}
			if (confirmWithUser(Messages.MSG_COMPONENT_REMOVE_GRAPHS, question)) {
				// All graphs share this operation, so removing several graphs forms a single
				// undoable step.
				DataOperation dataOperation = createUndoableDataOperation("Remove graph");
				for (FreeNavGraphController graphController : m_graphControllers) {
					graphController.remove(dataOperation);
				}
				dataOperation.commit();
			}
		}
	}
}
