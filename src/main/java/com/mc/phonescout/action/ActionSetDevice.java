/*
 * Sets a device on a graph and on all graphs reached through its parent graphs, inside one
 * transaction. Afterwards it refreshes the wrapper according to its kind.
 */
package com.mc.phonescout.action;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.phonescout.Defines;
import com.mc.phonescout.freenav.ui.tree.FreeNavGraphWrapper;
import com.mc.phonescout.model.GraphWrapper;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

public class ActionSetDevice extends ActionBase {
    
    private ObjectWrapper m_wrapper;
    private Device m_device;

    public ActionSetDevice(Container parent, ObjectWrapper wrapper, Device device, String text) {
        super(parent, text, new ImageIcon(Defines.IMG_GRAPH_TYPE));
        m_wrapper = wrapper;
        m_device = device;
    }
    
    public Device getDevice() {
    	return m_device;
    }
    
    protected void execute(ActionEvent event) {
        Graph graph = (Graph) m_wrapper.getDataObject();
        // Devices are compared by reference; setting the device the graph already has does
        // nothing.
        if (m_device != graph.getDevice()) {
            boolean committed = false;
            try {
                graph.getDataAccess().beginTransaction("set graph device");
                setDeviceRecurse(graph, m_device);
                graph.getDataAccess().commit();
                committed = true;
            } catch (Exception e) {
                graph.getDataAccess().rollback();
                e.printStackTrace();
            }
            // A GraphWrapper is reloaded after a rollback as well as after a commit; a
            // FreeNavGraphWrapper gets the new device only after a commit.
            if (m_wrapper instanceof GraphWrapper) {
            	((GraphWrapper) m_wrapper).reloadDevice();
            } else if (committed && m_wrapper instanceof FreeNavGraphWrapper) {
            	((FreeNavGraphWrapper) m_wrapper).setNewDevice(m_device);
            }
        }
    }
    
    /**
     * Sets the device on this graph, then recurses into each graph from `getParentGraphs()`, so
     * the device spreads through every graph reachable that way before the commit.
     */
    private void setDeviceRecurse(Graph graph, Device device) {
        graph.setDevice(device);
        for(Graph g : graph.getParentGraphs()) {
            setDeviceRecurse(g, device);
        }
        
    }
}
