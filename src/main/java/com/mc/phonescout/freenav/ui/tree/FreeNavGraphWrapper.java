package com.mc.phonescout.freenav.ui.tree;

import com.mc.classic.ui.components.icon.DecoratedIcon;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapperManager;
import com.mc.common.resource.Messages;
import com.mc.obmodel.DataCollection;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.phonescout.common.ui.PhoneScoutUIDefines;
import com.mc.phonescout.freenav.GlobalFreeNavContext;
import com.mc.phonescout.freenav.actions.TreeLoadGraph;
import com.mc.phonescout.freenav.actions.TreeRemoveGraph;
import com.mc.phonescout.freenav.actions.TreeRenameGraph;
import com.mc.phonescout.freenav.actions.TreeUnloadGraph;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.trees.TreeObject;

import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

/**
 * An object wrapper for graphs in the free nav tree pane.
 */
public class FreeNavGraphWrapper extends ObjectWrapper {

    /** Tree icons */
    private static final Icon s_openGraphIcon = new ImageIcon(UIDefines.IMG_GRAPH16);
    private static final Icon s_closedGraphIcon = new ImageIcon(UIDefines.IMG_GRAY_GRAPH16);
    private static final Icon s_openWidgetIcon = new ImageIcon(UIDefines.IMG_COMPONENT16);
    private static final Icon s_closedWidgetIcon = new ImageIcon(UIDefines.IMG_COMPONENT_GRAY16);

    /** Graph data */
    protected Graph m_graph;

    /** Graph name cache */
    protected String m_graphName;

    /** Parent tree object */
    protected ObjectWrapper m_parent;

    /** Flag for if this is a widget */
    protected boolean m_isWidget;

    /** Flag for if the graph is currently loaded */
    protected volatile boolean m_isLoaded = false;

    /** Flag for if the graph is locked */
    protected volatile boolean m_isLocked = false;

    /** Flag for if the graph is modified */
    protected volatile boolean m_isModified = false;

    /** List of child graphs */
    protected Vector<FreeNavGraphWrapper> m_children = new Vector<FreeNavGraphWrapper>();

    /** Global free nav context */
    protected final GlobalFreeNavContext m_globalFreeNavContext;

    /**
     * Creates a new instance of this class.
     *
     * @param globalFreeNavContext The global context.
     * @param objectWrapperManager Reference to the object wrapper manager.
     * @param freeNavGraph The free nav graph.
     * @param parent The parent object wrapper.
     */
    public FreeNavGraphWrapper(GlobalFreeNavContext globalFreeNavContext, ObjectWrapperManager objectWrapperManager,
            Graph freeNavGraph, ObjectWrapper parent) {
        super(objectWrapperManager, freeNavGraph, false);
        m_graph = freeNavGraph;
        m_parent = parent;
        m_globalFreeNavContext = globalFreeNavContext;
        // Computed once here. updateGraphObject does not recompute it, so the icon keeps the
        // widget state of the first graph object.
        m_isWidget = freeNavGraph.getWidget() != null;
        // Cached name shown by toString. It changes only through setNewName, not through
        // updateGraphObject.
        m_graphName = m_graph.getName();
    }

    /**
     * Gets the graph section.
     *
     * @return The graph section.
     */
    public Graph getGraph() {
        return m_graph;
    }

    public JPopupMenu getContextMenu() {
        JPopupMenu menu = null;
        // Locked graphs get no context menu; callers receive null.
        if (!m_isLocked) {
            menu = new JPopupMenu();
            TreeLoadGraph loadMenuItem = new TreeLoadGraph(this);
            // Load stays in the menu but is disabled once the graph is loaded, Unload the other way round.
            loadMenuItem.setEnabled(!m_isLoaded);
            TreeUnloadGraph unloadMenuItem = new TreeUnloadGraph(m_globalFreeNavContext, m_graph);
            unloadMenuItem.setEnabled(m_isLoaded);
            TreeRenameGraph renameMenuItem = new TreeRenameGraph(m_objectWrapperManager.getMainFrame(),
                    m_globalFreeNavContext, m_graph, this);
            TreeRemoveGraph removeMenuItem = new TreeRemoveGraph(m_globalFreeNavContext, m_graph, this);
            menu.add(loadMenuItem);
            menu.add(unloadMenuItem);
            menu.add(renameMenuItem);
            menu.addSeparator();
            menu.add(removeMenuItem);
        }
        return menu;
    }

    /**
     * Sets the locked flag.
     *
     * @param isLocked The flag.
     */
    public void setIsLocked(boolean isLocked) {
        // The node is refreshed only on a real change, so repeated calls with the same value queue
        // no repaint.
        boolean oldVal = m_isLocked;
        if (isLocked != oldVal) {
            m_isLocked = isLocked;
            updateTreeNode();
        }
    }

    /**
     * Sets the modified flag.
     *
     * @param isModified The flag.
     */
    public void setIsModified(boolean isModified) {
        boolean oldVal = m_isModified;
        if (isModified != oldVal) {
            m_isModified = isModified;
            updateTreeNode();
        }
    }

    /**
     * Sets the loaded flag.
     *
     * @param isLoaded The flag.
     */
    public void setIsLoaded(boolean isLoaded) {
        boolean oldVal = m_isLoaded;
        if (isLoaded != oldVal) {
            m_isLoaded = isLoaded;
            updateTreeNode();
        }
    }

    /**
     * Sets the new name of this graph.
     *
     * @param newName The name.
     */
    public void setNewName(String newName) {
        // A null name or an unchanged name is ignored.
        if ((newName != null) && (!newName.equals(m_graphName))) {
            m_graphName = newName;
            updateTreeNode();
        }
    }

