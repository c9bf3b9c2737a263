package com.mc.phonescout.freenav.ui.tree;

import com.mc.classic.ui.model.objectwrapper.ObjectWrapperManager;
import com.mc.obmodel.CustomerGraph;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.phonescout.freenav.ui.FreeNavMainPanel;
import com.mc.studio.views.sidebar.panels.PanelChild;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

/**
 * Panel for the free nav tree.
 */
public class FreeNavTreePanel extends PanelChild {

    /** Parent reference */
    private final FreeNavMainPanel m_parent;

    /** ID Serial */
    private static final long serialVersionUID = 1L;

    /** Main tree components */
    private RootWrapper m_rootWrapper;
    private FreeNavTree m_freeNavTree;
    private final ObjectWrapperManager m_wrapperManager;

    /**
     * Creates a new instance of this class.
     *
     * @param parentPanel The parent panel.
     */
    public FreeNavTreePanel(FreeNavMainPanel parentPanel) {
        super(parentPanel);
        m_parent = parentPanel;
        // Each panel has its own wrapper manager, so lookups see only this panel's tree.
        m_wrapperManager = new ObjectWrapperManager(m_parent.getDataAccess(), m_parent.getMainFrame());
        // initTree must run first, because showTree places the tree it creates.
        initTree();
        showTree();
    }

    /**
     * Finds the graph wrapper for the specified graph object.
     *
     * @param graph The graph.
     * @return The wrapper, or null if one can not be found.
     */
    public FreeNavGraphWrapper findGraphWrapper(Graph graph) {
        // Returns null if the graph has no wrapper in this panel. Any other wrapper type for the
        // graph throws ClassCastException.
        return (FreeNavGraphWrapper) m_wrapperManager.findWrapper(graph);
    }

    /**
     * Adds a listener to this tree.
     *
     * @param listener The listener.
     */
    public void addTreeActionListener(FreeNavTree.FreeNavTreeActionListener listener) {
        m_freeNavTree.addTreeActionListener(listener);
    }

    /**
     * Shows the current display tree within this panel.
     */
    private void showTree() {
        /* Remove current components and add the tree to a scrollable view */
        removeAll();
        JScrollPane scrollPane = new JScrollPane(m_freeNavTree);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        this.setLayout(new BorderLayout());
        this.add(scrollPane, BorderLayout.CENTER);
        repaint();
    }

    /**
     * Initializes the tree items for all devices and their top level graphs.
     */
    private void initTree() {
        /* Create the root wrapper */
        m_rootWrapper = new RootWrapper(m_wrapperManager, this);
        // The root is registered before any device or graph wrapper is created under it.
        m_wrapperManager.setRootWrapper(m_rootWrapper);

        /* Back root wrapper with new tree */
        m_freeNavTree = new FreeNavTree(m_parent.getMainFrame(), m_rootWrapper);
        m_rootWrapper.setTree(m_freeNavTree);

        /* Force the customer graph collection to be loaded */
        if (!m_parent.getDataAccess().getCustomer().getIsLoaded()) {
            // Forces the customer collection to load so that the graph list read below is filled
            // in.
            m_parent.getDataAccess().getCustomer().loadCollection();
        }

        /* Create lists for each device with an empty collection */
        Map<Device, List<Graph>> treeStructure = new HashMap<Device, List<Graph>>();
        // Every tracked device gets an entry up front, so devices without graphs still appear in
        // the tree.
        for (Device freeNavDevice : (Device[]) m_parent.getDataAccess().getTrackingObjects(Device.class)) {
            treeStructure.put(freeNavDevice, new ArrayList<Graph>(1));
        }

        /* Populate the collections */
        for (CustomerGraph graphObj : m_parent.getDataAccess().getCustomer().getCustomerGraphs()) {
            Graph currentGraph = graphObj.getGraph();
            // Only parentless "PRIMARY" graphs become top-level nodes; child graphs are added
            // later through loadChildGraphs. A null type ID throws NullPointerException here.
            if ((currentGraph != null) && (currentGraph.getGraphTypeID().equals("PRIMARY"))
                    && (currentGraph.getParentGraph() == null)) {
                Device graphDevice = currentGraph.getDevice();
                List<Graph> curVec = treeStructure.get(graphDevice);
                // A graph whose device is not tracked still gets its own entry, which can be a
                // null device.
                if (curVec == null) {
                    curVec = new ArrayList<Graph>(1);
                    treeStructure.put(graphDevice, curVec);
                }
                curVec.add(currentGraph);
            }
        }

        /* Add each top level graph to the tree */
        for (Map.Entry<Device, List<Graph>> graphsForDevice : treeStructure.entrySet()) {
            // Graphs without a device are never shown.
            if (graphsForDevice.getKey() != null) {
                DeviceWrapper deviceWrapper = new DeviceWrapper(m_parent.getGlobalContext(), m_wrapperManager,
                        graphsForDevice.getKey(), m_rootWrapper, m_parent.getMainFrame());
                m_rootWrapper.addChildToTree(deviceWrapper);

                List<Graph> graphs = graphsForDevice.getValue();
                if ((graphs != null) && (!graphs.isEmpty())) {
                    for (Graph graph : graphs) {
                        FreeNavGraphWrapper graphWrapper = new FreeNavMainGraphWrapper(m_parent.getGlobalContext(),
                                m_wrapperManager, deviceWrapper, graph);
                        deviceWrapper.addChildToTree(graphWrapper);
                    }
                }
            }
        }
    }
}
