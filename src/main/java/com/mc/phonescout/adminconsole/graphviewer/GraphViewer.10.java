package com.mc.phonescout.adminconsole.graphviewer;

import com.mc.common.Log;
import com.mc.common.phonescout.GraphListener;
import com.mc.common.resource.Messages;
import com.mc.net.callback.INetMessageEvent;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.GraphTag;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.ui.framework.components.labels.LinkLabel;
import com.mc.ui.framework.deprecated.table_layout.TableLayout;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoLinkLabel;
import com.nwoods.jgo.JGoViewListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GraphViewer extends JPanel implements JGoDocumentListener, MouseListener, JGoViewListener,
		KeyListener, ActionListener, MouseWheelListener, INetMessageEvent, GraphListener, PhoneScoutStateListener,
		PhoneScoutLinkListener {

	JComboBox m_groupTagBox = new JComboBox();
	JComboBox m_subGroupTagBox = new JComboBox();
	JComboBox m_stickyGroupTagBox = new JComboBox();
	JComboBox m_stickySubGroupTagBox = new JComboBox();

	Graph m_graph;
	PanelParent m_parent;
	Point m_rightClickPoint = new Point(0, 0);

	final Map<String, GraphTag> m_groupTags = Collections.synchronizedMap(new HashMap<String, GraphTag>());
	final Map<String, GraphTag> m_subGroupTags = Collections.synchronizedMap(new HashMap<String, GraphTag>());

	private Vector<String> getAllTagIds(final int tagType) {
		Vector<String> result = new Vector<String>();
		// tag types 1 and 2 share the group tags, type 3 uses the sub-group tags
		switch (tagType) {
		// Any other tag type yields an empty vector.
		case 1:
		case 2:
			result.addAll(m_groupTags.keySet());
			break;
		case 3:
			result.addAll(m_subGroupTags.keySet());
		}
		return result;
	}

	public void createDynamicLink(GraphNode sourceNode, String vKey, int linkTagType) {
		createLink(sourceNode, null, vKey, linkTagType);
	}

	HashMap<GraphNode, Node> m_nodeMap = new HashMap<GraphNode, Node>();

	public void createRegularLink(GraphNode sourceNode, GraphNode destinationNode, String vKey) {

		JGoLabeledLink jgoLink = new JGoLabeledLink();

		jgoLink.setAvoidsNodes(true);
		jgoLink.setJumpsOver(true);

		// A node with no entry in m_nodeMap leaves that end of the link unattached.
		if (m_nodeMap.get(sourceNode) != null) {
			jgoLink.setFromPort(m_nodeMap.get(sourceNode).getPort());
		}
		if (m_nodeMap.get(destinationNode) != null) {
			jgoLink.setToPort(m_nodeMap.get(destinationNode).getPort());
		}

		JGoLinkLabel label = new JGoLinkLabel();
		label.setText("" + vKey);

		jgoLink.setToLabel(label);
		m_viewPane.getDocument().addObjectAtTail(jgoLink);
		// Sent to the back so the link is drawn beneath the nodes.
		m_viewPane.getDocument().sendObjectToBack(jgoLink);
	}

	private int createNewMenuTag() {
		// create a new menuTag for these nodes
		m_graph.getDataAccess().beginTransaction("new menu tag");
		GraphTag menuTag = m_graph.getDataAccess().getCustomer().newGraphTag();
		// Type 4, as opposed to types 2 and 3, which this class uses for group and sub-group tags.
		menuTag.setGraphTagTypeID(4);
		menuTag.setTagID("auto_menu_tag");
		menuTag.setDisplayName("Auto-generated menu tag");
		m_graph.getDataAccess().commit();

		// wait till this gets a wID
		waitUntilCreated(menuTag);

		// This may still be zero or negative if the wait gave up. Callers tag nodes only when it
		// is greater than zero.
		return menuTag.getID();
	}

	private void waitUntilCreated(DataObject object) {
		// poll for up to 60 seconds until the object has been assigned an ID
		int timeout = 0;
		// Checks the ID up to 60 times and sleeps one second after each miss, so a caller can
		// block for about a minute. Call this only from a worker thread, never from the event
		// thread.
		while (timeout++ < 60) {
			if (object.getObjectID() > 0) {
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				// Restores the interrupt flag and returns quietly, without the error dialog, so
				// the object may still have no ID.
				Thread.currentThread().interrupt();
				return;
			}
		}
		if (object.getObjectID() <= 0) {
			m_parent.getMainFrame().getDialogCommon()
					.errorMessage("Wait For Transaction", Messages.MSG_COMPONENT_COULD_NOT_RETRIEVE_ID_FOR_DATA_OBJECT);
			Log.error("Could not retrieve ID for gdata object");
			return;
		}
	}

	private JPanel createTagsPanel() {
		JPanel tagPanel = new JPanel(new BorderLayout());
		tagPanel.setBackground(m_viewPane.getBackground());
		tagPanel.setBorder(BorderFactory.createEtchedBorder());

		initTagComboBoxes();

		m_groupTagBox.setEnabled(false);
		// Group tags can only be chosen from the list. The sub-group box below is editable, so a
		// new ID can be typed there.
		m_groupTagBox.setEditable(false);
		m_groupTagBox.setMinimumSize(new Dimension(20, m_groupTagBox.getHeight()));

		m_subGroupTagBox.setEnabled(false);
		m_subGroupTagBox.setEditable(true);
		m_subGroupTagBox.setMinimumSize(new Dimension(20, m_subGroupTagBox.getHeight()));

		m_stickyGroupTagBox.setEnabled(false);
		m_stickyGroupTagBox.setEditable(false);

		m_stickySubGroupTagBox.setEnabled(false);
		m_stickySubGroupTagBox.setEditable(true);

		JLabel groupTagLabel = new JLabel();
		groupTagLabel.setText("Group Tag:");

		final JButton editGroupTagButton = new JButton();
		editGroupTagButton.setText("Edit");
		final ActionListener editGroupActionListener = new ActionListener() {
			private boolean inEditMode = false;

			@Override
			public void actionPerformed(final ActionEvent e) {
				// The button toggles edit mode. The first click enables the box and shows OK, and
				// the second applies the choice and leaves edit mode. Events from any other source
				// only leave edit mode, without applying anything.
				if (e.getSource() == editGroupTagButton) {
					if (inEditMode) {
						changeGroupTag();
					}
					inEditMode = !inEditMode;
				} else {
					if (inEditMode) {
						inEditMode = false;
					}
				}
				m_groupTagBox.setEnabled(inEditMode);
				editGroupTagButton.setText(inEditMode ? "OK" : "Edit");
			}
		};
		editGroupTagButton.addActionListener(editGroupActionListener);
		m_groupTagBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A cleared selection is passed to the edit listener, which treats it as a cancel.
				if (m_groupTagBox.getSelectedItem() == null) {
					editGroupActionListener.actionPerformed(e);
				}
				// Editing is offered only while the view has at least one selected object.
				editGroupTagButton
						.setEnabled(m_viewPane.getSelection() != null && m_viewPane.getSelection().getNumObjects() > 0);
			}
		});

		JLabel subGroupLabel = new JLabel();
		subGroupLabel.setText("Sub-group Tag:");

		final JButton editSubGroupTagButton = new JButton();
		editSubGroupTagButton.setText("Edit");
		final ActionListener editSubGroupActionListener = new ActionListener() {
			private boolean inEditMode = false;

			@Override
			public void actionPerformed(final ActionEvent e) {
				if (e.getSource() == editSubGroupTagButton) {
					if (inEditMode) {
						changeSubGroupTag();
					}
					inEditMode = !inEditMode;
				} else {
					if (inEditMode) {
						inEditMode = false;
					}
				}
				m_subGroupTagBox.setEnabled(inEditMode);
				editSubGroupTagButton.setText(inEditMode ? "OK" : "Edit");
			}
		};
		editSubGroupTagButton.addActionListener(editSubGroupActionListener);
		m_subGroupTagBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (m_subGroupTagBox.getSelectedItem() == null) {
					editSubGroupActionListener.actionPerformed(e);
				}
				editSubGroupTagButton
						.setEnabled(m_viewPane.getSelection() != null && m_viewPane.getSelection().getNumObjects() > 0);
			}
		});

		JCheckBox enableStickyGroupTag = new JCheckBox();
		enableStickyGroupTag.setText("Sticky group tag:");
		enableStickyGroupTag.setBackground(tagPanel.getBackground());
		enableStickyGroupTag.setSelected(false);
		enableStickyGroupTag.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!enableStickyGroupTag.isSelected()) {
					// Clearing the selection makes getSelectedItem return null, so later node
					// batches read no sticky group tag from this box.
					m_stickyGroupTagBox.setSelectedIndex(-1);
				}
				m_stickyGroupTagBox.setEnabled(enableStickyGroupTag.isSelected());
			}
		});

		JCheckBox enableStickySubGroupTag = new JCheckBox();
		enableStickySubGroupTag.setText("Sticky sub-group tag:");
		enableStickySubGroupTag.setBackground(tagPanel.getBackground());
		enableStickySubGroupTag.setSelected(false);
		enableStickySubGroupTag.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!enableStickySubGroupTag.isSelected()) {
					m_stickySubGroupTagBox.setSelectedIndex(-1);
				}
				m_stickySubGroupTagBox.setEnabled(enableStickySubGroupTag.isSelected());
			}
		});

		JPanel basicTagTypePanel = new JPanel(
				new TableLayout(new double[][] {
				/* columns */
				{ -1.0, -2.0, 5, -2.0, 10, -2.0, 3 },
				/* rows */
				{ -2.0, 5, -2.0, 5 } }));
		basicTagTypePanel.setBackground(tagPanel.getBackground());
		// Components sit in columns 1, 3 and 5 and in rows 0 and 2. The fixed entries between them
		// serve as spacing.
		basicTagTypePanel.add(groupTagLabel, "1,0");
		basicTagTypePanel.add(m_groupTagBox, "3,0");
		basicTagTypePanel.add(editGroupTagButton, "5,0");
		basicTagTypePanel.add(subGroupLabel, "1,2");
		basicTagTypePanel.add(m_subGroupTagBox, "3,2");
		basicTagTypePanel.add(editSubGroupTagButton, "5,2");

		final JPanel advancedTagTypePanel = new JPanel(new BorderLayout());
		JPanel stickyTagsPanel = new JPanel(
				new TableLayout(new double[][] {
				/* columns */
				{ -2.0, 5, -2.0, -1.0 },
				/* rows */
				{ -2.0, 5, -2.0, 5 } }));
		stickyTagsPanel.setBackground(tagPanel.getBackground());
		stickyTagsPanel.add(enableStickyGroupTag, "0,0");
		stickyTagsPanel.add(m_stickyGroupTagBox, "2,0");
		stickyTagsPanel.add(enableStickySubGroupTag, "0,2");
		stickyTagsPanel.add(m_stickySubGroupTagBox, "2,2");
		advancedTagTypePanel.add(stickyTagsPanel, BorderLayout.CENTER);
		advancedTagTypePanel.setVisible(false);

		final LinkLabel toggleAdvanced = new LinkLabel();
		toggleAdvanced.setText("Show Advanced");
		toggleAdvanced.addActionListener(new ActionListener() {
			private boolean advancedShown = false;

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Only events with ID 1 toggle the panel.
				if (e.getID() == 1) {
					if (advancedShown) {
						advancedTagTypePanel.setVisible(false);
						toggleAdvanced.setText("Show Advanced");
					} else {
						advancedTagTypePanel.setVisible(true);
						toggleAdvanced.setText("Hide Advanced");
					}
					advancedShown = !advancedShown;
				}
			}
		});

		tagPanel.add(toggleAdvanced, BorderLayout.NORTH);
		tagPanel.add(basicTagTypePanel, BorderLayout.CENTER);
		tagPanel.add(advancedTagTypePanel, BorderLayout.SOUTH);

		return tagPanel;
	}

	private void changeGroupTag() {
		// The selected ID and the selected nodes are captured here on the calling thread before
		// the worker starts.
		final String groupTagId = (String) m_groupTagBox.getSelectedItem();
		if (groupTagId != null) {
			final List<GraphNode> nodes = getSelectedNodes();
			new Thread() {
				@Override
				public void run() {
					// A blank or whitespace-only entry clears the tags instead of assigning one.
					if (groupTagId.trim().length() > 0) {
						GraphTag newTag = getOrCreateGraphTag(groupTagId, 2);
						m_graph.getDataAccess().beginTransaction("assosiate tags");
						for (GraphNode graphNode : nodes) {
							// Group and functional tag always receive the same tag.
							graphNode.setGroupGraphTag(newTag);
							graphNode.setFunctionalGraphTag(newTag);
						}
						m_graph.getDataAccess().commit();
					} else {
						m_graph.getDataAccess().beginTransaction("clear tags");
						for (GraphNode graphNode : nodes) {
							graphNode.setGroupGraphTag(null);
							graphNode.setFunctionalGraphTag(null);
						}
						m_graph.getDataAccess().commit();
					}
				};
			}.start();
		}
	}

	private void changeSubGroupTag() {
		final String subGroupTagId = (String) m_subGroupTagBox.getSelectedItem();
		if (subGroupTagId != null) {
			final List<GraphNode> nodes = getSelectedNodes();
			new Thread() {
				@Override
				public void run() {
					if (subGroupTagId.trim().length() > 0) {
						GraphTag newTag = getOrCreateGraphTag(subGroupTagId, 3);
						m_graph.getDataAccess().beginTransaction("assosiate tags");
						for (GraphNode graphNode : getSelectedNodes()) {
							graphNode.setSubgroupGraphTag(newTag);
						}
						m_graph.getDataAccess().commit();
					} else {
						m_graph.getDataAccess().beginTransaction("clear tags");
						for (GraphNode graphNode : nodes) {
							graphNode.setSubgroupGraphTag(null);
						}
						m_graph.getDataAccess().commit();
					}
				};
			}.start();

		}
	}

	private void createListNodes(final int nodeCount, final int nodeHeight, final int nodeWidth,
			final boolean isVertical, final String inKey, final String outKey, final boolean isMenu) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Runs on this worker thread because creating the menu tag can block for up to
					// a minute while it waits for an ID.
					final int menuGroupId = isMenu ? createNewMenuTag() : -1;
					GraphNode prevGraphNode = null;
					// Sticky tags are read once before the loop, so every node in this batch gets
					// the same ones.
					GraphTag stickyGroupTag = getOrCreateGraphTag(
							(String) m_stickyGroupTagBox.getSelectedItem(), 2);
					GraphTag stickySubGroupTag = getOrCreateGraphTag(
							(String) m_stickySubGroupTagBox.getSelectedItem(), 3);
					for (int i = 0; i < nodeCount; i++) {
						// Each node has its own transaction, so a failure rolls back only the node
						// in progress. Nodes already committed stay in the graph.
						m_graph.getDataAccess().beginTransaction("new node");
						GraphNode graphNode = null;
						graphNode = m_graph.newGraphNode();
						graphNode.setGraph(m_graph);
						if (stickyGroupTag != null) {
							graphNode.setGroupGraphTag(stickyGroupTag);
							graphNode.setFunctionalGraphTag(stickyGroupTag);
						}
						if (stickySubGroupTag != null) {
							graphNode.setSubgroupGraphTag(stickySubGroupTag);
						}
						// The first node created in a graph with no root becomes its root.
						if (getRootNode() == null) {
							m_graph.setRootGraphNode(graphNode);
						}
						// The right-click point is made relative to the view pane and then
						// converted to document coordinates before layout.
						Point p = new Point(m_rightClickPoint.x - m_viewPane.getLocation().x,
								m_rightClickPoint.y - m_viewPane.getLocation().y);
						m_viewPane.convertViewToDoc(p);
						if (isVertical) {
							graphNode.setLayoutX(p.x);
							// Each node steps down by nodeHeight and the whole column is shifted
							// by 10. For example, nodeHeight 40 puts node 2 at p.y + 90.
							graphNode.setLayoutY((p.y + (i * nodeHeight)) + 10);
						} else {
							graphNode.setLayoutX((p.x + (i * nodeWidth)) + 10);
							graphNode.setLayoutY(p.y);
						}
						// make sure we have positive x,y positioning for the node
						if (graphNode.getLayoutX() < 0) {
							graphNode.setLayoutX(0);
						}
						if (graphNode.getLayoutY() < 0) {
							graphNode.setLayoutY(0);
						}
						if (menuGroupId > 0) {
							graphNode.setMenuGraphTagWID(menuGroupId);
						}
						m_graph.getDataAccess().commit();

						// From the second node on, each node is linked to the one before it: inKey
						// from the previous node and outKey back to it. A single node gets no
						// links.
						if (prevGraphNode != null) {
							createLink(prevGraphNode, graphNode, inKey);
							createLink(graphNode, prevGraphNode, outKey);
						}
						prevGraphNode = graphNode;
					}
				} catch (Exception e1) {
					m_graph.getDataAccess().rollback();
					Log.error(e1);
				}
			}
		}.start();
	}

	private void createGridNodes(final int horizonalNodeCount, final int verticalNodeCount, int nodeHeight,
			int nodeWidth, final String upKey, final String downKey, final String rightKey, final String leftKey,
			boolean isMenu) {
		new Thread() {
			@Override
			public void run() {
				try {
					final int menuGroupId = isMenu ? createNewMenuTag() : -1;
					// Indexed as [column][row]: i runs along x and j runs along y.
					GraphNode[][] nodeGrid = new GraphNode[horizonalNodeCount][verticalNodeCount];
					Point topLeft = new Point(m_rightClickPoint.x - m_viewPane.getLocation().x,
							m_rightClickPoint.y - m_viewPane.getLocation().y);
					m_viewPane.convertViewToDoc(topLeft);
					int nodeX = topLeft.x;
					int nodeY = topLeft.y;
					int i, j;

					GraphTag stickyGroupTag = getOrCreateGraphTag(
							(String) m_stickyGroupTagBox.getSelectedItem(), 2);
					GraphTag stickySubGroupTag = getOrCreateGraphTag(
							(String) m_stickySubGroupTagBox.getSelectedItem(), 3);

					for (i = 0; i < horizonalNodeCount; i++) {
						nodeY = topLeft.y;
						for (j = 0; j < verticalNodeCount; j++) {
							m_graph.getDataAccess().beginTransaction("new node");
							GraphNode graphNode = m_graph.newGraphNode();
							// Negative coordinates are clamped to 0.
							graphNode.setLayoutX(nodeX > 0 ? nodeX : 0);
							graphNode.setLayoutY(nodeY > 0 ? nodeY : 0);
							if (stickyGroupTag != null) {
								graphNode.setGroupGraphTag(stickyGroupTag);
								graphNode.setFunctionalGraphTag(stickyGroupTag);
							}
							if (stickySubGroupTag != null) {
								graphNode.setSubgroupGraphTag(stickySubGroupTag);
							}
							if (menuGroupId > 0) {
								graphNode.setMenuGraphTagWID(menuGroupId);
							}
							m_graph.getDataAccess().commit();
							nodeGrid[i][j] = graphNode;
							nodeY += (nodeHeight + 10);
						}
						// Columns are nodeWidth + 10 apart. For example, width 60 places them at
						// x, x+70 and x+140.
						nodeX += (nodeWidth + 10);
					}

					// Linking starts only after every node is committed, so a failure while nodes
					// are being created leaves the created ones unlinked.
					for (i = 0; i < horizonalNodeCount; i++) {
						for (j = 0; j < verticalNodeCount; j++) {
							GraphNode currentNode = nodeGrid[i][j];
							// Each node is linked both ways to its right and lower neighbours. A 3
							// by 2 grid has 7 neighbour pairs and so 14 links.
							if (i < (horizonalNodeCount - 1)) {
								GraphNode rightNode = nodeGrid[i + 1][j];
								createLink(currentNode, rightNode, rightKey);
								createLink(rightNode, currentNode, leftKey);
							}
							if (j < (verticalNodeCount - 1)) {
								GraphNode bottomNode = nodeGrid[i][j + 1];
								createLink(currentNode, bottomNode, downKey);
								createLink(bottomNode, currentNode, upKey);
							}
						}
					}
				} catch (Exception e1) {
					m_graph.getDataAccess().rollback();
					Log.error("Unable to create node grid", e1);
				}
			}
		}.start();
	}
}
