/*
 * Manages one graph data object in the free-navigation UI and keeps every on-screen form of it in
 * step: the graph views that show its contents, the collapsed box drawn for it inside each of its
 * parent's views, breadcrumbs, the context tree item and an optional widget. Controllers are
 * obtained through retrieveGraphController for an existing graph or createNewGraphController for a
 * graph that the data manager still has to create. Overridden lifecycle hooks (loaded, unloaded,
 * removed, data object set, parent change) and refreshViews push state changes out to all of these
 * views. Each shared collection is guarded by synchronizing on the collection itself, and getters
 * hand out copies.
 */
package com.mc.phonescout.freenav.controllers;

import com.mc.common.Log;
import com.mc.common.resource.Messages;
import com.mc.obmodel.Graph;
import com.mc.obmodel.Widget;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.ui.Breadcrumb;
import com.mc.phonescout.freenav.ui.FreeNavGraphViewer;
import com.mc.phonescout.freenav.ui.NavigationController;
import com.mc.phonescout.freenav.ui.jgo.CollapsedGraphView;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.phonescout.freenav.ui.tree.FreeNavGraphWrapper;
import com.mc.ui.framework.controllers.DataObjectAvailableCallback;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Container;
import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Free-navigation graph controller; instances come from the two static factories because both
 * constructors are private.
 */
public class FreeNavGraphController extends GraphController {

    private final FreeNavContext m_context;
    /**
     * Maps each graph view showing this graph's contents to the viewer hosting it, so that
     * unloading can send that viewer elsewhere.
     */
    protected final Map<FreeNavGraphView, FreeNavGraphViewer> m_graphViewInstances = new HashMap<>(5);
    /**
     * Draws this graph as a box inside the parent graph's views; it is created in both
     * constructors and is never null.
     */
    protected final CollapsedGraphController m_collapsedGraphController;
    /**
     * Breadcrumbs whose label follows the graph name; refreshViews updates them and
     * handleGraphRemoved detaches and clears them.
     */
    protected final List<Breadcrumb> m_breadcrumbs = new ArrayList<>(5);
    protected FreeNavGraphWrapper m_treeItem; // tree item for this graph object, may be null
    /**
     * A set, so registering the same link twice keeps one entry.
     */
    protected final Set<CommonLinkController> m_commonLinks = new HashSet<>(25);
    /**
     * Progress state shown in the collapsed box; onProgressUpdate clamps m_progress to 0..100 and
     * never stores a null caption.
     */
    private boolean m_showProgress;
    private int m_progress;
    private String m_progressCaption;
    private WidgetController m_widgetController; // may be null

    /**
     * Builds a controller for a graph that already exists. The parent is first looked up in the
     * context (possibly null), then replaced by retrieveGraphController, which also creates and
     * registers any missing parent controllers up the chain.
     */
    private FreeNavGraphController(Graph graph, FreeNavContext context) {
        super(graph, context.getGraphController(graph.getParentGraph()), context);
        m_context = context;
        if (graph.getParentGraph() != null) {
            m_parentGraphController = FreeNavGraphController.retrieveGraphController(
                    graph.getParentGraph(), m_context);
        }

        // check if a widget has been assigned to this graph
        final Widget widget = graph.getWidget();
        if (widget != null) {
            // The widget is reloaded through the widget manager by its ID, and the widget
            // controller gets a back-reference to this graph so it can draw the graph's collapsed
            // image.
            m_widgetController = WidgetController.retrieveWidgetController(
                    m_context.getWidgetManager().loadWidget(widget.getID()),
                    context);
            m_widgetController.setGraphController(this);
        } else {
            m_widgetController = null;
        }

        // Null when the context has no tree entry for this graph; every later use checks for that.
        m_treeItem = m_context.findTreeItem(m_graph);
        m_collapsedGraphController = new CollapsedGraphController();
    }

