package com.mc.phonescout.freenav.ui.tree;

import com.mc.classic.ui.model.objectwrapper.ObjectWrapperManager;
import com.mc.obmodel.CustomerGraph;
import com.mc.obmodel.Graph;
import com.mc.phonescout.common.managers.GraphPusher;
import com.mc.phonescout.freenav.GlobalFreeNavContext;
import com.mc.phonescout.freenav.actions.PushFreeNav;
import com.mc.phonescout.freenav.actions.TreeLoadGraph;
import com.mc.phonescout.freenav.actions.TreeRemoveGraph;
import com.mc.phonescout.freenav.actions.TreeRenameGraph;
import com.mc.phonescout.freenav.actions.TreeSetDevice;
import com.mc.phonescout.freenav.actions.TreeUnloadGraph;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;

import javax.swing.JPopupMenu;

/**
 * A specialized graph wrapper for the main freenav graph.
 */
public class FreeNavMainGraphWrapper extends FreeNavGraphWrapper {

    /** Reference to parent */
    private final DeviceWrapper m_parent;

    /** Controller to be used - can be null */
    private FreeNavGraphController m_graphController;

    /** Graph push listener - can be null */
    private GraphPusher.GraphPushListener m_graphPushListener;

    /**
     * Creates a new instance of this class.
     *
     * @param mainContext The main context.
     * @param wrapperManager The wrapper manager.
     * @param parent The parent.
     * @param dataObject The graph.
     */
    public FreeNavMainGraphWrapper(GlobalFreeNavContext mainContext, ObjectWrapperManager wrapperManager,
            DeviceWrapper parent, Graph dataObject) {
        // This m_parent hides the superclass field. Both start as the same device, but
        // setNewParent changes only the superclass field, so getParentDeviceWrapper keeps
        // returning this constructor argument.
        super(mainContext, wrapperManager, dataObject, parent);
        m_parent = parent;
    }

    /**
     * Loads all of the child graphs.
     */
    public void loadChildGraphs() {
        // Builds the whole subtree below this graph from the customer's graph list.
        addChildGraphsRecurse(m_graph, this);
    }

    /**
     * Sets the free nav graph.
     *
     * @param freeNavGraph The graph to set.
     */
    public void setFreeNavGraph(FreeNavGraphController freeNavGraph) {
        m_graphController = freeNavGraph;
    }

    /**
     * Sets the graph push listener.
     *
     * @param graphPushListener The push listener to set.
     */
    public void setGraphPushListener(GraphPusher.GraphPushListener graphPushListener) {
        m_graphPushListener = graphPushListener;
    }

    /**
     * Gets the parent device wrapper.
     *
     * @return The wrapper.
     */
    public DeviceWrapper getParentDeviceWrapper() {
        return m_parent;
    }

    @Override
    public JPopupMenu getContextMenu() {
        JPopupMenu popup = new JPopupMenu();

        if (!m_isLocked) {
            TreeLoadGraph loadMenuItem = new TreeLoadGraph(this);
            loadMenuItem.setEnabled(!m_isLoaded);
            TreeUnloadGraph unloadMenuItem = new TreeUnloadGraph(m_globalFreeNavContext, m_graph);
            unloadMenuItem.setEnabled(m_isLoaded);
            PushFreeNav pushMenuItem = null;
            // Push is wired only when a controller is set and has its graph loaded. Otherwise a
            // PushFreeNav without a controller is added instead.
            if ((m_graphController != null) && (m_graphController.isLoaded())) {
                pushMenuItem = new PushFreeNav(m_graphController, m_graphPushListener, m_graphController.getContext());
            } else {
                pushMenuItem = new PushFreeNav();
            }
            popup.add(loadMenuItem);
            popup.add(unloadMenuItem);
            popup.add(pushMenuItem);
            popup.addSeparator();

            TreeRenameGraph renameMenuItem = new TreeRenameGraph(m_objectWrapperManager.getMainFrame(),
                    m_globalFreeNavContext, m_graph, this);
            // Assumes this wrapper is currently shown in a FreeNavTree.
            TreeSetDevice setDeviceMenu = new TreeSetDevice(m_globalFreeNavContext, (FreeNavTree) m_activeTree, this);
            TreeRemoveGraph removeMenuItem = new TreeRemoveGraph(m_globalFreeNavContext, m_graph, this);
            popup.add(renameMenuItem);
            popup.add(setDeviceMenu);
            popup.addSeparator();
            popup.add(removeMenuItem);
        } else {
            // Locked main graphs get no context menu, matching the base class.
            popup = null;
        }
        return popup;
    }

    /**
     * Adds all of the child graphs to the specified wrapper.
     *
     * @param graph The parent graph.
     * @param wrapper The wrapper to add children to.
     */
    private void addChildGraphsRecurse(Graph graph, FreeNavGraphWrapper wrapper) {
        /* Get all child graphs, add the wrapped versions to the wrapper, then recurse into that */
        for (CustomerGraph custGraphUsage : m_parent.getDataAccess().getCustomer().getCustomerGraphs()) {
            Graph currentGraph = custGraphUsage.getGraph();
            // Entries without a graph are skipped.
            if ((currentGraph != null) && (currentGraph.getParentGraphID() == graph.getID())) {
                FreeNavGraphWrapper newWrapper = new FreeNavGraphWrapper(m_globalFreeNavContext, m_parent.getManager(),
                        currentGraph, wrapper);
                wrapper.addChildToTree(newWrapper);
                addChildGraphsRecurse(currentGraph, newWrapper);
            }
        }
    }
}
