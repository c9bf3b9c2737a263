package com.mc.phonescout.adminconsole;

import com.mc.classic.ui.deviceaccess.devicemodel.navigation.ui.VDLPackageNavigation;
import com.mc.classic.ui.deviceaccess.devicemodel.navigation.ui.VDLPackageNavigationAdapter;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.obmodel.CustomerGraph;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.phonescout.PhoneScoutEditor;
import com.mc.phonescout.model.DeviceWrapper;
import com.mc.phonescout.model.FreeNavWrapper;
import com.mc.phonescout.model.GraphWrapper;
import com.mc.phonescout.model.RootWrapper;
import com.mc.phonescout.model.TutorialWrapper;
import com.mc.studio.views.sidebar.panels.PanelChild;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Sidebar navigation with the device and graph tree on top and device model package navigation
 * below.
 */
public class GraphSelector extends PanelChild
{
	protected static String CONFIG_DIVIDER = "DividerPositionPhoneScoutNavigation";
	
	private static final int s_MIN_DIVIDER_POSITION = 100;
	private static final int s_DEFAULT_DIVIDER_POSITION = 200;

	protected int m_dividerPosition;
	private PhoneScoutEditor m_parent;
	private TreeNavigation m_treeNavigation;
	private JSplitPane m_split;
	VDLPackageNavigation  m_vdlPackageNavigation;
	
	public GraphSelector(PhoneScoutEditor parent)
	{
		super(parent);
		m_parent = parent;
		
		initTree();

		//Build the navigation tree - top of split
	    JScrollPane treeScroll = new JScrollPane(m_treeNavigation);
	    treeScroll.setBackground(Color.white);
	    treeScroll.setBorder(null);
	    treeScroll.setMinimumSize(new Dimension(158, 200));
	    treeScroll.setPreferredSize(new Dimension(194, 200));			
		
		//Build the device model navigation - bottom of split 
		m_vdlPackageNavigation = new VDLPackageNavigationAdapter();
		
		// The divider uses m_dividerPosition as it stands at construction. loadConfig must run
		// before this to have any effect, otherwise the value is 0.
		m_split = buildHorizontalSplit(treeScroll, m_vdlPackageNavigation);

		setLayout(new BorderLayout(0, 0));
		add(m_split, BorderLayout.CENTER);
	}
	
	/**
	 * Build the initial tree structure for the PhoneScout graph tree.
	 */
	private void initTree()
	{
		// The root wrapper is registered on the manager before TreeNavigation is built, because
		// that constructor reads it from the manager.
		RootWrapper rootWrapper = new RootWrapper(m_parent.getWrapperManager(), false);
		m_parent.getWrapperManager().setRootWrapper(rootWrapper);
		
		//Build the tree and assign to the root
		m_treeNavigation = new TreeNavigation(m_parent);
		rootWrapper.setTree(m_treeNavigation);
		
		//Build a mapping of devices and their graphs
		if (!m_parent.getDataAccess().getCustomer().getIsLoaded()) m_parent.getDataAccess().getCustomer().loadCollection();
		
		//First, add all devices to the mapping and assign empty lists
		Map<Device, List<Graph>> graphMap = new HashMap<Device, List<Graph>>(); 
		// Every tracked device gets an entry, so devices without graphs still appear with their
		// free nav and tutorial nodes.
		for (Device device : (Device[])m_parent.getDataAccess().getTrackingObjects(Device.class))
			graphMap.put(device, new ArrayList<Graph>(1));
		
		//Now load all graphs owned by the customer
		for (CustomerGraph cGraph : m_parent.getDataAccess().getCustomer().getCustomerGraphs())
		{
			Graph graph = cGraph.getGraph();
			if (graph == null) continue;

			//We only care about parent graphs here - child graphs are just added to the tree below parents.
			if (graph.getParentGraphID() != 0) continue;
			
			Device device = graph.getDevice();
			List<Graph> currentList = graphMap.get(device);
			// A graph whose device is not among the tracked devices still gets its own entry and
			// node.
			if (currentList == null)
			{
				currentList = new ArrayList<Graph>(1);
				graphMap.put(device, currentList);
			}
			currentList.add(graph);
		}
		
		//First add each of the devices to the tree, along with their static sub-tree trunks. 
		// Then, recurse through looking at all static and linked nodes!
		for (Device device : graphMap.keySet())
		{
			DeviceWrapper deviceWrapper = new DeviceWrapper(m_parent.getWrapperManager(), device,
					rootWrapper, m_parent.getMainFrame());
			rootWrapper.addChildToTree(deviceWrapper);
			
			//Add the free nav node to the device
			FreeNavWrapper freeNavWrapper = new FreeNavWrapper(m_parent.getWrapperManager(), deviceWrapper);
			
			//Add in the tutorial node
			TutorialWrapper tutorialWrapper = new TutorialWrapper(m_parent.getWrapperManager(), deviceWrapper);
			
			//Now add the trunks - free nav will be the parent of all graph types that are not supported.
			deviceWrapper.addChildToTree(freeNavWrapper);
			deviceWrapper.addChildToTree(tutorialWrapper);
			
			//Now bulk add the managed graphs for this device and loop recursively!
			List<Graph> graphs = graphMap.get(device);
			if ((graphs == null) || (graphs.isEmpty())) continue;

			for (Graph graph : graphs)
			{
				//Handle tutorials differently
				if (graph.getGraphTypeID().equals("TUTORIAL"))
				{
					GraphWrapper wrapper = new GraphWrapper(m_parent.getWrapperManager(), tutorialWrapper, graph, true);
					tutorialWrapper.addChildToTree(wrapper);
					continue;
				}
				
				// Every other top-level graph goes under free nav together with all of its
				// descendants.
				addGraphRecurse(graph, freeNavWrapper);
			}
		}
	}
	
