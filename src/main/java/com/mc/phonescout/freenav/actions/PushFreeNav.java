/*
 * Pushes a free-nav graph through the shared push action, but only after the graph passes free-nav
 * validation. A validation failure is shown as an error dialog over the main frame, and nothing is
 * pushed.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.phonescout.common.actions.PushGraph;
import com.mc.phonescout.common.managers.GraphPusher;
import com.mc.phonescout.common.managers.PhonescoutContext;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.phonescout.freenav.helpers.FreeNavValidator;
import com.mc.ui.framework.utils.DialogUtils;

import java.awt.event.ActionEvent;

public class PushFreeNav extends PushGraph {
	private static final long serialVersionUID = 1L;
	private final FreeNavGraphController m_graphController;
	
	public PushFreeNav() {
		// With this constructor the graph controller stays null, and that null is what gets passed
		// to the validator.
		m_graphController = null;
	}
	
	public PushFreeNav(FreeNavGraphController graphController, GraphPusher.GraphPushListener pushListener, PhonescoutContext context) {
		super(graphController, pushListener, context);
		m_graphController = graphController;
	}

	@Override
	protected void execute(ActionEvent e) {
		String validationResult = FreeNavValidator.validateFreeNavGraph(m_graphController);
		// The validator returns null for a valid graph and an error message otherwise.
		if (validationResult == null) {
			super.execute(e);
		} else {
			DialogUtils.showError(validationResult, m_context.getMainFrame());
		}
	}
}
