/*
 * Opens the object inspector on a fixed list of controllers given at construction, or, when none
 * was given, on whatever is selected in the graph view when the action runs.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.ui.framework.controllers.Controller;

import java.awt.event.ActionEvent;
import java.util.List;

public class OpenInspector extends FreeNavActionBase {
	private static final long serialVersionUID = 1L;
	/**
	 * When null, the selection is read at execution time instead of being captured when the action
	 * is built.
	 */
	private final List<? extends Controller> m_controllers;
	
	public OpenInspector(FreeNavGraphView freeNavGraphView, FreeNavContext context) {
		this(freeNavGraphView, context, null);
	}
	
	public OpenInspector(FreeNavGraphView freeNavGraphView, FreeNavContext context, List<? extends Controller> controllers) {
		super(freeNavGraphView, context, Messages.MSG_COMPONENT_EDIT_PROPERTIES);
		m_controllers = controllers;
	}
	
	@Override
	protected void execute(ActionEvent e) {
		List<? extends Controller> controllers;
		if (m_controllers != null) {
			controllers = m_controllers;
		} else {
			controllers = m_freeNavGraphView.getSelectedControllers();
		}
		m_context.getPanelManager().showObjectInspector(controllers);
	}
}
