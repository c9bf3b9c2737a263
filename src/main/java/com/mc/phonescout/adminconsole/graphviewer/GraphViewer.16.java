package com.mc.phonescout.adminconsole.graphviewer;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.mc.common.Log;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.phonescout.GraphListener;
import com.mc.common.resource.Messages;
import com.mc.net.callback.INetMessageEvent;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphNode;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.components.text_inputs.IntegerTextField;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoLinkLabel;
import com.nwoods.jgo.JGoViewListener;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class GraphViewer extends javax.swing.JPanel implements JGoDocumentListener, MouseListener, JGoViewListener, KeyListener, ActionListener, MouseWheelListener, INetMessageEvent, GraphListener, PhoneScoutStateListener, PhoneScoutLinkListener {
	
	Graph m_graph;
	
	PanelParent m_parent;
	
	HashMap<GraphNode, Node> m_nodeMap = new HashMap<GraphNode, Node>();
	
	HashMap<JGoLink, GraphLink> m_linkMap = new HashMap<JGoLink, GraphLink>();
	
	
private class MergeDialog extends DialogBase implements ActionListener, MouseListener {
		
		private JButton m_ok, m_cancel;
		
		private GraphNode m_nodeToMerge;
		private IntegerTextField m_nodeEntry;
		
		public MergeDialog(GraphNode node, Point p) {
			super(
					m_parent.getMainFrame(),
					"Node Merge Editor",
					false
				);
			
			m_nodeToMerge = node;
			m_nodeEntry = new IntegerTextField(0);
			m_nodeEntry.setColumns(6);
			
			JPanel entryPanel = new JPanel();
			entryPanel.add(new JLabel("Merge node " + node.getID() + " to: "));
			entryPanel.add(m_nodeEntry);
			entryPanel.setBorder(BorderFactory.createTitledBorder("Node"));
			
			m_ok = new JButton(Messages.MSG_COMPONENT_OK_16);
			m_ok.addActionListener(this);
			m_cancel = new JButton(Messages.MSG_COMPONENT_CANCEL_46);
			m_cancel.addActionListener(this);

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new BorderLayout());
			buttonPanel.add(m_ok, BorderLayout.WEST);
			buttonPanel.add(m_cancel, BorderLayout.EAST);
			
			setLayout(new VerticalFlowLayout());
			add(entryPanel);
			add(buttonPanel);
			
			// Cancel is the default button, so pressing Enter closes the dialog without merging.
			getRootPane().setDefaultButton(m_cancel);

			doLayout();
			validate();
			pack();

			// This shifts the caller's Point in place so the dialog's right edge sits at the given
			// x.
			p.x -= getWidth();
			
			setLocation(p);
			
			setVisible(true);

		}
		
		public void setNodeID(int id) {
			m_nodeEntry.setText("" + id);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == m_cancel) {
				setVisible(false);
				dispose();
			} else if (e.getSource() == m_ok) {
				
				String errorMsg = null;
				
				int nodeId = 0;
				
				try {
					// An unparsable entry is logged and leaves nodeId at 0. The lookup still runs
					// with that value.
					nodeId = Integer.parseInt(m_nodeEntry.getText());
				}
				catch (NumberFormatException ex) {
					Log.error(ex);
				}
				
				GraphNode enteredNode = (GraphNode) m_graph.getDataAccess().findObject(GraphNode.class, nodeId);
				if (enteredNode != null) {
					// A node that belongs to another graph is treated as not found.
					if (!isGraphOfInterest(enteredNode.getGraph())) {
						enteredNode = null;
					}
				}
				
				if (enteredNode == null) {
					errorMsg = "Could not find node in this graph with ID entered";
				}
				
				// This check runs after the null check, so its message replaces the earlier one
				// when both apply.
				if (enteredNode == m_nodeToMerge) {
					errorMsg = "Please enter a different node to merge";
				}
				
				if (errorMsg != null) {
					final String finalErrorMsg = errorMsg;
					// The message is shown later on the event thread. The dialog stays open so the
					// user can correct the entry.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(MergeDialog.this, finalErrorMsg);
						}
					});
					return;
				}
				
				// Redirect incoming links of the merged node to the entered node
				{
					// The links are copied into a new set first, so link changes made while this
					// loop runs don't disturb the iteration.
					Set<GraphLink> toCopy = new HashSet<GraphLink>(PhoneScoutUtils.getDestinationGraphLinks(m_nodeToMerge));
					for (GraphLink link : toCopy) {
						
						boolean linkExists = false;
						
						for (GraphLink testLink : PhoneScoutUtils.getDestinationGraphLinks(enteredNode)) {
							
							if (testLink.getKeyVirtualID() != null && link.getKeyVirtualID() != null) {
								// A link counts as already present when it comes from the same
								// source node and either has the same key or both links are
								// timeout links. Links with a null key never match, so they are
								// always copied.
								if (testLink.getKeyVirtualID().equals(link.getKeyVirtualID()) || (PhoneScoutUtils.isTimeoutLink(testLink.getKeyVirtualID()) && PhoneScoutUtils.isTimeoutLink(link.getKeyVirtualID()))) {
									if (testLink.getSourceGraphNode() == link.getSourceGraphNode()) {
										linkExists = true;
									}
								}
							}
						}
						
						// A link is redirected only when both of its endpoints have a view node in
						// m_nodeMap. Otherwise it is skipped.
						if (!linkExists && m_nodeMap.get(link.getSourceGraphNode()) != null && m_nodeMap.get(enteredNode) != null) {
							
							JGoLabeledLink jgoLink = new JGoLabeledLink();
							jgoLink.setAvoidsNodes(true);
							jgoLink.setJumpsOver(true);
							
							jgoLink.setFromPort(m_nodeMap.get(link.getSourceGraphNode()).getPort());
							jgoLink.setToPort(m_nodeMap.get(enteredNode).getPort());
							
							JGoLinkLabel label = new JGoLinkLabel();
							label.setText("" + link.getKeyVirtualID());
							jgoLink.setToLabel(label);
							
							m_viewPane.getDocument().addObjectAtTail(jgoLink);
							m_viewPane.getDocument().sendObjectToBack(jgoLink);
							
							// newLink is non-null only if adding jgoLink to the document has put
							// an entry for it in m_linkMap. Otherwise the media stay on the old
							// link.
							GraphLink newLink = m_linkMap.get(jgoLink);
							if (newLink != null) {
								
								try {
									// Each link's media move in their own transaction. If one move
									// fails, it is rolled back and logged, and the merge carries
									// on.
									newLink.getDataAccess().beginTransaction("move link media");
									
									for (GraphMedia media : link.getGraphMedias()) {
										media.setGraphLink(newLink);
									}
									
									newLink.getDataAccess().commit();
								}
								catch (Exception ex) {
									Log.error(ex);
									newLink.getDataAccess().rollback();
								}
							}
						}
					}
				}
				
				// Redirect outgoing links of the merged node to start at the entered node
				{
					Set<GraphLink> toCopy = new HashSet<GraphLink>(PhoneScoutUtils.getSourceGraphLinks(m_nodeToMerge));
					for (GraphLink link : toCopy) {
						
						boolean linkExists = false;
						
						for (GraphLink testLink : PhoneScoutUtils.getSourceGraphLinks(enteredNode)) {
							
							if (testLink.getKeyVirtualID() != null && link.getKeyVirtualID() != null) {
								// Same duplicate rule as for incoming links, but it compares
								// destination nodes instead of source nodes.
								if (testLink.getKeyVirtualID().equals(link.getKeyVirtualID()) || (PhoneScoutUtils.isTimeoutLink(testLink.getKeyVirtualID()) && PhoneScoutUtils.isTimeoutLink(link.getKeyVirtualID()))) {
									if (testLink.getDestinationGraphNode() == link.getDestinationGraphNode()) {
										linkExists = true;
									}
								}
							}
						}
						
						if (!linkExists && m_nodeMap.get(link.getDestinationGraphNode()) != null && m_nodeMap.get(enteredNode) != null) {
							
							JGoLabeledLink jgoLink = new JGoLabeledLink();
							jgoLink.setAvoidsNodes(true);
							jgoLink.setJumpsOver(true);
							
							// The entered node becomes the start of the copied link, and the
							// original destination stays the end.
							jgoLink.setFromPort(m_nodeMap.get(enteredNode).getPort());
							jgoLink.setToPort(m_nodeMap.get(link.getDestinationGraphNode()).getPort());
							
							JGoLinkLabel label = new JGoLinkLabel();
							label.setText("" + link.getKeyVirtualID());
							jgoLink.setToLabel(label);
							
							m_viewPane.getDocument().addObjectAtTail(jgoLink);
							m_viewPane.getDocument().sendObjectToBack(jgoLink);
							
							GraphLink newLink = m_linkMap.get(jgoLink);
							if (newLink != null) {
								
								try {
									newLink.getDataAccess().beginTransaction("move link media");
									
									for (GraphMedia media : link.getGraphMedias()) {
										media.setGraphLink(newLink);
									}
									
									newLink.getDataAccess().commit();
								}
								catch (Exception ex) {
									Log.error(ex);
									newLink.getDataAccess().rollback();
								}
							}
						}
					}
				}
				
				Node node = m_nodeMap.get(m_nodeToMerge);
				
				// The merged node's view is removed only after its links have been redirected to
				// the entered node.
				m_viewPane.getDocument().removeObject(node);
				
				// If the merged node was the root, the entered node becomes the root. The change
				// is committed on its own, and on failure it is rolled back and logged.
				if (getRootNode() != null && getRootNode().getID() == m_nodeToMerge.getObjectID()) {
					
					Graph graph = getRootNode().getGraph();
					
					try {
						graph.getDataAccess().beginTransaction("set root node");
						graph.setRootGraphNode(enteredNode);
						graph.getDataAccess().commit();
					}
					catch (Exception ex) {
						graph.getDataAccess().rollback();
						Log.error(ex);
					}
				}
				
				m_viewPane.selectObject(m_nodeMap.get(enteredNode));
				
				setVisible(false);
				dispose();
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {

		}

		@Override
		public void mouseEntered(MouseEvent e) {

		}

		@Override
		public void mouseExited(MouseEvent e) {

		}

		@Override
		public void mousePressed(MouseEvent e) {

		}

		@Override
		public void mouseReleased(MouseEvent e) {

		}
		
	}
	
	private class ImportLinks extends DialogBase implements ActionListener {
		
		private JButton m_ok, m_cancel;
		
		private List<GraphNode> m_targetNodes;
		private IntegerTextField m_sourceNodeEntry;
		
		public ImportLinks(List<GraphNode> nodes, Point p) {
			super(
					m_parent.getMainFrame(),
					"Import Links",
					false
				);
			
			// The caller's list is copied, so later changes to it don't change which nodes receive
			// links.
			m_targetNodes = new ArrayList<GraphNode>(nodes.size());
			m_targetNodes.addAll(nodes);
			
			m_sourceNodeEntry = new IntegerTextField(0);
			m_sourceNodeEntry.setColumns(6);
			
			JPanel entryPanel = new JPanel();
			entryPanel.add(new JLabel("Import links to " + m_targetNodes.size() + " nodes from node: "));
			entryPanel.add(m_sourceNodeEntry);
			entryPanel.setBorder(BorderFactory.createTitledBorder("Node"));
			
			m_ok = new JButton(Messages.MSG_COMPONENT_OK_17);
			m_ok.addActionListener(this);
			m_cancel = new JButton(Messages.MSG_COMPONENT_CANCEL_47);
			m_cancel.addActionListener(this);

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new BorderLayout());
			buttonPanel.add(m_ok, BorderLayout.WEST);
			buttonPanel.add(m_cancel, BorderLayout.EAST);
			
			setLayout(new VerticalFlowLayout());
			add(entryPanel);
			add(buttonPanel);
			
			getRootPane().setDefaultButton(m_cancel);

			doLayout();
			validate();
			pack();

			p.x -= getWidth();
			
			setLocation(p);
			
			setVisible(true);

		}
		
		public void setNodeID(int id) {
			m_sourceNodeEntry.setText("" + id);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == m_cancel) {
				setVisible(false);
				dispose();
			} else if (e.getSource() == m_ok) {
				
				String errorMsg = null;
				
				int nodeId = 0;
				
				try {
					nodeId = Integer.parseInt(m_sourceNodeEntry.getText());
				}
				catch (NumberFormatException ex) {
					Log.error(ex);
				}
				
				GraphNode enteredNode = (GraphNode) m_graph.getDataAccess().findObject(GraphNode.class, nodeId);
				if (enteredNode != null) {
					if (!isGraphOfInterest(enteredNode.getGraph())) {
						enteredNode = null;
					}
				}
				
				if (enteredNode == null) {
					errorMsg = "Could not find node in this graph with ID entered";
				}
				
				// This check runs after the null check, so its message replaces the earlier one
				// when both apply.
				if (m_targetNodes.contains(enteredNode)) {
					errorMsg = "Unable to import nodes from the same node";
				}
				
				if (errorMsg != null) {
					final String finalErrorMsg = errorMsg;
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(ImportLinks.this, finalErrorMsg);
						}
					});
					return;
				}
				
				final GraphNode sourceNode = enteredNode;
				
				// Copy the source node's outgoing links to every target node that lacks a link with the same key
				Thread t = new Thread() {
					@Override
					public void run() {
						for (GraphNode targetNode : m_targetNodes) {
							
							// The source links are read again for each target node.
							Set<GraphLink> linksToImport = PhoneScoutUtils.getSourceGraphLinks(sourceNode);
							
							for (GraphLink link : linksToImport) {
								
								boolean linkExists = false;
								
								// The target's links are read again for each candidate, so links
								// created earlier in this run count as existing.
								Set<GraphLink> existingLinks = PhoneScoutUtils.getSourceGraphLinks(targetNode);
								for (GraphLink existingLink : existingLinks) {
									// Only the key is compared here, so a target link with the
									// same key blocks the import whatever its destination.
									if (existingLink.getKeyVirtualID().equals(link.getKeyVirtualID())) {
										linkExists = true;
										break;
									}
								}
								
								if (!linkExists) {
									createLink(targetNode, link.getDestinationGraphNode(), link.getKeyVirtualID(), link.getGraphTagTypeWID());
								}
							}
						}
					}
				};
				t.start();
				
				setVisible(false);
				dispose();
			}
		}
		
	}
	
}
