/*
 * Renames a free-nav graph from its tree item. The user is prompted with the current name as the
 * default, and a cancelled or blank answer does nothing. The global context is told about the
 * rename first. Only when that returns false does the action set the name through an undoable data
 * operation and update the tree item's label.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.common.resource.Messages;
import com.mc.obmodel.Graph;
import com.mc.phonescout.freenav.GlobalFreeNavContext;
import com.mc.phonescout.freenav.ui.tree.FreeNavGraphWrapper;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class TreeRenameGraph extends ActionBase
{
    private static final long serialVersionUID = -1;

    private final MainFrame m_mainFrame;
    private final GlobalFreeNavContext m_globalFreeNavContext;
    private final Graph m_graph;
    private final FreeNavGraphWrapper m_treeItem;

    public TreeRenameGraph(MainFrame mainFrame, GlobalFreeNavContext globalFreeNavContext, Graph graph, FreeNavGraphWrapper treeItem)
    {
        super(null, Messages.MSG_COMPONENT_RENAME_GRAPH_2, null);
        m_mainFrame = mainFrame;
        m_globalFreeNavContext = globalFreeNavContext;
        m_graph = graph;
        m_treeItem = treeItem;
    }

    protected void execute(ActionEvent e)
    {
        String caption = "New name for graph \"" + m_graph.getName() + "\":";  
        String graphName = promptUser(Messages.MSG_COMPONENT_RENAME_GRAPH, caption, m_graph.getName());
        // The body runs at most once, since graphName is reset to null at its end. The blank check
        // trims, but the untrimmed text becomes the name, e.g. " Home " keeps its spaces.
        while (graphName != null && graphName.trim().length() > 0)
        {
            final String newGraphName = graphName;
            boolean graphRenamed = m_globalFreeNavContext.fireGraphRenamed(m_graph, newGraphName);
            if (!graphRenamed)
            {
                final DataOperation dataOperation = m_globalFreeNavContext.getDataManager().createUndoableDataOperation(Messages.MSG_COMPONENT_RENAME_GRAPH, "rename free-nav graph");
                dataOperation.addDataUpdate(new Runnable()
                {                    
                    @Override
                    public void run()
                    {
                        m_graph.setName(newGraphName);
                    }
                });
                dataOperation.commit();
                // The tree label is changed only after commit has been called on the rename
                // operation.
                m_treeItem.setNewName(newGraphName);
            }
            graphName = null;
        }
    }
    
    /**
     * Returns the entered text, or null when the dialog is cancelled.
     */
    protected String promptUser(String caption, String question, String defaultText)
    {
        return (String) JOptionPane.showInputDialog(m_mainFrame, question, caption, JOptionPane.PLAIN_MESSAGE, null, null, defaultText);
    }
}
