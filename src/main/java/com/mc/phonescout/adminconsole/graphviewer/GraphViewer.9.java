package com.mc.phonescout.adminconsole.graphviewer;
import com.mc.common.Log;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.phonescout.GraphListener;
import com.mc.common.resource.Messages;
import com.mc.net.callback.INetMessageEvent;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphAlert;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaAnimation;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.GraphTag;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoOverview;
import com.nwoods.jgo.JGoSelection;
import com.nwoods.jgo.JGoViewListener;
import com.nwoods.jgo.layout.JGoLayeredDigraphAutoLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.ProgressMonitor;

public class GraphViewer extends JPanel

	implements JGoDocumentListener, MouseListener, JGoViewListener,

	KeyListener, ActionListener, MouseWheelListener, INetMessageEvent,

	GraphListener, PhoneScoutStateListener, PhoneScoutLinkListener {

	/**
	 * Guards the read-modify-replace of the alert list model in addAlert and removeAlerts.
	 */
	private Object m_syncObject = new Object();

	JGoOverview m_overviewPane = new JGoOverview();

	JList m_alertsList = new JList();

	/**
	 * Copies the media, its animations with their frames, and its own frames into new objects
	 * created from collection. It returns null when oldMedia is null.
	 */
	private GraphMedia deepCloneMedia(GraphMedia oldMedia, GraphNode collection) {

		GraphMedia newMedia = null;

		if (oldMedia != null) {

			newMedia = collection.newGraphMedia();

			newMedia.setGraphMediaTypeID(oldMedia.getGraphMediaTypeID());

			List<GraphMediaAnimation> newAnimations = new ArrayList<GraphMediaAnimation>();

			GraphMediaAnimation[] oldAnimations = PhoneScoutUtils

					.getOrderedAnimations(oldMedia);

			for (int i = oldAnimations.length - 1; i >= 0; i--) {

				GraphMediaAnimation oldAnimation = oldAnimations[i];

				GraphMediaAnimation newAnimation = collection

						.newGraphMediaAnimation();

				newAnimation.setGraphMedia(newMedia);

				newAnimation.setLoopCount(oldAnimation.getLoopCount());

				if (!newAnimations.isEmpty())

					newAnimation.setNextGraphMediaAnimation(newAnimations

							.get(newAnimations.size() - 1));

				for (GraphMediaFrame oldFrame : oldAnimation

						.getGraphMediaFrames()) {

					GraphMediaFrame newFrame = collection.newGraphMediaFrame();

					newFrame.fromGraphMediaFrame(oldFrame, false);

					newFrame.setGraphMediaAnimation(newAnimation);

				}

			}

			for (GraphMediaFrame oldFrame : oldMedia.getGraphMediaFrames()) {

				GraphMediaFrame newFrame = collection.newGraphMediaFrame();

				newFrame.fromGraphMediaFrame(oldFrame, false);

				newFrame.setGraphMedia(newMedia);

			}

		}

		return newMedia;

	}

	private void deleteFrameImage(GraphNode node, GraphLink link,

			GraphMediaFrame frame) {

	}

	/**
	 * Starts a layout only if none is running and the user confirms. The layout runs on a worker
	 * thread, and a second, inner thread runs the layout itself so it can be stopped from the
	 * progress monitor.
	 */
	private void performLayout() {

		if (m_layoutThread.isAlive())

			return;

		if (JOptionPane.showConfirmDialog(this,

				Messages.MSG_COMPONENT_ARE_YOU_SURE_YOU_WANT_TO_PERFORM_GRAPH_LAYOUT,

				"Graph Layout", JOptionPane.YES_NO_OPTION,

				JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION) {

			final ProgressMonitor monitor = new ProgressMonitor(this,

					"Graph Layout", "", 0, 100);

			monitor.setProgress(0);

			m_layoutThread = new Thread() {

				public void run() {

					final JGoLayeredDigraphAutoLayout layout = new JGoLayeredDigraphAutoLayout(

							m_viewPane.getDocument()) {

						public void progressUpdate(double arg0) {

							// Scales the layout's progress fraction to the monitor's 0–100 range.
							// The cast truncates, so 0.375 becomes 37.
							monitor.setProgress((int) (arg0 * 100));

							super.progressUpdate(arg0);

						}

					};

					layout.setAggressiveOption(1);

					layout.setInitializeOption(0);

					layout.setLayeringOption(0);

					layout.setIterations(1);

					layout.setLayerSpacing(10);

					layout.setColumnSpacing(10);

					layout.setDirectionOption(1);

					// Run the layout on its own thread so that it can be cancelled from the monitor
					Thread jgoThread = new Thread() {

						public void run() {

							layout.performLayout();

						}

					};

					jgoThread.start();

					boolean stoppedLayout = false;

					// Checks for cancel every 2 seconds, so a cancel can take up to that long to
					// take effect.
					while (jgoThread.isAlive()) {

						if (monitor.isCanceled()) {

							jgoThread.stop();

							stoppedLayout = true;

							break;

						}

						try {

							sleep(2000);

						}

						catch (InterruptedException e) {

							// Restores the interrupt flag and treats the interrupt like a cancel.
							Thread.currentThread().interrupt();

							stoppedLayout = true;

							break;

						}

					}

					// Positions are written back only when the layout ran to completion. After a
					// cancel or an interrupt, the stored layout is left untouched.
					if (!stoppedLayout) {

						try {

							m_graph.getDataAccess().beginTransaction(

									"layout graph nodes");

							// All view positions are copied into the model in one transaction, and
							// negative coordinates are clamped to 0. Any exception rolls back
							// every node, not just the one that failed.
							for (GraphNode graphNode : m_nodeMap.keySet()) {

								graphNode.setLayoutX((int) m_nodeMap

										.get(graphNode).getLocation().getX());

								graphNode.setLayoutY((int) m_nodeMap

										.get(graphNode).getLocation().getY());

								if (graphNode.getLayoutX() < 0)

									graphNode.setLayoutX(0);

								if (graphNode.getLayoutY() < 0)

									graphNode.setLayoutY(0);

								graphNode.setIsLaidOut(true);

							}

							m_graph.getDataAccess().commit();

						}

						catch (Exception ex) {

							m_graph.getDataAccess().rollback();

							Log.error(ex);

						}

					}

					// When nothing is selected, the root's view node is selected so there is
					// something to scroll to.
					if (m_viewPane.getSelection().getPrimarySelection() == null

							&& getRootNode() != null) {

						Node root = m_nodeMap.get(getRootNode());

						if (root != null)

							m_viewPane.selectObject(root);

					}

					if (m_viewPane.getSelection().getPrimarySelection() != null) {

						m_viewPane

								.scrollRectToVisible(m_viewPane

										.getSelection().getPrimarySelection()

										.getBoundingRect());

					}

					monitor.close();

				}

			};

			m_layoutThread.start();

		}

	}

	/**
	 * Starts as a thread that is never started, so the first isAlive check in performLayout is
	 * false without needing a null check.
	 */
	Thread m_layoutThread = new Thread();

	/**
	 * Rebuilds the sorted alert list under m_syncObject. An alert that is already present, by
	 * equals, is not added again.
	 */
	private void addAlert(GraphAlert alert) {

		synchronized (m_syncObject) {

			Vector<GraphAlert> newList = new Vector<GraphAlert>();

			ListModel listModel = m_alertsList.getModel();

			for (int i = 0; i < listModel.getSize(); i++) {

				newList.add((GraphAlert) listModel.getElementAt(i));

			}

			if (!newList.contains(alert))

				newList.add(alert);

			GraphAlert[] alerts = new GraphAlert[newList.size()];

			newList.toArray(alerts);

			Arrays.sort(alerts, PhoneScoutUtils.getAlertComparator());

			m_alertsList.setListData(alerts);

		}

	}

	/**
	 * Rebuilds the alert list without the given items. For each removed "Duplicate outgoing links"
	 * alert, it looks for remaining alerts with the same reason and the same text up to
	 * "Timeout:". If exactly one is left, that one is deleted from the graph in its own
	 * transaction.
	 */
	private void removeAlerts(Collection selection) {

		synchronized (m_syncObject) {

			Vector newList = new Vector();

			ListModel listModel = m_alertsList.getModel();

			for (int i = 0; i < listModel.getSize(); i++) {

				Object o = listModel.getElementAt(i);

				if (!selection.contains(o))

					newList.add(o);

			}

			for (Object o : selection) {

				if (o instanceof GraphAlert) {

					GraphAlert alert = (GraphAlert) o;

					if (alert.getReasonCode().equals("Duplicate outgoing links")) {

						String extendedText = alert.getExtendedText();

						// Cuts the text just after "Timeout:", so alerts that differ only in their
						// timeout value still match. For example, "abc Timeout:5" has the marker
						// at index 4, so it is cut at 4 + 7 + 1 = 12, giving "abc Timeout:".
						if (extendedText.contains("Timeout:"))

							extendedText = extendedText.substring(0, extendedText

									.indexOf("Timeout:")

									+ "Timeout".length() + ":".length());

						// If exactly one matching duplicate alert remains, it is no longer a duplicate
						GraphAlert oneLeft = null;

						for (Object o2 : newList) {

							if (!(o2 instanceof GraphAlert))

								continue;

							GraphAlert alert2 = (GraphAlert) o2;

							String extendedText2 = alert2.getExtendedText();

							if (extendedText2.contains("Timeout:"))

								extendedText2 = extendedText2

										.substring(0, extendedText2

												.indexOf("Timeout:")

												+ "Timeout".length()

												+ ":".length());

							if (alert2.getReasonCode().equals(

									"Duplicate outgoing links")

									&& extendedText2.equals(extendedText)) {

								// A second match means the duplicate still exists, so nothing is
								// deleted and the scan stops.
								if (oneLeft != null) {

									oneLeft = null;

									break;

								}

								else

									oneLeft = alert2;

							}

						}

						if (oneLeft != null) {

							try {

								m_graph.getDataAccess().beginTransaction(

										"delete alert");

								oneLeft.delete();

								m_graph.getDataAccess().commit();

							}

							catch (Exception e) {

								m_graph.getDataAccess().rollback();

								Log.error(e);

							}

						}

					}

				}

			}

			m_alertsList.setListData(newList);

		}

	}

	/**
	 * Returns the centre of the main frame in screen coordinates. For example, a frame at (100,50)
	 * of size 800x600 gives (500,350).
	 */
	private Point getMiddlePoint() {

		return new Point(m_parent.getMainFrame().getLocationOnScreen().x

				+ ((m_parent.getMainFrame().getWidth()) / 2),

				m_parent.getMainFrame().getLocationOnScreen().y

						+ ((m_parent.getMainFrame().getHeight()) / 2));

	}

	/**
	 * Adds only the immediate parent's offset, so the result is relative to the parent's
	 * container.
	 */
	private Point getViewLocation() {

		return new Point(m_viewPane.getLocation().x

				+ m_viewPane.getParent().getLocation().x, m_viewPane

				.getLocation().y

				+ m_viewPane.getParent().getLocation().y);

	}

	/**
	 * Sets the overlay flag on all the given nodes in one transaction. On failure, every change is
	 * rolled back and logged.
	 */
	private void makeNodesOverlay(List<GraphNode> nodes, boolean isOverlay) {

		try {

			m_graph.getDataAccess().beginTransaction("set overlay node status");

			for (GraphNode graphNode : nodes) {

				graphNode.setIsOverlay(isOverlay);

			}

			m_graph.getDataAccess().commit();

		} catch (Exception e1) {

			m_graph.getDataAccess().rollback();

			Log.error("Unable to change overlay status for nodes: " + nodes,

					e1);

		}

	}

	/**
	 * Sets the endpoint flag on all the given nodes in one transaction. On failure, every change
	 * is rolled back and logged.
	 */
	private void makeNodesEndpoint(List<GraphNode> nodes, boolean isEndpoint) {

		try {

			m_graph.getDataAccess().beginTransaction("set overlay node status");

			for (GraphNode graphNode : nodes) {

				graphNode.setIsEndpoint(isEndpoint);

			}

			m_graph.getDataAccess().commit();

		} catch (Exception e1) {

			m_graph.getDataAccess().rollback();

			Log.error("Unable to change endpoint status for nodes: " + nodes,

					e1);

		}

	}

	private void zoomIn() {

		// Divides the scale by 0.8, which is ×1.25, and rounds it to two decimals. For example,
		// 1.0 becomes 1.25, and 1.25 becomes 1.5625, which rounds to 1.56.
		double newscale = (double) Math

				.rint((m_viewPane.getScale() / 0.8f) * 100) / 100;

		Rectangle oldRect = m_viewPane.getViewRect();

		m_viewPane.setScale(newscale);

		// Shifts the view by half of how much the visible rectangle shrank, so the centre stays in
		// place.
		m_viewPane.setViewPosition((int) m_viewPane.getViewPosition().x

				+ ((int) (oldRect.getWidth() - m_viewPane.getViewRect()

						.getWidth()) / 2), (int) m_viewPane.getViewPosition().y

				+ ((int) (oldRect.getHeight() - m_viewPane.getViewRect()

						.getHeight()) / 2));

	}

	private void zoomOut() {

		// Multiplies the scale by 0.8 and rounds it to two decimals. For example, 1.0 becomes 0.8,
		// and 0.9 becomes 0.72.
		double newscale = (double) Math.rint((0.8f * m_viewPane.getScale()) * 100)

				/ 100;

		Rectangle oldRect = m_viewPane.getViewRect();

		m_viewPane.setScale(newscale);

		// Shifts the view back by half of how much the visible rectangle grew, so the centre stays
		// in place.
		m_viewPane.setViewPosition((int) m_viewPane.getViewPosition().x

				- ((int) (m_viewPane.getViewRect().getWidth() - oldRect

						.getWidth()) / 2), (int) m_viewPane.getViewPosition().y

				- ((int) (m_viewPane.getViewRect().getHeight() - oldRect

						.getHeight()) / 2));

		// Grow the document so that it still covers the enlarged view
		if (m_viewPane.getViewRect().getMaxY() > m_viewPane.getDocument()

				.getDocumentSize().getHeight())

			m_viewPane.getDocument().setDocumentSize(

					(int) m_viewPane.getDocument().getDocumentSize()

							.getWidth(),

					(int) m_viewPane.getViewRect().getMaxY());

		if (m_viewPane.getViewRect().getMaxX() > m_viewPane.getDocument()

				.getDocumentSize().getWidth())

			m_viewPane.getDocument().setDocumentSize(

					(int) m_viewPane.getViewRect().getMaxX(),

					(int) m_viewPane.getDocument().getDocumentSize()

							.getHeight());

	}

	private void scaleOverview() {

		double widthScale = m_overviewPane.getWidth()

				/ m_viewPane.getDocumentSize().getWidth();

		double heightScale = m_overviewPane.getHeight()

				/ m_viewPane.getDocumentSize().getHeight();

		// Takes the smaller ratio so the whole document fits in both directions. For example, a
		// 200x100 overview of a 1000x1000 document gives 0.2 and 0.1, and 0.1 is used.
		double scaleRatio = Math.min(widthScale, heightScale);

		m_overviewPane.setScale(scaleRatio);

		// If the view rectangle runs past the bottom or the right edge of the document, its
		// location is set so that its far edge meets the document edge.
		if (m_overviewPane.getViewRect().getMaxY() > m_overviewPane

				.getDocumentSize().getHeight())

			m_overviewPane

					.getViewRect()

					.setLocation(

							(int) m_overviewPane.getViewRect().getX(),

							(int) (m_overviewPane.getDocumentSize()

									.getHeight() - m_overviewPane

									.getViewRect().getHeight()));

		if (m_overviewPane.getViewRect().getMaxX() > m_overviewPane

				.getDocumentSize().getWidth())

			m_overviewPane

					.getViewRect()

					.setLocation(

							(int) (m_overviewPane.getDocumentSize()

									.getWidth() - m_overviewPane

									.getViewRect().getWidth()),

							(int) m_overviewPane.getViewRect().getY());

	}

	/**
	 * Returns only Node view objects whose graph node exists and is not deleted. When nothing is
	 * selected it returns an immutable empty list, so callers must not add to the result.
	 */
	private List<GraphNode> getSelectedNodes() {

		JGoSelection selection = m_viewPane.getSelection();

		if ((selection != null) && (selection.getNumObjects() > 0)) {

			List<GraphNode> selectedNodes = new ArrayList<GraphNode>(

					selection.getNumObjects());

			for (JGoListPosition listPos = selection.getFirstObjectPos(); listPos != null;) {

				JGoObject o = selection.getObjectAtPos(listPos);

				if (o instanceof Node) {

					GraphNode graphNode = ((Node) o).getGraphNode();

					if (graphNode != null && !graphNode.isDeletedObject())

						selectedNodes.add(graphNode);

				}

				listPos = selection.getNextObjectPos(listPos);

			}

			return selectedNodes;

		}

		return Collections.emptyList();

	}

	/**
	 * Keeps only the source links whose tag type WID is greater than zero.
	 */
	private List<GraphLink> getDynamicLinks(GraphNode node) {

		Set<GraphLink> allLinks = PhoneScoutUtils.getSourceGraphLinks(node);

		List<GraphLink> result = new ArrayList<GraphLink>(allLinks.size());

		for (GraphLink link : allLinks) {

			if (link.getGraphTagTypeWID() > 0)

				result.add(link);

		}

		return result;

	}

	private String getTagTypeName(int tagType) {

		String result;

		switch (tagType) {

		case 2:

			result = "Group";

			break;

		case 3:

			result = "Sub-group";

			break;

		default:

			result = "Unknown";

		}

		return result;

	}

	private void initTagComboBoxes() {

		Vector<String> groupTagIds = getAllTagIds(2);

		// The blank entry gives the combo box an empty choice. Sorting then puts it first.
		groupTagIds.add("");

		Collections.sort(groupTagIds);

		Vector<String> subGroupTagIds = getAllTagIds(3);

		subGroupTagIds.add("");

		Collections.sort(subGroupTagIds);

		m_groupTagBox = new JComboBox<String>(groupTagIds);

		m_subGroupTagBox = new JComboBox<String>(subGroupTagIds);

		m_stickyGroupTagBox = new JComboBox<String>(groupTagIds);

		m_stickySubGroupTagBox = new JComboBox<String>(subGroupTagIds);

	}

	private void updateTagBar() {

		String groupTagId = null, subGroupTagId = null;

		boolean selectGroupTag, selectSubGroupTag;

		List<GraphNode> selectedNodes = getSelectedNodes();

		// A tag is shown only when every selected node carries the same one
		if (selectedNodes.isEmpty())

			selectGroupTag = selectSubGroupTag = false;

		else {

			selectGroupTag = selectSubGroupTag = true;

			for (GraphNode graphNode : selectedNodes) {

				GraphTag groupTag = graphNode.getGroupGraphTag();

				if (groupTag != null && selectGroupTag) {

					if (groupTagId != null) {

						if (!groupTagId.equals(groupTag.getTagID())) {

							groupTagId = null;

							selectGroupTag = false;

						}

					}

					else

						groupTagId = groupTag.getTagID();

				}

				else {

					// A node without a group tag means the selection has no common group tag.
					selectGroupTag = false;

					groupTagId = null;

				}

				GraphTag subGroupTag = graphNode.getSubgroupGraphTag();

				if (subGroupTag != null && selectSubGroupTag) {

					if (subGroupTagId != null) {

						if (!subGroupTagId.equals(subGroupTag.getTagID())) {

							subGroupTagId = null;

							selectSubGroupTag = false;

						}

					}

					else

						subGroupTagId = subGroupTag.getTagID();

				}

				else {

					selectSubGroupTag = false;

					subGroupTagId = null;

				}

				// Once neither tag can still be shown, the remaining nodes cannot change the
				// result.
				if (!selectGroupTag && !selectSubGroupTag)

					break;

			}

		}

		if (groupTagId != null)

			m_groupTagBox.setSelectedItem(groupTagId);

		else

			m_groupTagBox.setSelectedIndex(-1);

		if (subGroupTagId != null)

			m_subGroupTagBox.setSelectedItem(subGroupTagId);

		else

			m_subGroupTagBox.setSelectedIndex(-1);

	}

	JComboBox m_groupTagBox = new JComboBox();

	JComboBox m_subGroupTagBox = new JComboBox();

	JComboBox m_stickyGroupTagBox = new JComboBox();

	JComboBox m_stickySubGroupTagBox = new JComboBox();

	/**
	 * Tag types 1 and 2 both go to the group map and combo boxes, and type 3 goes to the sub-group
	 * ones. Any other type is ignored.
	 */
	private void notifyNewTagCreated(GraphTag newGraphTag) {

		String newTagId = newGraphTag.getTagID();

		if (newGraphTag.getGraphTagTypeID() == 2

				|| newGraphTag.getGraphTagTypeID() == 1) {

			m_groupTags.put(newTagId, newGraphTag);

			m_groupTagBox.addItem(newTagId);

			m_stickyGroupTagBox.addItem(newTagId);

		}

		else if (newGraphTag.getGraphTagTypeID() == 3) {

			m_subGroupTags.put(newTagId, newGraphTag);

			m_subGroupTagBox.addItem(newTagId);

			m_stickySubGroupTagBox.addItem(newTagId);

		}

	}

	/**
	 * A null newGraphTag removes the old tag without adding a replacement. The selections of both
	 * affected combo boxes are cleared afterwards.
	 */
	private void notifyTagUpdated(String oldTagId, int oldTagType,

			GraphTag newGraphTag) {

		String newTagId = newGraphTag != null ? newGraphTag.getTagID() : null;

		if (oldTagType == 2

				|| oldTagType == 1) {

			m_groupTags.remove(oldTagId);

			if (newTagId != null)

				m_groupTags.put(newTagId, newGraphTag);

			m_groupTagBox.removeItem(oldTagId);

			if (newTagId != null)

				m_groupTagBox.addItem(newTagId);

			m_groupTagBox.setSelectedIndex(-1);

			m_stickyGroupTagBox.removeItem(oldTagId);

			if (newTagId != null)

				m_stickyGroupTagBox.addItem(newTagId);

			m_stickyGroupTagBox.setSelectedIndex(-1);

		}

		else if (oldTagType == 3) {

			m_subGroupTags.remove(oldTagId);

			if (newTagId != null)

				m_subGroupTags.put(newTagId, newGraphTag);

			m_subGroupTagBox.removeItem(oldTagId);

			if (newTagId != null)

				m_subGroupTagBox.addItem(newTagId);

			m_subGroupTagBox.setSelectedIndex(-1);

			m_stickySubGroupTagBox.removeItem(oldTagId);

			if (newTagId != null)

				m_stickySubGroupTagBox.addItem(newTagId);

			m_stickySubGroupTagBox.setSelectedIndex(-1);

		}

	}

	Graph m_graph;

	PanelParent m_parent;

	/**
	 * Maps each model node to its view node. The layout reads view positions through this map.
	 */
	HashMap<GraphNode, Node> m_nodeMap = new HashMap<GraphNode, Node>();

	final Map<String, GraphTag> m_groupTags = Collections

			.synchronizedMap(new HashMap<String, GraphTag>());

	final Map<String, GraphTag> m_subGroupTags = Collections

			.synchronizedMap(new HashMap<String, GraphTag>());
}