    /**
     * Builds a controller for a graph that has no data object yet. A parent is required because
     * handleDataObjectSet later creates the tree item under the parent's tree item.
     */
    private FreeNavGraphController(FreeNavGraphController parentGraph,
                                   Point location,
                                   String graphName,
                                   FreeNavContext context,
                                   DataObjectAvailableCallback dataObjectAvailableCallback) {
        super(parentGraph, location, graphName, context, dataObjectAvailableCallback);
        m_context = context;
        m_collapsedGraphController = new CollapsedGraphController();
        m_treeItem = null;
        m_parentGraphController = parentGraph;
        if (m_parentGraphController == null) {
            throw new IllegalStateException("Programming error: " + this + " doesn't have a parent graph");
        }
    }

    /**
     * Returns a snapshot, so callers can iterate while views are added or removed on other
     * threads; order is that of a HashMap and is unspecified.
     */
    public List<FreeNavGraphView> getGraphViews() {
        final List<FreeNavGraphView> result;
        synchronized (m_graphViewInstances) {
            result = new ArrayList<>(m_graphViewInstances.size());
            result.addAll(m_graphViewInstances.keySet());
        }
        return result;
    }

    public WidgetController getWidgetController() {
        return m_widgetController;
    }

    @Override
    public FreeNavGraphController getParentGraphController() {
        // The cast holds because both constructors store a FreeNavGraphController as the parent.
        return (FreeNavGraphController) super.getParentGraphController();
    }

    /**
     * Snapshot copy, for the same reason as getGraphViews.
     */
    public List<CommonLinkController> getCommonLinks() {
        final List<CommonLinkController> result;
        synchronized (m_commonLinks) {
            result = new ArrayList<>(m_commonLinks.size());
            result.addAll(m_commonLinks);
        }
        return result;
    }

    public FreeNavGraphWrapper getTreeItem() {
        return m_treeItem;
    }

    @Override
    public boolean isLoaded() {
        return m_isLoaded;
    }

    /**
     * Creates new & registers breadcrumb control for this graph controller instance.
     *
     * @param navigationController Breadcrumb navigation controller.
     * @return created breadcrumb control.
     */
    public Breadcrumb createBreadcrumb(NavigationController navigationController) {
        // The breadcrumb is registered so that later name changes and graph removal reach it.
        if (navigationController == null) {
            throw new IllegalArgumentException("No navigation controller specified");
        }
        final Breadcrumb breadcrumb;
        synchronized (m_breadcrumbs) {
            breadcrumb = new Breadcrumb(this, navigationController);
            m_breadcrumbs.add(breadcrumb);
        }
        return breadcrumb;
    }

    /**
     * Creates & registers new graph view instance for this graph controller.
     *
     * @param parent Graph viewer parent.
     */
    public FreeNavGraphView createGraphView(FreeNavGraphViewer parent) {
        // The view is registered first, so the child node and child graph refreshes below can draw
        // into it. Only then are this controller's own views refreshed.
        if (parent == null) {
            throw new IllegalArgumentException("No parent specified");
        }
        final FreeNavGraphView freeNavGraphView = new FreeNavGraphView(parent, m_context, this);
        // register graph view instance
        synchronized (m_graphViewInstances) {
            m_graphViewInstances.put(freeNavGraphView, parent);
        }
        // refresh child node & child graph views
        synchronized (m_childNodes) {
            for (final NodeController childNodeController : m_childNodes) {
                childNodeController.refreshViews();
            }
        }
        synchronized (m_childGraphs) {
            for (final GraphController childGraphController : m_childGraphs) {
                childGraphController.refreshViews();
            }
        }
        refreshViews(true, false);
        return freeNavGraphView;
    }

    @Override
    protected void handleParentGraphControllerChange() {
        // The collapsed box belongs to the old parent's views, so it is removed here. It is
        // created again in the new parent's views on the next collapsed refresh.
        super.handleParentGraphControllerChange();
        m_collapsedGraphController.undisplayCollapsedGraph(); // remove collapsed box representation from the graph views
        if (m_treeItem != null) {
            // move tree item under new parent
            m_treeItem.setNewParent(getParentGraphController().getTreeItem());
        }
    }

