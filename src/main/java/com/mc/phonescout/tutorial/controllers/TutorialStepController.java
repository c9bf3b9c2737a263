package com.mc.phonescout.tutorial.controllers;

import com.mc.common.Log;
import com.mc.common.resource.Messages;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.TutorialStep;
import com.mc.obmodel.TutorialStepGraphNode;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.helpers.ColorWheel;
import com.mc.phonescout.tutorial.ui.TutorialStepPanel;
import com.mc.phonescout.tutorial.ui.TutorialStepView;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.ui.framework.controllers.DataObjectAvailableCallback;
import com.mc.ui.framework.controllers.DataObjectController;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A controller class for serving views of a tutorial step.
 * Handles operations on step nodes that can create and remove step nodes.
 * Also maintains the number of this step in the parent graph.
 */
public class TutorialStepController implements DataObjectController {

	/**
	 * A comparator used for sorting tutorial steps by their step number
	 */
	public static final Comparator<TutorialStepController> s_stepComparator = new Comparator<TutorialStepController>() {

		@Override
		public int compare(TutorialStepController o1, TutorialStepController o2) {
			// Steps are ordered ascending by number. Equal numbers compare as 0, and since
			// Collections.sort is stable, their relative order is kept.
			return o1.getStepNumber() - o2.getStepNumber();
		}
	};

	/**
	 * A comparator used for sorting tutorial node by their node number
	 */
	public static final Comparator<TutorialNodeController> s_nodeComparator = new Comparator<TutorialNodeController>() {

		@Override
		public int compare(TutorialNodeController o1, TutorialNodeController o2) {
			return o1.getNodeNumber() - o2.getNodeNumber();
		}
	};
	/**
	 * This counter is shared by all instances and advanced once per construction. Colors follow
	 * creation order, not step number.
	 */
	private static int s_colorCounter = 0;

	private static String DB_PREFIX = "<div>";
	private static String DB_SUFFIX = "</div>";

	private final TutorialContext m_context;
	// the reference to the parent tutorial graph
	private final TutorialGraphController m_tutorialGraph;
	// the list of nodes belonging to this step
	private List<TutorialNodeController> m_stepNodes = new ArrayList<TutorialNodeController>(5);

	private TutorialStep m_tutorialStep; // a reference to the actual data object
	private boolean m_toggleNewViewMode = false;
	protected AtomicBoolean m_isRemoved = new AtomicBoolean(false); // flag set on removal

	// a callback used to notify the creator of this controller when the underlying data object becomes available
	protected final DataObjectAvailableCallback m_objectAvailableCallback;

	// a colored and displayed number of this step in the step list
	private int m_stepNumber;
	// a color associated with this step. Reused for all nodes belonging to the step
	private final Color m_stepColor = ColorWheel.getColor(s_colorCounter ++);

	// a label for the tutorial step
	private String m_stepLabel;
	// the text describing this step. Used for notes panel
	private String m_stepText;

	// a view corresponding to this step. Null until 'createTutorialStepView' is called
	private TutorialStepView m_tutorialStepView;
	private boolean m_isLocked;

	/**
	 * (Private) Constructs a new tutorial step controller wrapping the given data object.
	 *
	 * @param tutorialStep the tutorial step data object to wrap
	 * @param context the tutorial context to get data from
	 */
	private TutorialStepController(TutorialStep tutorialStep, TutorialContext context) {
		m_context = context;
		m_tutorialGraph = m_context.getTutorialGraphController();
		m_tutorialStep = tutorialStep;
		// This must follow the assignment of m_tutorialStep, because it reads the step order,
		// label and text from it.
		syncBasicFields();
		m_objectAvailableCallback = null;
		m_isLocked = false;

		Log.debug3("Tutorials", "Step controller created");
	}

