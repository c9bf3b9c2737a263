package com.mc.phonescout.adminconsole.graphviewer;
import com.mc.common.Log;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.phonescout.Defines;
import com.mc.common.phonescout.GraphListener;
import com.mc.common.resource.Messages;
import com.mc.net.callback.INetMessageEvent;
import com.mc.netobjects.PhoneScoutAutoStart;
import com.mc.netobjects.PhoneScoutAutoStop;
import com.mc.netobjects.PhoneScoutStart;
import com.mc.netobjects.PhoneScoutStop;
import com.mc.netobjects.PhoneScoutToggleCameraMode;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphAlert;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.GraphTag;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoViewListener;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * Graph editor panel for one Graph. It routes menu and button actions, JGo document and view
 * events, network messages and scout state changes through a single component.
 */
public class GraphViewer extends JPanel implements JGoDocumentListener, MouseListener, JGoViewListener, KeyListener, ActionListener, MouseWheelListener, INetMessageEvent, GraphListener, PhoneScoutStateListener, PhoneScoutLinkListener
{
	JButton m_layout;
	JButton m_reload;
	JButton m_cleanup;
	JButton m_findNewAlerts;
	JLabel m_indicator;

	/**
	 * Starts as an unstarted thread, so isAlive() is false until a layout runs and actionPerformed
	 * needs no null check.
	 */
	Thread m_layoutThread = new Thread();
	JList m_alertsList = new JList();

	JMenuItem m_copyItem = new JMenuItem();
	JMenuItem m_cutItem = new JMenuItem();
	JMenuItem m_pasteItem = new JMenuItem();
	JMenuItem m_undoItem = new JMenuItem();
	JMenuItem m_redoItem = new JMenuItem();
	JMenuItem m_layoutItem = new JMenuItem();
	JMenuItem m_findObjectItem = new JMenuItem();
	JMenuItem m_newNodeItem = new JMenuItem();
	JMenuItem m_newNodesItem = new JMenuItem();
	JMenuItem m_newListNodesItem = new JMenuItem();
	JMenuItem m_newNodeGridItem = new JMenuItem();
	JMenuItem m_distributeLinkItem = new JMenuItem();
	JMenuItem m_editLinksItem = new JMenuItem();
	JMenuItem m_reviewTouchscreenLinksItem = new JMenuItem();
	JMenuItem m_reviewDynamicLinksItem = new JMenuItem();
	JMenuItem m_reviewTimeoutLinksItem = new JMenuItem();
	JMenuItem m_reviewTimeoutLinksItem2 = new JMenuItem();
	JMenuItem m_editGroupTagsItem = new JMenuItem();
	JMenuItem m_editSubGroupTagsItem = new JMenuItem();
	JMenuItem m_findReplaceImagesItem = new JMenuItem();
	JMenuItem m_findReplaceNodeImagesItem = new JMenuItem();
	JMenuItem m_findReplaceNodesImagesItem = new JMenuItem();
	JMenuItem m_findEndpointNodes = new JMenuItem();
	JMenuItem m_zoomInItem = new JMenuItem();
	JMenuItem m_zoomOutItem = new JMenuItem();
	JMenuItem m_copyNodesItem = new JMenuItem();
	JMenuItem m_pasteNodesItem = new JMenuItem();
	JMenuItem m_promoteNodeItem = new JMenuItem();
	JMenuItem m_promoteNodesItem = new JMenuItem();
	JMenuItem m_demoteNodeItem = new JMenuItem();
	JMenuItem m_demoteNodesItem = new JMenuItem();
	JMenuItem m_setNodeAsRootItem = new JMenuItem();
	JMenuItem m_setNodeAsOverlayNode = new JMenuItem();
	JMenuItem m_setNodeAsNotOverlayNode = new JMenuItem();
	JMenuItem m_setNodesAsOverlayNodes = new JMenuItem();
	JMenuItem m_setNodesAsNotOverlayNodes = new JMenuItem();
	JMenuItem m_setNodeAsEndpointNode = new JMenuItem();
	JMenuItem m_setNodeAsNotEndpointNode = new JMenuItem();
	JMenuItem m_setNodesAsEndpointNodes = new JMenuItem();
	JMenuItem m_setNodesAsNotEndpointNodes = new JMenuItem();
	JMenuItem m_mergeNodeItem = new JMenuItem();
	JMenuItem m_importLinksItem = new JMenuItem();
	JMenuItem m_importLinksMultiItem = new JMenuItem();
	JMenuItem m_importMediaItem = new JMenuItem();
	JMenuItem m_exportMediaItem = new JMenuItem();
	JMenuItem m_createLinkItem = new JMenuItem();
	JMenuItem m_createMultiLinkItem = new JMenuItem();
	JMenuItem m_setTutorialOnlyItem = new JMenuItem();
	JMenuItem m_unsetTutorialOnlyItem = new JMenuItem();
	JMenuItem m_selectLinkItem = new JMenuItem();

	JMenuItem m_startScoutModeItem = new JMenuItem();
	JMenuItem m_startCameraModeItem = new JMenuItem();
	JMenuItem m_stopCameraModeItem = new JMenuItem();
	JMenuItem m_stopScoutModeItem = new JMenuItem();
	JMenuItem m_configureScoutModeItem = new JMenuItem();

