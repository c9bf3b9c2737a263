package com.mc.phonescout.adminconsole.graphviewer;
import com.mc.common.Log;
import com.mc.common.phonescout.GraphListener;
import com.mc.common.resource.Messages;
import com.mc.net.callback.INetMessageEvent;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphNode;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoLinkLabel;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoOverview;
import com.nwoods.jgo.JGoSelection;
import com.nwoods.jgo.JGoViewEvent;
import com.nwoods.jgo.JGoViewListener;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Panel that shows one Graph in a JGo view and turns view events (selection, clicks, moves) into
 * edits on the graph model and into context menus.
 */
public class GraphViewer extends JPanel implements JGoDocumentListener, MouseListener, JGoViewListener, KeyListener, ActionListener, MouseWheelListener, INetMessageEvent, GraphListener, PhoneScoutStateListener, PhoneScoutLinkListener {

	JGoOverview m_overviewPane = new JGoOverview();

	/**
	 * Starts as an unstarted thread, so isAlive() is false and the view stays editable until a
	 * running layout thread is stored here.
	 */
	Thread m_layoutThread = new Thread();

	// Background menu
	JPopupMenu m_backgroundMenu = new JPopupMenu();

	// Node menu
	JPopupMenu m_nodeMenu = new JPopupMenu();

	// Link menu
	JPopupMenu m_linkMenu = new JPopupMenu();

	// Menu items
	JMenuItem m_newNodeItem = new JMenuItem();
	JMenuItem m_newNodesItem = new JMenuItem();
	JMenuItem m_newListNodesItem = new JMenuItem();
	JMenuItem m_newNodeGridItem = new JMenuItem();
	JMenuItem m_distributeLinkItem = new JMenuItem();
	JMenuItem m_editGroupTagsItem = new JMenuItem();
	JMenuItem m_editSubGroupTagsItem = new JMenuItem();
	JMenuItem m_pasteNodesItem = new JMenuItem();

	JMenuItem m_promoteNodeItem = new JMenuItem();
	JMenuItem m_demoteNodeItem = new JMenuItem();
	JMenuItem m_setNodeAsRootItem = new JMenuItem();
	JMenuItem m_setNodeAsOverlayNode = new JMenuItem();
	JMenuItem m_setNodeAsNotOverlayNode = new JMenuItem();
	JMenuItem m_setNodeAsEndpointNode = new JMenuItem();
	JMenuItem m_setNodeAsNotEndpointNode = new JMenuItem();
	JMenuItem m_setTutorialOnlyItem = new JMenuItem();
	JMenuItem m_unsetTutorialOnlyItem = new JMenuItem();

	JMenuItem m_startScoutModeItem = new JMenuItem();
	JMenuItem m_startCameraModeItem = new JMenuItem();
	JMenuItem m_stopCameraModeItem = new JMenuItem();
	JMenuItem m_stopScoutModeItem = new JMenuItem();
	JMenuItem m_configureScoutModeItem = new JMenuItem();

	JMenuItem m_startAutoScoutItem = new JMenuItem();
	JMenuItem m_stopAutoScoutItem = new JMenuItem();
	JMenuItem m_configureAutoScoutModeItem = new JMenuItem();

	Graph m_graph;
	PanelParent m_parent;

	// Graph object popup dialog
	GraphObjectDialog m_objectEditor;

	// Merge dialog
	MergeDialog m_mergeEditor;

	// Import links
	ImportLinks m_importLinks;

	// Create link
	CreateLinkDialog m_linkEditor;

	// Select Link
	SelectLinkDialog m_linkSelector;

	//Image find & replace
	ImageFindReplaceDialog m_imageFindReplaceEditor;

	//Link editor dialogs
	final Set<LinkEditorDialog> m_linkEditorDialogs = Collections.synchronizedSet(new HashSet<LinkEditorDialog>());

	/**
	 * A counter rather than a flag, so suppressing calls can nest; events are handled again only
	 * when it is back to 0.
	 */
	int m_ignoreViewChanges = 0;

