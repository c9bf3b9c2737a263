/*
 * Edits the virtual keys of one existing link between two nodes through the generic
 * EditLinkDialog. The dialog shows the lowercased names and display images of the source and
 * destination nodes. Every addLinks and removeLinks call adds its changes to a single undoable
 * DataOperation, created in the constructor and committed in dispose if it is not committed yet,
 * so a whole editing session forms one undo step. dispose also stores the window location, and the
 * next editor reopens there.
 */
package com.mc.phonescout.freenav.ui.dialogs;

import com.mc.common.resource.Messages;
import com.mc.obmodel.GraphLink;
import com.mc.phonescout.common.LinkBase;
import com.mc.phonescout.common.ui.EditLinkDialog;
import com.mc.phonescout.freenav.FreeNavConfiguration;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavLinkController;
import com.mc.ui.framework.controllers.DataOperation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FreeNavExistingLinkEditor extends EditLinkDialog {
	
	private static final long serialVersionUID = 1L;
	
	private final FreeNavLinkController m_linkController;
	private final DataOperation m_dataOperation;

	public FreeNavExistingLinkEditor(final FreeNavContext context, final FreeNavLinkController linkController) {
		// The super arguments are built only from the parameters and static helpers, because
		// instance fields cannot be used before the superclass constructor has run.
		super (context.getMainFrame(),
				context.getDeviceIF(),
				toLinkBaseSet(linkController),
				Messages.MSG_COMPONENT_SOURCE + ": " + linkController.getSourceNodeController().getName().toLowerCase(),
				linkController.getSourceNodeController().getDisplayImage(), 
				Messages.MSG_COMPONENT_DESTINATION + ": " + linkController.getDestinationNodeController().getName().toLowerCase(),
				linkController.getDestinationNodeController().getDisplayImage(), 
				createTitle(linkController), FreeNavConfiguration.getInstance().getLinkEditorLocation());
		
		m_linkController = linkController;
		m_dataOperation = context.getDataManager().createUndoableDataOperation(Messages.MSG_COMPONENT_LINK_EDITOR_2, "edit " + linkController);		
	}
	
	public void dispose() {
		super.dispose();
		// Commits every key change made during the session as one step.
		if (!m_dataOperation.isComitted()) {
			m_dataOperation.commit();
		}
		
		FreeNavConfiguration.getInstance().updateLinkEditorLocation(getLocation());
	}
	
	//Implementation of the EditLinkDialog callbacks
	
	public void addLinks(final List<LinkBase> links) {
		for (LinkBase link : links) {		
			// Only the key and tag type of each entry are used; the link always stays between this
			// controller's source and destination nodes.
			m_linkController.addNewVirtualKey(link.getVKey(), link.getTagTypeId(), m_dataOperation);
		}
	}
	
	public void removeLinks(final List<LinkBase> links) {
		for (LinkBase link : links) {
			// Keys are removed by name only, whatever the entry's tag type.
			m_linkController.removeVirualKey(link.getVKey(), m_dataOperation);
		}
	}
	
	//Helper methods:
	
	private static Set<LinkBase> toLinkBaseSet(final FreeNavLinkController linkController) {
		List<GraphLink> links = linkController.getGraphLinks();
		Set<LinkBase> result = new HashSet<LinkBase>(links.size());
		// Each GraphLink of the controller becomes one LinkBase entry for the dialog.
		for(GraphLink link : links) {
			result.add(new LinkBase(link));
		}
		return result;
	}
	
	private static String createTitle(final FreeNavLinkController linkController) {
		// With a source node named "Home" and a destination named "Menu", this gives the link
		// editor message followed by ": home to menu".
		StringBuffer result = new StringBuffer(Messages.MSG_COMPONENT_LINK_EDITOR_2);
		result.append(": ");
		result.append(linkController.getSourceNodeController().getName().toLowerCase());
		result.append(" to ");
		result.append(linkController.getDestinationNodeController().getName().toLowerCase());
		
		return result.toString();
	}	
}
