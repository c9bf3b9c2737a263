/*
 * Wraps one Graph as a tree node and builds the popup menu used to edit it. The node keeps its
 * nested graph nodes in a list returned live by getChildrenVec and takes itself out of its
 * parent's list on removal. It renames the graph inside a data transaction and undoes the tree
 * rename if that fails. getContextMenu reads the graph, its device, the customer's graphs and the
 * tracked devices to build radio-button submenus for configuration, type, parent graph and device,
 * each entry bound to an action object; the longer parent and device lists open in a combo-box
 * dialog through showActionSelector. reloadGraph and reloadDevice refresh the graph's display
 * panel in the editor when one is found.
 */
package com.mc.phonescout.model;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.mc.classic.ui.ClassicUICommons;
import com.mc.classic.ui.deviceaccess.devicemodel.model.LegacyDeviceModel;
import com.mc.classic.ui.model.action.ActionBase;
import com.mc.classic.ui.model.action.ActionRename;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapperManager;
import com.mc.device.access.DeviceAccessContext;
import com.mc.device.access.models.DeviceModel;
import com.mc.obmodel.CustomerGraph;
import com.mc.obmodel.DataCollection;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphConfig;
import com.mc.phonescout.Defines;
import com.mc.phonescout.PhoneScoutEditor;
import com.mc.phonescout.action.ActionAddWidget;
import com.mc.phonescout.action.ActionDeleteGraph;
import com.mc.phonescout.action.ActionSetConfig;
import com.mc.phonescout.action.ActionSetDevice;
import com.mc.phonescout.action.ActionSetParentGraph;
import com.mc.phonescout.action.ActionSetType;
import com.mc.phonescout.action.ActionShowWidgetLibrary;
import com.mc.phonescout.adminconsole.GraphDisplayPanel;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.trees.TreeObject;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class GraphWrapper
    extends ObjectWrapper {
	
    /**
     * Nested graph nodes, returned live by getChildrenVec so that a child's removeFromTree can
     * take itself out of this list.
     */
    private Vector<GraphWrapper> m_children = new Vector<GraphWrapper>();
    /**
     * Tree parent given at construction; removeFromTree uses it, and so does showActionSelector to
     * find the dialog's owner frame.
     */
    private ObjectWrapper        m_parent;
    private final String         m_tooltip;

    public GraphWrapper(ObjectWrapperManager objectWrapperManager, ObjectWrapper parent, Graph dataObject, boolean allowsRename) {
        super(objectWrapperManager, dataObject, allowsRename);
        m_parent = parent;
        // Fixed at construction from the graph ID, so a later rename does not change it; for
        // example, ID 42 gives "Graph 42".
        m_tooltip = "Graph " + dataObject.getID();
    }
    
    //
    // TreeParent Interface
    //
    public Icon getIcon16(boolean selected, boolean expanded) {
        return new ImageIcon(UIDefines.SIMG_PHONESCOUT_EDITOR);
    }
    @Override
    public void removeFromTree() {
        // Takes this node out of whatever vector the parent returns, then runs the superclass
        // removal. For a parent that returns its live list, such as another GraphWrapper, this
        // updates the parent's children.
        m_parent.getChildrenVec().remove(this);
        super.removeFromTree();
    }

    //
    // ObjectWrapper Interface
    //
    public ObjectWrapper cloneWrapperForCopy() {
        
        //
        // Not a coppy-able object
        //
        return null;
    }
    
    public void cloneObjectsRecurse(Vector cloneObjects) {
        
        //
        // Not a coppy-able object
        //
    }
    
    public DataCollection getParentCollection() {
        return null;
    }
    
    public boolean checkPasteCompatibility(ObjectWrapper checkObject) {
        
        //
        // Not a coppy-able object
        //
        return false;
    }
    
    protected boolean subclassTestPasted(DataObject oldObject, DataObject newObject) {
        
        //
        // Not a coppy-able object
        //
        return false;
    }
    
    public boolean checkSelectionCompatibility(ObjectWrapper checkObject) {
        
        //
        // Not a coppy-able object
        //
        return false;
    }
    
    public ObjectWrapper cloneWrapperForPaste(Vector pasteObjects, ObjectWrapper pasteTarget) {
        
        //
        // Not a coppy-able object
        //
        return null;
    }    
    
    public int pasteIntoTarget(ObjectWrapper pasteTarget,boolean asDependency ) {
        
        //
        // Not a coppy-able object
        //
        return 0;
    }
    
    @Override
    public void addChildToTree(TreeObject child) {
        // Only nested graph nodes go into the local list; every child still reaches the
        // superclass.
        if (child instanceof GraphWrapper) {
            m_children.add((GraphWrapper)child);
        }         
        super.addChildToTree(child);
    }    
    
    public void pastePostProcess(ObjectWrapper pasteTarget) {
        
        //
        // Not a coppy-able object
        //        
    }
    
    @Override
    public Vector getChildrenVec() {
        return m_children;
    }
    
    public String getName() {
        // Reads the name from the wrapped data object, which is cast to the Graph given to the
        // constructor.
        return ((Graph)m_dataObject).getName();        
    }

    @Override
    public void renameEvent(String newName) {
        // The superclass rename runs first and is undone if the transaction below fails.
        String oldName = getName();
        super.renameEvent(newName);
        
        try {
            // Begin, set and commit stay in this order so that a failure at any step can be rolled
            // back as a whole.
            getDataAccess().beginTransaction("rename graph");
            ((Graph)m_dataObject).setName(newName);
            getDataAccess().commit();
        }
        catch (Exception ex) {
            getDataAccess().rollback();
            ex.printStackTrace();
            // Calls the superclass rename again with the name read before the change, so the tree
            // and the stored graph keep the same name.
            super.renameEvent(oldName);
            JOptionPane.showMessageDialog(getMainFrame(), "The graph could not be renamed.", "Rename Graph", JOptionPane.ERROR_MESSAGE);
        }        
    }
    
	@Override
	public String getTooltip() {
		return m_tooltip;
	}

    
    public JPopupMenu getContextMenu() {
        final JPopupMenu menu = new JPopupMenu();
        JMenu configMenu = new JMenu();
        configMenu.setText("Graph Configuration");
        JRadioButtonMenuItem menuItem;
        
        // Add config menu
        Graph graph = (Graph)m_dataObject;
        GraphConfig config = (GraphConfig)graph.getDataAccess().findCreateCollection(GraphConfig.class, graph.getGraphConfigWID());
        ButtonGroup configGroup = new ButtonGroup();
        // The unique-configuration entry carries a null config and starts out selected. An
        // inherited entry below takes the selection if its config is the graph's current one,
        // because a ButtonGroup keeps at most one item selected.
        menuItem = new JRadioButtonMenuItem(new ActionSetConfig(m_objectWrapperManager.getMainFrame(), this, "Use Unique Configuration", null));
        configGroup.add(menuItem);
        menuItem.setSelected(true);
        configMenu.add(menuItem);
        // Ensures at most one separator, added just before the first inherited entry; if the
        // device has no other primary graph, the submenu holds only the unique entry.
        boolean addedSeparator = false;
        for (Graph g : graph.getDevice().getGraphs()) {
            // Only other graphs on the same device with type PRIMARY are offered for inheritance;
            // the graph itself is skipped by comparing IDs.
            if (g.getID() != graph.getID() && g.getGraphTypeID().equals("PRIMARY")) {
                if (!addedSeparator) {
                    configMenu.addSeparator();
                    addedSeparator = true;
                }
                config = (GraphConfig)graph.getDataAccess().findCreateCollection(GraphConfig.class, g.getGraphConfigWID());
                menuItem = new JRadioButtonMenuItem(new ActionSetConfig(m_objectWrapperManager.getMainFrame(), this, "Inherit Configuration From: " + g.getName(), config));
                configGroup.add(menuItem);
                // Compares by reference with the collection found through the other graph's config
                // WID.
                menuItem.setSelected(graph.getGraphConfig() == config);
                configMenu.add(menuItem);
            }
        }        
        
        // Add type menu
        JMenu typeMenu = new JMenu();
        typeMenu.setText("Set Graph Type");
        // One type entry is preselected when the current type is one of the four IDs below; for
        // any other type, none is selected.
        String currentType = ((Graph)m_dataObject).getGraphTypeID();
        ButtonGroup typeGroup = new ButtonGroup();
        menuItem = new JRadioButtonMenuItem(new ActionSetType(m_objectWrapperManager.getMainFrame(), this, "Primary", "PRIMARY"));
        typeGroup.add(menuItem);
        menuItem.setSelected(currentType.equals("PRIMARY"));
        typeMenu.add(menuItem);
        menuItem = new JRadioButtonMenuItem(new ActionSetType(m_objectWrapperManager.getMainFrame(), this, "Secondary", "SECONDARY"));
        typeGroup.add(menuItem);
        menuItem.setSelected(currentType.equals("SECONDARY"));
        typeMenu.add(menuItem);
        menuItem = new JRadioButtonMenuItem(new ActionSetType(m_objectWrapperManager.getMainFrame(), this, "Endpoint", "ENDPOINT"));
        typeGroup.add(menuItem);
        menuItem.setSelected(currentType.equals("ENDPOINT"));
        typeMenu.add(menuItem);
        menuItem = new JRadioButtonMenuItem(new ActionSetType(m_objectWrapperManager.getMainFrame(), this, "Tutorial", "TUTORIAL"));
        typeGroup.add(menuItem);
        menuItem.setSelected(currentType.equals("TUTORIAL"));
        typeMenu.add(menuItem);
        
        // Add parent menu
        JMenu parentMenu = new JMenu();
        parentMenu.setText("Set Parent Graph");
        Graph currentParent = ((Graph)m_dataObject).getParentGraph();
        ButtonGroup parentGroup = new ButtonGroup();
        // The "None" entry targets the manager's root wrapper and is selected when the graph has
        // no parent.
        menuItem = new JRadioButtonMenuItem(new ActionSetParentGraph(m_objectWrapperManager.getMainFrame(), this, m_objectWrapperManager.getRootWrapper(), "None"));
        parentGroup.add(menuItem);
        menuItem.setSelected(currentParent == null);
        parentMenu.add(menuItem);
        parentMenu.addSeparator();
        final List<Action> setParentGraphActions = new ArrayList<Action>();
        for (CustomerGraph cGraph: m_dataObject.getDataAccess().getCustomer().getCustomerGraphs()) {
            // Candidates are customer graphs that exist, are not this graph and share its device.
            if (cGraph.getGraph() != null && cGraph.getGraph() != m_dataObject && cGraph.getGraph().getDevice() == ((Graph)m_dataObject).getDevice()) {
                Graph g = cGraph.getGraph();
                boolean inheritsFromCurrent = false;
                // Walks up the candidate's ancestors and leaves the candidate out if this graph is
                // among them, since that would make a cycle. Example: with C under B under this
                // graph A, C is skipped, while a sibling of A is offered. The walk stops at a
                // graph with no parent.
                for (Graph parent = g.getParentGraph(); parent != null; parent = parent.getParentGraph()) {
                    if (parent == m_dataObject) {
                        inheritsFromCurrent = true;
                        break;
                    }
                }
                if (!inheritsFromCurrent) {
                    setParentGraphActions.add(new ActionSetParentGraph(m_objectWrapperManager.getMainFrame(), this, m_objectWrapperManager.findWrapper(g), g.getName()));
                }
            }
        }
        // Parent candidates are offered through a dialog rather than as menu items; the action
        // reads the final list when it is clicked, not when the menu is built.
        JMenuItem differentParentGraphOption = new JMenuItem(new ActionBase(m_objectWrapperManager.getMainFrame(), "Different Parent...", new ImageIcon(Defines.IMG_GRAPH_TYPE)) {
			private static final long serialVersionUID = 1L;
			@Override
			protected void execute(ActionEvent e) {
				Action result = showActionSelector("Select Parent Graph", "Select new parent graph from the list:", setParentGraphActions);
				// A null result means the dialog was cancelled or nothing was chosen, so no change
				// is made.
				if (result != null) {
					result.actionPerformed(e);
				}
			}
        });
        parentGroup.add(differentParentGraphOption);
        parentMenu.add(differentParentGraphOption);
        
        // Add device menu
        JMenu deviceMenu = new JMenu();
        deviceMenu.setText("Set Device");
        // Only top-level graphs (i.e. no parent Graph) can be assigned to a Device
        if (((Graph)m_dataObject).getParentGraph() == null) {
            Device currentDevice = ((Graph)m_dataObject).getDevice();
            ButtonGroup deviceGroup = new ButtonGroup();
            // The current device always comes first and is selected, labelled with its name and
            // jumper position, for example "Desk [MCD 2]".
            menuItem = new JRadioButtonMenuItem(new ActionSetDevice(m_objectWrapperManager.getMainFrame(), this, currentDevice, currentDevice.getName() + " [MCD " + currentDevice.getJumperPosition() + "]"));
            deviceGroup.add(menuItem);
            menuItem.setSelected(true);
            deviceMenu.add(menuItem);
            deviceMenu.addSeparator();
            Device[] devices = (Device[])m_dataObject.getDataAccess().getTrackingObjects(Device.class);
            // Sorts all tracked devices by jumper position in ascending order; for example,
            // positions 5, 1, 3 become 1, 3, 5.
            Arrays.sort(devices, new Comparator<Device>() {
                public int compare(Device o1, Device o2) {
                    return new Integer(o1.getJumperPosition()).compareTo(
                        new Integer(o2.getJumperPosition()));
                }
            });
            final List<Action> setDeviceActions = new ArrayList<Action>(devices.length);
            for (Device device: devices) {
                // The current device already has its own entry above, so it is left out of the
                // dialog list.
                if (device != currentDevice) {
                    setDeviceActions.add(new ActionSetDevice(m_objectWrapperManager.getMainFrame(), this, device, device.getName() + " [MCD " + device.getJumperPosition() + "]"));
                }
            }
            JMenuItem differentDeviceOption = new JMenuItem(new ActionBase(m_objectWrapperManager.getMainFrame(), "Different Device...", new ImageIcon(Defines.IMG_GRAPH_TYPE)) {
    			private static final long serialVersionUID = 1L;
    			@Override
    			protected void execute(ActionEvent e) {
    				Action result = showActionSelector("Select Device", "Select new device from the list:", setDeviceActions);
    				if (result != null) {
    					result.actionPerformed(e);
    				}
    			}
            });
            deviceGroup.add(differentDeviceOption);
            deviceMenu.add(differentDeviceOption);
        }
        
        menu.add(configMenu);
        menu.add(typeMenu);
        menu.add(parentMenu);
        // Repeats the top-level check so the device submenu, left empty for child graphs, is
        // attached only to graphs with no parent.
        if (((Graph)m_dataObject).getParentGraph() == null) {
            menu.add(deviceMenu);
        }
        menu.add(new JMenuItem(new ActionRename(m_objectWrapperManager.getMainFrame(), this, "Rename Graph")));
        menu.add(new JMenuItem(new ActionDeleteGraph(m_objectWrapperManager.getMainFrame(), this)));
        menu.add(new JMenuItem(new ActionAddWidget(m_objectWrapperManager.getMainFrame(), this)));
        menu.addSeparator();
        menu.add(new JMenuItem(new ActionShowWidgetLibrary(m_objectWrapperManager.getMainFrame(), this)));
        menu.addSeparator();
        
        // Add device model popup menu
        DeviceModel deviceModel = DeviceAccessContext.getDefaultContext().getDeviceManager().getDevice(((Graph)m_dataObject).getDevice());
        // Adds the device-model popup entries for the graph's device after the graph actions. They
        // come from a snapshot array, so adding each component here, which Swing does by taking it
        // from its old parent, does not upset the loop.
        Component[] components = ClassicUICommons.getInstance().getGlobalDeviceModelSupport().
            getDeviceModelPopup().
            configurePopup(new LegacyDeviceModel(m_objectWrapperManager.getMainFrame(), deviceModel)).getComponents();
        for (Component c: components) {
            menu.add(c);
        }        
        
        return menu;
    }
    
    public void reloadGraph() {
        String panelID = GraphDisplayPanel.getPanelID((Graph)m_dataObject);
        GraphDisplayPanel panel = (GraphDisplayPanel) ((PhoneScoutEditor)getMainFrame().retrieveEditor(PhoneScoutEditor.class)).getPanelSelectRightComponent().getDisplayPanel(panelID);
        // A null panel from the lookup means nothing is reloaded.
        if (panel != null) {
            panel.getGraphViewer().loadGraph(true);
        }
    }
    
    public void reloadDevice() {
        String panelID = GraphDisplayPanel.getPanelID((Graph)m_dataObject);
        GraphDisplayPanel panel = (GraphDisplayPanel) ((PhoneScoutEditor)getMainFrame().retrieveEditor(PhoneScoutEditor.class)).getPanelSelectRightComponent().getDisplayPanel(panelID);
        if (panel != null) {
            // Refreshes only the device part of the panel; a null panel again means no work is
            // done.
            panel.refreshDevicePanel(true);
        }
    }
    
    /**
     * Shows a modal OK/Cancel dialog with a combo box of the action names in list order, and maps
     * the chosen index back to the same position in actions.
     */
    private Action showActionSelector(String caption, String question, List<Action> actions) {
        JComboBox actionSelector = new JComboBox();
        for (Action action: actions) {
            actionSelector.addItem(action.getValue("Name"));
        }
        JPanel questionPanel = new JPanel(new VerticalFlowLayout(5));
        questionPanel.add(new JLabel(question));
        questionPanel.add(actionSelector);
        // The dialog is owned by the parent node's main frame.
        int result = JOptionPane.showConfirmDialog(m_parent.getMainFrame(), questionPanel, caption, JOptionPane.OK_CANCEL_OPTION);
        // The index checks cover an empty list, where the selected index is -1. Cancel or closing
        // the dialog gives a result other than OK, so null is returned.
        if (result == JOptionPane.OK_OPTION && actionSelector.getSelectedIndex() >= 0 && actionSelector.getSelectedIndex() < actions.size()) {
            return actions.get(actionSelector.getSelectedIndex());
        }
        else {
            return null;
        }
    }
    
}
