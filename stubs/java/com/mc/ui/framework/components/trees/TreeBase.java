// Stand-in for the Studio framework's tree of TreeObjects.
package com.mc.ui.framework.components.trees;

import java.awt.Component;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A JTree whose nodes are DefaultMutableTreeNodes holding TreeObjects. The tree makes the root's
 * node; the items add their children's nodes to the model (the root item is given the tree through
 * its setTree). Items are drawn with their getIcon16, toString and getTooltip. A selection change
 * updates m_selectedNode and calls primarySelectionEvent.
 */
public class TreeBase extends JTree
{
	private static final long serialVersionUID = 1L;

	protected DefaultMutableTreeNode m_rootTreeNode;
	protected DefaultMutableTreeNode m_selectedNode;

	/** @param multiSelect whether several nodes may be selected at once */
	public TreeBase(TreeObject root, boolean multiSelect)
	{
		super(new DefaultTreeModel(new DefaultMutableTreeNode(root)));
		m_rootTreeNode = (DefaultMutableTreeNode) getModel().getRoot();
		getSelectionModel().setSelectionMode(multiSelect ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
				: TreeSelectionModel.SINGLE_TREE_SELECTION);
		setShowsRootHandles(true);
		setCellRenderer(new TreeObjectRenderer());
		ToolTipManager.sharedInstance().registerComponent(this);
		addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				TreePath path = getSelectionPath();
				m_selectedNode = path != null && path.getLastPathComponent() instanceof DefaultMutableTreeNode
						? (DefaultMutableTreeNode) path.getLastPathComponent() : null;
				primarySelectionEvent(treeObjectOf(m_selectedNode));
			}
		});
	}

	/** Called when the primary selection changes; newPrimary is null when nothing is selected. */
	public void primarySelectionEvent(TreeObject newPrimary)
	{
	}

	/** The selected item, or null. */
	public TreeObject getSelectedNode()
	{
		return treeObjectOf(m_selectedNode);
	}

	/** Selects the node and scrolls it into view. */
	public void setSelectedNode(DefaultMutableTreeNode node)
	{
		TreePath path = new TreePath(node.getPath());
		setSelectionPath(path);
		scrollPathToVisible(path);
	}

	public void clearSelectedNode()
	{
		clearSelection();
		m_selectedNode = null;
	}

	/** Redraws the whole tree from the nodes, keeping the root expanded. */
	public void reloadTree()
	{
		Runnable reload = new Runnable()
		{
			public void run()
			{
				((DefaultTreeModel) getModel()).reload();
				expandPath(new TreePath(m_rootTreeNode.getPath()));
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			reload.run();
		else
			SwingUtilities.invokeLater(reload);
	}

	@Override
	public String getToolTipText(java.awt.event.MouseEvent e)
	{
		TreePath path = getPathForLocation(e.getX(), e.getY());
		TreeObject treeObject = treeObjectOf(path != null ? path.getLastPathComponent() : null);
		return treeObject != null ? treeObject.getTooltip() : null;
	}

	private static TreeObject treeObjectOf(Object node)
	{
		Object userObject = node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) node).getUserObject() : null;
		return userObject instanceof TreeObject ? (TreeObject) userObject : null;
	}

	private static class TreeObjectRenderer extends DefaultTreeCellRenderer
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus)
		{
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			TreeObject treeObject = treeObjectOf(value);
			if (treeObject != null)
			{
				Icon icon = treeObject.getIcon16(selected, expanded);
				if (icon != null)
					setIcon(icon);
			}
			return this;
		}
	}
}