	/**
	 * (Private) Constructs a new tutorial step controller without a data object yet.
	 * The controller will remain 'locked' until the data object is set, at which point
	 * the specified callback is notified and the controller is 'unlocked'.
	 *
	 * {@see DataObjectAvailableCallback}
	 *
	 * @param stepOrder the number of this step in the parent graph
	 * @param context the context to retrieve tutorials from
	 * @param dataObjectAvailableCallback the callback to notify when the data object becomes available
	 */
	private TutorialStepController(
		int stepOrder, TutorialContext context, DataObjectAvailableCallback dataObjectAvailableCallback) {

		m_context = context;
		m_tutorialGraph = m_context.getTutorialGraphController();
		m_stepNumber = stepOrder;
		m_objectAvailableCallback = dataObjectAvailableCallback;

		m_tutorialStep = null;
		// Label and text stay null and the view shows the step as locked until setDataObject
		// supplies the data object.
		m_isLocked = true;


		Log.debug3("Tutorials", "Step controller created");
	}

	/**
	 * @return the nodes currently belonging to this step sorted by node number
	 */
	public List<TutorialNodeController> getStepNodes() {
		List<TutorialNodeController> result;
		// Callers get a sorted copy made under the lock, so they can iterate it while nodes are
		// registered or removed.
		synchronized (m_stepNodes) {
			result = new ArrayList<TutorialNodeController>(m_stepNodes.size());
			result.addAll(m_stepNodes);
			Collections.sort(result, s_nodeComparator);
		}
		return result;
	}

	/**
	 * @return the actual text of this step
	 */
	public String getStepText() {
		return m_stepText;
	}

	/**
	 * @return the label of this step to display on the step view
	 */
	public String getStepLabel() {
		return m_stepLabel;
	}

	/**
	 * @return the containing tutorial graph controller containing this step
	 */
	public TutorialGraphController getParentGraphController() {
		return m_tutorialGraph;
	}

	/**
	 * @return the underlying tutorial step data object
	 */
	public TutorialStep getTutorialStep() {
		return m_tutorialStep;
	}

	/**
	 * @return the object id of the underlying TutorialStep object if it is set and 0 otherwise
	 */
	public int getTutorialStepId() {
		// syncWithDataObject matches step-graph nodes against this id.
		return m_tutorialStep != null ? m_tutorialStep.getID() : 0;
	}

	/**
	 * @return the color corresponding to this step to derive all displayed colors from.
	 */
	public Color getStepColor() {
		return m_stepColor;
	}

	/**
	 * @return the step number corresponding to this step in the containing tutorial graph
	 */
	public int getStepNumber() {
		return m_stepNumber;
	}

	/**
	 * Retrieve the corresponding view of this tutorial step.
	 *
	 * @return the corresponding view, or null if no view has been created yet
	 */
	public TutorialStepView getTutorialStepView() {
		return m_tutorialStepView;
	}

	/**
	 * Retrieves the number of the given node within this step.
	 * The first node becomes '1', the second = '2' etc.
	 * If the specified node does not belong to this step, 0 is returned.
	 * @param nodeController the node of interest.
	 * @return the number of this node in this step
	 */
	public int getNodeNumberInStep(TutorialNodeController nodeController) {
		synchronized (m_stepNodes) {
			if (m_stepNodes.contains(nodeController)) {
				int lowerCount = 0;
				for (TutorialNodeController child : m_stepNodes) {
					if (child.getNodeNumber() < nodeController.getNodeNumber()) {
						lowerCount++;
					}
				}
				// The result is the rank of the node number within this step, not an offset.
				// With node numbers 7, 9 and 12, node 12 gets 3, so gaps in node numbers do not
				// carry over.
				return lowerCount + 1;
			} else {
				// the given node is not registered with this controller
				return 0;
			}
		}
	}

	/**
	 * Creates a new view of this tutorial. Only one view of each step is allowed to be displayed on the panel. Therefore
	 * this method makes sure there is no previous view that is undisplayed before creating the new one.
	 *
	 * @param parent the parent steps panel to display the view on
	 * @return a new view of this tutorial step
	 */
	public TutorialStepView createTutorialStepView(TutorialStepPanel parent) {
		if (m_tutorialStepView != null) {
			m_tutorialStepView.undisplayView();
		}

		m_tutorialStepView = new TutorialStepView(this, parent, m_context);
		// This pushes the current label, text, color, number and lock state into the fresh view.
		refreshViews();

		// This applies edit mode requested by setDataObject before a view existed, and only for
		// the first view created afterwards.
		if (m_toggleNewViewMode) {
			m_tutorialStepView.toggleEditMode();
			m_toggleNewViewMode = false;
		}
		return m_tutorialStepView;
	}