    /**
     * Values pass through unchanged; the inner controller clamps them, so 150 is shown as 100 and
     * -5 as 0.
     */
    public void setProgress(String caption, int percent) {
        m_collapsedGraphController.onProgressUpdate(caption, percent);
    }

    public void clearProgress() {
        m_collapsedGraphController.onClearProgress();
    }

    /**
     * Common links are held only so that getCommonLinks can list them; onCommonLinkRemoved drops
     * them again.
     */
    public void registerCommonLink(CommonLinkController commonLinkController) {
        if (commonLinkController == null) {
            throw new IllegalArgumentException("No common link specified");
        }
        synchronized (m_commonLinks) {
            m_commonLinks.add(commonLinkController);
        }
    }

    /**
     * No extra work on rename; refreshViews is where the name reaches the tree item, breadcrumbs
     * and collapsed boxes.
     */
    @Override
    protected void handleNameChange() {
    }

    public void setNewWidgetController(final WidgetController widgetController,
                                       DataOperation dataOperation) {
        // The graph's widget is not written to the data model here. The assignment is queued on
        // the data operation, while the controller field and the redraw take effect at once.
        if (widgetController == null) {
            throw new IllegalArgumentException("No widget controller specified");
        }
        if (dataOperation == null) {
            throw new IllegalArgumentException("No data operation specified");
        }

        // update data model
        final Runnable dataUpdate = new Runnable() {
            @Override
            public void run() {
                final Graph graph = getGraph();
                // Checked when the operation runs, not when the widget is assigned, so a missing
                // data object surfaces as an IllegalStateException at that later point.
                if (graph != null) {
                    graph.setWidget(widgetController.getWidget());
                } else {
                    throw new IllegalStateException("Programming error: graph doesn't have a data object");
                }
            }
        };
        dataOperation.addDataUpdate(dataUpdate);

        m_widgetController = widgetController;
        refreshViews(false, true); // re-draw UI elements
        Log.debug3(toString(), "New widget controller assigned: " + widgetController);
    }

    /**
     * First half of a node move: the node only leaves this graph's child list. onNodeDropped on
     * the target graph registers it again and updates the data model.
     */
    public void onNodeDraggedAway(NodeController nodeController) {
        if (nodeController == null) {
            throw new IllegalArgumentException("No node specified");
        }
        synchronized (m_childNodes) {
            m_childNodes.remove(nodeController);
        }
    }

    public void onNodeDropped(NodeController nodeController, Point location, DataOperation dataOperation) {
        if (nodeController == null) {
            throw new IllegalArgumentException("No node specified");
        }
        if (location == null) {
            throw new IllegalArgumentException("No location specified");
        }
        if (dataOperation == null) {
            throw new IllegalArgumentException("No data operation specified");
        }
        // Any failure is logged and reported as a warning. Steps that already ran (for example a
        // parent change made before a failed move) are not undone, so the message advises
        // refreshing.
        try {
            nodeController.setNewParentGraph(this, dataOperation); // update node's parent graph
            registerChildNode(nodeController); // onNodeDraggedAway detached it from the old one
            // move node object to the new location
            nodeController.setNewLocation(location, dataOperation);
        } catch (Exception e) {
            Log.error("Unable to process node drop for " + this, e);
            m_context.fireWarnMessage(this, Messages.MSG_COMPONENT_UNABLE_TO_DRAG_AND_DROP,
                    Messages.MSG_COMPONENT_DISPLAYED_GRAPH_MAY_BE_INCONSISTENT_WITH_THE_DATABASE_TRY_REFRESHING_CURRENT_GRAPH);
        }
    }

