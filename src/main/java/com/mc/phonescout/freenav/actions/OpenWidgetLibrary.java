/*
 * Opens a widget library window for the context's customer and device. Each run places it 20
 * pixels further down and right than the last run of the same action instance.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.widgets.ui.components.WidgetLibrary;

import java.awt.Point;
import java.awt.event.ActionEvent;

public class OpenWidgetLibrary extends FreeNavActionBase {
	private static final long serialVersionUID = 1L;
    /**
     * Instance field, so the offset grows per action object rather than across all of them.
     */
    private int s_offset = 0;
    
	public OpenWidgetLibrary(FreeNavGraphView freeNavGraphView, FreeNavContext context) {
		super(freeNavGraphView, context, TutorialUIDefines.ACTION_OPEN_WIDGET_LIB);
	}

	@Override
	protected void execute(ActionEvent e) {
		// The post-increment happens between the x and y terms. The first run therefore opens at x
		// 200 and y 220.
		new WidgetLibrary(m_context.getDataAccess().getCustomer(), m_context.getDeviceIF(), m_context.getMainFrame(), new Point(200 + 20 * s_offset++, 200 + 20 * s_offset));
	}
}