	/**
	 * Registers the given node with this step.
	 * @param nodeController the node to be registered
	 */
	public void registerStepNode(TutorialNodeController nodeController) {
		synchronized (m_stepNodes) {
			// There is no duplicate check: a node registered twice appears twice, and one
			// unregister call removes only one occurrence.
			m_stepNodes.add(nodeController);
		}
		refreshViews();
		refreshChildNodes();
	}

	/**
	 * Removes the given node from the local reference list, if it is registered.
	 * Does nothing otherwise.
	 *
	 * @param nodeController the node to unregister
	 * @see #refreshViews()
	 */
	public void unregisterStepNode(TutorialNodeController nodeController) {
		synchronized (m_stepNodes) {
			m_stepNodes.remove(nodeController);
		}
		refreshViews();
		refreshChildNodes();
	}


	/**
	 * Query whether the given node controller is registered as a child of this step controller
	 *
	 * @param controller the node controller in question
	 * @return true if the given node controller is currently registered as a child of this controller.
	 */
	public boolean containsNode(TutorialNodeController controller) {
		synchronized (m_stepNodes) {
			return m_stepNodes.contains(controller);
		}
	}

	/**
	 * Sets a new step number after the action is started. Sets the new number in the underlying tutorial step data object
	 * through a data update added to the given data operation.
	 *
	 *
	 * @param newNumber the new number of this step in the parent graph
	 * @param dataOperation  the data operation to perform updates within
	 */
	public void setNewStepNumber(final int newNumber, DataOperation dataOperation) {
		if (dataOperation == null) {
			throw new IllegalArgumentException("No data operation specified");
		}
		// also update here. Pending operation will take care of sync
		m_stepNumber = newNumber;
		Runnable dataUpdate = new Runnable() {

			@Override
			public void run() {
				// The data object is read when the update runs, not when it is scheduled. A step
				// that is still locked now but has its object set before the run is updated
				// normally.
				TutorialStep step = getTutorialStep();
				if (step != null) {
					step.setStepOrder(newNumber);
				} else {
					throw new IllegalStateException("Programming error: tutorial step doesn't have a data object");
				}
			}
		};
		// make sure we have associated update actions
		dataOperation.addDataUpdate(dataUpdate);
		refreshViews();
		refreshChildNodes();
	}

	/**
	 * Sets a new label and text for this step
	 *
	 * @param stepLabel the new label for the step
	 * @param stepText the new text for the step
	 * @param dataOperation the data operation to perform the update
	 */
	public void setNewStepText(final String stepLabel, final String stepText, DataOperation dataOperation) {
		if (dataOperation == null) {
			throw new IllegalArgumentException("No data operation specified");
		}
		// also update here. Pending operation will take care of sync
		m_stepLabel = stepLabel;
		m_stepText = stepText;
		Runnable dataUpdate = new Runnable() {


			@Override
			public void run() {
				TutorialStep step = getTutorialStep();
				if (step != null) {
					step.setLabel(stepLabel);
					// always wrap text in divisions for consistency
					step.setText(wrapToDBFormat(stepText));
				} else {
					throw new IllegalStateException("Programming error: tutorial step doesn't have a data object");
				}
			}
		};
		// make sure we have associated update actions
		dataOperation.addDataUpdate(dataUpdate);
		refreshViews();
	}

	/**
	 * Changes the set of nodes that belong to this step.
	 *
	 *
	 * @param newNodes the new set of nodes belonging to this step
	 * @param dataOperation the data operation to perform data updates within
	 *
	 */
	public void setNewStepNodes(Set<TutorialNodeController> newNodes, DataOperation dataOperation) {
		if (dataOperation == null) {
			throw new IllegalArgumentException("No data operation specified");
		}
		synchronized (m_stepNodes) {
			// Remove all currently registered nodes
			List<TutorialNodeController> nodesToRemove = new ArrayList<TutorialNodeController>();
			// A copy is iterated because unregisterStepNode and registerStepNode modify
			// m_stepNodes. Looping over the list itself would throw
			// ConcurrentModificationException. Their nested synchronized blocks work because Java
			// monitors are reentrant.
			nodesToRemove.addAll(m_stepNodes);
			// All old nodes are detached before any new node is attached. A node present in both
			// sets is therefore removed and then registered again.
			for (TutorialNodeController nodeToRemove : nodesToRemove) {
				unregisterStepNode(nodeToRemove);
				nodeToRemove.setNewStepController(null, dataOperation);
			}
			// Add all new nodes
			List<TutorialNodeController> nodesToAdd = new ArrayList<TutorialNodeController>();
			nodesToAdd.addAll(newNodes);
			for (TutorialNodeController nodeToAdd : nodesToAdd) {
				registerStepNode(nodeToAdd);
				nodeToAdd.setNewStepController(this, dataOperation);
			}
		}
	}

