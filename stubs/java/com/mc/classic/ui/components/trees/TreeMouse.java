// Stand-in for the Studio host's tree mouse handler: only the members this project calls.
package com.mc.classic.ui.components.trees;

import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.components.trees.TreeBase;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Selects the node under the pointer on press and shows its wrapper's context menu on the popup
 * trigger.
 */
public class TreeMouse
    implements MouseListener {

    private final TreeBase m_tree;

    public TreeMouse(TreeBase tree, MainFrame mainFrame) {
        m_tree = tree;
    }

    public void mousePressed(MouseEvent e) {
        TreePath path = pathAt(e);
        if (path != null && !m_tree.isPathSelected(path)) {
            m_tree.setSelectionPath(path);
        }
        maybeShowPopup(e, path);
    }

    public void mouseReleased(MouseEvent e) {
        maybeShowPopup(e, pathAt(e));
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /** The node on the row under the pointer, anywhere along the row; null below the last row. */
    private TreePath pathAt(MouseEvent e) {
        int row = m_tree.getClosestRowForLocation(e.getX(), e.getY());
        Rectangle bounds = row >= 0 ? m_tree.getRowBounds(row) : null;
        if (bounds == null || e.getY() < bounds.y || e.getY() >= bounds.y + bounds.height) {
            return null;
        }
        return m_tree.getPathForRow(row);
    }

    private void maybeShowPopup(MouseEvent e, TreePath path) {
        if (!e.isPopupTrigger() || path == null) {
            return;
        }
        Object node = path.getLastPathComponent();
        Object wrapper = node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode)node).getUserObject() : node;
        if (wrapper instanceof ObjectWrapper) {
            JPopupMenu menu = ((ObjectWrapper)wrapper).getContextMenu();
            if (menu != null && menu.getComponentCount() > 0) {
                menu.show(m_tree, e.getX(), e.getY());
            }
        }
    }
}
