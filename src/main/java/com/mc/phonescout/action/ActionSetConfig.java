/*
 * Moves a graph onto a given `GraphConfig`, or onto a fresh one if none is given. The old config
 * is deleted when no other graph still uses it, and the change runs in one transaction that rolls
 * back on any exception.
 */
package com.mc.phonescout.action;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphConfig;
import com.mc.phonescout.Defines;
import com.mc.phonescout.model.GraphWrapper;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

public class ActionSetConfig extends ActionBase {

    private Graph m_graph;
    private GraphConfig m_config;

    public ActionSetConfig(Container parent, GraphWrapper wrapper, String text, GraphConfig config) {
        super(parent, text, new ImageIcon(Defines.IMG_GRAPH_TYPE));
        m_graph = (Graph) wrapper.getDataObject();
        m_config = config;
        // With no config given, the graph is left on its current config unless another PRIMARY
        // graph shares it. In that case `m_config` stays null and `execute` creates a new config,
        // so the graph splits off from the PRIMARY one.
        if (m_config == null) {
            boolean sharedConfig = false;
            for(Graph graph : m_graph.getGraphConfig().getGraphs()) {
                if (graph.getID() != m_graph.getID() && graph.getGraphTypeID().equals("PRIMARY")) {
                    sharedConfig = true;
                    break;
                }
            }
            if (!sharedConfig) {
                m_config = m_graph.getGraphConfig();
            }
        }
    }

    protected void execute(ActionEvent event) {
        GraphConfig oldConfig = m_graph.getGraphConfig();
        // Compared by reference; when `m_config` is already the current config, nothing happens.
        if (m_config != m_graph.getGraphConfig()) {
            try {
                m_graph.getDataAccess().beginTransaction(
                        "change graph config");
                if (m_config == null) {
                    m_config = m_graph.newGraphConfig();
                }
                m_graph.setGraphConfig(m_config);
                boolean delete = true;
                // The old config survives if any graph other than this one is listed on it. For
                // example, if it holds this graph and one other, `delete` becomes false.
                for(Graph graph : oldConfig.getGraphs()) {
                    if (graph != m_graph) {
                        delete = false;
                    }
                }
                if (delete) {
                    oldConfig.delete();
                }

                m_graph.getDataAccess().commit();
            } catch (Exception e) {
                m_graph.getDataAccess().rollback();
                e.printStackTrace();
            }
        }
    }
}
