/*
 * Tree of the editor's wrapper hierarchy that links tree selection to the right-hand panel
 * selector. Selecting a GraphWrapper node selects the panel whose ID GraphDisplayPanel.getPanelID
 * builds for that graph, and selecting any other node selects the empty ID. selectGraphWrapper
 * goes the other way, finding a tree node by graph wrapper ID and making it the selection. The
 * root and wrapper manager are read from the editor on each call.
 */
package com.mc.phonescout.adminconsole;

import com.mc.classic.ui.components.trees.TreeMouse;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapperManager;
import com.mc.obmodel.Graph;
import com.mc.phonescout.PhoneScoutEditor;
import com.mc.phonescout.model.GraphWrapper;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.trees.TreeBase;
import com.mc.ui.framework.components.trees.TreeObject;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

public class TreeNavigation extends TreeBase 
{
	protected PhoneScoutEditor m_parent = null;
	protected TreeObject m_currentSelection = null;

	public TreeNavigation(PhoneScoutEditor parent)
	{
		// The editor's wrapper manager must already hold the root wrapper here, as
		// GraphSelector.initTree sets it before building this tree.
		super(parent.getWrapperManager().getRootWrapper(), false);
		addMouseListener(new TreeMouse(this, parent.getMainFrame()));
		setBorder(UIDefines.INSET_EMPTY_BORDER);
		m_parent = parent;
	}

	public void primarySelectionEvent(TreeObject newPrimary)
	{
		// Kept so getSelectedNode returns the last primary selection rather than the base tree's
		// own selection.
		m_currentSelection = newPrimary;
		
		String panelId = null;
		// Device, free nav and tutorial trunk nodes leave panelId null, which selects the empty
		// panel ID "".
		if (newPrimary instanceof GraphWrapper)
			panelId = GraphDisplayPanel.getPanelID((Graph)((GraphWrapper)newPrimary).getDataObject());
		
		//If we found a suitable panel then select it
		if (panelId != null)
		{
			 m_parent.getPanelSelectRightComponent().selectPanel(panelId);
			 
		}
		else  m_parent.getPanelSelectRightComponent().selectPanel("");

	}
    /**
     * @return TreeObject
     */
    @Override
    public TreeObject getSelectedNode() {return m_currentSelection;}
	
	public TreeObject getRootWrapper() {return m_parent.getWrapperManager().getRootWrapper();}

	public ObjectWrapperManager getWrapperManager() {return m_parent.getWrapperManager();}

    /**
     * Return the extended text for the selected tree node.
     * @return String
     */
    public String getExtendedText()
    {
        // m_selectedNode comes from TreeBase; only a graph wrapper adds its name in parentheses.
        Object userObject = m_selectedNode.getUserObject();
        if (userObject instanceof GraphWrapper)
            return "PhoneScout Graph (" + ((GraphWrapper)userObject).getName() + ")";
        return "PhoneScout Graph";
    }
    
    /**
     * Program selection based on a given node!
     * @param wrapper
     * @return boolean
     */
    public boolean selectGraphWrapper(GraphWrapper wrapper)
    {
        //Search the tree for a graph wrapper that matches this one
		DefaultMutableTreeNode node = null;
		// Walks the tree breadth-first from the root and stops at the first match; nodes whose
		// user object is not a GraphWrapper are skipped, and false means no node matched.
		Enumeration enumeration = m_rootTreeNode.breadthFirstEnumeration();
		while (enumeration.hasMoreElements())
		{
			node = (DefaultMutableTreeNode)enumeration.nextElement();	
			Object object = node.getUserObject();
			if (object instanceof GraphWrapper)
			{
				GraphWrapper w = (GraphWrapper)object;
				// Matching by ID rather than identity lets a different wrapper instance for the
				// same graph select the existing node.
				if (w.getID() == wrapper.getID())
				{
				    setSelectedNode(node);
			        return true;
				}
			}
		}
		return false;
    }
}