    /**
     * First half of a child-graph move; onChildGraphDropped on the target re-registers it.
     */
    public void onChildGraphDraggedAway(GraphController graphController) {
        if (graphController == null) {
            throw new IllegalArgumentException("No child graph specified");
        }
        synchronized (m_childGraphs) {
            m_childGraphs.remove(graphController);
        }
    }

    public void onChildGraphDropped(GraphController droppedGraphController, Point location, DataOperation dataOperation) {
        if (droppedGraphController == null) {
            throw new IllegalArgumentException("No graph specified");
        }
        if (location == null) {
            throw new IllegalArgumentException("No location specified");
        }
        if (dataOperation == null) {
            throw new IllegalArgumentException("No data operation specified");
        }
        // The order matches onNodeDropped: new parent, child registration, then location. Failures
        // are handled the same way.
        try {
            droppedGraphController.setNewParentGraph(this, dataOperation); // update graph's parent graph
            registerChildGraph(droppedGraphController); // onChildGraphDraggedAway detached it from the old one
            // move graph object to the new location
            droppedGraphController.setNewLocation(location, dataOperation);
        } catch (Exception e) {
            Log.error("Unable to process child graph drop drop for " + this, e);
            m_context.fireWarnMessage(this, Messages.MSG_COMPONENT_UNABLE_TO_DRAG_AND_DROP,
                    Messages.MSG_COMPONENT_DISPLAYED_GRAPH_MAY_BE_INCONSISTENT_WITH_THE_DATABASE_TRY_REFRESHING_CURRENT_GRAPH);
        }
    }

    @Override
    protected void handleGraphLoaded() {
        // make associated tree item active
        if (m_treeItem != null) {
            m_treeItem.setIsLoaded(true);
        }
        // find associated root node controller instance and mark it as current root node of this graph
        if (m_graph.getRootGraphNode() != null) {
            // create new or retrieve existing root node for this graph
            final FreeNavNodeController rootNodeController = FreeNavNodeController.retrieveNodeController(
                    m_graph.getRootGraphNode(), m_context);
            // The node is told that it is root before it is stored as m_rootNode.
            rootNodeController.onBecameRootNode(true);
            m_rootNode = rootNodeController;
        }
    }

    public void onCommonLinkRemoved(CommonLinkController commonLinkController) {
        // Null is ignored instead of rejected.
        if (commonLinkController != null) {
            synchronized (m_commonLinks) {
                m_commonLinks.remove(commonLinkController);
            }
        }
    }

    @Override
    protected void handleGraphUnloaded(boolean recurse) {
        final Map<FreeNavGraphView, FreeNavGraphViewer> viewsToUnload;

        // detach all graph views
        synchronized (m_graphViewInstances) {
            viewsToUnload = new HashMap<>(m_graphViewInstances.size());
            viewsToUnload.putAll(m_graphViewInstances);
            m_graphViewInstances.clear();
        }

        // navigate all detached viewers to the parent context if applicable
        for (Map.Entry<FreeNavGraphView, FreeNavGraphViewer> entry : viewsToUnload.entrySet()) {
            // Each viewer goes to the parent graph if that graph is loaded. Otherwise it goes to
            // the context's root graph, unless this graph is the root. For example, graph 7 with
            // an unloaded parent and root 1 sends the viewer to graph 1; if the root were 7
            // itself, the viewer would stay.
            entry.getKey().unloadView();
            final FreeNavGraphViewer parentGraphViewer = entry.getValue();
            final Graph navigateToGraph;
            if (m_parentGraphController != null) {
                if (m_parentGraphController.isLoaded()) {
                    navigateToGraph = m_parentGraphController.getGraph();
                } else if ((m_context.getRootGraph() != null) && (m_context.getRootGraph().getID() != getGraphId())) {
                    // use root context if available
                    navigateToGraph = m_context.getRootGraph();
                } else {
                    navigateToGraph = null;
                }
            } else if ((m_context.getRootGraph() != null) && (m_context.getRootGraph().getID() != getGraphId())) {
                // use root context if available
                navigateToGraph = m_context.getRootGraph();
            } else {
                navigateToGraph = null;
            }
            // navigate viewer to the parent graph
            if ((navigateToGraph != null) && (parentGraphViewer != null)) {
                parentGraphViewer.navigateTo(navigateToGraph);
            }
        }

        // refresh entry(ies) on the context tree
        if (m_treeItem != null) {
            m_treeItem.setIsLoaded(false);
        }

        // re-create collapsed graph instance on the parent graph (if any)
        m_collapsedGraphController.refreshViews();
    }