    /**
     * Sets the new parent graph.
     *
     * @param newParent The parent.
     */
    public void setNewParent(FreeNavGraphWrapper newParent) {
        // The wrapper is detached from its old parent before being attached to the new one. A null
        // newParent leaves it detached from the tree.
        removeTreeItem();
        m_parent = newParent;
        if (m_parent != null) {
            m_parent.addChildToTree(this);
        }
    }

    /**
     * Removes the tree item.
     */
    public void removeTreeItem() {
        /* Remove from parent vector first */
        m_parent.getChildrenVec().remove(this);
        // Calls the superclass directly because this class's removeFromTree is a no-op. m_parent
        // must be non-null here.
        super.removeFromTree();
    }

    /**
     * Sets the new device.
     *
     * @param selectedDevice The device.
     */
    public void setNewDevice(Device selectedDevice) {
        // Nothing happens if there is no manager or the device has no wrapper in it. The graph
        // then stays where it was and is not unloaded.
        if (m_objectWrapperManager != null) {
            ObjectWrapper deviceWrapper = m_objectWrapperManager.findWrapper(selectedDevice);
            if (deviceWrapper != null) {
                removeTreeItem();
                m_parent = deviceWrapper;
                deviceWrapper.addChildToTree(this);

                /* Remove from global context */
                m_globalFreeNavContext.fireGraphUnloaded(m_graph);
            }
        }
    }

    /**
     * Updates the backing graph object. The existing object will be discarded in favor of the one supplied by this
     * method.
     *
     * @param graph The graph.
     */
    public void updateGraphObject(Graph graph) {
        // Only the graph reference is replaced; the cached name and widget flag keep their old
        // values.
        if (graph == null) {
            throw new IllegalArgumentException("No graph object specified");
        }
        m_graph = graph;
    }

    @Override
    public String getTooltip() {
        // States are appended in a fixed order, e.g. graph label + ID + " [not loaded] [locked]"
        // when unloaded and locked.
        StringBuffer result = new StringBuffer(Messages.MSG_COMPONENT_GRAPH_2 + m_graph.getID());
        if (!m_isLoaded) {
            result.append(" [").append(Messages.MSG_COMPONENT_NOT_LOADED).append("]");
        }
        if (m_isLocked) {
            result.append(" [").append(Messages.MSG_COMPONENT_LOCKED).append("]");
        }
        if (m_isModified) {
            result.append(" [").append(Messages.MSG_COMPONENT_MODIFIED).append("]");
        }
        return result.toString();
    }

    @Override
    public void addChildToTree(TreeObject newChild) {
        // Only graph wrappers go into m_children. Other child types reach the superclass but are
        // not returned by getChildrenVec.
        if (newChild instanceof FreeNavGraphWrapper) {
            m_children.add((FreeNavGraphWrapper) newChild);
        }
        super.addChildToTree(newChild);
    }

    @Override
    public void removeFromTree() {
        // Unsupported. Use removeTreeItem() instead.
    }

    @Override
    public void updateTreeNode() {
        // The flags are volatile and the setters may run off the Swing thread. The refresh is
        // deferred to the event thread, where nodeChanged redraws only this node's label and icon.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                FreeNavGraphWrapper.super.updateTreeNode();
                // There is no active tree until the node has been shown, so there is nothing to
                // refresh.
                if (m_activeTree != null) {
                    DefaultTreeModel model = (DefaultTreeModel) m_activeTree.getModel();
                    if (model != null) {
                        model.nodeChanged(m_activeTreeNode);
                    }
                }
            }
        });
    }

    @Override
    public Vector getChildrenVec() {
        return m_children;
    }

    public Icon getIcon16(boolean selectedFlag, boolean hasFocus) {
        // Widgets and graphs use different icons. Each has a coloured form when loaded and a gray
        // form when not.
        if (m_isWidget) {
            return decorateIcon(m_isLoaded ? s_openWidgetIcon : s_closedWidgetIcon);
        }
        return decorateIcon(m_isLoaded ? s_openGraphIcon : s_closedGraphIcon);
    }

    @Override
    public String toString() {
        return m_graphName;
    }

    /**
     * Copy and paste are not supported for graph nodes: every hook declines, returns nothing or
     * pastes zero objects.
     */
    public DataCollection getParentCollection() {
        return null;
    }

    public boolean checkPasteCompatibility(ObjectWrapper destWrapper) {
        return false;
    }

    public boolean checkSelectionCompatibility(ObjectWrapper selectedNode) {
        return false;
    }

    protected boolean subclassTestPasted(DataObject originalObj, DataObject clonedObj) {
        return false;
    }

    public void cloneObjectsRecurse(Vector newObjects) {
    }

    public ObjectWrapper cloneWrapperForCopy() {
        return null;
    }

    public ObjectWrapper cloneWrapperForPaste(Vector objects, ObjectWrapper beginingNode) {
        return null;
    }

    public int pasteIntoTarget(ObjectWrapper targetTree, boolean holdSystemFlag) {
        return 0;
    }

    public void pastePostProcess(ObjectWrapper beginingNode) {
    }

    /**
     * Decorate the specified icon.
     *
     * @param icon The icon.
     * @return The decorated icon.
     */
    protected Icon decorateIcon(Icon icon) {
        // Decorations stack. The lock badge wraps the base icon first, and the modified badge then
        // wraps that result, so both can show at once.
        Icon result = icon;
        if (m_isLocked) {
            result = new DecoratedIcon(result, PhoneScoutUIDefines.ICON_LOCK, DecoratedIcon.Location.LOWER_LEFT);
        }
        if (m_isModified) {
            result = new DecoratedIcon(result, PhoneScoutUIDefines.ICON_NEW, DecoratedIcon.Location.UPPER_RIGHT);
        }
        return result;
    }
}
