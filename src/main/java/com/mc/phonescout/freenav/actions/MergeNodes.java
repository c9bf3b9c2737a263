/*
 * Merges several selected nodes into one surviving node after the user confirms. The survivor is
 * the first node whose media is present and whose display image is non-null, or the first node in
 * the list if none qualifies. Every link into or out of each other node is rebuilt on the survivor
 * with the same virtual keys. The old link and then the old node are removed. All changes go into
 * one undoable data operation that is committed once, and then the survivor is selected in the
 * view.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.obmodel.GraphLink;
import com.mc.phonescout.common.controllers.LinkController;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavLinkController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.event.ActionEvent;
import java.util.List;

public class MergeNodes extends FreeNavActionBase {
	private static final long serialVersionUID = 1L;
	/**
	 * Nodes to merge, in selection order; that order decides the fallback survivor.
	 */
	private List<FreeNavNodeController> m_nodeControllers;
	
	public MergeNodes(FreeNavGraphView freeNavGraphView, FreeNavContext context, List<FreeNavNodeController> nodeControllers) {
		super(freeNavGraphView, context,  Messages.MSG_COMPONENT_MERGE_NODES);
		this.m_nodeControllers = nodeControllers;
	}

	@Override
	protected void execute(ActionEvent e) {
		//CONFIRMATION
		if (m_nodeControllers.size() > 1) {
			String question = "Are you sure you want to merge " + m_nodeControllers.size() + " selected nodes?";
			if (confirmWithUser(Messages.MSG_COMPONENT_MERGE_NODES, question)) {
				DataOperation dataOperation = createUndoableDataOperation("Merge nodes");
				
				//SELECT NODE TO MERGE INTO
				FreeNavNodeController resultNode = null;
				//SELECT NODE WITH AN IMAGE
				for (FreeNavNodeController nodeController : m_nodeControllers) {
					// The first match wins. For example, with A (no image), B (image) and C
					// (image), B is kept and A and C are folded into it.
					if (!nodeController.isMediaMissing() && nodeController.getDisplayImage() != null) {
						resultNode = nodeController;
						break;
					}
				}
				//NO NODE WITH IMAGE EXISTS
				if (resultNode == null) {
					resultNode = m_nodeControllers.get(0);
				}
				
				//RE-DO CONNECTIONS AND REMOVE EXTRA NODES
				for (FreeNavNodeController nodeController : m_nodeControllers) {
					// Compared by identity, so only the survivor itself is skipped.
					if (nodeController != resultNode) {
						//MERGE OUTGOING LINKS
						for (LinkController linkController : nodeController.getOutgoingLinks()) {
							//Add to new node controller
							FreeNavLinkController newLinkController = FreeNavLinkController.createLinkControllerInstance(resultNode, linkController.getDestinationNodeController(), m_context);
							//Copy graph links
							for (GraphLink graphLink : linkController.getGraphLinks()) {
								// Each graph link's virtual key and tag type are copied so the
								// rebuilt link carries the same key bindings as the removed one.
								newLinkController.addNewVirtualKey(graphLink.getKeyVirtualID(), graphLink.getGraphTagTypeWID(), dataOperation);
							}
							//Remove old link controller
							linkController.remove(dataOperation);
						}

						//MERGE INCOMING LINKS
						for (LinkController linkController : nodeController.getIncomingLinks()) {
							//Add to new node controller
							FreeNavLinkController newLinkController = FreeNavLinkController.createLinkControllerInstance(linkController.getSourceNodeController(), resultNode, m_context);
							//Copy graph links
							for (GraphLink graphLink : linkController.getGraphLinks()) {
								newLinkController.addNewVirtualKey(graphLink.getKeyVirtualID(), graphLink.getGraphTagTypeWID(), dataOperation);
							}
							//Remove old link controller
							linkController.remove(dataOperation);
						}
						
						//REMOVE OLD NODE
						nodeController.remove(dataOperation);
					}
				}
				
				// Committing once after all the steps groups the whole merge into a single
				// undoable step.
				dataOperation.commit();
				m_freeNavGraphView.selectNode(resultNode.getNodeInstance(m_freeNavGraphView), false);
			}
		}
	}
}