    @Override
    protected void handleDataObjectSet() {
        // Runs once a new graph's data object exists. It creates the tree item under the parent's
        // tree item and marks it loaded, since the new-graph constructor left it null.
        super.handleDataObjectSet();
        m_treeItem = m_context.createNewTreeItem(getParentGraphController().getTreeItem(), m_graph); // create context tree item
        if (m_treeItem != null) {
            m_treeItem.setIsLoaded(true); // set tree item's loaded flag
        }
    }

    @Override
    protected void handleGraphRemoved() {
        // Removal order: collapsed boxes leave the parent views, the tree item is removed, then
        // breadcrumbs are hidden and detached.
        m_collapsedGraphController.undisplayCollapsedGraph();
        if (m_treeItem != null) {
            m_treeItem.removeTreeItem();
        }

        // hide & remove bread-crumbs
        synchronized (m_breadcrumbs) {
            for (Breadcrumb breadcrumb : m_breadcrumbs) {
                breadcrumb.setVisible(false);
                final Container breadcrumbParent = breadcrumb.getParent();
                if (breadcrumbParent != null) {
                    breadcrumbParent.remove(breadcrumb);
                    // Re-lays out the container after the breadcrumb is taken out.
                    breadcrumbParent.validate();
                }
            }
            // Clearing the list stops later refreshes from relabeling detached breadcrumbs.
            m_breadcrumbs.clear();
        }
    }

