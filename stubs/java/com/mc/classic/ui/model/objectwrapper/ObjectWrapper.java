// Stand-in for the Studio host's tree node wrapper: only the members this project calls.
package com.mc.classic.ui.model.objectwrapper;

import com.mc.obmodel.DataAccess;
import com.mc.obmodel.DataCollection;
import com.mc.obmodel.DataObject;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.components.trees.TreeBase;
import com.mc.ui.framework.components.trees.TreeObject;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree node around one data object (or none, for grouping nodes). Each wrapper owns a
 * DefaultMutableTreeNode whose user object is the wrapper; addChildToTree/removeFromTree edit the
 * node structure and tell the active tree's model on the event thread.
 */
public abstract class ObjectWrapper
    implements TreeObject {

    protected DataObject             m_dataObject;
    protected ObjectWrapperManager   m_objectWrapperManager;
    protected TreeBase               m_activeTree;
    protected DefaultMutableTreeNode m_activeTreeNode;
    private final boolean            m_allowsRename;

    public ObjectWrapper(ObjectWrapperManager objectWrapperManager, boolean allowsRename) {
        this(objectWrapperManager, null, allowsRename);
    }

    public ObjectWrapper(ObjectWrapperManager objectWrapperManager, DataObject dataObject, boolean allowsRename) {
        m_objectWrapperManager = objectWrapperManager;
        m_dataObject = dataObject;
        m_allowsRename = allowsRename;
        m_activeTreeNode = new DefaultMutableTreeNode(this);
        if (objectWrapperManager != null) {
            objectWrapperManager.registerWrapper(this);
        }
    }

    //
    // Copy and paste (implemented by subclasses)
    //
    public abstract ObjectWrapper cloneWrapperForCopy();
    public abstract void cloneObjectsRecurse(Vector cloneObjects);
    public abstract DataCollection getParentCollection();
    public abstract boolean checkPasteCompatibility(ObjectWrapper checkObject);
    public abstract boolean checkSelectionCompatibility(ObjectWrapper checkObject);
    protected abstract boolean subclassTestPasted(DataObject oldObject, DataObject newObject);
    public abstract ObjectWrapper cloneWrapperForPaste(Vector pasteObjects, ObjectWrapper pasteTarget);
    public abstract int pasteIntoTarget(ObjectWrapper pasteTarget, boolean asDependency);
    public abstract void pastePostProcess(ObjectWrapper pasteTarget);

    //
    // TreeObject Interface
    //
    public abstract Icon getIcon16(boolean selected, boolean expanded);

    /** The context menu shown on right-click; null for none. */
    public JPopupMenu getContextMenu() {
        return null;
    }

    public String getTooltip() {
        return toString();
    }

    /** The children in tree order, from this wrapper's node. */
    public Vector getChildrenVec() {
        Vector<Object> result = new Vector<Object>();
        for (int i = 0; i < m_activeTreeNode.getChildCount(); i++) {
            result.add(((DefaultMutableTreeNode)m_activeTreeNode.getChildAt(i)).getUserObject());
        }
        return result;
    }

    public Iterable<ObjectWrapper> getChildren() {
        List<ObjectWrapper> result = new ArrayList<ObjectWrapper>();
        for (Object child : getChildrenVec()) {
            if (child instanceof ObjectWrapper) {
                result.add((ObjectWrapper)child);
            }
        }
        return result;
    }

    /**
     * Puts the child's node (with its subtree) at the end of this node, expanded so that the child
     * shows, and gives the subtree this wrapper's tree. A child still under another node is moved.
     */
    public void addChildToTree(TreeObject child) {
        if (!(child instanceof ObjectWrapper)) {
            return;
        }
        final ObjectWrapper wrapper = (ObjectWrapper)child;
        if (m_objectWrapperManager != null) {
            m_objectWrapperManager.registerWrapper(wrapper);
        }
        wrapper.setTreeRecurse(m_activeTree);
        final TreeBase tree = m_activeTree;
        runOnEdt(new Runnable() {
            public void run() {
                DefaultMutableTreeNode parentNode = resolveNode();
                DefaultMutableTreeNode childNode = wrapper.resolveNode();
                if (childNode.getParent() != null) {
                    removeNode(tree, childNode);
                }
                DefaultTreeModel model = modelOf(tree);
                if (model != null && isInModel(model, parentNode)) {
                    model.insertNodeInto(childNode, parentNode, parentNode.getChildCount());
                    tree.expandPath(new TreePath(parentNode.getPath()));
                }
                else {
                    parentNode.add(childNode);
                }
            }
        });
    }

    /** Takes this wrapper's node (with its subtree) out of its parent node. */
    public void removeFromTree() {
        if (m_objectWrapperManager != null) {
            m_objectWrapperManager.unregisterWrapper(this);
        }
        final TreeBase tree = m_activeTree;
        runOnEdt(new Runnable() {
            public void run() {
                DefaultMutableTreeNode node = resolveNode();
                if (node.getParent() != null) {
                    removeNode(tree, node);
                }
            }
        });
    }

    /** Refreshes this node's label and icon. Subclasses may read m_activeTreeNode afterwards. */
    public void updateTreeNode() {
        runOnEdt(new Runnable() {
            public void run() {
                DefaultMutableTreeNode node = resolveNode();
                DefaultTreeModel model = modelOf(m_activeTree);
                if (model != null && isInModel(model, node)) {
                    model.nodeChanged(node);
                }
            }
        });
    }

    /** Selects this node in its tree and scrolls it into view. */
    public void selectInTree() {
        runOnEdt(new Runnable() {
            public void run() {
                DefaultMutableTreeNode node = resolveNode();
                DefaultTreeModel model = modelOf(m_activeTree);
                if (model != null && isInModel(model, node)) {
                    TreePath path = new TreePath(node.getPath());
                    m_activeTree.setSelectionPath(path);
                    m_activeTree.scrollPathToVisible(path);
                }
            }
        });
    }

    /** Asks for a new name (current label as default) and hands it to renameEvent. */
    public void renameInTree() {
        if (!m_allowsRename) {
            return;
        }
        runOnEdt(new Runnable() {
            public void run() {
                selectInTree();
                String oldName = ObjectWrapper.this.toString();
                Component parent = m_activeTree != null ? m_activeTree : (Component)getMainFrame();
                Object input = JOptionPane.showInputDialog(parent, "New name:", "Rename", JOptionPane.PLAIN_MESSAGE, null, null, oldName);
                String newName = input != null ? input.toString().trim() : "";
                if (newName.length() > 0 && !newName.equals(oldName)) {
                    renameEvent(newName);
                }
            }
        });
    }

    /** Called with the new name; subclasses store it and call this first. The node is redrawn after. */
    public void renameEvent(String newName) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateTreeNode();
            }
        });
    }

    //
    // Accessors
    //
    public DataObject getDataObject() {
        return m_dataObject;
    }

    public DataAccess getDataAccess() {
        if (m_objectWrapperManager != null && m_objectWrapperManager.getDataAccess() != null) {
            return m_objectWrapperManager.getDataAccess();
        }
        return m_dataObject != null ? m_dataObject.getDataAccess() : null;
    }

    public MainFrame getMainFrame() {
        return m_objectWrapperManager != null ? m_objectWrapperManager.getMainFrame() : null;
    }

    public ObjectWrapperManager getManager() {
        return m_objectWrapperManager;
    }

    /** The data object's ID, or -1 for a wrapper without one. */
    public int getID() {
        return m_dataObject != null ? m_dataObject.getID() : -1;
    }

    public TreeBase getTree() {
        return m_activeTree;
    }

    /** Attaches this wrapper (normally the root) and its subtree to the tree. */
    public void setTree(TreeBase tree) {
        setTreeRecurse(tree);
        final TreeBase activeTree = tree;
        runOnEdt(new Runnable() {
            public void run() {
                DefaultTreeModel model = modelOf(activeTree);
                if (model == null) {
                    return;
                }
                DefaultMutableTreeNode own = m_activeTreeNode;
                DefaultMutableTreeNode found = findNode(model, ObjectWrapper.this);
                if (found != null && found != own) {
                    // The tree built its own node for us: move the children we already have.
                    while (own.getChildCount() > 0) {
                        DefaultMutableTreeNode child = (DefaultMutableTreeNode)own.getChildAt(0);
                        own.remove(0);
                        found.add(child);
                    }
                    m_activeTreeNode = found;
                    model.nodeStructureChanged(found);
                    if (found == model.getRoot() && found.getChildCount() > 0) {
                        activeTree.expandPath(new TreePath(found.getPath()));
                    }
                }
            }
        });
    }

    public String getName() {
        return m_dataObject != null ? String.valueOf(m_dataObject) : "";
    }

    @Override
    public String toString() {
        return getName();
    }

    //
    // Node bookkeeping
    //
    private void setTreeRecurse(TreeBase tree) {
        m_activeTree = tree;
        for (Enumeration<?> e = m_activeTreeNode.children(); e.hasMoreElements();) {
            Object child = ((DefaultMutableTreeNode)e.nextElement()).getUserObject();
            if (child instanceof ObjectWrapper) {
                ((ObjectWrapper)child).setTreeRecurse(tree);
            }
        }
    }

    /** This wrapper's node in the current model; follows a tree that rebuilt its nodes. */
    DefaultMutableTreeNode resolveNode() {
        DefaultTreeModel model = modelOf(m_activeTree);
        if (model != null && !isInModel(model, m_activeTreeNode)) {
            DefaultMutableTreeNode found = findNode(model, this);
            if (found != null) {
                m_activeTreeNode = found;
            }
        }
        return m_activeTreeNode;
    }

    private static void removeNode(TreeBase tree, DefaultMutableTreeNode node) {
        DefaultTreeModel model = modelOf(tree);
        if (model != null && isInModel(model, node)) {
            model.removeNodeFromParent(node);
        }
        else {
            node.removeFromParent();
        }
    }

    private static DefaultTreeModel modelOf(TreeBase tree) {
        TreeModel model = tree != null ? tree.getModel() : null;
        return model instanceof DefaultTreeModel ? (DefaultTreeModel)model : null;
    }

    private static boolean isInModel(DefaultTreeModel model, DefaultMutableTreeNode node) {
        return node != null && node.getRoot() == model.getRoot();
    }

    private static DefaultMutableTreeNode findNode(DefaultTreeModel model, Object userObject) {
        if (!(model.getRoot() instanceof DefaultMutableTreeNode)) {
            return null;
        }
        for (Enumeration<?> e = ((DefaultMutableTreeNode)model.getRoot()).breadthFirstEnumeration(); e.hasMoreElements();) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
            if (node.getUserObject() == userObject) {
                return node;
            }
        }
        return null;
    }

    private static void runOnEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        }
        else {
            SwingUtilities.invokeLater(r);
        }
    }
}
