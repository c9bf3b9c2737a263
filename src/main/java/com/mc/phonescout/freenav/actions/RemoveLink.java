/*
 * Removes either a whole link or just one virtual key from it, as a single undoable data
 * operation. Which of the two happens depends on whether a key was given when the action was
 * built.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavLinkController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.event.ActionEvent;

public class RemoveLink extends FreeNavActionBase {
	private static final long serialVersionUID = 1L;
	private final FreeNavLinkController m_linkController;
	/**
	 * Null means the whole link is removed; otherwise only this key is taken off the link.
	 */
	private final String m_virualKey;

	public RemoveLink(FreeNavGraphView parent, FreeNavContext context, FreeNavLinkController linkController, String virtualKey) {
		super(parent, context, Messages.MSG_COMPONENT_REMOVE_LINK);
		m_linkController = linkController;
		m_virualKey = virtualKey;
	}

	public RemoveLink(FreeNavGraphView parent, FreeNavContext context, FreeNavLinkController linkController) {
		super(parent, context, Messages.MSG_COMPONENT_REMOVE_LINK);
		m_linkController = linkController;
		m_virualKey = null;
	}

	@Override
	public void execute(ActionEvent e) {
		DataOperation dataOperation = createUndoableDataOperation("Remove link");
		if (m_virualKey == null) {
			//remove all keys: virtualKey == null
			m_linkController.remove(dataOperation);
		} else {
			// Only the named key is removed here; whatever else the link controller holds is left
			// to its own logic.
			m_linkController.removeVirualKey(m_virualKey, dataOperation);
		}
		dataOperation.commit();
	}
}
