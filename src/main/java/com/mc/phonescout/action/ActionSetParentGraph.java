/*
 * Re-parents the wrapped graph under the graph of another tree wrapper, or under no graph at all,
 * in one transaction. After the commit, the tree node is moved, the tree reloaded and the node
 * selected, and the graph is reloaded three seconds later.
 */
package com.mc.phonescout.action;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.obmodel.Graph;
import com.mc.phonescout.Defines;
import com.mc.phonescout.model.GraphWrapper;
import com.mc.ui.framework.components.trees.TreeBase;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.Timer;

public class ActionSetParentGraph extends ActionBase {

	private GraphWrapper m_wrapper;
	private ObjectWrapper m_parent;
	private TreeBase m_tree;
		
	public ActionSetParentGraph(Container parent, GraphWrapper wrapper, ObjectWrapper parentWrapper, String text) {
		super(parent, text, new ImageIcon(Defines.IMG_GRAPH_TYPE));
		m_tree = wrapper.getTree();
		m_wrapper = wrapper;
		m_parent = parentWrapper;
	}
	
	protected void execute(ActionEvent event) {
		Graph childGraph = (Graph) m_wrapper.getDataObject();
		// A parent wrapper that is not a `GraphWrapper` yields a null parent, so the graph is
		// detached from any parent graph.
		Graph parentGraph = null;
		if (m_parent instanceof GraphWrapper) {
			parentGraph = (Graph) ((GraphWrapper) m_parent).getDataObject();
		}
		Graph oldParent = childGraph.getParentGraph();
		if (parentGraph != oldParent) {
			try {
				childGraph.getDataAccess().beginTransaction("set parent graph");
				childGraph.setParentGraph(parentGraph);
				childGraph.getDataAccess().commit();
			} catch (Exception e) {
				childGraph.getDataAccess().rollback();
				e.printStackTrace();
				// On failure the method returns here, so the tree keeps its old shape.
				return;
			}
			// The tree is updated once the commit has succeeded: the node is moved, the
			// whole tree reloaded, and the node selected again.
			m_wrapper.removeFromTree();
			m_parent.addChildToTree(m_wrapper);
			m_tree.reloadTree();
			m_wrapper.selectInTree();
	        // A one-shot Swing timer reloads the graph 3000 ms after the move, and the reload runs
	        // on the event dispatch thread.
	        Timer timer = new Timer(3000, new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	                m_wrapper.reloadGraph();
	            }
	        });
	        timer.setRepeats(false);
	        timer.start();
		}
	}
}
