/*
 * Sets the graph type ID of the wrapped graph in its own transaction. On any exception it rolls
 * back and shows the error message in a dialog.
 */
package com.mc.phonescout.action;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.obmodel.Graph;
import com.mc.phonescout.Defines;
import com.mc.phonescout.model.GraphWrapper;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ActionSetType extends ActionBase {

    private GraphWrapper m_wrapper;
    private String m_typeId;

    public ActionSetType(Container parent, GraphWrapper wrapper, String text, String typeId) {
        super(parent, text, new ImageIcon(Defines.IMG_GRAPH_TYPE));
        m_wrapper = wrapper;
        m_typeId = typeId;
    }

    protected void execute(ActionEvent event) {
        Graph graph = (Graph) m_wrapper.getDataObject();
        try {
            graph.getDataAccess().beginTransaction("change graph type");
            // No check against the current type is made, so the transaction runs even when the
            // type is unchanged.
            graph.setGraphTypeID(m_typeId);
            graph.getDataAccess().commit();
        } catch (Exception e) {
            graph.getDataAccess().rollback();
            e.printStackTrace();
            JOptionPane.showMessageDialog(m_parent, "The graph type could not be changed: " + e.getMessage(),
                    "Change graph type", JOptionPane.ERROR_MESSAGE);
        }
        // Reached after both success and rollback, so the shown graph always matches what is
        // stored.
        m_wrapper.reloadGraph();
    }
}
