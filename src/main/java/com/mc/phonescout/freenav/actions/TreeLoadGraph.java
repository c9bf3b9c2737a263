/*
 * Tree action that asks the free-nav tree to load a graph. The constructor requires a wrapper
 * whose tree is a FreeNavTree, throwing IllegalArgumentException otherwise, and keeps the cast
 * tree. execute only fires a graph load request for that wrapper on the tree, leaving the loading
 * to whatever handles that request.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.ui.tree.FreeNavGraphWrapper;
import com.mc.phonescout.freenav.ui.tree.FreeNavTree;

import java.awt.event.ActionEvent;

public class TreeLoadGraph extends ActionBase
{
    private static final long serialVersionUID = -1;

    private final FreeNavGraphWrapper m_graphWrapper;
    private final FreeNavTree m_tree;

    /**
     * C-tor
     * 
     * @param graphWrapper
     */
    public TreeLoadGraph(FreeNavGraphWrapper graphWrapper)
    {
        super(null, Messages.MSG_COMPONENT_LOAD_GRAPH, null);
        if (graphWrapper == null)
        {
            throw new IllegalArgumentException("No graph wrapper specified");
        }
        if (graphWrapper.getTree() == null)
        {
            throw new IllegalArgumentException("Graph wrapper doesn't have parent tree");
        }
        // The null checks come first so the class name in this message is never read from a
        // missing wrapper or tree.
        if (!(graphWrapper.getTree() instanceof FreeNavTree))
        {
            throw new IllegalArgumentException(graphWrapper.getTree().getClass() + " is not an instance of " + FreeNavTree.class);
        }
        m_graphWrapper = graphWrapper;
        m_tree = (FreeNavTree) graphWrapper.getTree();
    }

    protected void execute(ActionEvent e)
    {
        m_tree.fireGraphLoadRequested(m_graphWrapper);
    }
}
