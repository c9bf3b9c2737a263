/*
 * Reloads the current graph through the parent viewer. The action is only enabled when no data
 * operations are pending and no ready transactions exist. That state is evaluated once when the
 * action is built, not on each run.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.ui.FreeNavGraphViewer;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;

import java.awt.event.ActionEvent;

public class ReloadGraph extends ActionBase {
	private static final long serialVersionUID = 1L;
	private final FreeNavGraphViewer m_parent;
	private final FreeNavGraphView m_freeNavGraphView;

	public ReloadGraph(FreeNavGraphViewer parent, FreeNavContext context, FreeNavGraphView freeNavGraphView) {
		super(context.getMainFrame(), Messages.MSG_COMPONENT_RELOAD_GRAPH_2, null);
		m_parent = parent;
		m_freeNavGraphView = freeNavGraphView;
		
		//Only allow reloading if there are no pending data operations or ready transactions
		setEnabled(!context.getDataManager().hasPendingOperations() && !context.getDataAccess().hasReadyXacts());
	}

	protected void execute(ActionEvent e) {
		// Without a graph view, the reload is skipped.
		if (m_freeNavGraphView != null)
			m_parent.reloadCurrentGraph();
	}
}