	// Mouse down settings
	boolean m_dblClick = false;
	/**
	 * Panel coordinates of the last right click that opened a menu, e.g. view point (40,30) with
	 * view location (100,20) gives (140,50).
	 */
	Point m_rightClickPoint = new Point(0, 0);

	/**
	 * Maps each link drawn in the view to its model link; link clicks look up the model link here.
	 */
	HashMap<JGoLink, GraphLink> m_linkMap = new HashMap<JGoLink, GraphLink>();

	HashSet<GraphNode> m_copiedNodes = new HashSet<GraphNode>();

	JGoLabeledLink m_lastCreatedJGoLink;
	GraphLink m_lastCreatedGraphLink;

	GraphNode m_selectedNode;
	/**
	 * Holds the multi-selection only while more than one node is selected; null otherwise.
	 */
	List<GraphNode> m_selectedNodes;

	PhoneScoutStateManager m_virtualPlaybackMgr;

	/**
	 * Handles all view events.
	 */
	public void viewChanged(JGoViewEvent e) {

		// Ignore view changes while they are suppressed
		if (m_ignoreViewChanges > 0) {
			return;
		}

		// not editable if layout processing
		if (m_layoutThread.isAlive()) {
			return;
		}

		JGoSelection selection;
		// Cases 23 (overview rectangle only) and 25 break out of the switch into the double-click
		// zoom code below; every other case returns.
		switch (e.getHint()) {
		case 20: // object added to the selection
			if (e.getJGoObject() instanceof Node) {
				((Node) e.getJGoObject()).setDrawImage(true);
				((Node) e.getJGoObject()).loadImage();
			}

			List<GraphNode> selectedNodes = getSelectedNodes();
			// A single selected node does not replace the stored multi-selection; single clicks
			// clear it instead.
			if (selectedNodes.size() > 1) {
				m_selectedNodes = selectedNodes;
			}
			if (e.getJGoObject() instanceof Node && e.getJGoObject() == m_viewPane.getSelection().getPrimarySelection()) {
				// While scout mode runs on a locked primary device, the graph is read-only: the
				// selection is cleared and no further handling happens.
				if (m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsLockedPrimary()) {
					boolean isScoutMode = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsPhoneScoutEnabled();
					if (isScoutMode) {
						m_viewPane.getSelection().clearSelection();
						return;
					}
				}

				Node node = (Node) e.getJGoObject();
				m_selectedNode = node.getGraphNode();

				// Playback state is reset and then moved to the newly selected node.
				if (m_virtualPlaybackMgr != null) {
					m_virtualPlaybackMgr.clearState();
					m_virtualPlaybackMgr.setCurrentState(m_selectedNode, false);
				}

				if (m_mergeEditor != null && node.getGraphNode() != null) {
					m_mergeEditor.setNodeID(node.getGraphNode().getID());
				}
				if (m_importLinks != null && node.getGraphNode() != null) {
					m_importLinks.setNodeID(node.getGraphNode().getID());
				}
				if (m_linkEditor != null && node.getGraphNode() != null) {
					m_linkEditor.setDestinationNodeID(node.getGraphNode().getID());
				}
				if (m_imageFindReplaceEditor != null && node.getGraphNode() != null) {
					m_imageFindReplaceEditor.setSelectedNode(node.getGraphNode());
				}

				// Open link editors take the selected node as their destination.
				for (LinkEditorDialog dialog : m_linkEditorDialogs) {
					dialog.setDestinationNode(node.getGraphNode().getID());
				}
			} else if (e.getJGoObject() instanceof JGoLabeledLink && e.getJGoObject() == m_viewPane.getSelection().getPrimarySelection()) {
				if (m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsLockedPrimary()) {
					boolean isScoutMode = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsPhoneScoutEnabled();
					if (isScoutMode) {
						m_viewPane.getSelection().clearSelection();
						return;
					}
				}
			}
			updateTagBar();
			return;
		case 21: // object removed from the selection
			if (e.getJGoObject() instanceof Node) {
				if (m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsLockedPrimary()) {
					boolean isScoutMode = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsPhoneScoutEnabled();
					if (isScoutMode) {
						m_viewPane.getSelection().clearSelection();
						return;
					}
				}

				Node node = (Node) e.getJGoObject();
				// Deselected nodes are dropped from the multi-selection, and an emptied list
				// becomes null again.
				if (m_selectedNodes != null && m_selectedNodes.contains(node.getGraphNode())) {
					m_selectedNodes.remove(node.getGraphNode());
					if (m_selectedNodes.isEmpty()) {
						m_selectedNodes = null;
					}
				}
			}
			updateTagBar();
			return;
		case 22: // click on an object
			if (e.getJGoObject() instanceof Node) {
				if (m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsLockedPrimary()) {
					boolean isScoutMode = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsPhoneScoutEnabled();
					if (isScoutMode) {
						JOptionPane.showMessageDialog(this, Messages.MSG_COMPONENT_GRAPH_IS_LOCKED_WHILE_IN_SCOUT_MODE__PLEASE_STOP_SCOUT_MODE_BEFORE_INTERACTING_WITH_THE_G);
						m_viewPane.getSelection().clearSelection();
						return;
					}
				}

				Node node = (Node) e.getJGoObject();

				// A right click is ignored while m_dblClick is set, so the second click of a
				// double click opens no menu.
				if (((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) && m_dblClick == false) {
					// Right click: show the node menu
					m_viewPane.selectObject(node);

					// Only a node that is root of no graph, in a graph with no parent, can be made
					// root.
					if (node.getGraphNode().getRootGraphs().length <= 0 && m_graph.getParentGraph() == null) {
						m_setNodeAsRootItem.setEnabled(true);
					} else {
						m_setNodeAsRootItem.setEnabled(false);
					}
					// Promotion needs a parent graph and a node that belongs directly to this
					// graph.
					m_promoteNodeItem.setEnabled(m_graph.getParentGraph() != null && node.getGraphNode().getGraph() == m_graph);

					m_demoteNodeItem.setEnabled(belongsToAncestor(node.getGraphNode()));

					// Exactly one item of each set/unset pair is visible, matching the node's
					// current flag.
					if (node.getGraphNode().getIsOverlay()) {
						m_setNodeAsOverlayNode.setVisible(false);
						m_setNodeAsNotOverlayNode.setVisible(true);
					} else {
						m_setNodeAsOverlayNode.setVisible(true);
						m_setNodeAsNotOverlayNode.setVisible(false);
					}

					if (node.getGraphNode().getIsEndpoint()) {
						m_setNodeAsEndpointNode.setVisible(false);
						m_setNodeAsNotEndpointNode.setVisible(true);
					} else {
						m_setNodeAsEndpointNode.setVisible(true);
						m_setNodeAsNotEndpointNode.setVisible(false);
					}

					m_nodeMenu.show(this, e.getPointViewCoords().x + getViewLocation().x, e.getPointViewCoords().y + getViewLocation().y);
					m_rightClickPoint = new Point(e.getPointViewCoords().x + getViewLocation().x, e.getPointViewCoords().y + getViewLocation().y);
				} else {
					m_selectedNode = node.getGraphNode();
					m_selectedNodes = null;
					m_viewPane.selectObject(node);
				}
			} else if (e.getJGoObject() instanceof JGoLabeledLink) {
				if (m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsLockedPrimary()) {
					boolean isScoutMode = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsPhoneScoutEnabled();
					if (isScoutMode) {
						JOptionPane.showMessageDialog(this, Messages.MSG_COMPONENT_GRAPH_IS_LOCKED_WHILE_IN_SCOUT_MODE__PLEASE_STOP_SCOUT_MODE_BEFORE_INTERACTING_WITH_THE_G_2);
						m_viewPane.getSelection().clearSelection();
						return;
					}
				}

				JGoLabeledLink link = (JGoLabeledLink) e.getJGoObject();

				m_viewPane.selectObject(link);
				GraphLink graphLink = m_linkMap.get(link);

				if (((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) && m_dblClick == false) {

					// Exactly one of the tutorial-only items is enabled, matching the link's
					// current flag.
					if (graphLink.getIsTutorialOnly()) {
						m_setTutorialOnlyItem.setEnabled(!true);
						m_unsetTutorialOnlyItem.setEnabled(true);
					} else {
						m_setTutorialOnlyItem.setEnabled(true);
						m_unsetTutorialOnlyItem.setEnabled(!true);
					}

					// Right click: show the link menu
					m_linkMenu.show(this, e.getPointViewCoords().x + m_viewPane.getLocation().x, e.getPointViewCoords().y + m_viewPane.getLocation().y);
					m_rightClickPoint = new Point(e.getPointViewCoords().x + m_viewPane.getLocation().x, e.getPointViewCoords().y + m_viewPane.getLocation().y);
				}
			}
			return;
		case 23: // double click on an object
			{
				JGoObject obj = e.getJGoObject().getTopLevelObject();

				// Open Dialogs on double click

				// Figure out location to show at
				Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x, m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

				if (obj instanceof Node) {
					Node node = (Node) obj;
					if (node.getGraphNode() != null) {
						// Any open editor is disposed first, so only one object editor exists at a
						// time.
						if (m_objectEditor != null) {
							m_objectEditor.dispose();
						}
						m_objectEditor = new GraphObjectDialog(node.getGraphNode(), node, clickPoint);
					}
					return;
				} else if (obj instanceof JGoLabeledLink || obj instanceof JGoLinkLabel) {
					JGoLabeledLink link = null;
					// A double click on a link's label opens the dialog for the link that owns it.
					if (obj instanceof JGoLinkLabel) {
						link = ((JGoLinkLabel) obj).getLabeledLink();
					} else {
						link = (JGoLabeledLink) obj;
					}
					if (m_linkSelector != null) {
						m_linkSelector.dispose();
					}
					m_linkSelector = new SelectLinkDialog(link, clickPoint);
					return;
				} else if (obj != m_overviewPane.getOverviewRect()) {
					JOptionPane.showMessageDialog(null, obj.getClass().getName());
					return;
				}
				// Double click on the overview rectangle zooms like a background double click
				break;
			}
		case 24: // click on the background
			if (((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) && !m_dblClick) {

				// see if we are a phonescout graph
				if (m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsLockedPrimary()) {
					boolean isScoutMode = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsPhoneScoutEnabled();
					boolean isAutoScoutMode = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsAutoScoutEnabled();
					boolean isCameraMode = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsScoutInCameraMode();
					m_startScoutModeItem.setEnabled(!isScoutMode);
					m_startCameraModeItem.setEnabled(isScoutMode && !isCameraMode);
					m_stopCameraModeItem.setEnabled(isScoutMode && isCameraMode);
					m_stopScoutModeItem.setEnabled(isScoutMode);
					m_startAutoScoutItem.setEnabled(!isAutoScoutMode);
					m_stopAutoScoutItem.setEnabled(isAutoScoutMode);
					m_configureScoutModeItem.setEnabled(!isScoutMode);
					m_configureAutoScoutModeItem.setEnabled(!isScoutMode);
					// Paste is offered only when nodes were copied.
					m_pasteNodesItem.setEnabled(!isScoutMode && !m_copiedNodes.isEmpty());
					m_newNodeItem.setEnabled(!isScoutMode);
					m_newNodesItem.setEnabled(!isScoutMode);
					m_newListNodesItem.setEnabled(!isScoutMode);
					m_newNodeGridItem.setEnabled(!isScoutMode);
					m_distributeLinkItem.setEnabled(!isScoutMode);
					m_editGroupTagsItem.setEnabled(!isScoutMode);
					m_editSubGroupTagsItem.setEnabled(!isScoutMode);
					m_setNodeAsRootItem.setEnabled(!isScoutMode);
				} else {
					m_startScoutModeItem.setEnabled(false);
					m_startCameraModeItem.setEnabled(false);
					m_stopCameraModeItem.setEnabled(false);
					m_stopScoutModeItem.setEnabled(false);
					m_startAutoScoutItem.setEnabled(false);
					m_stopAutoScoutItem.setEnabled(false);
					m_configureScoutModeItem.setEnabled(true);
					m_configureAutoScoutModeItem.setEnabled(true);
					m_pasteNodesItem.setEnabled(!m_copiedNodes.isEmpty());
					m_newNodeItem.setEnabled(true);
					m_newNodesItem.setEnabled(true);
					m_newListNodesItem.setEnabled(true);
					m_newNodeGridItem.setEnabled(true);
					m_distributeLinkItem.setEnabled(true);
					m_editGroupTagsItem.setEnabled(true);
					m_editSubGroupTagsItem.setEnabled(true);
					m_setNodeAsRootItem.setEnabled(true);
				}

				// Show the menu after a short delay unless a double click follows
				final JGoViewEvent event = e;
				// The menu waits 150 ms; if a double click sets m_dblClick in the meantime, it is
				// never shown.
				Thread rightClick = new Thread() {
					@Override
					public void run() {
						try {
							sleep(150);
						} catch (InterruptedException e1) {
							// An interrupted wait only logs and still goes on to show the menu.
							Log.error(e1);
						}

						if (m_dblClick) {
							return;
						}

						m_backgroundMenu.show(GraphViewer.this, event.getPointViewCoords().x + getViewLocation().x, event.getPointViewCoords().y + getViewLocation().y);
						m_rightClickPoint = new Point(event.getPointViewCoords().x + getViewLocation().x, event.getPointViewCoords().y + getViewLocation().y);
					}
				};
				rightClick.start();
				return;
			}
			// A left click on the background hides any background menu still open.
			m_backgroundMenu.setVisible(false);
			return;
		case 25: // double click on the background
			break;
		case 26: // selected objects moved
			selection = m_viewPane.getSelection();

			JGoListPosition pos = selection.getFirstObjectPos();
			// The walk ends when the position yields no object.
			while (selection.getObjectAtPos(pos) != null) {
				Object o = selection.getObjectAtPos(pos);
				if (o instanceof Node) {
					Node n = (Node) o;
					GraphNode gn = n.getGraphNode();
					if (gn != null) {
						// Each node is saved in its own transaction; a failure rolls back that
						// node only, and the loop moves on to the rest.
						try {
							gn.getDataAccess().beginTransaction("move graph node"); //$NON-NLS-1$
							gn.setLayoutX((int) n.getLocation().getX());
							gn.setLayoutY((int) n.getLocation().getY());
							// Stored layout coordinates are clamped to 0 or more, even when the
							// node sits at a negative view position.
							if (gn.getLayoutX() < 0) {
								gn.setLayoutX(0);
							}
							if (gn.getLayoutY() < 0) {
								gn.setLayoutY(0);
							}
							gn.getDataAccess().commit();
						} catch (Exception ex) {
							gn.getDataAccess().rollback();
							Log.error(ex);
						}
					}
				}
				pos = selection.getNextObjectPos(pos);
			}
			return;
		case 31: // open the editor for the last created link
			// Both halves of the last created link are needed to open its editor.
			if (m_lastCreatedGraphLink != null && m_lastCreatedJGoLink != null) {
				if (m_objectEditor != null) {
					m_objectEditor.dispose();
				}
				m_objectEditor = new GraphObjectDialog(m_lastCreatedGraphLink, m_lastCreatedJGoLink, m_viewPane.getLocationOnScreen());
			}
			return;
		default:
			return;
		}

		// Double click: zoom out with the right button, zoom in otherwise
		m_dblClick = true;
		if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
			zoomOut();
		} else {
			zoomIn();
		}
		Thread resetDblClick = new Thread() {
			@Override
			public void run() {
				try {
					sleep(150);
				} catch (InterruptedException e1) {
					Log.error(e1);
				}
				// Cleared by a timer rather than by the next event, so a single click after the
				// window opens menus normally again.
				m_dblClick = false;
			}
		};
		resetDblClick.start();
	}

}
