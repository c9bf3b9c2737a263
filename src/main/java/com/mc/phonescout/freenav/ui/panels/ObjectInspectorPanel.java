/*
 * Shows a dialog that edits the properties of whatever the selection callbacks report: one node,
 * one graph, one link, or several nodes at once. Each callback clears the main panel and builds a
 * list of ValueChanger editors, which createPanel lays out as rows of caption, editor and
 * validation indicator. Each editor's setValue wraps its controller change in an undoable data
 * operation and commits it straight away, so every edit is one undo step. The tag choices come
 * from maps filled by a background task that the constructor starts, and node selection waits on
 * the flag that task sets. Hiding the dialog saves its location to the shared configuration, and
 * displayPanel restores it.
 */
package com.mc.phonescout.freenav.ui.panels;

import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.resource.Messages;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaAnimation;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.GraphTag;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.common.ui.editors.BooleanComboValueChanger;
import com.mc.phonescout.common.ui.editors.ConstantValueChanger;
import com.mc.phonescout.common.ui.editors.MultipleSelectValueChanger;
import com.mc.phonescout.common.ui.editors.StringValueChanger;
import com.mc.phonescout.common.ui.editors.ValueChanger;
import com.mc.phonescout.freenav.FreeNavConfiguration;
import com.mc.phonescout.freenav.actions.TogglePanel;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.phonescout.freenav.controllers.FreeNavLinkController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.studio.DAStudioContext;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.DataOperation;
import com.mc.ui.framework.controllers.SelectionListener;
import com.mc.ui.framework.deprecated.table_layout.TableLayout;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Single selected object inspector panel - allow to change selected object properties.
 *
 */