	/**
	 * Notifies this step that the given node has been removed
	 *
	 * @param nodeController the node controller being removed
	 */
	public void onNodeRemoved(TutorialNodeController nodeController) {
		synchronized (m_stepNodes) {
			if (m_stepNodes.contains(nodeController)) {
				// Unlike unregisterStepNode, this does not refresh the child nodes.
				m_stepNodes.remove(nodeController);
				refreshViews();
			}
		}
	}

	/*
	 * DataObjectController interface
	 * {@see DataObjectController}
	 */
	@Override
	public String getName() {
		return TutorialUIDefines.TEXT_TUTORIAL_STEP + " " + m_stepNumber;
	}

	public DataObject[] getDataObjects() {
		// The array holds a null element while the controller is locked.
		return new DataObject[] {m_tutorialStep};
	}

	public void objectCommitError(String errorMessage) {
		// suggest helpful tips specific for the error
		m_context.fireErrorMessage(this, errorMessage, TutorialUIDefines.TEXT_HELP_REMOVE_ADD_TUTORIAL_STEP);
	}

	public void objectComitted() {
		// nothing to do here
	}

	public void remove(DataOperation dataOperation) {
		// The flag makes removal happen at most once. Later calls, even with another data
		// operation, do nothing.
		if (m_isRemoved.compareAndSet(false, true)) {
			// Nodes are detached first, from a sorted copy, because unload below clears
			// m_stepNodes.
			for (TutorialNodeController stepNode : getStepNodes()) {
				stepNode.setNewStepController(null, dataOperation);
			}
			Runnable dataUpdate = new Runnable() {

				@Override
				public void run() {
					TutorialStep stepToRemove = getTutorialStep();
					if (stepToRemove != null) {
						// remove all sub-nodes
						TutorialStepGraphNode[] stepNodes = stepToRemove.getTutorialStepGraphNodes();
						// The step's graph nodes are deleted before the step itself. Null entries
						// in the array are skipped.
						for (int i = 0; i < stepNodes.length; i++) {
							if (stepNodes[i] != null) {
								stepNodes[i].delete();
							}
						}
						// remove the step itself
						stepToRemove.delete();
					}
				}
			};

			// make sure we have associated update actions
			dataOperation.addDataUpdate(dataUpdate);
			unload();

			m_tutorialGraph.onStepControllerRemoved(this, dataOperation);
			// register the removed data object with the context
			m_context.addRemovedObject(m_tutorialStep, this);
		}
	}

	public void setDataObject(DataObject dataObject) {
		if (dataObject instanceof TutorialStep) {
			// Anything other than a TutorialStep is silently ignored and the controller stays
			// locked.
			m_tutorialStep = (TutorialStep) dataObject;
			m_context.registerStepController(this);
			// This must follow the assignment above, because syncWithDataObject throws when no
			// data object is set.
			syncWithDataObject();

			if (m_objectAvailableCallback != null) {
				// A failing callback is logged and reported to the user, but the controller is
				// still unlocked below.
				try {
					m_objectAvailableCallback.dataObjectAvailable(this);
				} catch (Exception e) {
					Log.error("Unable to notify object callback for " + this, e);
					m_context.fireErrorMessage(this, Messages.MSG_COMPONENT_UNABLE_TO_HANDLE_NEW_DATA_OBJECT, Messages.MSG_COMPONENT_DISPLAYED_GRAPH_MAY_BE_INCONSISTENT_WITH_THE_DATABASE_TRY_REFRESHING_CURRENT_GRAPH);
				}
			}
			m_isLocked = false;
			refreshViews();

			// new steps must be shown in an active (edit) mode
			if (m_tutorialStepView != null) {
				m_tutorialStepView.toggleEditMode();
				m_toggleNewViewMode = false;
			} else {
				m_toggleNewViewMode = true;
			}
		}
	}

