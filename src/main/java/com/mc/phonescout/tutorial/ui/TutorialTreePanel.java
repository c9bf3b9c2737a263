/*
 * Builds a sidebar panel that shows tutorial graphs grouped under the devices they belong to. The
 * constructor creates a wrapper manager from the parent's data access and main frame. initTree
 * then builds the root wrapper, the tree, and one device wrapper per device with a tutorial
 * wrapper per tutorial graph, and showTree places the tree in a borderless scroll pane.
 * findTutorialWrapper later walks the manager's root wrapper two levels down to find the node for
 * a given graph. The tree content is built once, during construction.
 */
package com.mc.phonescout.tutorial.ui;

import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapperManager;
import com.mc.obmodel.CustomerGraph;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.phonescout.tutorial.ui.tree.DeviceWrapper;
import com.mc.phonescout.tutorial.ui.tree.RootWrapper;
import com.mc.phonescout.tutorial.ui.tree.TutorialWrapper;
import com.mc.studio.views.sidebar.panels.PanelChild;
import com.mc.studio.views.sidebar.panels.PanelParent;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

/**
 * Lists the tutorials, grouped under their devices.
 */
public class TutorialTreePanel extends PanelChild
{
    private static final long serialVersionUID = 1L;

    private final PanelParent                 m_parent;
    private final ObjectWrapperManager        m_wrapperManager;
    private RootWrapper                       m_rootWrapper;
    private TutorialTree                      m_tutoralTree;

    public TutorialTreePanel(PanelParent parentPanel)
    {
        super(parentPanel);

        m_parent = parentPanel;

        m_wrapperManager = new ObjectWrapperManager(
            m_parent.getDataAccess(),
            m_parent.getMainFrame());

        // initTree must run before showTree, because showTree wraps m_tutoralTree, which stays
        // null until initTree assigns it.
        initTree();
        showTree();
    }

    public void setSelectionListener(TutorialTree.TutorialTreeActionListener listener)
    {
        // Forwards to the tree, which exists from the end of construction onward.
        m_tutoralTree.setSelectionListener(listener);
    }

    /**
     * Looks first for a DeviceWrapper child of the root whose device id matches the graph's device
     * id, then for a TutorialWrapper under it whose graph id matches. It returns null when either
     * level has no match, for example for a graph with no device, since initTree never adds such
     * graphs. The graph argument must not be null.
     */
    public TutorialWrapper findTutorialWrapper(Graph graph)
    {
        ObjectWrapper rootWrapper = m_wrapperManager.getRootWrapper();

        for (Object deviceWrapper : rootWrapper.getChildrenVec())
        {
            if (deviceWrapper instanceof DeviceWrapper &&
                ((DeviceWrapper) deviceWrapper).getDeviceId() ==
                    graph.getDeviceID())
            {
                for (Object graphWrapper : ((DeviceWrapper) deviceWrapper).getChildrenVec())
                {
                    if (graphWrapper instanceof TutorialWrapper)
                    {
                        TutorialWrapper tutorialWrapper =
                            (TutorialWrapper) graphWrapper;
                        if (tutorialWrapper.getGraph().getID() == graph.getID())
                            return tutorialWrapper;
                    }
                }
            }
        }

        return null;
    }

    private void showTree()
    {
        // Clears earlier content so that calling this again does not stack a second scroll pane.
        removeAll();

        JScrollPane treeScroll = new JScrollPane(m_tutoralTree);
        treeScroll.setBorder(BorderFactory.createEmptyBorder());

        setLayout(new BorderLayout());
        add(treeScroll, BorderLayout.CENTER);
        repaint();
    }

    private void initTree()
    {
        // The root and the tree refer to each other. The root is registered with the manager and
        // handed to the tree, then given the tree back, so both links exist before any child is
        // added.
        m_rootWrapper = new RootWrapper(m_wrapperManager, this);
        m_wrapperManager.setRootWrapper(m_rootWrapper);
        m_tutoralTree = new TutorialTree(m_parent.getMainFrame(), m_rootWrapper);
        m_rootWrapper.setTree(m_tutoralTree);

        // Load the tutorials into the tree
        if (!m_parent.getDataAccess().getCustomer().getIsLoaded())
            m_parent.getDataAccess().getCustomer().loadCollection();

        // First, load all the devices (for folder structure)
        Map<Device, List<Graph>> graphMap = new HashMap<Device, List<Graph>>();
        // Every tracked device gets an empty list up front, so devices without tutorials still
        // appear as empty folders.
        for (Device device : (Device[]) m_parent.getDataAccess().getTrackingObjects(
            Device.class))
        {
            graphMap.put(device, new ArrayList<Graph>(1));
        }

        // Second, load graphs that are of type tutorial, under the device
        for (CustomerGraph customerGraph : m_parent.getDataAccess().getCustomer().getCustomerGraphs())
        {
            Graph graph = customerGraph.getGraph();

            // Only graphs whose type id equals "TUTORIAL" exactly are listed; customer graph links
            // with no graph are skipped.
            if (graph != null && graph.getGraphTypeID().equals("TUTORIAL"))
            {
                Device device = graph.getDevice();
                List<Graph> currentList = graphMap.get(device);
                // A device that was not among the tracked ones, including a null device, gets its
                // own list here. The null-device list is dropped later by the key check.
                if (currentList == null)
                {
                    currentList = new ArrayList<Graph>(1);
                    graphMap.put(device, currentList);
                }
                currentList.add(graph);
            }
        }

        // HashMap iteration order is unspecified, so device folders are added to the root in no
        // defined order.
        for (Map.Entry<Device, List<Graph>> entry : graphMap.entrySet())
        {
            if (entry.getKey() != null) // skip graphs that are NOT under a
            // device
            {
                DeviceWrapper deviceWrapper = new DeviceWrapper(
                    m_wrapperManager,
                    entry.getKey(),
                    m_rootWrapper,
                    m_parent.getMainFrame());
                m_rootWrapper.addChildToTree(deviceWrapper);

                List<Graph> graphs = entry.getValue();
                if (graphs != null && !graphs.isEmpty())
                {
                    for (Graph currentGraph : graphs)
                    {
                        TutorialWrapper wrapper = new TutorialWrapper(
                            m_wrapperManager,
                            deviceWrapper,
                            currentGraph,
                            true);
                        deviceWrapper.addChildToTree(wrapper);
                    }
                }
            }
        }

    }

}