public class ObjectInspectorPanel extends DialogBase implements FloatingPanel, SelectionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Icon placed in a row's indicator column when a required property fails validation; its
	 * tooltip then carries the validation message.
	 */
	private static final Icon s_imgNotValid = new ImageIcon(UIDefines.IMG_NOT_CHECK16);
	/**
	 * These two strings are both the flip-state choices and the values that setValue compares with
	 * equals, so the options and the comparisons always agree.
	 */
	private static final String s_flipOpen = Messages.MSG_COMPONENT_OPEN;
	private static final String s_flipClosed = Messages.MSG_COMPONENT_CLOSED;

	/**
	 * Shared configuration singleton that keeps the dialog location between hidePanel and
	 * displayPanel.
	 */
	private static final FreeNavConfiguration s_configuration = FreeNavConfiguration.getInstance();

	/**
	 * The three tag maps are keyed by tag id and filled on a background thread by loadTags, while
	 * the UI thread reads them through getTags, so each one is wrapped as a synchronized map.
	 */
	private final Map<String, GraphTag> m_groupTags = Collections.synchronizedMap(new HashMap<String, GraphTag>());
	private final Map<String, GraphTag> m_subGroupTags = Collections.synchronizedMap(new HashMap<String, GraphTag>());
	private final Map<String, GraphTag> m_menuGroupTags = Collections.synchronizedMap(new HashMap<String, GraphTag>());
	/**
	 * Becomes true only after loadTags has sorted every tag into the maps; controllerSelected
	 * reads it before it builds any node editors.
	 */
	private final AtomicBoolean m_tagsLoaded = new AtomicBoolean(false);

	private final DAStudioContext m_context;
	private final JPanel m_mainPanel;

	/**
	 * Constructs node inspector dialog.
	 * 
	 * @param context
	 *            - specifies connection between studio parts = parent frame ...
	 */
	public ObjectInspectorPanel(DAStudioContext context) {
		super(context.getMainFrame(), Messages.MSG_COMPONENT_PROPERTIES_EDITOR, false);
		m_context = context;

		m_mainPanel = new JPanel(new BorderLayout());
		m_mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		m_mainPanel.setBackground(UIDefines.COLOR_PANEL_BACKGROUND);
		// The dialog starts in the no-selection state until the first selection callback arrives.
		m_mainPanel.add(createLabel(Messages.MSG_COMPONENT_NO_SELECTED_OBJECT), BorderLayout.CENTER);
		initActions();
		setLayout(new BorderLayout());
		add(m_mainPanel, BorderLayout.CENTER);
		setResizable(false);
		validate();
		pack();
		// loadTags returns at once; the tag maps fill later on a worker thread, so a node selected
		// right after construction can get the loading message.
		loadTags();
	}

	@Override
	public void dispose() {
		// Overridden to hide the window and save its location instead of releasing it, so
		// displayPanel can show the same dialog again.
		hidePanel();
	}

	@Override
	public void controllerSelected(Object parent, Controller controller) {
		// Every selection rebuilds the content from scratch; the previous editors and their
		// listeners are dropped with the old components.
		m_mainPanel.removeAll();
		setTitle(Messages.MSG_COMPONENT_PROPERTIES_EDITOR);
		JComponent toDisplay;

		if (controller instanceof FreeNavNodeController) {
			FreeNavNodeController nodeController = (FreeNavNodeController) controller;			
			setTitle(Messages.MSG_COMPONENT_NODE + " " + nodeController.getGraphNodeId());
			// The tag flag is checked before the node's loaded state, so until tags finish loading
			// even a loaded node shows the message. Nothing rebuilds the panel once loading ends;
			// the node has to be selected again.
			if (m_tagsLoaded.get()) {
				if (nodeController.isLoaded()) {
					toDisplay = createPanel(buildGraphNodeProperties(nodeController));
				} else {
					toDisplay = createLabel(Messages.MSG_COMPONENT_NODE_NOT_LOADED);
				}
			} else {
				toDisplay = createLabel(Messages.MSG_COMPONENT_LOADING_GRAPH_TAGS_PLEASE_TRY_AGAIN_LATER);
			}
		} else if (controller instanceof FreeNavGraphController) {
			FreeNavGraphController graphController = (FreeNavGraphController) controller;
			setTitle(graphController.getGraphName());
			toDisplay = createPanel(buildGraphProperties(graphController));
		} else if (controller instanceof FreeNavLinkController) {
			FreeNavLinkController linkController = (FreeNavLinkController) controller;
			setTitle(linkController.getName());
			toDisplay = createPanel(buildLinkProperties(linkController));
		} else {
			// Any other controller type lands here, and so does null, because instanceof is false
			// for null.
			toDisplay = createLabel(Messages.MSG_COMPONENT_NO_SELECTED_OBJECT);
			setTitle(Messages.MSG_COMPONENT_PROPERTIES_EDITOR);
		}
		m_mainPanel.add(toDisplay, BorderLayout.CENTER);
		// validate then pack resize the dialog to fit the new content, whose row count differs
		// between nodes, graphs and links.
		validate();
		pack();
	}

	@Override
	public void controllersSelected(Object parent, List<? extends Controller> controllers) {
		m_mainPanel.removeAll();
		setTitle(Messages.MSG_COMPONENT_PROPERTIES_EDITOR);
		// Only node controllers are kept; graphs and links in a mixed selection are ignored.
		List<FreeNavNodeController> nodeControllers = new ArrayList<FreeNavNodeController>(controllers.size());
		for (Controller someController : controllers) {
			if (someController instanceof FreeNavNodeController) {
				nodeControllers.add((FreeNavNodeController) someController);
			}
		}
		// With no node controllers the main panel stays empty after removeAll and keeps the
		// default title, with no repack.
		if (!nodeControllers.isEmpty()) {
			setTitle(nodeControllers.size() + " " + Messages.MSG_COMPONENT_NODES);
			JPanel toDisplay = createPanel(buildMultipleNodeProperties(nodeControllers));
			m_mainPanel.add(toDisplay, BorderLayout.CENTER);
			validate();
			pack();
		}
	}

	@Override
	public void controllerUnSelected(Object parent, Controller controller) {
		// Any unselect resets the dialog to the no-selection label, whichever controller was
		// unselected.
		m_mainPanel.removeAll();
		m_mainPanel.add(createLabel(Messages.MSG_COMPONENT_NO_SELECTED_OBJECT), BorderLayout.CENTER);
		setTitle(Messages.MSG_COMPONENT_PROPERTIES_EDITOR);
		pack();
	}

	@Override
	public void displayPanel() {
		// Restores the location last stored by hidePanel; pack after setVisible sizes the dialog
		// to its current content.
		setLocation(s_configuration.getInspectorPanelLocation());
		setVisible(true);
		pack();
	}

	@Override
	public void hidePanel() {
		// The location is saved before hiding so the next displayPanel reopens the dialog in the
		// same place.
		s_configuration.updateInspectorPanelLocation(getLocation());
		setVisible(false);
	}

	@Override
	public String getPanelName() {
		return Messages.MSG_COMPONENT_PROPERTIES_EDITOR;
	}

	private void loadTags() {
		m_context.getBackgroundTaskManager().executeTask("Load tags", new Runnable() {
			@Override
			public void run() {
				// Runs on the background task thread and fetches every tag through the context's
				// data access.
				GraphTag[] allTags = m_context.getDataAccess().getCustomer().allGraphTag();
				for (GraphTag tag : allTags) {
					int tagTypeId = tag.getGraphTagTypeID();
					// Tag types 1 and 2 both go into the group map, 3 into the sub-group map and 4
					// into the menu group map; any other type is skipped. A repeated tag id
					// replaces the earlier entry.
					if (tagTypeId == 1 || tagTypeId == 2) {
						m_groupTags.put(tag.getTagID(), tag);
					} else if (tagTypeId == 3) {
						m_subGroupTags.put(tag.getTagID(), tag);
					} else if (tagTypeId == 4) {
						m_menuGroupTags.put(tag.getTagID(), tag);
					}
				}
				// Set only after the loop finishes; if fetching the tags throws, the flag stays
				// false and node selection keeps showing the loading message.
				m_tagsLoaded.set(true);
			}
		});
	}

	/**
	 * @return list of main group tags.
	 */
	public Map<String, GraphTag> getGroupTags() {
		// Returns the live synchronized map rather than a copy, so callers also see entries added
		// later by loadTags.
		return m_groupTags;
	}

	/**
	 * @return list of sub group group tags.
	 */
	public Map<String, GraphTag> getSubGroupTags() {
		return m_subGroupTags;
	}

	/**
	 * @return list of menu group tags.
	 */
	public Map<String, GraphTag> getMenuGroupTags() {
		return m_menuGroupTags;
	}

	/**
	 * Builds graph properties.
	 * 
	 * @param graphController
	 *            - graph controller.
	 * @return graph property editors.
	 */
	private List<ValueChanger> buildGraphProperties(final FreeNavGraphController graphController) {
		List<ValueChanger> result = new ArrayList<ValueChanger>(10);
		Graph graph = graphController.getGraph();

		/* graph id */
		ValueChanger field = new ConstantValueChanger(Messages.MSG_COMPONENT_GRAPH_ID, String.valueOf(graph.getID()));
		result.add(field);

		/* graph name */
		field = new StringValueChanger(false) {
			@Override
			public String getFieldName() {
				return Messages.MSG_COMPONENT_GRAPH_NAME;
			}

			@Override
			protected String getValue() {
				return graphController.getGraphName();
			}

			@Override
			protected void setValue(String newValue) {
				// The rename and its commit share one undoable operation, so undo reverts the name
				// in one step.
				DataOperation dataOperation = graphController.getContext().getDataManager()
						.createUndoableDataOperation(Messages.MSG_COMPONENT_PROPERTY_CHANGE, "New name");
				graphController.setNewName(newValue, dataOperation);
				dataOperation.commit();
			}
		};
		result.add(field);
		return result;
	}

	/**
	 * Builds link properties editors.
	 * 
	 * @param linkController
	 *            - link controller
	 * @return property editors
	 */
	private List<ValueChanger> buildLinkProperties(FreeNavLinkController linkController) {
		List<ValueChanger> result = new ArrayList<ValueChanger>(10);
		StringBuffer keys = new StringBuffer();

		// Keys are joined as "key; " and the last two characters are cut off, so keys A and B give
		// "A; B; " and then "A; B". With no keys the buffer stays empty and nothing is trimmed.
		for (String key : linkController.getVirtualKeys()) {
			keys.append(key).append("; ");
		}
		if (keys.length() > 2) {
			keys.setLength(keys.length() - 2); // clear last delimiter symbol
		}
		
		// The source id is read through the source node controller, while the destination id comes
		// straight from the link controller.
		ValueChanger field = new ConstantValueChanger(Messages.MSG_COMPONENT_SOURCE_2, String.valueOf(linkController
				.getSourceNodeController().getGraphNodeId()));
		result.add(field);
		
		field = new ConstantValueChanger(Messages.MSG_COMPONENT_DESTINATION_2, String.valueOf(linkController.getDestinationNodeId()));
		result.add(field);
		
		field = new ConstantValueChanger(Messages.MSG_COMPONENT_KEYS_2, String.valueOf(keys.toString()));
		result.add(field);
		return result;
	}

	/**
	 * Builds node properties editors from properties view.
	 * 
	 * @param nodeController
	 *            - node controller
	 * @return property editors
	 */
	private List<ValueChanger> buildGraphNodeProperties(final FreeNavNodeController nodeController) {
		// The code treats media, animations, frames and both tags as possibly null, and each
		// editor below falls back to 0, an empty string or a disabled editor.
		final GraphNode graphNode = nodeController.getGraphNode();
		final GraphMedia media = PhoneScoutUtils.getMedia(graphNode);
		final GraphMediaAnimation[] animations = PhoneScoutUtils.getOrderedAnimations(media);
		final GraphMediaFrame[] frames = PhoneScoutUtils.getOrderedFrames(media);
		final GraphTag groupTag = graphNode.getGroupGraphTag();
		final GraphTag subGroupTag = graphNode.getSubgroupGraphTag();
		List<ValueChanger> result = new ArrayList<ValueChanger>(10);

		/* write node id */
		ValueChanger field = new ConstantValueChanger(Messages.MSG_COMPONENT_NODE_ID, String.valueOf(graphNode.getID()));
		result.add(field);

		/* write media id */
		field = new ConstantValueChanger(Messages.MSG_COMPONENT_MEDIA_ID, String.valueOf(media != null ? media.getID()
				: 0));
		// A node without media shows media id 0.
		result.add(field);

		/* write animation id */
		field = new ConstantValueChanger(Messages.MSG_COMPONENT_ANIMATION_ID, createAnimationsLabel(animations));
		// Reaching this step means the node is loaded and has its media, animations and frames.
		result.add(field);

		/* write frames count */
		field = new ConstantValueChanger(Messages.MSG_COMPONENT_FRAME_COUNT,
				String.valueOf(frames != null ? frames.length : 0));
		// A null frame array is shown as a count of 0.
		result.add(field);

		/* group tag */
		field = new MultipleSelectValueChanger(false, getTags(2), false) {
			@Override
			public String getFieldName() {
				return Messages.MSG_COMPONENT_FUNCTIONAL_TAG_2;
			}

			// The choices come from getTags(2): the group map keys plus one empty entry. A node
			// without a group tag shows that empty entry.
			@Override
			protected String getValue() {
				return String.valueOf(groupTag != null ? groupTag.getTagID() : ""); //$NON-NLS-1$
			}

			@Override
			protected void setValue(String newValue) {
				// Each edit gets a fresh operation that is committed at once, so every change is
				// its own undo step.
				DataOperation dataOperation = createDataOperation(nodeController, "new group tag");
				nodeController.setNewGroupTag(newValue, dataOperation);
				dataOperation.commit();
			}
		};
		result.add(field);

		/* sub group tag */
		field = new MultipleSelectValueChanger(false, getTags(3), true) {
			@Override
			public String getFieldName() {
				return Messages.MSG_COMPONENT_DYNAMIC_TAG;
			}

			@Override
			protected String getValue() {
				// A missing sub-group tag maps to the empty entry that getTags(3) appends to the
				// choices.
				return String.valueOf(subGroupTag != null ? subGroupTag.getTagID() : ""); //$NON-NLS-1$
			}

			@Override
			protected void setValue(String newValue) {
				DataOperation dataOperation = createDataOperation(nodeController, "new sub group tag");
				nodeController.setNewSubGroupTag(newValue, dataOperation);
				dataOperation.commit();
			}
		};
		result.add(field);

		/* lcd index */
		Vector<String> flipStates = new Vector<String>(2);
		// Open is added first, then closed; these are the only two values setValue acts on.
		flipStates.add(s_flipOpen);
		flipStates.add(s_flipClosed);
		field = new MultipleSelectValueChanger(false, flipStates, false) {
			@Override
			public String getFieldName() {
				return Messages.MSG_COMPONENT_FLIP_STATE;
			}

			@Override
			protected String getValue() {
				// A missing media gives -1. Only indexes 2 and 4 show closed; for example, index 3
				// or -1 shows open and index 2 shows closed.
				int lcdIndex = media != null ? media.getLcdIndex() : -1;
				return (lcdIndex != 2 && lcdIndex != 4) ? s_flipOpen : s_flipClosed;
			}

			@Override
			protected void setValue(String newValue) {
				// A null value does nothing at all and creates no operation; any other unknown
				// string creates and commits an operation that holds no change.
				if (newValue != null) {
					DataOperation dataOperation = createDataOperation(nodeController, "new lcd index");
					if (newValue.equals(s_flipClosed)) {
						// Closed always writes 4 and open always writes 3, so a node that showed
						// closed through index 2 holds 4 after closed is chosen again.
						nodeController.setNewLcdIndex(4, dataOperation);
					} else if (newValue.equals(s_flipOpen)) {
						nodeController.setNewLcdIndex(3, dataOperation);
					}
					dataOperation.commit();
				}
			}
		};
		result.add(field);
		// Without media getValue can only show open, and the editor's component is disabled.
		if (media == null) {
			field.getComponent().setEnabled(false);
		}

		/* is overlay. */
		field = new BooleanComboValueChanger(false) {
			@Override
			public String getFieldName() {
				return Messages.MSG_COMPONENT_IS_OVERLAY;
			}

			@Override
			protected String getValue() {
				return valueOf(graphNode.getIsOverlay());
			}

			@Override
			protected void setValue(String newValue) {
				DataOperation dataOperation = createDataOperation(nodeController, "new is overlay");
				// Boolean.parseBoolean gives true only for "true" in any case; every other string,
				// null included, sets false.
				nodeController.setIsOverlay(Boolean.parseBoolean(newValue), dataOperation);
				dataOperation.commit();
			}
		};
		result.add(field);

		/* is endpoint */
		field = new BooleanComboValueChanger(false) {
			@Override
			public String getFieldName() {
				return Messages.MSG_COMPONENT_IS_ENDPOINT;
			}

			@Override
			protected String getValue() {
				return valueOf(graphNode.getIsEndpoint());
			}

			@Override
			protected void setValue(String newValue) {
				DataOperation dataOperation = createDataOperation(nodeController, "new is endpoint");
				nodeController.setIsEndpoint(Boolean.parseBoolean(newValue), dataOperation);
				dataOperation.commit();
			}
		};
		result.add(field);

		/* is root */
		field = new BooleanComboValueChanger(false) {
			@Override
			public String getFieldName() {
				return Messages.MSG_COMPONENT_IS_ROOT;
			}

			@Override
			protected String getValue() {
				// Root state is read from the node controller rather than the graph node, unlike
				// the overlay and endpoint fields above.
				return valueOf(nodeController.isRoot());
			}

			@Override
			protected void setValue(String isRoot) {
				DataOperation dataOperation = createDataOperation(nodeController, "new is root");
				if (Boolean.parseBoolean(isRoot)) {
					// True makes this node the parent graph's root; false clears the root by
					// passing null, whichever node held it.
					nodeController.getParentGraphController().setNewRootNode(nodeController, dataOperation);
				} else {
					nodeController.getParentGraphController().setNewRootNode(null, dataOperation);
				}
				dataOperation.commit();
			}
		};
		result.add(field);
		return result;
	}

	/**
	 * Builds node properties editors from multiple select properties view.
	 * 
	 * @param nodeControllers
	 *            - list of node controllers which should be updated in one time.
	 * @return property editors
	 */
	private List<ValueChanger> buildMultipleNodeProperties(final List<FreeNavNodeController> nodeControllers) {
		List<ValueChanger> result = new ArrayList<ValueChanger>(10);

		/* group tag */
		ValueChanger field = new MultipleSelectValueChanger(false, getTags(2), false) {
			@Override
			public String getFieldName() {
				return Messages.MSG_COMPONENT_FUNCTIONAL_TAG_2;
			}

			@Override
			protected String getValue() {
				// Returns null rather than any single node's value, since the selected nodes can
				// differ.
				return null;
			}

			@Override
			protected void setValue(String newValue) {
				// One operation made from the first node's context holds the change for all nodes,
				// so the batch undoes as one step. The list is never empty here, because
				// controllersSelected builds these editors only for a non-empty list.
				DataOperation dataOperation = createDataOperation(nodeControllers.get(0), "new group tag");
				for (FreeNavNodeController controller : nodeControllers) {
					controller.setNewGroupTag(newValue, dataOperation);
				}
				dataOperation.commit();
			}
		};
		result.add(field);

		/* sub group tag */
		field = new MultipleSelectValueChanger(false, getTags(3), true) {
			@Override
			public String getFieldName() {
				return Messages.MSG_COMPONENT_DYNAMIC_TAG;
			}

			@Override
			protected String getValue() {
				return null;
			}

			@Override
			protected void setValue(String newValue) {
				DataOperation dataOperation = createDataOperation(nodeControllers.get(0), "new sub-group tag");
				for (FreeNavNodeController controller : nodeControllers) {
					controller.setNewSubGroupTag(newValue, dataOperation);
				}
				dataOperation.commit();
			}
		};
		result.add(field);

		/* lcd index */
		Vector<String> flipStates = new Vector<String>(2);
		flipStates.add(s_flipOpen);
		flipStates.add(s_flipClosed);
		field = new MultipleSelectValueChanger(false, flipStates, false) {
			@Override
			public String getFieldName() {
				return Messages.MSG_COMPONENT_FLIP_STATE;
			}

			@Override
			protected String getValue() {
				return null;
			}

			@Override
			protected void setValue(String newValue) {
				if (newValue != null) {
					// As in the single-node editor, a null value skips everything; closed writes 4
					// and open writes 3 to every node inside one operation.
					DataOperation dataOperation = createDataOperation(nodeControllers.get(0), "new lcd index");
					if (newValue.equals(s_flipClosed)) {
						for (FreeNavNodeController nodeController : nodeControllers) {
							nodeController.setNewLcdIndex(4, dataOperation);
						}
					} else if (newValue.equals(s_flipOpen)) {
						for (FreeNavNodeController nodeController : nodeControllers) {
							nodeController.setNewLcdIndex(3, dataOperation);
						}
					}
					dataOperation.commit();
				}
			}
		};
		result.add(field);

		/* is overlay. */
		field = new BooleanComboValueChanger(false) {
			@Override
			public String getFieldName() {
				return Messages.MSG_COMPONENT_IS_OVERLAY;
			}

			@Override
			protected String getValue() {
				return null;
			}

			@Override
			protected void setValue(String newValue) {
				DataOperation dataOperation = createDataOperation(nodeControllers.get(0), "new is overlay");
				// Parsed once before the loop, so every node gets the same value inside the one
				// operation.
				boolean isOverlay = Boolean.parseBoolean(newValue);
				for (FreeNavNodeController controller : nodeControllers) {
					controller.setIsOverlay(isOverlay, dataOperation);
				}
				dataOperation.commit();
			}
		};
		result.add(field);

		/* is endpoint */
		field = new BooleanComboValueChanger(false) {
			@Override
			public String getFieldName() {
				return Messages.MSG_COMPONENT_IS_ENDPOINT;
			}

			@Override
			protected String getValue() {
				return null;
			}

			@Override
			protected void setValue(String newValue) {
				DataOperation dataOperation = createDataOperation(nodeControllers.get(0), "new is endpoint");
				boolean isEndpoint = Boolean.parseBoolean(newValue);
				for (FreeNavNodeController controller : nodeControllers) {
					controller.setIsEndpoint(isEndpoint, dataOperation);
				}
				dataOperation.commit();
			}
		};
		result.add(field);
		return result;
	}

	/**
	 * Returns list of tag ids.
	 * 
	 * @param tagType
	 *            - tag type.
	 * @return list of tag ids.
	 */
	private Vector<String> getTags(int tagType) {
		Vector<String> result;

		// Types 1 and 2 both read the group map, the same grouping loadTags uses. The keys are
		// copied in map order and "" is appended last; for example, group keys a and b give [a, b,
		// ""] in HashMap order, and an unknown type gives [""].
		if (tagType == 2 || tagType == 1) {
			result = new Vector<String>(m_groupTags.keySet());
		} else if (tagType == 3) {
			result = new Vector<String>(m_subGroupTags.keySet());
		} else if (tagType == 4) {
			result = new Vector<String>(m_menuGroupTags.keySet());
		} else {
			result = new Vector<String>();
		}
		result.add(""); //$NON-NLS-1$
		return result;
	}

	/**
	 * @param nodeController
	 *            - controller.
	 * @param debugName
	 *            - data operation description.
	 * @return Creates data operation.
	 */
	private DataOperation createDataOperation(NodeController nodeController, String debugName) {
		// The operation is created by the data manager of the controller's own context under the
		// shared property-change title; debugName only tells the operations apart.
		return nodeController.getContext().getDataManager()
				.createUndoableDataOperation(Messages.MSG_COMPONENT_PROPERTY_CHANGE, debugName);
	}

	/**
	 * @return creates a label from animation ids.
	 */
	private String createAnimationsLabel(GraphMediaAnimation[] animations) {
		// Ids are joined with ", ", so ids 5 and 7 give "5, 7"; a null or empty array gives "0".
		StringBuffer result = new StringBuffer();
		if (animations != null && animations.length > 0) {
			for (int i = 0; i < animations.length; i++) {
				result.append(animations[i].getID());
				if (i < animations.length - 1) {
					result.append(", "); //$NON-NLS-1$
				}
			}
		} else {
			result.append(0);
		}
		return result.toString();
	}

	/**
	 * Creates a component for properties inspector.
	 */
	private JLabel createLabel(String caption) {
		JLabel result = new JLabel(caption);
		result.setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));
		result.setFont(result.getFont().deriveFont(12f));
		return result;
	}

	/**
	 * Creates composite panel from list of properties editors.
	 * 
	 * @param properties
	 *            - property editors.
	 * @return result composite panel.
	 */
	private JPanel createPanel(List<ValueChanger> properties) {
		// Three preferred-size columns hold the caption, the editor and the indicator; rows gives
		// one preferred-size row per property.
		double[] columns = new double[3];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = TableLayout.PREFERRED;
		}
		double[] rows = new double[properties.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = TableLayout.PREFERRED;
		}
		TableLayout tableLayout = new TableLayout(columns, rows);
		tableLayout.setHGap(10);
		tableLayout.setVGap(5);

		JPanel propertiesPanel = new JPanel();
		propertiesPanel.setLayout(tableLayout);
		propertiesPanel.setBackground(UIDefines.COLOR_PANEL_BACKGROUND);
		int count = 0;
		// count is the row index, and each constraint string reads column, row, horizontal
		// alignment, vertical alignment.
		for (final ValueChanger property : properties) {
			final JLabel indicatorLabel = new JLabel();
			// Every change event from the editor goes to handleValueChange, which validates,
			// applies the value and updates this row's indicator.
			property.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					handleValueChange(indicatorLabel, property);
				}
			});
			JComponent component = property.getComponent();
			JLabel caption = new JLabel();
			caption.setText(property.getFieldName() + ":");
			propertiesPanel.add(caption, "0, " + count + ", R, C");
			propertiesPanel.add(component, "1, " + count + ", L, C");
			propertiesPanel.add(indicatorLabel, "2, " + count + ", C, C");
			count++;
		}
		return propertiesPanel;
	}

	/**
	 * Handles value change in property view.
	 * 
	 * @param indicatorLabel
	 *            - label which show state of the validation result.
	 * @param property
	 *            - property editor.
	 */
	private void handleValueChange(JLabel indicatorLabel, ValueChanger property) {
		// A null message means the value was applied. A message on a property that is not required
		// still counts as valid, so its indicator is cleared and the message is not shown.
		String validationMessage = property.validateAndChange();
		boolean isValid;
		if (validationMessage == null) {
			// value has been changed successful
			isValid = true;
		} else {
			if (property.isRequired()) {
				isValid = false;
			} else {
				isValid = true;
			}
		}

		// A valid result clears any icon and tooltip left by an earlier failure in the same row.
		if (isValid) {
			if (indicatorLabel != null) {
				indicatorLabel.setIcon(null);
				indicatorLabel.setToolTipText(""); //$NON-NLS-1$
			}
		} else {
			if (indicatorLabel != null) {
				indicatorLabel.setIcon(s_imgNotValid);
				indicatorLabel.setToolTipText(validationMessage);
			}
		}
	}

	/**
	 * Initialises actions
	 */
	private void initActions() {
		// Binds ctrl 3 while the dialog window has focus to the toggle action, keyed in the action
		// map by the action's toString value.
		TogglePanel togglePanel = new TogglePanel(this, this);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl 3"), togglePanel.toString());
		getRootPane().getActionMap().put(togglePanel.toString(), togglePanel);
	}
}
