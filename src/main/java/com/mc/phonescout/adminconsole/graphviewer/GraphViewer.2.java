package com.mc.phonescout.adminconsole.graphviewer;

import com.mc.classic.ui.ClassicUICommons;
import com.mc.classic.ui.deviceaccess.devicemodel.model.LegacyDeviceModel;
import com.mc.common.phonescout.Defines;
import com.mc.common.phonescout.GraphListener;
import com.mc.common.resource.Messages;
import com.mc.device.access.DeviceAccessContext;
import com.mc.device.access.models.DeviceModel;
import com.mc.net.callback.INetMessageEvent;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphAlert;
import com.mc.obmodel.KeyDeviceMap;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.panels.GradientToolbar;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoOverview;
import com.nwoods.jgo.JGoUndoManager;
import com.nwoods.jgo.JGoViewListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.util.Collections;
import java.util.Vector;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class GraphViewer extends JPanel implements JGoDocumentListener,
                                                  MouseListener,
                                                  JGoViewListener,
                                                  KeyListener,
                                                  ActionListener,
                                                  MouseWheelListener,
                                                  INetMessageEvent,
                                                  GraphListener,
                                                  PhoneScoutStateListener,
                                                  PhoneScoutLinkListener
{
	/**
	 * The pane used to show the tiny overview of the graph.
	 */
	JGoOverview m_overviewPane = new JGoOverview();

	JSplitPane m_mainSplit = new JSplitPane();
	JSplitPane m_leftSplit = new JSplitPane();

	/**
	 * This is the pane used to show the list of outstanding alerts for the graph.
	 */
	JPanel m_alertsPane = new JPanel();

	/**
	 * Button that can be used to perform the layout functionality on objects in the graph.
	 */
	JButton m_layout;

	/**
	 * Button that can be used to perform the graph reload operation.
	 */
	JButton m_reload;

	/**
	 * Button that can be used to perform the "clean up graph" operation.
	 */
	JButton m_cleanup;

	/**
	 * This button is used to search the device graph for new alerts, usually related to issues
	 * in node or link media.
	 */
	JButton m_findNewAlerts;

	/**
	 * Graph Viewer state indicator to be used for displaying needed information.
	 */
	JLabel m_indicator;

	/**
	 * The list control used to list the alerts related to the graph.
	 */
	JList m_alertsList = new JList();

	/** 
	 * The popup menu used when a user right clicks over the background of the graph.
	 */
	JPopupMenu m_backgroundMenu = new JPopupMenu();
	/** 
	 * The popup menu used when a user right clicks over a node within a graph to edit.
	 */
	JPopupMenu m_nodeMenu = new JPopupMenu();
	/** 
	 * The popup menu used when a user right clicks over multiple selected nodes within a graph to edit.
	 */
	JPopupMenu m_multipleNodesMenu = new JPopupMenu();
	/** 
	 * The popup menu used when a user right clicks over a link within a graph.
	 */
	JPopupMenu m_linkMenu = new JPopupMenu();
	/**
	 * The popup menu for alerts while editing graphs. 
	 */
	JPopupMenu m_alertsMenu = new JPopupMenu();
	
	/**
	 * Edit menu used for editing a graph and it's various features.
	 */
	JMenu m_editMenu = new JMenu();
	/**
	 * Phone menu used for the popup of the "DeviceModel" menu item.
	 */
	JMenu m_phoneMenu = new JMenu();
	/**
	 * Scout menu used for accessing the scout mode menu items.
	 */
	JMenu m_scoutMenu = new JMenu();
	/**
	 * Crawler menu used for accessing the automation crawling menu items.
	 */
	JMenu m_crawlerMenu = new JMenu();
	/**
	 * Graph menu used for accessing some of the graph specific menu items.
	 */
	JMenu m_graphMenu = new JMenu();
	/**
	 * Zoom menu items can be found here for zooming in and out.
	 */
	JMenu m_zoomMenu = new JMenu();

	/** Copy menu item. */
	JMenuItem m_copyItem = new JMenuItem();
	/** Cut menu item. */
	JMenuItem m_cutItem = new JMenuItem();
	/** Paste menu item. */
	JMenuItem m_pasteItem = new JMenuItem();
	/** Undo menu item. */
	JMenuItem m_undoItem = new JMenuItem();
	/** Redo menu item. */
	JMenuItem m_redoItem = new JMenuItem();
	/** Layout menu item. */
	JMenuItem m_layoutItem = new JMenuItem();
	/** Find object menu item. */
	JMenuItem m_findObjectItem = new JMenuItem();
	/** New node menu item. */
	JMenuItem m_newNodeItem = new JMenuItem();
	/** New nodes menu item. */
	JMenuItem m_newNodesItem = new JMenuItem();
	/** New list nodes menu item. */
	JMenuItem m_newListNodesItem = new JMenuItem();
	/** Create node grid menu item. */
	JMenuItem m_newNodeGridItem = new JMenuItem();
	/** Distribute link menu item. */
	JMenuItem m_distributeLinkItem = new JMenuItem();
	/** Edit links menu item. */
	JMenuItem m_editLinksItem = new JMenuItem();
	/** Review touchscreen links menu item. */
	JMenuItem m_reviewTouchscreenLinksItem = new JMenuItem();
	/** Review dynamic links menu item. */
	JMenuItem m_reviewDynamicLinksItem = new JMenuItem();
	/** Review timeout links menu item. */
	JMenuItem m_reviewTimeoutLinksItem = new JMenuItem();
	/** Review timeout links menu item of the node menu. */
	JMenuItem m_reviewTimeoutLinksItem2 = new JMenuItem();
	/** Edit group tags menu item. */
	JMenuItem m_editGroupTagsItem = new JMenuItem();
	/** Edit sub-group tags menu item. */
	JMenuItem m_editSubGroupTagsItem = new JMenuItem();
	/** Find and replace images menu item. */
	JMenuItem m_findReplaceImagesItem = new JMenuItem();
	/** Find and replace node images menu item. */
	JMenuItem m_findReplaceNodeImagesItem = new JMenuItem();
	/** Find and replace nodes images menu item. */
	JMenuItem m_findReplaceNodesImagesItem = new JMenuItem();
	/** Find endpoint nodes menu item. */
	JMenuItem m_findEndpointNodes = new JMenuItem();
	/** Zoom in menu item. */
	JMenuItem m_zoomInItem = new JMenuItem();
	/** Zoom out menu item. */
	JMenuItem m_zoomOutItem = new JMenuItem();
	/** Copy selected nodes menu item. */
	JMenuItem m_copyNodesItem = new JMenuItem();
	/** Paste nodes menu item. */
	JMenuItem m_pasteNodesItem = new JMenuItem();
	/** Promote a node to the parent graph menu item. */
	JMenuItem m_promoteNodeItem = new JMenuItem();
	/** Promote nodes menu item. */
	JMenuItem m_promoteNodesItem = new JMenuItem();
	/** Demote a node to this graph menu item. */
	JMenuItem m_demoteNodeItem = new JMenuItem();
	/** Demote nodes menu item. */
	JMenuItem m_demoteNodesItem = new JMenuItem();
	/** Set Node as Root menu item. */
	JMenuItem m_setNodeAsRootItem = new JMenuItem();
	/** Set Node as Overlay menu item. */
	JMenuItem m_setNodeAsOverlayNode = new JMenuItem();
	/** Set Node as not Overlay. */
	JMenuItem m_setNodeAsNotOverlayNode = new JMenuItem();
	/** Set Nodes as Overlays. */
	JMenuItem m_setNodesAsOverlayNodes = new JMenuItem();
	/** Set Nodes as not Overlay. */
	JMenuItem m_setNodesAsNotOverlayNodes = new JMenuItem();
	/** Set Node as Endpoint Node menu item. */
	JMenuItem m_setNodeAsEndpointNode = new JMenuItem();
	/** Set Node as not an Endpoint menu item. */
	JMenuItem m_setNodeAsNotEndpointNode = new JMenuItem();
	/** Set Nodes as Endpoints. */
	JMenuItem m_setNodesAsEndpointNodes = new JMenuItem();
	/** Set Nodes as not Endpoints. */
	JMenuItem m_setNodesAsNotEndpointNodes = new JMenuItem();
	/** Merge node menu item. */
	JMenuItem m_mergeNodeItem = new JMenuItem();
	/** Import links menu item. */
	JMenuItem m_importLinksItem = new JMenuItem();
	/** Import links menu item. */
	JMenuItem m_importLinksMultiItem = new JMenuItem();
	/** Import media menu item. */
	JMenuItem m_importMediaItem = new JMenuItem();
	/** Export media menu item. */
	JMenuItem m_exportMediaItem = new JMenuItem();
	/** Create link menu item. */
	JMenuItem m_createLinkItem = new JMenuItem();
	/** Create links menu item (multiple). */
	JMenuItem m_createMultiLinkItem = new JMenuItem();
	/** Set tutorial only menu item. */
	JMenuItem m_setTutorialOnlyItem = new JMenuItem();
	/** Unset tutorial only menu item. */
	JMenuItem m_unsetTutorialOnlyItem = new JMenuItem();
	/** Select link menu item. */
	JMenuItem m_selectLinkItem = new JMenuItem();
	/** Start Scout mode menu item. */
	JMenuItem m_startScoutModeItem = new JMenuItem();
	/** Start Camera mode menu item. */
	JMenuItem m_startCameraModeItem = new JMenuItem();
	/** Stop Camera Mode menu item. */
	JMenuItem m_stopCameraModeItem = new JMenuItem();
	/** Stop Scout mode menu item. */
	JMenuItem m_stopScoutModeItem = new JMenuItem();
	/** Configure Scout mode menu item. */
	JMenuItem m_configureScoutModeItem = new JMenuItem();
	
	/**
	 * The graph object that is loaded into the viewer pane and being viewed by the administrator for this
	 * application.
	 */
	Graph m_graph;
	
	
	/**
	 * Builds the whole viewer UI: menus, popups, alert list, split panes and top toolbar. m_graph,
	 * m_viewPane and m_parent must already be set, because they are read here without null checks.
	 * Any exception is passed straight to the caller.
	 */
	private void componentInit() throws Exception 
	{
		// The virtual key list is built only once. If virtualKeys is already filled, the graph's
		// key maps are not read again, so later changes to them are not picked up here.
		if (virtualKeys == null)
		{
			// 25 is only the initial capacity; the Vector grows if the device has more key maps.
			virtualKeys = new Vector< >(25);
			// The blank entry gives a "no key" choice. It stays at index 0 after sorting, because
			// an empty String orders before every other String. Duplicate IDs are kept. A null
			// virtual ID would make Collections.sort throw NullPointerException.
			virtualKeys.add("");
			for (KeyDeviceMap keyDeviceMap : m_graph.getDevice().getKeyDeviceMaps())
			{
				virtualKeys.add(keyDeviceMap.getKeyVirtualID());
			}
			Collections.sort(virtualKeys);
		}

		//Attach an undo manager to the document view.
		JGoUndoManager undoManager = new JGoUndoManager();
		// Each call installs a new undo manager, so any undo history already on the document is
		// replaced.
		m_viewPane.getDocument().setUndoManager(undoManager); 
		
		//Set the layout of this pane
		this.setLayout(new BorderLayout());
		
		//Setup Listeners
		m_viewPane.addDocumentListener(this);
		// The view pane and the overview pane both report to this same object, so the listener
		// methods receive events from either pane.
		m_viewPane.addViewListener(this);
		m_viewPane.addKeyListener(this);
		m_viewPane.addMouseListener(this);
		m_viewPane.addMouseWheelListener(this);
		m_overviewPane.setBorder(null);
		
		m_overviewPane.setAutoscrolls(true);
		m_overviewPane.addViewListener(this);
		m_overviewPane.addMouseWheelListener(this);
		
		m_overviewPane.addDocumentListener(this);
		
		//Setup menu item text
		m_copyItem.setText("Copy");
		m_cutItem.setText("Cut");
		m_pasteItem.setText("Paste");
		m_undoItem.setText("Undo");
		m_redoItem.setText("Redo");
		m_layoutItem.setText(Messages.MSG_COMPONENT_LAYOUT);
		m_findObjectItem.setText("Find Object");
		m_newNodeItem.setText("New Node");
		m_newNodesItem.setText("New Nodes");
		m_newListNodesItem.setText("Create List Nodes");
		m_newNodeGridItem.setText("Create Node Grid");
		m_distributeLinkItem.setText("Distribute Link");
		m_editLinksItem.setText("Edit Links");
		m_reviewTouchscreenLinksItem.setText("Review Touchscreen Links");
		m_reviewDynamicLinksItem.setText("Review Dynamic Links");
		m_reviewTimeoutLinksItem.setText("Review Timeout Links");
		// A Swing component can sit in only one container at a time. The graph menu and the node
		// menu therefore each get their own "Review Timeout Links" item with the same text.
		m_reviewTimeoutLinksItem2.setText("Review Timeout Links");
		m_editGroupTagsItem.setText("Edit Group Tags");
		m_editSubGroupTagsItem.setText("Edit Sub-Group Tags");
		m_findReplaceImagesItem.setText("Find/Replace Images");
		// These three items carry the same text for the same reason: one goes in the graph menu,
		// one in the node menu and one in the multiple-nodes menu.
		m_findReplaceNodeImagesItem.setText("Find/Replace Images");
		m_findReplaceNodesImagesItem.setText("Find/Replace Images");
		m_findEndpointNodes.setText("Find Endpoint Nodes");
		m_pasteNodesItem.setText("Paste Node(s)");
		m_copyNodesItem.setText("Copy Node(s)");
		m_promoteNodeItem.setText("Promote Node to Parent Graph");
		m_promoteNodesItem.setText("Promote Nodes to Parent Graph");
		m_demoteNodeItem.setText("Demote Node to This Graph");
		m_demoteNodesItem.setText("Demote Nodes to This Graph");
		m_setNodeAsRootItem.setText("Set Node As Root");
		m_setNodeAsOverlayNode.setText("Set Node As Overlay Node");
		m_setNodesAsOverlayNodes.setText("Set Nodes As Overlay Nodes");
		m_setNodeAsNotOverlayNode.setText("Set Node As Not Overlay Node");
		m_setNodesAsNotOverlayNodes.setText("Set Nodes As Not Overlay Nodes");
		m_setNodeAsEndpointNode.setText("Set Node As Endpoint Node");
		m_setNodesAsEndpointNodes.setText("Set Nodes As Endpoint Nodes");
		m_setNodeAsNotEndpointNode.setText("Set Node As Not Endpoint Node");
		m_setNodesAsNotEndpointNodes.setText("Set Nodes As Not Endpoint Nodes");
		m_mergeNodeItem.setText("Merge Node");
		m_importLinksItem.setText("Import Links");
		// Same text as m_importLinksItem, but this item belongs to the multiple-nodes menu.
		m_importLinksMultiItem.setText("Import Links");
		m_importMediaItem.setText("Import Media");
		m_exportMediaItem.setText("Export Media");
		m_createLinkItem.setText("Create Link");
		m_createMultiLinkItem.setText("Create Links");
		m_setTutorialOnlyItem.setText("Set Tutorial Only");
		m_unsetTutorialOnlyItem.setText("Unset Tutorial Only");
		m_selectLinkItem.setText("Select Link");
		m_zoomInItem.setText("Zoom In");
		m_zoomOutItem.setText("Zoom Out");
		m_startScoutModeItem.setText("Start Scout Mode");
		m_startCameraModeItem.setText("Start Camera Mode");
		m_stopCameraModeItem.setText("Stop Camera Mode");
		m_stopScoutModeItem.setText("Stop Scout Mode");
		m_configureScoutModeItem.setText("Configure Scout Mode");
		m_startAutoScoutItem.setText("Start AutoScout Mode");
		m_stopAutoScoutItem.setText("Stop AutoScout Mode");
		m_configureAutoScoutModeItem.setText("Configure AutoScout Mode");
		m_deleteAlertsItem.setText("Discard Alert(s)");
		m_deleteObjectsItem.setText("Delete Object(s) for these Alerts");

		//Setup Menu action listeners
		m_copyItem.addActionListener(this);
		m_cutItem.addActionListener(this);
		m_pasteItem.addActionListener(this);
		m_undoItem.addActionListener(this);
		m_redoItem.addActionListener(this);

		m_layoutItem.addActionListener(this);
		m_findObjectItem.addActionListener(this);
		m_newNodeItem.addActionListener(this);
		m_newNodesItem.addActionListener(this);
		m_newListNodesItem.addActionListener(this);
		m_newNodeGridItem.addActionListener(this);
		m_distributeLinkItem.addActionListener(this);

		m_editLinksItem.addActionListener(this);
		m_reviewTouchscreenLinksItem.addActionListener(this);
		m_reviewDynamicLinksItem.addActionListener(this);
		m_reviewTimeoutLinksItem.addActionListener(this);
		m_reviewTimeoutLinksItem2.addActionListener(this);
		m_editGroupTagsItem.addActionListener(this);
		m_editSubGroupTagsItem.addActionListener(this);
		m_findReplaceImagesItem.addActionListener(this);
		m_findReplaceNodeImagesItem.addActionListener(this);
		m_findReplaceNodesImagesItem.addActionListener(this);
		m_findEndpointNodes.addActionListener(this);

		m_pasteNodesItem.addActionListener(this);
		m_copyNodesItem.addActionListener(this);
		m_promoteNodeItem.addActionListener(this);
		m_promoteNodesItem.addActionListener(this);
		m_demoteNodeItem.addActionListener(this);
		m_demoteNodesItem.addActionListener(this);
		m_setNodeAsRootItem.addActionListener(this);
		m_setNodeAsOverlayNode.addActionListener(this);
		m_setNodeAsNotOverlayNode.addActionListener(this);
		m_setNodesAsOverlayNodes.addActionListener(this);
		m_setNodesAsNotOverlayNodes.addActionListener(this);
		m_setNodeAsEndpointNode.addActionListener(this);
		m_setNodeAsNotEndpointNode.addActionListener(this);
		m_setNodesAsEndpointNodes.addActionListener(this);
		m_setNodesAsNotEndpointNodes.addActionListener(this);

		m_mergeNodeItem.addActionListener(this);
		m_importLinksItem.addActionListener(this);
		m_importLinksMultiItem.addActionListener(this);
		m_importMediaItem.addActionListener(this);
		m_exportMediaItem.addActionListener(this);
		m_createLinkItem.addActionListener(this);
		m_createMultiLinkItem.addActionListener(this);
		m_setTutorialOnlyItem.addActionListener(this);
		m_unsetTutorialOnlyItem.addActionListener(this);
		m_selectLinkItem.addActionListener(this);

		m_zoomInItem.addActionListener(this);
		m_zoomOutItem.addActionListener(this);

		m_startScoutModeItem.addActionListener(this);
		m_startCameraModeItem.addActionListener(this);
		m_stopCameraModeItem.addActionListener(this);
		m_stopScoutModeItem.addActionListener(this);
		m_configureScoutModeItem.addActionListener(this);
		m_startAutoScoutItem.addActionListener(this);
		m_stopAutoScoutItem.addActionListener(this);
		m_configureAutoScoutModeItem.addActionListener(this);
		m_deleteAlertsItem.addActionListener(this);
		m_deleteObjectsItem.addActionListener(this);

		//Setup Menu Text
		m_editMenu.setText("Edit");
		m_phoneMenu.setText("Phone");
		m_scoutMenu.setText("Scout");
		m_crawlerMenu.setText("Crawler");
		m_graphMenu.setText("Graph");
		m_zoomMenu.setText("Zoom");
		
		//Setup Menu Items into Menus
		m_editMenu.add(m_copyItem);
		m_editMenu.add(m_cutItem);
		m_editMenu.add(m_pasteItem);
		m_editMenu.addSeparator();
		m_editMenu.add(m_undoItem);
		m_editMenu.add(m_redoItem);

		// The device model is looked up once, from the graph's device, and is then shared by every
		// opening of the phone menu.
		DeviceModel deviceModel = DeviceAccessContext.getDefaultContext().
				getDeviceManager().getDevice(m_graph.getDevice());
		// This is final so the anonymous MenuListener below can capture it.
		final LegacyDeviceModel legacyDeviceModel = new LegacyDeviceModel(m_parent.getMainFrame(), deviceModel);
		//Rebuild the phone menu from the device model popup each time it is opened.
		m_phoneMenu.addMenuListener(
				new MenuListener() {
					public void menuCanceled(MenuEvent e) {}
					public void menuDeselected(MenuEvent e) {}
					@Override
					public void menuSelected(MenuEvent e) {
						// The menu is cleared first so that each opening does not append a second
						// copy of the device model entries.
						m_phoneMenu.removeAll();
						for (Component c : 
							ClassicUICommons.getInstance().getGlobalDeviceModelSupport().getDeviceModelPopup().
									configurePopup(legacyDeviceModel).getComponents())
							{
								m_phoneMenu.add(c);
							}
						
					}
				}
		);
		m_scoutMenu.add(m_startScoutModeItem);
		m_scoutMenu.add(m_startCameraModeItem);
		m_scoutMenu.add(m_stopCameraModeItem);
		m_scoutMenu.add(m_stopScoutModeItem);
		m_scoutMenu.add(m_configureScoutModeItem);
		m_crawlerMenu.add(m_startAutoScoutItem);
		m_crawlerMenu.add(m_stopAutoScoutItem);
		m_crawlerMenu.add(m_configureAutoScoutModeItem);
		m_graphMenu.add(m_findObjectItem);
		m_graphMenu.add(m_newNodeItem);
		m_graphMenu.add(m_newNodesItem);
		m_graphMenu.add(m_newListNodesItem);
		m_graphMenu.add(m_newNodeGridItem);
		m_graphMenu.add(m_pasteNodesItem);
		m_graphMenu.add(m_reviewTimeoutLinksItem);
		m_graphMenu.addSeparator();
		m_graphMenu.add(m_distributeLinkItem);
		m_graphMenu.addSeparator();
		m_graphMenu.add(m_editGroupTagsItem);
		m_graphMenu.add(m_editSubGroupTagsItem);
		m_graphMenu.addSeparator();
		m_graphMenu.add(m_findReplaceImagesItem);
		m_graphMenu.add(m_findEndpointNodes);
		m_zoomMenu.add(m_zoomInItem);
		m_zoomMenu.add(m_zoomOutItem);
		
		//Setup Main Menu
		m_backgroundMenu.add(m_phoneMenu);
		m_backgroundMenu.add(m_scoutMenu);
		m_backgroundMenu.add(m_crawlerMenu);
		m_backgroundMenu.add(m_graphMenu);
		m_backgroundMenu.add(m_zoomMenu);

		//Setup node menu
		m_nodeMenu.add(m_createLinkItem);
		m_nodeMenu.add(m_copyNodesItem);
		m_nodeMenu.addSeparator();
		m_nodeMenu.add(m_editLinksItem);
		m_nodeMenu.addSeparator();
		m_nodeMenu.add(m_reviewTouchscreenLinksItem);
		m_nodeMenu.add(m_reviewDynamicLinksItem);
		m_nodeMenu.add(m_reviewTimeoutLinksItem2);
		m_nodeMenu.addSeparator();
		m_nodeMenu.add(m_promoteNodeItem);
		m_nodeMenu.add(m_demoteNodeItem);
		m_nodeMenu.addSeparator();
		m_nodeMenu.add(m_setNodeAsRootItem);
		m_nodeMenu.add(m_setNodeAsOverlayNode);
		m_nodeMenu.add(m_setNodeAsNotOverlayNode);
		m_nodeMenu.add(m_setNodeAsEndpointNode);
		m_nodeMenu.add(m_setNodeAsNotEndpointNode);
		m_nodeMenu.addSeparator();
		m_nodeMenu.add(m_importMediaItem);
		m_nodeMenu.add(m_exportMediaItem);
		m_nodeMenu.add(m_mergeNodeItem);
		m_nodeMenu.add(m_importLinksItem);
		m_nodeMenu.addSeparator();
		m_nodeMenu.add(m_findReplaceNodeImagesItem);

		//Setup for selection of multiple nodes
		m_multipleNodesMenu.add(m_copyNodesItem);
		m_multipleNodesMenu.add(m_createMultiLinkItem);
		m_multipleNodesMenu.add(m_importLinksMultiItem);
		m_multipleNodesMenu.addSeparator();
		m_multipleNodesMenu.add(m_promoteNodesItem);
		m_multipleNodesMenu.add(m_demoteNodesItem);
		m_multipleNodesMenu.add(m_setNodesAsOverlayNodes);
		m_multipleNodesMenu.add(m_setNodesAsNotOverlayNodes);
		m_multipleNodesMenu.add(m_setNodesAsEndpointNodes);
		m_multipleNodesMenu.add(m_setNodesAsNotEndpointNodes);
		m_multipleNodesMenu.addSeparator();
		m_multipleNodesMenu.add(m_findReplaceNodesImagesItem);
		//Setup link menu
		m_linkMenu.add(m_selectLinkItem);
		m_linkMenu.addSeparator();
		m_linkMenu.add(m_setTutorialOnlyItem);
		m_linkMenu.add(m_unsetTutorialOnlyItem);

		//Setup alerts menu
		m_alertsMenu.add(m_deleteAlertsItem);
		m_alertsMenu.add(m_deleteObjectsItem);
		
		//Construct the alerts pane in the lower left corner which has a list
		//and a button for finding new alerts.
		m_findNewAlerts = new JButton("Find New Alerts");
		m_findNewAlerts.addActionListener(this);
		m_alertsPane.setBorder(null);
		m_alertsPane.setBackground(m_viewPane.getBackground());
		
		m_alertsPane.setLayout(new BorderLayout());
		
		// This renderer shows each GraphAlert as "type id: reason [extended text]". For example,
		// type NODE, ID 12, reason BAD_IMAGE and extended text "missing" render as "NODE 12:
		// BAD_IMAGE [missing]". Values that are not GraphAlert keep the default toString text.
		m_alertsList.setCellRenderer(new DefaultListCellRenderer(){

			@Override

			public Component getListCellRendererComponent(JList list, Object value, int index,

			boolean isSelected, boolean cellHasFocus) {

				// The super call sets the selection and focus colours and the default text before
				// the alert text replaces it.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus); 

				if (value instanceof GraphAlert){

				GraphAlert alert = (GraphAlert) value;

				this.setText(alert.getDataObjectType() + " " + alert.getDataObjectID() + ": " + alert.getReasonCode() + " [" + alert.getExtendedText() + "]");

				}

				// The same label instance is reused for every cell. It is safe to return only
				// because each call resets its state first.
				return this; 

			} 

		}); 

		// The alert list shares the viewer's MouseListener, so mouse handling has to cope with
		// clicks from both the graph view and this list.
		m_alertsList.addMouseListener(this);
		JScrollPane scroll = new JScrollPane(m_alertsList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroll.setBorder(null);
		final JPanel graphTagPane = new JPanel();
		graphTagPane.setLayout(new BorderLayout());
		
		//Launch a thread to create the tags panel after a short delay
		Thread thread = new Thread()
		{
			public void run()
			{
				try{Thread.sleep(1500);}catch(InterruptedException ie){this.interrupt();}
				graphTagPane.add(createTagsPanel(), BorderLayout.NORTH);
			}
		};
		thread.start();
		//This is the Phonescout document area (the place where nodes go).
		graphTagPane.add(m_viewPane, BorderLayout.CENTER);
		
		//Configure the two areas on the left side of the viewer
		m_alertsPane.add(scroll, BorderLayout.CENTER);
		m_alertsPane.add(m_findNewAlerts, BorderLayout.SOUTH);
		m_leftSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
		// "top", "bottom", "left" and "right" are the constraint strings JSplitPane accepts for
		// its two sides.
		m_leftSplit.add(m_overviewPane, "top");
		m_leftSplit.add(m_alertsPane,"bottom");

		//Configure the left and right sides of the graph viewer
		m_mainSplit.add(m_leftSplit,"left");
		m_mainSplit.add(graphTagPane,"right");

		//Set borders and dividers of the split panes.
		m_leftSplit.setBorder(null);
		// The left split puts the overview above the alerts pane. The main split puts that column
		// beside the graph and tags area. Both dividers are 5 px wide.
		m_leftSplit.setDividerSize(5);
		// Divider locations are in pixels: the overview gets the first 450 px of height, and the
		// left column gets 200 px of width.
		m_leftSplit.setDividerLocation(450);
		m_mainSplit.setBorder(null);
		m_mainSplit.setDividerSize(5);
		m_mainSplit.setDividerLocation(200);

		//Construct a label for the graph title on the top pane.
		String graphName = m_graph.getName();
		// Long graph names are cut to fit the toolbar. A 50-character name becomes its first 40
		// characters plus "...", 43 characters in all. A name of exactly 40 characters is left as
		// is, and a null name is passed through unchanged.
		if (null != graphName && graphName.length() > 40){
			graphName = graphName.substring(0, 40) + "...";
		}
		JLabel graphLabel = new JLabel(graphName);
		// The title is bold and 8 points larger than the label's default font; for example, 12 pt
		// becomes 20 pt.
		graphLabel.setFont(graphLabel.getFont().deriveFont(Font.BOLD, graphLabel.getFont().getSize() + 8));
		this.setBackground(Color.LIGHT_GRAY);
		
		//Layout button.
		m_layout = new JButton("Layout Graph",new ImageIcon(UIDefines.IMG_PHONESCOUT_LAYOUT));
		m_layout.setOpaque(false);
		m_layout.setFocusPainted(false);
		m_layout.addActionListener(this);
		//Reload button.
		m_reload = new JButton("Reload Graph",new ImageIcon(UIDefines.IMG_PHONESCOUT_RELOAD));
		m_reload.setOpaque(false);
		m_reload.setFocusPainted(false);
		m_reload.addActionListener(this);
		//Updater GO icon to be used with state management.
		m_indicator = new JLabel();
		// The indicator starts in the GO state before any state change is reported.
		m_indicator.setIcon(Defines.ICON_GO);
		//Cleanup Graph button.
		m_cleanup = new JButton("Clean Up Graph",new ImageIcon(UIDefines.IMG_PHONESCOUT_CLEANUP));
		m_cleanup.setOpaque(false);
		m_cleanup.setFocusPainted(false);
		m_cleanup.addActionListener(this);
		//Configure the top Graph Viewer details panel.
		GradientToolbar topPanel = new GradientToolbar(0, 0, SystemColor.control, 0, 30, SystemColor.controlShadow);
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
		// The matte border draws a 1 px line along the bottom edge only. The empty border adds 4
		// px of padding on the left and right.
		topPanel.setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, SystemColor.controlDkShadow),
													new EmptyBorder(0, 4, 0, 4)));
		topPanel.add(graphLabel);
		// The glue takes up the spare width. This keeps the title on the left and pushes the
		// buttons and indicator to the right edge.
		topPanel.add(Box.createHorizontalGlue());
		topPanel.add(Box.createHorizontalStrut(4));
		
		//add graph viewer action buttons here
		topPanel.add(m_layout);
		topPanel.addSeparator();
		topPanel.add(m_reload);
		topPanel.addSeparator();
		topPanel.add(m_cleanup);

		topPanel.add(Box.createHorizontalStrut(4));
		topPanel.add(m_indicator);
		
		//Add the Controls
		this.add(topPanel,BorderLayout.NORTH);
		this.add(m_mainSplit,BorderLayout.CENTER); 
	}
}