	@Override
	public void refreshViews() {
		if (m_tutorialStepView != null) {
			m_tutorialStepView.setIsLocked(m_isLocked);
			m_tutorialStepView.setStepColor(m_stepColor);
			m_tutorialStepView.setStepLabel(m_stepLabel);
			m_tutorialStepView.setStepText(m_stepText);
			m_tutorialStepView.updateNodeCountLabel();
			m_tutorialStepView.setStepNumber(m_stepNumber);
		}
	}

	@Override
	public void syncWithDataObject() {
		if (m_tutorialStep == null) {
			throw new IllegalStateException("Controller doesn't have a data object to sync with ");
		}
		// A deleted data object unloads the controller instead of syncing it.
		if (!m_tutorialStep.isDeletedObject()) {
			syncBasicFields();

			// recompute the nodes returned by this step
			for (TutorialNodeController node : getStepNodes()) {
				// Node membership is rebuilt from the graph: every current node is detached, then
				// only step-graph nodes whose step id matches this step are attached again.
				node.clearStepController();
			}
			synchronized (m_stepNodes) {
				m_stepNodes.clear();
			}

			// Register this step in all nodes belonging to it
			TutorialStepGraphNode[] tutorialStepGraphNodes = getParentGraphController().getGraph().getTutorialStepGraphNodes();
			for (TutorialStepGraphNode stepNode : tutorialStepGraphNodes) {
				if (stepNode.getTutorialStepID() == getTutorialStepId()) {
					// Step-graph nodes without a graph node are skipped.
					if (stepNode.getGraphNode() != null) {
						TutorialNodeController nodeController = TutorialNodeController.retrieveNodeController(stepNode.getGraphNode(), m_context);
						nodeController.updateStepController(this);
						// Each registration refreshes this view and all child nodes, so a step
						// with n nodes triggers n refreshes.
						registerStepNode(nodeController);
					}
				}
			}

		} else {
			// the underlying object is deleted. Unload and unregister the controller
			unload();
		}
	}

	/**
	 * Releases all view-based resources of this controller in such a way that it can be reused later. Namely,
	 * removes it from the corresponding view (if any), unregisters all its node references, then unregisters itself with the parent.
	 */
	public void unload() {
		// The order is: detach the view, detach the nodes, then unregister from the graph and the
		// context. The removal flag and the data object are left untouched, which allows later
		// reuse.
		if (m_tutorialStepView != null) {
			m_tutorialStepView.undisplayView();
		}
		for (TutorialNodeController node : getStepNodes()) {
			node.clearStepController();
		}
		synchronized (m_stepNodes) {
			m_stepNodes.clear();
		}
		m_tutorialGraph.onStepControllerUnloaded(this);
		m_context.unregisterStepController(this);
	}

	@Override
	public String toString() {
		// A controller that is still locked prints "none" as its id.
		return "[Tutorial step: " + "id: " + (m_tutorialStep != null ? m_tutorialStep.getID() : "none") + "]";
	}

	/**
	 * Refreshes the local copies of the DB fields from the data object
	 */
	protected void syncBasicFields() {
		m_stepNumber = m_tutorialStep.getStepOrder();
		m_stepLabel = m_tutorialStep.getLabel();
		m_stepText = unwrapFromDBFormat(m_tutorialStep.getText());
	}
	/**
	 * Informs all children nodes to refresh their views.
	 * Used on view update to notify all children nodes of the change.
	 *
	 */
	private void refreshChildNodes() {
		for (TutorialNodeController node : getStepNodes()) {
			node.refreshViews();
		}
	}