	JMenuItem m_startAutoScoutItem = new JMenuItem();
	JMenuItem m_stopAutoScoutItem = new JMenuItem();
	JMenuItem m_configureAutoScoutModeItem = new JMenuItem();

	JMenuItem m_deleteAlertsItem = new JMenuItem();
	JMenuItem m_deleteObjectsItem = new JMenuItem();
	JComboBox m_stickyGroupTagBox = new JComboBox();
	JComboBox m_stickySubGroupTagBox = new JComboBox();

	// sub-components
	Graph m_graph;
	PanelParent m_parent;
	TagEditorDialog m_tagEditor;
	GraphObjectDialog m_objectEditor;
	MergeDialog m_mergeEditor;
	ImportLinks m_importLinks;
	DistributeLinkDialog m_distributeEditor;
	CreateLinkDialog m_linkEditor;
	CreateListNodesDialog m_createListNodesDialog;

	/**
	 * Dispatches on the identity of the event source. The first matching branch wins. Most dialog
	 * branches dispose the previous instance before opening a new one, so only one of each kind
	 * stays open.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// don't honor button presses if the layout thread is alive
		if (m_layoutThread.isAlive())
			return;

		// copy action
		if (e.getSource() == m_copyItem)
			m_viewPane.copy();

		// cut action
		else if (e.getSource() == m_cutItem)
			m_viewPane.cut();

		// paste action
		else if (e.getSource() == m_pasteItem)
			m_viewPane.paste();

		// undo action
		else if (e.getSource() == m_undoItem)
			m_viewPane.getDocument().undo();

		// redo action
		else if (e.getSource() == m_redoItem)
			m_viewPane.getDocument().redo();

		// zoom in action
		else if (e.getSource() == m_zoomInItem)
			zoomIn();

		// zoom out action
		else if (e.getSource() == m_zoomOutItem)
			zoomOut();

		// clean up action
		else if (e.getSource() == m_cleanup)
		{
			// Cleanup runs off the event thread because verifyCleanup blocks while it polls for
			// the user's answer. Blocking the event thread would freeze the dialog it is waiting
			// on.
			new Thread()
			{
				public void run()
				{
					PhoneScoutUtils.cleanUpGraph(m_graph,new PhoneScoutUtils.ICleanupManager()
					{
						private boolean m_showWarning = true;

						// returns 1 to clean up the object, 2 to skip it, 3 to cancel
						public int verifyCleanup(Object o,String msg)
						{
							// Any path that sets no other value returns 2, which skips the object.
							int retVal = 2;
							if (m_showWarning)
							{
								// get the location
								if (m_objectEditor != null)
									m_objectEditor.dispose();
								Point point = m_viewPane.getLocationOnScreen();
								if (o instanceof GraphNode)
								{
									// The view node is looked up by its model node and selected
									// and scrolled into view so the user sees what is being
									// cleaned up.
									Node node = m_nodeMap.get((GraphNode)o);
									m_viewPane.selectObject(node);
									m_viewPane.scrollRectToVisible(node.getBoundingRect());
									m_objectEditor = new GraphObjectDialog((GraphNode)o,(Node)node,point);
								}
								else if (o instanceof GraphLink)
								{
									GraphLink link = ((GraphLink)o);
									JGoLabeledLink foundLink = null;
									GraphNode g = link.getSourceGraphNode();
									Node n = m_nodeMap.get(g);
									// A link has no direct view lookup here, so the ports of its
									// source node are walked. The view link whose mapped model
									// link is this same instance is used.
									for (JGoListPosition p = n.getPort().getFirstLinkPos(); p != null;p = n.getPort().getNextLinkPos(p))
									{
										JGoLink jgoLink = (JGoLink)n.getPort().getLinkAtPos(p);
										if (m_linkMap.get(jgoLink) == link)
										{
											foundLink = (JGoLabeledLink)jgoLink;
											break;
										}
									}
									// If no view link matches, no editor opens and the warning is
									// placed at the pane's origin.
									if (foundLink != null)
									{
										m_viewPane.selectObject(foundLink);
										m_viewPane.scrollRectToVisible(foundLink.getBoundingRect());
										m_objectEditor = new GraphObjectDialog((GraphLink)o,(JGoLabeledLink)foundLink,point);
									}
								}

								String[] options = {"Yes","No","Cancel","Cleanup All Without Warning"};
								int choice = JOptionPane.CANCEL_OPTION;
								// The dialog is built by hand so it can be non-modal. The listener
								// hides the pane once a value is chosen, which ends the polling
								// loop.
								final JOptionPane option = new JOptionPane();
								option.setMessage(msg);
								option.setMessageType(JOptionPane.WARNING_MESSAGE);
								option.setOptions(options);
								option.addPropertyChangeListener(new PropertyChangeListener()
								{
									public void propertyChange(PropertyChangeEvent e)
									{
										if (JOptionPane.VALUE_PROPERTY.equals(e.getPropertyName()))
											option.setVisible(false);
									}
								});
								JDialog dialog = option.createDialog(m_parent.getRootPane(),"Cleanup Objects");
								// Shifts the warning right by the editor's width so the two
								// dialogs sit side by side. Example: pane at (40,60) with a
								// 300-wide editor puts the warning at (340,60).
								point.translate(m_objectEditor != null ? m_objectEditor.getWidth() : 0,0);
								dialog.setLocation(point);
								dialog.setModal(false);
								dialog.setVisible(true);
								// Polls every 500 ms on this worker thread until the listener
								// hides the pane.
								while (option.isVisible())
								{
									try
									{
										Thread.sleep(500);
									}
									catch (InterruptedException ignore)
									{
										// Restores the interrupt flag instead of swallowing it.
										Thread.currentThread().interrupt();
									}
								}
								// getValue() returns the chosen element of options itself, so
								// identity comparison finds its index. Closing the window matches
								// no option, so choice stays CANCEL_OPTION (2), the same index as
								// "Cancel", and the object cleanup is cancelled.
								for (int i = 0;i < options.length;i++)
								{
									if (options[i] == option.getValue())
										choice = i;
								}

								// "Cleanup All Without Warning" turns prompting off for the rest
								// of this cleanup run. Later objects take the else branch and
								// return 1 at once.
								if (choice == 3)
									m_showWarning = false;

								// Maps the button index to the callback's codes: Yes and Cleanup
								// All give 1, Cancel gives 3, No gives 2.
								if (choice == 0 || choice == 3)
									retVal = 1;
								else if (choice == 2)
									retVal = 3;
								else
									retVal = 2;
							}
							else
								retVal = 1;

							// The editor for this object is closed once the decision is made.
							if (m_objectEditor != null)
								m_objectEditor.dispose();
							return retVal;
						}
					});
				}
			}.start();
		}

		// reload action
		else if (e.getSource() == m_reload)
			loadGraph(true);

		// layout action
		else if (e.getSource() == m_layout)
			performLayout();

		// find alert action
		else if (e.getSource() == m_findNewAlerts)
		{
			// Removes every entry currently in the list, then re-adds only the alerts the graph
			// still holds.
			Collection c = new HashSet();
			ListModel model = m_alertsList.getModel();

			for (int i = 0;i < model.getSize();i++)
				c.add(model.getElementAt(i));

			removeAlerts(c);
			for (Object object : m_graph.getGraphAlerts())
				addAlert((GraphAlert)object);

			// Alert generation runs off the event thread; this branch does not add its results to
			// the list.
			new Thread()
			{
				public void run()
				{
					PhoneScoutUtils.generateAlerts(m_graph);
				}
			}.start();
		}

		// delete alerts
		else if (e.getSource() == m_deleteAlertsItem)
		{
			// The selection is copied before any deletion so later list changes do not affect the
			// loop.
			Vector selection = new Vector(Arrays.asList(m_alertsList.getSelectedValues()));
			try
			{
				// All selected alerts are deleted in one transaction; any failure rolls back the
				// whole batch.
				m_graph.getDataAccess().beginTransaction("delete alerts");
				for (Object o : selection)
				{
					if (o instanceof GraphAlert)
						 ((GraphAlert)o).delete();
				}
				m_graph.getDataAccess().commit();
			}
			catch (Exception ex)
			{
				m_graph.getDataAccess().rollback();
				Log.error(ex);
			}

			// Runs after commit or rollback alike, so the entries leave the list either way.
			removeAlerts(selection);
		}

		// delete objects
		else if (e.getSource() == m_deleteObjectsItem)
		{
			// Snapshot of the selection, taken before the confirmation dialog.
			Vector selection = new Vector(Arrays.asList(m_alertsList.getSelectedValues()));
			int response = JOptionPane.showConfirmDialog(GraphViewer.this,Messages.MSG_COMPONENT_ARE_YOU_SURE_YOU_WANT_TO_DELETE_THESE_OBJECTS__THIS_OPERATION_CANNOT_BE_UNDONE,Messages.MSG_COMPONENT_DELETE_OBJECTS,JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE);

			if (response == JOptionPane.OK_OPTION)
			{
				new Thread()
				{
					public void run()
					{
						// The monitor's maximum is the number of selected entries. Skipped alerts
						// and non-alert entries never advance it, so it can close before reaching
						// the maximum.
						ProgressMonitor monitor = new ProgressMonitor(GraphViewer.this,Messages.MSG_COMPONENT_DELETE_OBJECTS_2,"",0,selection.size());

						int progress = 0;
						monitor.setProgress(progress);

						// The counter is raised for the whole bulk delete and lowered after commit
						// or rollback. Because it is a counter, overlapping operations stack.
						m_ignoreDocumentChanges++;
						try
						{
							m_graph.getDataAccess().beginTransaction("delete alert objects");
							GraphAlert alert;
							for (Object o : selection)
							{
								if (o instanceof GraphAlert)
								{
									alert = ((GraphAlert)o);
									DataObject object;
									Class<? extends DataObject> objClass = null;
									// Reason codes are matched as exact strings. Only the three
									// shown are handled, and any other reason just deletes the
									// alert.
									if (alert.getReasonCode().equals("Duplicate outgoing links"))
									{
										if (alert.getDataObjectType().equals(GraphLink.class.getSimpleName()))
											objClass = GraphLink.class;
										object = m_graph.getDataAccess().findObject(objClass,alert.getDataObjectID());
										if (object != null)
											object.delete();
									}
									else if (alert.getReasonCode().equals("Node has no associated media"))
									{
										// The alert records its object type as a simple class
										// name; that name picks the class used for the lookup.
										if (alert.getDataObjectType().equals(GraphNode.class.getSimpleName()))
											objClass = GraphNode.class;
										if (alert.getDataObjectType().equals(GraphLink.class.getSimpleName()))
											objClass = GraphLink.class;
										object = m_graph.getDataAccess().findObject(objClass,alert.getDataObjectID());
										if (object != null)
										{
											if (object instanceof GraphNode)
											{
												GraphNode node = (GraphNode)object;
												// Before a node is deleted, its outgoing and then
												// incoming links are deleted. Any listed alerts
												// about those links are deleted with them.
												for (GraphLink link : PhoneScoutUtils.getSourceGraphLinks(node))
												{
													ListModel listModel = m_alertsList.getModel();
													for (int i = 0;i < listModel.getSize();i++)
													{
														if (listModel.getElementAt(i) instanceof GraphAlert)
														{
															GraphAlert linkAlert = (GraphAlert)listModel.getElementAt(i);
															// An alert matches a link only when its stored type
															// equals the link's runtime simple class name and
															// the IDs are equal.
															if (linkAlert.getDataObjectType().equals(link.getClass().getSimpleName()))
																if (linkAlert.getDataObjectID() == link.getID())
																	linkAlert.delete();
														}
													}
													link.delete();
												}
												for (GraphLink link : PhoneScoutUtils.getDestinationGraphLinks(node))
												{
													ListModel listModel = m_alertsList.getModel();
													for (int i = 0;i < listModel.getSize();i++)
													{
														if (listModel.getElementAt(i) instanceof GraphAlert)
														{
															GraphAlert linkAlert = (GraphAlert)listModel.getElementAt(i);
															if (linkAlert.getDataObjectType().equals(link.getClass().getSimpleName()))
																if (linkAlert.getDataObjectID() == link.getID())
																	linkAlert.delete();
														}
													}
													link.delete();
												}
											}

											// The node or link itself is deleted only after its
											// dependent links and their alerts.
											object.delete();
										}
									}
									else if (alert.getReasonCode().equals("Screen did not settle down"))
										continue;

									// The alert goes after its object, inside the same
									// transaction.
									alert.delete();
									progress++;
									monitor.setProgress(progress);
								}
							}
							m_graph.getDataAccess().commit();
						}
						catch (Exception ex)
						{
							m_graph.getDataAccess().rollback();
							Log.error(ex);
						}
						m_ignoreDocumentChanges--;

						monitor.close();
					}
				}.start();
			}
		}

		// distribute item
		else if (e.getSource() == m_distributeLinkItem)
		{
			if (m_distributeEditor != null)
				m_distributeEditor.dispose();
			m_distributeEditor = new DistributeLinkDialog(m_viewPane.getLocationOnScreen());
		}

		// edit group tags
		else if (e.getSource() == m_editGroupTagsItem)
		{
			if (m_tagEditor != null)
				m_tagEditor.dispose();
			// Level 2 opens the group tag editor; level 3, below, opens the sub-group one. The
			// same codes are used when creating sticky tags for new nodes.
			m_tagEditor = new TagEditorDialog(m_viewPane.getLocationOnScreen(),2);
		}

		// edit sub-group tags
		else if (e.getSource() == m_editSubGroupTagsItem)
		{
			if (m_tagEditor != null)
				m_tagEditor.dispose();
			m_tagEditor = new TagEditorDialog(m_viewPane.getLocationOnScreen(),3);
		}

		// find and replace images
		else if (e.getSource() == m_findReplaceImagesItem)
		{
			if (m_imageFindReplaceEditor != null)
				m_imageFindReplaceEditor.dispose();
			m_imageFindReplaceEditor = new ImageFindReplaceDialog(m_parent.getMainFrame(),m_graph,this,m_viewPane.getLocationOnScreen());
		}

		// find and replace images
		else if (e.getSource() == m_findReplaceNodeImagesItem)
		{
			if (m_imageFindReplaceEditor != null)
				m_imageFindReplaceEditor.dispose();
			List<GraphNode> nodes = new ArrayList<GraphNode>();
			if (m_selectedNode != null)
				nodes.add(m_selectedNode);
			m_imageFindReplaceEditor = new ImageFindReplaceDialog(m_parent.getMainFrame(),nodes,this,m_viewPane.getLocationOnScreen());
			// The selected node is passed as well, even though the list already holds it.
			m_imageFindReplaceEditor.setSelectedNode(m_selectedNode);
		}

		// find and replace images
		else if (e.getSource() == m_findReplaceNodesImagesItem)
		{
			if (m_imageFindReplaceEditor != null)
				m_imageFindReplaceEditor.dispose();
			List<GraphNode> nodes = new ArrayList<GraphNode>();
			// A null selection gives an empty node list rather than no dialog.
			if (m_selectedNodes != null)
				nodes.addAll(m_selectedNodes);
			m_imageFindReplaceEditor = new ImageFindReplaceDialog(m_parent.getMainFrame(),nodes,this,m_viewPane.getLocationOnScreen());
		}

		// Start the mark endpoint wizard
		else if (e.getSource() == m_findEndpointNodes)
		{
			if (m_markEndpointWizard != null)
				m_markEndpointWizard.dispose();
			m_markEndpointWizard = new MarkEndpointWizard(m_parent.getMainFrame(),m_graph,this,m_viewPane.getLocationOnScreen());
		}

		// find objects to add to selection
		else if (e.getSource() == m_findObjectItem)
		{
			// prevent multiple instances of the dialog
			if (m_findDialog != null)
				m_findDialog.dispose();

			// Converts the mouse position inside the main frame to screen coordinates. Example:
			// frame at (100,50) and mouse at (30,40) in it gives (130,90).
			Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

			m_findDialog = new FindObjectDialog(clickPoint);
		}

		// new list nodes creation
		else if (e.getSource() == m_newListNodesItem)
		{
			// set the location
			Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

			// craete the dialog
			if (m_linkEditor != null)
				m_linkEditor.dispose();
			m_createListNodesDialog = new CreateListNodesDialog(clickPoint);
		}

		// new node grid creation
		else if (e.getSource() == m_newNodeGridItem)
		{
			// set the location
			Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

			// craete the dialog
			if (m_linkEditor != null)
				m_linkEditor.dispose();
			m_createNodeGridDialog = new CreateNodeGridDialog(clickPoint);
		}

		// new nodes creation action
		else if (e.getSource() == m_newNodesItem)
		{
			// get the number of nodes to create
			Object response = JOptionPane.showInputDialog(Messages.MSG_COMPONENT_PLEASE_ENTER_THE_NUMBER_OF_NODES,10);
			int numNodes;

			try
			{
				// Cancelling the prompt yields null. parseInt(null) also throws
				// NumberFormatException, so cancel takes the same path as bad input.
				numNodes = Integer.parseInt((String)response);
			}
			catch (NumberFormatException ex)
			{
				// The error message is deferred to a later event-thread turn, and the branch
				// returns at once.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						JOptionPane.showMessageDialog(m_viewPane,Messages.MSG_COMPONENT_INVALID_NUMBER_OF_NODES + response);
					}
				});
				return;
			}

			int imageHeight = 150;

			if (m_graph.getDevice() != null && m_graph.getDevice().getDeviceType() != null)
				imageHeight = m_graph.getDevice().getDeviceType().getScreenHeight();

			new Thread()
			{
				public void run()
				{
					try
					{
						m_graph.getDataAccess().beginTransaction("new nodes");
						// Sticky tags are resolved once and shared by every node in the batch: 2
						// is the group level and 3 the sub-group level.
						GraphTag stickyGroupTag = getOrCreateGraphTag((String)m_stickyGroupTagBox.getSelectedItem(),2);
						GraphTag stickySubGroupTag = getOrCreateGraphTag((String)m_stickySubGroupTagBox.getSelectedItem(),3);
						// Zero or a negative count creates no nodes but still commits an empty
						// transaction.
						for (int i = 0;i < numNodes;i++)
						{
							GraphNode graphNode = null;
							graphNode = m_graph.newGraphNode();
							graphNode.setGraph(m_graph);
							// The first node created in a graph with no root becomes its root.
							if (getRootNode() == null)
								m_graph.setRootGraphNode(graphNode);
							if (stickyGroupTag != null)
							{
								graphNode.setGroupGraphTag(stickyGroupTag);
								graphNode.setFunctionalGraphTag(stickyGroupTag);
							}
							if (stickySubGroupTag != null)
								graphNode.setSubgroupGraphTag(stickySubGroupTag);

							// set graph node x and y locations
							Point p = new Point(m_rightClickPoint.x - m_viewPane.getLocation().x,m_rightClickPoint.y - m_viewPane.getLocation().y);
							m_viewPane.convertViewToDoc(p);
							graphNode.setLayoutX(p.x);
							graphNode.setLayoutY(p.y);

							// Negative document coordinates are clamped to 0 so no node is placed
							// above or left of the origin.
							if (graphNode.getLayoutX() < 0)
								graphNode.setLayoutX(0);
							if (graphNode.getLayoutY() < 0)
								graphNode.setLayoutY(0);
						}
						m_graph.getDataAccess().commit();
					}
					catch (Exception e)
					{
						m_graph.getDataAccess().rollback();
						Log.error(e);
					}
				}
			}.start();
		}

		// new node creation action
		else if (e.getSource() == m_newNodeItem)
		{
			new Thread()
			{
				public void run()
				{
					GraphNode graphNode = null;
					try
					{
						// Unlike the batch branch, the sticky tags are resolved before the
						// transaction starts.
						GraphTag stickyGroupTag = getOrCreateGraphTag((String)m_stickyGroupTagBox.getSelectedItem(),2);
						GraphTag stickySubGroupTag = getOrCreateGraphTag((String)m_stickySubGroupTagBox.getSelectedItem(),3);

						m_graph.getDataAccess().beginTransaction("new node");
						graphNode = m_graph.newGraphNode();
						graphNode.setGraph(m_graph);
						if (getRootNode() == null)
							m_graph.setRootGraphNode(graphNode);

						// set graph node x and y locations
						Point p = new Point(m_rightClickPoint.x - m_viewPane.getLocation().x,m_rightClickPoint.y - m_viewPane.getLocation().y);
						m_viewPane.convertViewToDoc(p);
						graphNode.setLayoutX(p.x);
						graphNode.setLayoutY(p.y);

						if (stickyGroupTag != null)
						{
							graphNode.setGroupGraphTag(stickyGroupTag);
							graphNode.setFunctionalGraphTag(stickyGroupTag);
						}
						if (stickySubGroupTag != null)
							graphNode.setSubgroupGraphTag(stickySubGroupTag);

						if (graphNode.getLayoutX() < 0)
							graphNode.setLayoutX(0);
						if (graphNode.getLayoutY() < 0)
							graphNode.setLayoutY(0);

						m_graph.getDataAccess().commit();
					}
					catch (Exception e)
					{
						m_graph.getDataAccess().rollback();
						Log.error(e);
					}

					final GraphNode finalGraphNode = graphNode;
					// The view node appears in m_nodeMap asynchronously after commit. This thread
					// polls every 250 ms, at most 40 times (about 10 seconds), then opens the
					// media dialog for the node.
					new Thread()
					{
						public void run()
						{
							int count = 0;
							while (!m_nodeMap.containsKey(finalGraphNode) && count++ < 40)
							{
								try
								{
									Thread.sleep(250);
								}
								catch (InterruptedException e)
								{
									// An interrupt ends the wait without opening the dialog.
									return;
								}
							}

							// If the node never appeared within the wait, no media dialog is
							// opened.
							if (m_nodeMap.get(finalGraphNode) != null)
							{
								if (m_mediaEditor != null)
									m_mediaEditor.dispose();
								m_mediaEditor = new AssociateMediaDialog(m_nodeMap.get(finalGraphNode),getMiddlePoint());
							}
						}
					}.start();
				}
			}.start();
		}

		// timeout delta 1 item
		else if (e.getSource() == m_reviewTimeoutLinksItem ||
				 e.getSource() == m_reviewTimeoutLinksItem2)
		{
			if (m_timeoutEditor != null)
				m_timeoutEditor.dispose();

			// Screen position of the mouse, used to place the timeout dialog; both timeout items
			// share this branch.
			Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

			Node node = null;
			// Only a Node as primary selection is passed. For a link or an empty selection the
			// dialog gets null.
			if (m_viewPane.getSelection().getPrimarySelection() instanceof Node)
				node = (Node)m_viewPane.getSelection().getPrimarySelection();

			m_timeoutEditor = new TimeoutDialog(node,clickPoint);
		}

		// Review dynamic links
		else if (e.getSource() == m_reviewDynamicLinksItem)
		{
			if (m_dynamicLinkEditor != null)
				m_dynamicLinkEditor.dispose();

			Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

			Node node = null;
			if (m_viewPane.getSelection().getPrimarySelection() instanceof Node)
				node = (Node)m_viewPane.getSelection().getPrimarySelection();
			m_dynamicLinkEditor = new DynamicLinksDialog(node,clickPoint);
		}

		// Review touchscreen links
		else if (e.getSource() == m_reviewTouchscreenLinksItem)
		{
			if (m_touchscreenLinkEditor != null)
				m_touchscreenLinkEditor.dispose();

			Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

			Node node = null;
			if (m_viewPane.getSelection().getPrimarySelection() instanceof Node)
				node = (Node)m_viewPane.getSelection().getPrimarySelection();
			m_touchscreenLinkEditor = new TouchscreenLinkEditor(m_parent.getMainFrame(),m_graph,this,node.getGraphNode(),clickPoint);
		}

		// modify links items
		else if (e.getSource() == m_editLinksItem)
		{
			Node node = null;
			if (m_viewPane.getSelection().getPrimarySelection() instanceof Node)
				node = (Node)m_viewPane.getSelection().getPrimarySelection();
			// The link editor always opens at the fixed screen point (100,100).
			new LinkEditorDialog(m_parent.getMainFrame(),m_graph,this,node.getGraphNode(),new Point(100,100));
		}

		// paste nodes action
		else if (e.getSource() == m_pasteNodesItem)
			pasteCopiedNodes();

		// copy nodes action
		else if (e.getSource() == m_copyNodesItem)
			copySelectedNodes();

		// demote single node item
		else if (e.getSource() == m_demoteNodeItem)
		{
			Collection<GraphNode> nodes = new HashSet<GraphNode>();
			if (m_selectedNode != null)
				nodes.add(m_selectedNode);
			// Demotion is given the current graph's ID along with the nodes.
			demoteNodesToChild(nodes,m_graph.getID());
		}

		// demote multiple nodes item
		else if (e.getSource() == m_demoteNodesItem)
		{
			// This is the shared selection collection, not a copy. When it is empty, the single
			// selected node is added to it directly.
			Collection<GraphNode> nodes = m_selectedNodes;
			if (nodes == null)
				nodes = new HashSet<GraphNode>();
			if (nodes.size() == 0 && m_selectedNode != null)
				nodes.add(m_selectedNode);
			demoteNodesToChild(nodes,m_graph.getID());
		}

		// promote single node item
		else if (e.getSource() == m_promoteNodeItem)
		{
			Collection<GraphNode> nodes = new HashSet<GraphNode>();
			if (m_selectedNode != null)
				nodes.add(m_selectedNode);
			// An empty set is passed when no node is selected.
			promoteNodesToParent(nodes);
		}

		// promote multiple nodes item
		else if (e.getSource() == m_promoteNodesItem)
		{
			Collection<GraphNode> nodes = m_selectedNodes;
			if (nodes == null)
				nodes = new HashSet<GraphNode>();
			if (nodes.size() == 0 && m_selectedNode != null)
				nodes.add(m_selectedNode);
			promoteNodesToParent(nodes);
		}

		// set new root node item
		else if (e.getSource() == m_setNodeAsRootItem)
		{
			Node node = null;
			if (m_viewPane.getCurrentObject() instanceof Node)
				node = (Node)m_viewPane.getCurrentObject();
			if (node != null && node.getGraphNode() != null)
			{
				try
				{
					m_graph.getDataAccess().beginTransaction("set root node");
					GraphNode graphNode = node.getGraphNode();
					// Root change is committed on its own; a failure rolls back and leaves the old
					// root.
					m_graph.setRootGraphNode(graphNode);
					m_graph.getDataAccess().commit();
				}
				catch (Exception e1)
				{
					m_graph.getDataAccess().rollback();
					Log.error(e1);
				}
			}
		}

		// set overlay nodes item
		else if (e.getSource() == m_setNodeAsOverlayNode ||
				 e.getSource() == m_setNodesAsOverlayNodes)
		{
			// The single-node and multi-node items share one handler, both acting on
			// getSelectedNodes().
			makeNodesOverlay(getSelectedNodes(),true);
		}

		// set not overlay nodes item
		else if (e.getSource() == m_setNodeAsNotOverlayNode ||
				 e.getSource() == m_setNodesAsNotOverlayNodes)
		{
			makeNodesOverlay(getSelectedNodes(),false);
		}

		// set endpoint nodes
		else if (e.getSource() == m_setNodeAsEndpointNode ||
				 e.getSource() == m_setNodesAsEndpointNodes)
		{
			makeNodesEndpoint(getSelectedNodes(),true);
		}

		// set not endpoint nodes
		else if (e.getSource() == m_setNodeAsNotEndpointNode ||
				 e.getSource() == m_setNodesAsNotEndpointNodes)
		{
			makeNodesEndpoint(getSelectedNodes(),false);
		}

		// merge nodes directive
		else if (e.getSource() == m_mergeNodeItem)
		{
			Node node = null;
			if (m_viewPane.getCurrentObject() instanceof Node)
				node = (Node)m_viewPane.getCurrentObject();

			if (node != null && node.getGraphNode() != null)
			{
				Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

				if (m_mergeEditor != null)
					m_mergeEditor.dispose();
				m_mergeEditor = new MergeDialog(node.getGraphNode(),clickPoint);
			}
		}

		// link importing
		else if (e.getSource() == m_importLinksItem ||
				 e.getSource() == m_importLinksMultiItem)
		{
			Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

			// Any non-null m_selectedNodes, even an empty one, takes precedence over the node
			// under the cursor.
			if (m_selectedNodes != null)
			{
				if (m_importLinks != null)
					m_importLinks.dispose();
				m_importLinks = new ImportLinks(m_selectedNodes,clickPoint);
			}
			else
			{
				Node node = null;
				if (m_viewPane.getCurrentObject() instanceof Node)
					node = (Node)m_viewPane.getCurrentObject();

				if (node != null && node.getGraphNode() != null)
				{
					if (m_importLinks != null)
						m_importLinks.dispose();
					// A single node is wrapped in a one-element list so ImportLinks always
					// receives a list.
					m_importLinks = new ImportLinks(Arrays.asList(node.getGraphNode()),clickPoint);
				}
			}
		}

		// import media item
		else if (e.getSource() == m_importMediaItem)
		{
			Node node = null;
			if (m_viewPane.getCurrentObject() instanceof Node)
				node = (Node)m_viewPane.getCurrentObject();

			if (node != null)
			{
				Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

				if (m_mediaEditor != null)
					m_mediaEditor.dispose();
				m_mediaEditor = new AssociateMediaDialog(node,clickPoint);
			}
		}

		// export media item
		else if (e.getSource() == m_exportMediaItem)
		{
			new SaveNodeImageDialog(m_parent.getMainFrame()).setVisible(true);
		}

		// create single level link
		else if (e.getSource() == m_createLinkItem ||
				 e.getSource() == m_createMultiLinkItem)
		{
			// get the selected objects
			List<GraphNode> selectedNodes = getSelectedNodes();
			// Nothing happens when no node is selected.
			if (selectedNodes == null || selectedNodes.isEmpty())
				return;

			// set the location
			Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

			// craete the dialog
			if (m_linkEditor != null)
				m_linkEditor.dispose();
			m_linkEditor = new CreateLinkDialog(clickPoint,selectedNodes);
		}

		// set link as tutorial only item
		else if (e.getSource() == m_setTutorialOnlyItem)
		{
			GraphLink link = null;
			// m_linkMap is keyed by the view link, so only a JGo link under the cursor resolves to
			// a model link.
			if (m_viewPane.getCurrentObject() instanceof JGoLink)
				link = m_linkMap.get(m_viewPane.getCurrentObject());

			if (link != null)
			{
				try
				{
					m_graph.getDataAccess().beginTransaction("set link as tutorial only");
					link.setIsTutorialOnly(true);
					m_graph.getDataAccess().commit();
				}
				catch (Exception ex)
				{
					m_graph.getDataAccess().rollback();
					Log.error(ex);
				}
			}
		}

		// unset link as tutorial only item
		else if (e.getSource() == m_unsetTutorialOnlyItem)
		{
			GraphLink link = null;
			if (m_viewPane.getCurrentObject() instanceof JGoLink)
				link = m_linkMap.get(m_viewPane.getCurrentObject());

			if (link != null)
			{
				try
				{
					m_graph.getDataAccess().beginTransaction("unset link as tutorial only");
					link.setIsTutorialOnly(false);
					m_graph.getDataAccess().commit();
				}
				catch (Exception ex)
				{
					m_graph.getDataAccess().rollback();
					Log.error(ex);
				}
			}
		}

		// select link item
		else if (e.getSource() == m_selectLinkItem)
		{
			GraphLink link = null;
			if (m_viewPane.getCurrentObject() instanceof JGoLink)
				link = m_linkMap.get(m_viewPane.getCurrentObject());

			if (link != null)
			{
				Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

				if (m_linkSelector != null)
					m_linkSelector.dispose();
				// The selector is given both endpoints of the clicked link.
				m_linkSelector = new SelectLinkDialog(link.getSourceGraphNode(),link.getDestinationGraphNode(),clickPoint);
			}
		}

		else if (e.getSource() == m_startScoutModeItem)
		{
			PhoneScoutStart start = new PhoneScoutStart();
			start.setDeviceID(m_graph.getDeviceID());
			start.setGraphID(m_graph.getID());
			// Messages go to the interface of the device bound to this graph and carry its device
			// and graph IDs.
			start.send(m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()));
			// The indicator is switched right after sending, without waiting for a reply. After
			// start it shows the stop icon, after stop the go icon.
			m_indicator.setIcon(Defines.ICON_STOP);
		}

		else if (e.getSource() == m_startCameraModeItem)
		{
			PhoneScoutToggleCameraMode toggle = new PhoneScoutToggleCameraMode();
			toggle.setDeviceID(m_graph.getDeviceID());
			// Camera mode on and off use the same message type, differing only in this flag.
			toggle.setIsCameraMode(true);
			toggle.send(m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()));
		}

		else if (e.getSource() == m_stopCameraModeItem)
		{
			PhoneScoutToggleCameraMode toggle = new PhoneScoutToggleCameraMode();
			toggle.setDeviceID(m_graph.getDeviceID());
			toggle.setIsCameraMode(false);
			toggle.send(m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()));
		}

		else if (e.getSource() == m_stopScoutModeItem)
		{
			PhoneScoutStop stop = new PhoneScoutStop();
			stop.setDeviceID(m_graph.getDeviceID());
			stop.setGraphID(m_graph.getID());
			stop.send(m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()));
			m_indicator.setIcon(Defines.ICON_GO);
		}

		else if (e.getSource() == m_configureScoutModeItem)
		{
			if (m_configPanel != null)
				m_configPanel.dispose();
			m_configPanel = new PhoneScoutConfigPanel(m_parent.getMainFrame(),m_graph,m_parent.getMainFrame().getLocationOnScreen());
		}

		else if (e.getSource() == m_startAutoScoutItem)
		{
			PhoneScoutAutoStart start = new PhoneScoutAutoStart();
			start.setDeviceID(m_graph.getDeviceID());
			start.setGraphID(m_graph.getID());
			start.send(m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()));
		}

		else if (e.getSource() == m_stopAutoScoutItem)
		{
			PhoneScoutAutoStop stop = new PhoneScoutAutoStop();
			stop.setDeviceID(m_graph.getDeviceID());
			stop.setGraphID(m_graph.getID());
			stop.send(m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()));
		}

		else if (e.getSource() == m_configureAutoScoutModeItem)
		{
			if (m_configPanel != null)
				m_configPanel.dispose();
			// Same panel as manual scout configuration, but opened on the auto-scout limit tab.
			m_configPanel = new PhoneScoutConfigPanel(m_parent.getMainFrame(),m_graph,m_parent.getMainFrame().getLocationOnScreen(),PhoneScoutConfigPanel.AUTO_SCOUT_LIMIT_TAB);
		}

		// layout menu item
		else if (e.getSource() == m_layoutItem)
			performLayout();
	}
}
