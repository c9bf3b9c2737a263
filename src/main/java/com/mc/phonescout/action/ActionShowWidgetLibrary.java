/*
 * Opens a `WidgetLibrary` window at screen point 200,200 for the main frame's customer. It uses
 * the device interface of the wrapped graph's device.
 */
package com.mc.phonescout.action;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.common.ensemble.DeviceIF;
import com.mc.obmodel.Graph;
import com.mc.phonescout.model.GraphWrapper;
import com.mc.phonescout.widgets.ui.components.WidgetLibrary;
import com.mc.ui.framework.UIDefines;

import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

public class ActionShowWidgetLibrary extends ActionBase {
	private static final long serialVersionUID = 1L;
	private GraphWrapper m_wrapper;
    private DeviceIF m_deviceIF;

    public ActionShowWidgetLibrary(Container parent, GraphWrapper wrapper) {
        super(parent, "Show Widget Library", new ImageIcon(UIDefines.IMG_BLUE_BOOK16));
        m_wrapper = wrapper;
        Graph parentGraph = (Graph) m_wrapper.getDataObject();
        // Resolved once from the graph's device at construction; every later `execute` opens the
        // library with this same interface.
        m_deviceIF = wrapper.getMainFrame().getEnsembleManager().getDeviceInterface(parentGraph.getDevice());
    }

    protected void execute(ActionEvent event) {
        new WidgetLibrary(m_wrapper.getMainFrame().getDataAccess().getCustomer(), m_deviceIF, m_wrapper.getMainFrame(), new Point(200, 200));
    }

}