	/**
	 * Factory methods for creation of a new tutorial step controller based on a step order number.
	 * Creates a new step object in the specified data operation and then registers it with the given
	 * tutorial graph.
	 *
	 * @param stepNumber the number of the step for the new step controller
	 * @param dataOperation the data operation it should be part of
	 * @param context the tutorial context to operate in
	 * @return a new tutorial step controller
	 */
	public static TutorialStepController createNewStepController(int stepNumber, DataOperation dataOperation, TutorialContext context) {
		return createNewStepController(stepNumber, dataOperation, context, null);
	}

	/**
	 * Factory methods for creation of a new tutorial step controller based on a step order number.
	 * Creates a new step object in the specified data operation and then registers it with the given
	 * tutorial graph.
	 *
	 * @param stepNumber the number of the step for the new step controller
	 * @param dataOperation the data operation it should be part of
	 * @param context the tutorial context to operate in
	 * @param dataObjectAvailableCallback the callback that will be notified when the data object becomes available
	 * @return a new tutorial step controller
	 */
	public static TutorialStepController createNewStepController(int stepNumber, DataOperation dataOperation, TutorialContext context, DataObjectAvailableCallback dataObjectAvailableCallback) {
		// Step numbers start at 1.
		if (stepNumber <= 0) {
			throw new IllegalArgumentException("Invalid step number: " + stepNumber);
		}
		if (dataOperation == null) {
			throw new IllegalArgumentException("No data operation specified");
		}
		if (context == null) {
			throw new IllegalArgumentException("No tutorial context specified");
		}

		// The controller starts locked with no data object, and it is registered with the graph
		// before the data object exists.
		TutorialStepController newStepController = new TutorialStepController(stepNumber, context, dataObjectAvailableCallback);
		// register with the database
		context.getDataManager().createTutorialStep(newStepController, dataOperation);
		context.getTutorialGraphController().registerStepController(newStepController);
		return newStepController;
	}

	/**
	 * Retrieves a controller for the given tutorial step from the provided context or creates a new if such does not
	 * exist. In case a new one is created it is immediately registered with the parent controller (if any) and
	 * context.
	 *
	 * <p>Note: it is invalid to call this method if
	 * <ul>
	 * <li>The provided data object is null</li>
	 * <li>The provided tutorial context is null</li>
	 * </ul>
	 *
	 * @param step the tutorial step object to get controller for. Assumes not null
	 * @param context the tutorial context object to get controller for. Assumes not null
	 * @return the controller for the tutorial step object or a newly created one
	 */
	public static TutorialStepController retrieveStepController (TutorialStep step, TutorialContext context) {

		if (step == null) {
			throw new IllegalArgumentException("No parent node object specified");
		}
		if (context == null) {
			throw new IllegalArgumentException("No free-nav context specified");
		}

		TutorialStepController result = context.getStepController(step);
		if (result == null) {
			result = new TutorialStepController(step, context);
			// A new controller is registered with the graph only when there is a graph controller,
			// but it is always registered with the context.
			if (result.getParentGraphController() != null) {
				result.getParentGraphController().registerStepController(result);
			}
			context.registerStepController(result);
		}

		return result;
	}


	/**
	 * Performs the formatting of string text for internal model uses
	 *
	 * @param text assumed text for the step from the database
	 * @return the formatted text for this package
	 */
	private static String unwrapFromDBFormat(String text) {
		if (text == null) {
			return null;
		}
		// Only one outer layer is stripped, and only when both markers are present.
		// "<div>abc</div>" becomes "abc", "<div>a</div><div>b</div>" becomes "a</div><div>b", and
		// "<div>abc" is returned unchanged.
		if (text.startsWith(DB_PREFIX) && text.endsWith(DB_SUFFIX)) {
			int endIndex = text.lastIndexOf(DB_SUFFIX);
			return text.substring(DB_PREFIX.length(), endIndex);
		} else {
			return text;
		}
	}

	/**
	 * Performs the formatting of string text to conform to the database storage standard
	 *
	 * @param text the plain text given by user
	 * @return the formatted text to be used
	 */
	private static String wrapToDBFormat(String text) {
		if (text == null) {
			return text;
		}
		// This always wraps, even text that already has the markers. Unwrapping then returns
		// exactly what the user typed: "<div>x</div>" is stored as "<div><div>x</div></div>" and
		// read back as "<div>x</div>".
		return DB_PREFIX + text + DB_SUFFIX;
	}
}
