/*
 * Deletes a free-nav graph from the tree after a yes/no confirmation. The global context is told
 * about the removal first; only if that call returns false does this action delete the graph
 * itself. The deletion runs as a background task that wraps the delete in a data access
 * transaction, commits it, and then removes the tree item.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.common.resource.Messages;
import com.mc.obmodel.Graph;
import com.mc.phonescout.freenav.GlobalFreeNavContext;
import com.mc.phonescout.freenav.ui.tree.FreeNavGraphWrapper;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class TreeRemoveGraph extends ActionBase
{
    private static final long serialVersionUID = 3421525625654547734L;

    private final GlobalFreeNavContext m_globalFreeNavContext;
    private final Graph m_graph;
    private final FreeNavGraphWrapper m_treeItem;

    public TreeRemoveGraph(GlobalFreeNavContext globalFreeNavContext, Graph graph, FreeNavGraphWrapper treeItem)
    {
        super(null, Messages.MSG_COMPONENT_REMOVE_GRAPH_2, null);
        m_globalFreeNavContext = globalFreeNavContext;
        m_graph = graph;
        m_treeItem = treeItem;
    }

    protected void execute(ActionEvent e)
    {
        String question = "Are you sure you want to remove graph \"" + m_graph.getName() + "\"?";
        if (JOptionPane.showConfirmDialog(m_parent, question, Messages.MSG_COMPONENT_REMOVE_GRAPH_2, 
                JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION)
        {
            // When fireGraphRemoved returns true, this action performs no deletion of its own.
            boolean graphRemoved = m_globalFreeNavContext.fireGraphRemoved(m_graph);
            if (!graphRemoved)
            {
                m_globalFreeNavContext.getBackgroundTaskManager().executeTask(
                    "Remove graph " + m_graph.getID(), new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The delete runs between beginTransaction and commit on the graph's
                            // data access, and the tree item is removed only after commit returns.
                            m_graph.getDataAccess().beginTransaction("Rename graph");
                            m_graph.delete();
                            m_graph.getDataAccess().commit();
                            m_treeItem.removeTreeItem();
                        }
                    });
            } 
        }
    }
}