	/**
	 * Recursively add the specified graph and its children to the tree graph.
	 * @param graph
	 * @param parent
	 */
	private void addGraphRecurse(Graph graph, ObjectWrapper parent)
	{
		// Each node rescans all customer graphs, so the cost grows as graphs times nodes. Parent
		// IDs must form a tree, because a cycle would recurse without end.
		GraphWrapper wrapper = new GraphWrapper(m_parent.getWrapperManager(), parent, graph, true);
		parent.addChildToTree(wrapper);
		
		for (CustomerGraph cGraph : m_parent.getDataAccess().getCustomer().getCustomerGraphs())
		{
			Graph child = cGraph.getGraph();
			if (child == null) continue;
			if (child.getParentGraphID() == graph.getID())
				addGraphRecurse(child, wrapper);
		}
	}
	
    private JSplitPane buildHorizontalSplit(JScrollPane navigationTree, Component deviceModelNavigation)
    {
        JSplitPane mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        mainSplit.setDividerSize(5);
        mainSplit.setDividerLocation(m_dividerPosition);
        mainSplit.setTopComponent(navigationTree);
        mainSplit.setBottomComponent(deviceModelNavigation);
        mainSplit.setBackground(Color.white);
        mainSplit.setBorder(null);
        return mainSplit;
    }
    
    @Override
    public void repaint()
    {
    	//Reload the tree (as appropriate)
    	if (m_treeNavigation != null) m_treeNavigation.reloadTree();
        super.repaint();
    }
    
    public PhoneScoutEditor getPhoneScoutEditor() {return m_parent;}
    
    public TreeNavigation getTreeNavigation() {return m_treeNavigation;}

    public void loadConfig()
    {
        if (m_mainFrame != null)
        {
            int dividerPosition = m_mainFrame.getConfig().getInt(CONFIG_DIVIDER);
            // Stored values below 100 fall back to 200. For example, 50 becomes 200 and 250 is
            // kept.
            m_dividerPosition = (dividerPosition < s_MIN_DIVIDER_POSITION) ? s_DEFAULT_DIVIDER_POSITION : dividerPosition; 
        }
    }

    public void unloadConfig()
    {
        if (m_mainFrame != null) m_mainFrame.getConfig().putInt(CONFIG_DIVIDER, m_split.getDividerLocation());
    }

    public void setupVDLPanel()
    {
        m_vdlPackageNavigation.setCustomerCombo(m_mainFrame.getCustomer());
    }
}