    @Override
    protected void refreshViews(boolean refreshInstances, boolean refreshCollapsedGraphs, boolean refreshNodes) {
        // Once the graph is removed, refreshes are ignored so that detached views and tree items
        // are not touched again.
        if (m_isRemoved.get()) {
            return;
        }

        // refresh all graph view instances (if applicable)
        if (refreshInstances) {
            synchronized (m_graphViewInstances) {
                // Each view receives the current lock state and rescales its overview.
                for (FreeNavGraphView graphViewInstance : m_graphViewInstances.keySet()) {
                    graphViewInstance.setLocked(m_isLocked);
                    graphViewInstance.scaleOverview();
                }
            }
        }

        // refresh collapsed representation & its graph views (if applicable)
        if (refreshCollapsedGraphs) {
            m_collapsedGraphController.refreshViews();
        }

        // refresh child node views (if applicable)
        if (refreshNodes) {
            synchronized (m_childNodes) {
                for (final NodeController childNodeController : m_childNodes) {
                    childNodeController.refreshViews();
                }
            }
        }

        // The tree item is refreshed on every call whatever the flags are, including name, loaded,
        // locked and unpushed-change state.
        if (m_treeItem != null) {
            m_treeItem.setNewName(m_graphName);
            m_treeItem.setIsLoaded(m_isLoaded);
            m_treeItem.setIsLocked(m_isLocked);
            m_treeItem.setIsModified(hasUnpushedChanges());
        }

        // Breadcrumbs are Swing components, so their labels are set on the event dispatch thread.
        // The name is read when the task runs, not when it is queued.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // update bread-crumb labels(if applicable)
                for (final Breadcrumb breadcrumb : m_breadcrumbs) {
                    breadcrumb.setText(m_graphName);
                }
            }
        });
    }

    /**
     * Same as the full overload, with no data-object callback.
     */
    public static FreeNavGraphController createNewGraphController(FreeNavGraphController parentGraphController,
                                                                  Point location, String graphName, DataOperation dataOperation, FreeNavContext context) {
        return createNewGraphController(parentGraphController, location, graphName, dataOperation, context, null);
    }

    public static FreeNavGraphController createNewGraphController(FreeNavGraphController parentGraphController,
                                                                  Point location,
                                                                  String graphName,
                                                                  DataOperation dataOperation,
                                                                  FreeNavContext context,
                                                                  DataObjectAvailableCallback dataObjectAvailableCallback) {
        if (parentGraphController == null) {
            throw new IllegalArgumentException("No parent graph controller specified");
        }
        if (graphName == null) {
            throw new IllegalArgumentException("No graph name specified");
        }
        if (location == null) {
            throw new IllegalArgumentException("No graph location specified");
        }
        if (dataOperation == null) {
            throw new IllegalArgumentException("No data operation specified");
        }
        if (context == null) {
            throw new IllegalArgumentException("No free-nav context specified");
        }
        // create new graph controller instance & register it as a child to its parent controller
        final FreeNavGraphController newGraphController = new FreeNavGraphController(
                parentGraphController, location, graphName, context, dataObjectAvailableCallback);
        if (parentGraphController != null) {
            parentGraphController.registerChildGraph(newGraphController); // register graph controller under its parent
        }
        newGraphController.setLocked(true);
        // instruct data manager to create a new data object for this graph
        context.getDataManager().createNewGraph(newGraphController, false, dataOperation);
        return newGraphController;
    }

    /**
     * Synchronized on the class, so concurrent lookups of the same graph cannot build two
     * controllers. The lock is reentrant, so the constructor's recursive lookup of parent
     * controllers does not block.
     */
    public static synchronized FreeNavGraphController retrieveGraphController(Graph graph, FreeNavContext context) {
        if (graph == null) {
            throw new IllegalArgumentException("No parent graph object specified");
        }
        if (context == null) {
            throw new IllegalArgumentException("No free-nav context specified");
        }
        // try to retrieve graph controller for given graph object from the context
        GraphController result = context.getGraphController(graph);
        if (result == null) {
            // graph controller doesn't exist, construct new instance
            result = new FreeNavGraphController(graph, context);
            if (result.getParentGraphController() != null) {
                result.getParentGraphController().registerChildGraph(result); // register graph controller under its parent
            }
            context.registerGraphController(result); // register graph controller with its components
        }
        return (FreeNavGraphController) result;
    }

    /**
     * One box per parent graph view, keyed by that view, showing this graph's image, name,
     * location, lock, error and progress state.
     */
    private class CollapsedGraphController {

        protected final Map<FreeNavGraphView, CollapsedGraphView> m_collapsedGraphInstances = new HashMap<>(5);

        private void onProgressUpdate(String caption, int percent) {
            FreeNavGraphController.this.m_showProgress = true;
            FreeNavGraphController.this.m_progressCaption = (caption != null) ? caption : "";
            // Clamps into 0..100: Math.min(100, 130) gives 100 and Math.max(0, -20) gives 0.
            FreeNavGraphController.this.m_progress = Math.max(0, Math.min(100, percent));
            refreshViews();
        }

        private void onClearProgress() {
            FreeNavGraphController.this.m_showProgress = false;
            refreshViews(); // clear progress in the collapsed box
        }

        private void refreshViews() {
            // A graph with no parent controller has nowhere to draw a box, so nothing happens.
            if (FreeNavGraphController.this.m_parentGraphController != null) {
                for (final FreeNavGraphView freeNavGraphView : FreeNavGraphController.this.getParentGraphController().getGraphViews()) {
                    displayCollapsedGraph(freeNavGraphView);
                }
            }
        }

        @Override
        public String toString() {
            return "[Collapsed graph controller: id:" + FreeNavGraphController.this.getGraphId() + "]";
        }

        private void undisplayCollapsedGraph() {
            try {
                final List<Map.Entry<FreeNavGraphView, CollapsedGraphView>> viewsToRemove;
                // The boxes are taken out and the map is cleared under the lock; each box is then
                // removed from its view outside it. Errors are logged and shown as a warning.
                synchronized (m_collapsedGraphInstances) {
                    viewsToRemove = new ArrayList<>(m_collapsedGraphInstances.size());
                    viewsToRemove.addAll(m_collapsedGraphInstances.entrySet());
                    m_collapsedGraphInstances.clear();
                }
                // find & remove collapsed graph instances if exist
                for (Map.Entry<FreeNavGraphView, CollapsedGraphView> entry : viewsToRemove) {
                    final FreeNavGraphView freeNavGraphView = entry.getKey();
                    final CollapsedGraphView collapsedGraphView = entry.getValue();
                    if (collapsedGraphView != null) {
                        freeNavGraphView.removeView(collapsedGraphView);
                    }
                }
            } catch (Exception e) {
                Log.error("Unable to un-display collapsed view for " + this, e);
                m_context.fireWarnMessage(FreeNavGraphController.this, Messages.MSG_COMPONENT_UNABLE_TO_UNDISPLAY_OBJECT,
                        Messages.MSG_COMPONENT_SOME_OF_THE_OBJECTS_ON_THE_GRAPH_MAY_BE_INCONSISTENT_IT_IS_RECOMMENDED_TO_REFRESH_CURRENT);
            }
        }

        private void displayCollapsedGraph(FreeNavGraphView freeNavGraphView) {
            try {
                // find out whether this graph has an assigned widget
                final Image instanceImage;
                // A widget image takes priority; otherwise the image depends on whether the graph
                // is loaded.
                if (m_widgetController != null) {
                    instanceImage = m_widgetController.getWidgetImage();
                } else {
                    // select image for generic graph based on whether it is loaded/collapsed or not
                    instanceImage = m_isLoaded ? s_graphImage : s_notLoadedGraphImage;
                }
                CollapsedGraphView collapsedGraphView;
                synchronized (m_collapsedGraphInstances) {
                    collapsedGraphView = m_collapsedGraphInstances.get(freeNavGraphView);
                    // Created lazily, at most one per view. While the graph has no data object
                    // yet, the ID 0 is used.
                    if (collapsedGraphView == null) {
                        // create new instance & display
                        collapsedGraphView = new CollapsedGraphView(getGraph() != null ? getGraph().getID() : 0, getNodeSize());
                        m_collapsedGraphInstances.put(freeNavGraphView, collapsedGraphView);
                        freeNavGraphView.addCollapsedGraphView(collapsedGraphView);
                    }
                }
                // Every property is set again on each call, so an existing box picks up any
                // change, including a graph ID assigned after the box was created.
                collapsedGraphView.setGraphId(getGraph() != null ? getGraph().getID() : 0);
                collapsedGraphView.setLocation(m_currentLocation);
                collapsedGraphView.setGraphName(m_graphName);
                collapsedGraphView.setImage(instanceImage);
                collapsedGraphView.setLocked(m_isLocked);
                collapsedGraphView.setIsError(m_commitError);
                // Progress is either shown with the stored caption and percentage or cleared,
                // matching m_showProgress.
                if (m_showProgress) {
                    collapsedGraphView.setProgress(m_progressCaption, m_progress);
                } else {
                    collapsedGraphView.clearProgress();
                }
                collapsedGraphView.updateView();
            } catch (Exception e) {
                Log.error("Unable to display collapsed graph view for " + this, e);
                m_context.fireWarnMessage(FreeNavGraphController.this, Messages.MSG_COMPONENT_UNABLE_TO_DISPLAY_OBJECT,
                        Messages.MSG_COMPONENT_SOME_OF_THE_OBJECTS_ON_THE_GRAPH_MAY_BE_INCONSISTENT_IT_IS_RECOMMENDED_TO_REFRESH_CURRENT);
            }
        }
    }
}
