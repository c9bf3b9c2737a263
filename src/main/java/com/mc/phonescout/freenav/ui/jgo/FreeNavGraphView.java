package com.mc.phonescout.freenav.ui.jgo;

import com.mc.common.Log;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.actions.ClearClipboard;
import com.mc.phonescout.common.actions.RedoOperation;
import com.mc.phonescout.common.actions.UndoOperation;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.actions.CopyNodes;
import com.mc.phonescout.freenav.actions.CreateDynamicLink;
import com.mc.phonescout.freenav.actions.CreateFastLink;
import com.mc.phonescout.freenav.actions.CreateLink;
import com.mc.phonescout.freenav.actions.CreateManyNodes;
import com.mc.phonescout.freenav.actions.CreateNode;
import com.mc.phonescout.freenav.actions.CreateSubGraph;
import com.mc.phonescout.freenav.actions.CreateTemplateLink;
import com.mc.phonescout.freenav.actions.CreateWidget;
import com.mc.phonescout.freenav.actions.CutNodes;
import com.mc.phonescout.freenav.actions.EditCommonLinks;
import com.mc.phonescout.freenav.actions.EditLink;
import com.mc.phonescout.freenav.actions.EditNodeLinks;
import com.mc.phonescout.freenav.actions.EditNodeMedia;
import com.mc.phonescout.freenav.actions.ExportFreeNavNodeFrames;
import com.mc.phonescout.freenav.actions.FindNode;
import com.mc.phonescout.freenav.actions.FindRootNode;
import com.mc.phonescout.freenav.actions.ImportLinks;
import com.mc.phonescout.freenav.actions.MergeNodeWith;
import com.mc.phonescout.freenav.actions.MergeNodes;
import com.mc.phonescout.freenav.actions.OpenInspector;
import com.mc.phonescout.freenav.actions.OpenWidgetLibrary;
import com.mc.phonescout.freenav.actions.PasteNodes;
import com.mc.phonescout.freenav.actions.ReloadGraph;
import com.mc.phonescout.freenav.actions.RemoveGraphs;
import com.mc.phonescout.freenav.actions.RemoveLink;
import com.mc.phonescout.freenav.actions.RemoveNodes;
import com.mc.phonescout.freenav.actions.RemoveSelected;
import com.mc.phonescout.freenav.actions.SelectAll;
import com.mc.phonescout.freenav.actions.SplitLastFrame;
import com.mc.phonescout.freenav.actions.TakeSnapshot;
import com.mc.phonescout.freenav.actions.ToggleHightlighLinks;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.phonescout.freenav.controllers.FreeNavLinkController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.FreeNavGraphViewer;
import com.mc.phonescout.freenav.ui.NavigationController;
import com.mc.phonescout.widgets.AbstractWidget;
import com.mc.phonescout.widgets.WidgetImplementation;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.DataOperation;
import com.nwoods.jgo.JGoCopyEnvironment;
import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoLayer;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoObjectSimpleCollection;
import com.nwoods.jgo.JGoOverview;
import com.nwoods.jgo.JGoSelection;
import com.nwoods.jgo.JGoView;
import com.nwoods.jgo.JGoViewEvent;
import com.nwoods.jgo.JGoViewListener;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
* Represents the full view of a free nav graph.
*/
public class FreeNavGraphView extends JGoView {

  private static final long serialVersionUID = -2558021786561962264L;

  /**
   * The default location for objects dropped into a collapsed graph.
   */
  private static final Point DEFAULT_LOCATION = new Point(100, 100);

  /**
   * The maximum scale at which the overview panel is shown.
  */
  private static final float MAX_OVERVIEW_SCALE = 0.1f;

  /**
   * The zoom-in/zoom-out factor.
   */
  private static final float ZOOM_FACTOR = 0.8f;
  
  /**
   * The move-step factor.
   */
  private static final float MOVE_STEP = 0.3f;
  
  /**
   * The collapsed graphs being dragged.
  */
  private Set<CollapsedGraphView> m_draggedCollapsedGraphs = new HashSet<CollapsedGraphView>(10);

  /**
   * The nodes being dragged.
   */
  private Set<FreeNavNodeView> m_draggedNodes = new HashSet<FreeNavNodeView>(10);
  
  /**
   * The overview pane. Shows "zoom out" version of a graph.
   */
  private final JGoOverview m_overviewPane;

  /**
   * The collapsed graph currently hovered during a drag.
  */
  private CollapsedGraphView m_hoveredCollapsedGraph = null;

  /**
   * The actions that should be disabled/enabled along with view have been locked/unlocked.
   */
  private final List<Action> m_mappedActions = new CopyOnWriteArrayList<Action>();
  
  /**
   * The FreeNav Graph Viewer.
   */
  private final FreeNavGraphViewer m_parent;

  /**
   * The free nav context.
   */
  private final FreeNavContext m_context;

  /**
   * The graph controller this view represents.
   */
  private final FreeNavGraphController m_graphController;

  /**
   * The value stating whether the view is locked (view events are ignored and mapped actions disabled).
   */
  private boolean m_isLocked = false;

  /**
   * Optional navigation controller. If assigned, used to navigate to a sub-graph. 
   */
  private NavigationController m_navigationController;

  /**
   * Constructs the graph view.
   * 
   * @param parent
   *          the FreeNav Graph Viewer
   * @param context
   *          the free nav context
   * @param graphController
   *          the graph controller this view represents
   */
  public FreeNavGraphView(FreeNavGraphViewer parent, FreeNavContext context, FreeNavGraphController graphController) {

    m_parent = parent;
    m_context = context;
    m_graphController = graphController;

    // Set up overview
    m_overviewPane = new JGoOverview();
    m_overviewPane.setBorder(null);
    m_overviewPane.setAutoscrolls(true);
    // The overview observes this view and starts at the 0.1 cap; scaleOverview recalibrates it
    // later.
    m_overviewPane.setObserved(this);
    m_overviewPane.setScale(MAX_OVERVIEW_SCALE);

    addViewListener(new JGoViewListener() {
      public void viewChanged(JGoViewEvent e) {
        // While locked, every view event is dropped here. Selection, click, move and link events
        // then reach no handler, and no controller is notified.
        if (!m_isLocked) {
          switch (e.getHint()) {

          case 20:
            handleSelectionGained(e.getJGoObject());
            break;
          case 21:
            handleSelectionLost(e.getJGoObject());
            break;
          case 22:
            handleClick(e);
            break;
          case 23:
            handleDoubleClick();
            break;
          case 24:
            handleBackgroundClick(e);
            break;
          case 26:
            handleSelectionMoved();
            break;
          case 31:
            handleLinkCreated(e.getJGoObject());
            break;
          default:
            // Do nothing for other events
            break;
          }
        }
      }
    });

    addMouseWheelListener(new MouseWheelListener() {
      public void mouseWheelMoved(MouseWheelEvent e) {
        // A positive wheel rotation zooms in and a negative one zooms out. A zero rotation does
        // nothing.
        if (e.getWheelRotation() > 0) {
          FreeNavGraphView.this.zoomIn();
        } else if (e.getWheelRotation() < 0) {
          FreeNavGraphView.this.zoomOut();
        }
      }
    });

    addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        handleKeyPress(e);
      }
    });

    // This must run after the fields above are assigned, since the actions are built from
    // m_context, m_graphController and m_parent. The ESCAPE binding also reads
    // m_graphController.getGraph().getDevice().
    initActions();
  }

  /**
   * @return the graph controller this view is associated with.
   */
  public FreeNavGraphController getGraphController() {
    return m_graphController;
  }

  /**
   * @return the over view.
   */
  public JGoOverview getOverview() {
    return m_overviewPane;
  }

  /**
   * @return the navigation controller.
   */
  public NavigationController getNavigationController() {
    return m_navigationController;
  }

  /**
   * @return the current center point of the view.
   */
  public Point getCurrentCenter() {

    // For example, view position (200, 100) with an 800 x 600 view rectangle gives centre (600,
    // 400).
    return new Point(getViewPosition().x + getViewRect().width / 2, getViewPosition().y + getViewRect().height / 2);
  }

  /**
   * Sets the navigation controller.
   * 
   * @param navigationController
   *          the navigation controller
   */
  public void setNavigationController(NavigationController navigationController) {
    m_navigationController = navigationController;
  }

  /**
   * Sets the view lock state.
   * 
   * @param isLocked
   *          the value showing that view should not be editable
   */
  public void setLocked(final boolean isLocked) {

    // The flag and the mapped actions change at once. The document's modifiable state changes
    // later, on the event thread.
    m_isLocked = isLocked;

    for (Action action : m_mappedActions) {
      action.setEnabled(!isLocked);
    }

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Only the default layer, the last layer and the document itself are toggled.
        getDocument().getDefaultLayer().setModifiable(!isLocked);
        getDocument().getLastLayer().setModifiable(!isLocked);
        getDocument().setModifiable(!isLocked);
        getDocument().update();
      }
    });
  }

  /**
   * @return the list of currently selected FreeNav Node Controllers.
   */
  public List<FreeNavNodeController> getSelectedNodes() {

    List<JGoObject> selectedObjects = getSelectedObjects();
    List<FreeNavNodeController> result = new ArrayList<FreeNavNodeController>(selectedObjects.size());

    for (JGoObject object : selectedObjects) {

      if (object instanceof FreeNavNodeView) {

        FreeNavNodeController nodeController = getFreeNavNodeController((FreeNavNodeView) object);

        // A node view whose controller is null is skipped, so the result may be shorter than the
        // selection.
        if (nodeController != null) {
          result.add(nodeController);
        }
      }
    }

    return result;
  }

  /**
   * @return the currently selected FreeNav Graph Controllers.
   */
  public List<FreeNavGraphController> getSelectedGraphs() {

    List<JGoObject> selectedObjects = getSelectedObjects();
    List<FreeNavGraphController> result = new ArrayList<FreeNavGraphController>(selectedObjects.size());

    for (JGoObject object : selectedObjects) {

      // Locked collapsed graphs are left out, so callers of this method never receive them.
      if (object instanceof CollapsedGraphView && !((CollapsedGraphView) object).isLocked()) {

        FreeNavGraphController graphController = getFreeNavGraphController((CollapsedGraphView) object);

        if (graphController != null) {
          result.add(graphController);
        }
      }
    }

    return result;
  }

  /**
   * @return the currently selected Link Controllers.
   */
  public List<FreeNavLinkController> getSelectedLinks() {

    List<JGoObject> selectedObjects = getSelectedObjects();
    List<FreeNavLinkController> result = new ArrayList<FreeNavLinkController>(selectedObjects.size());

    for (JGoObject object : selectedObjects) {

      if (object instanceof FreeNavLinkView) {

        FreeNavLinkController linkController = getFreeNavLinkController((FreeNavLinkView) object);

        if (linkController != null) {
          result.add(linkController);
        }
      }
    }

    return result;
  }

  /**
   * @return all of the currently selected controllers.
   */
  public List<Controller> getSelectedControllers() {

    List<JGoObject> selectedObjects = getSelectedObjects();

    List<Controller> result = new ArrayList<Controller>(selectedObjects.size());

    // Objects that are not node, link or collapsed graph views have no controller and are skipped.
    for (JGoObject object : selectedObjects) {
      Controller controller = getController(object);

      if (controller != null) {
        result.add(controller);
      }
    }

    return result;
  }

  /**
   * Selects a specific node, making it visible in the same time.
   * 
   * @param node
   *          the node to select
   * @param zoomIn
   *          the value showing if we should zoom into the selected object
   */
  public void selectNode(final FreeNavNodeView node, final boolean zoomIn) {

    if (node != null) {

      // Selection, zoom and scroll happen later on the event thread, not before this method
      // returns.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {

          if (!getSelectedNodes().contains(node)) {

            selectObject(node);

            // Optionally, zoom
            if (zoomIn) {
              // Scale 1 is full size. Scrolling comes after it so the node is brought into view at
              // the new scale.
              setScale(1d);
            }

            // Make sure we scroll node into view
            scrollRectToVisible(node.getBoundingRect());
          }
        }
      });
    }
  }

  /**
   * Appends a link view associated with a given link to the view.
   * 
   * @param sourceNode
   *          the source node
   * @param destinationNode
   *          the destination node
   * @param freeNavLinkView
   *          the link view to append
   */
  public void addLinkView(final FreeNavNodeView sourceNode, final FreeNavNodeView destinationNode,
      final FreeNavLinkView freeNavLinkView) {

    // This runs later on the event thread, so the document is unchanged when this method returns.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {

        // Linked nodes come to front, the link goes to back
        getDocument().bringObjectToFront(sourceNode);
        getDocument().bringObjectToFront(destinationNode);
        // Order matters here. The nodes go to the front first, then the link is added and sent to
        // the back, so it is drawn beneath both nodes.
        getDocument().addObjectAtTail(freeNavLinkView);
        getDocument().sendObjectToBack(freeNavLinkView);
      }
    });
  }

  /**
   * Appends a node view to the view.
   * 
   * @param freeNavNodeView
   *          the node view to append
   */
  public void addNodeView(final FreeNavNodeView freeNavNodeView) {

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // The node is added at the head, then brought to front so it is drawn above existing
        // objects.
        getDocument().addObjectAtHead(freeNavNodeView);
        getDocument().bringObjectToFront(freeNavNodeView);
      }
    });
  }

  /**
   * Appends a collapsed graph view to the view.
   * 
   * @param collapsedGraphView
   *          the collapsed graph view to append
   */
  public void addCollapsedGraphView(final CollapsedGraphView collapsedGraphView) {

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        getDocument().addObjectAtHead(collapsedGraphView);
      }
    });
  }

  /**
   * Removes a view from the graph.
   * 
   * @param view
   *          the view to be removed
   */
  public void removeView(final JGoObject view) {
     SwingUtilities.invokeLater(new Runnable() {
     public void run() {
        
        // A null view is ignored; the check happens on the event thread.
        if (view != null) {
           getDocument().removeObject(view);
           getDocument().update();
           updateView();
        }
     }
     });
  }

  /**
   * Removes all the graphical objects representing the backing graph.
   */
  public void unloadView() {

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Every object in the document is removed, deferred like the other document changes.
        getDocument().deleteContents();
        updateView();
      }
    });
  }

  /**
   * Calibrates the overview pane scale to make sure we don't see too many details there.
   */
  public void scaleOverview() {

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {

        // The whole document is fitted into the overview, capped at 0.1. For example, a 300 x 200
        // overview over a 6000 x 2000 document gives min(0.1, 0.05, 0.1) = 0.05. A zero-sized
        // document with a non-zero overview divides to infinity and so yields the 0.1 cap.
        double widthScale = m_overviewPane.getWidth() / getDocumentSize().getWidth();
        double heightScale = m_overviewPane.getHeight() / getDocumentSize().getHeight();

        double scaleRatio = Math.min(MAX_OVERVIEW_SCALE, Math.min(widthScale, heightScale));

        // Only rescale when the ratio changes
        if (scaleRatio != m_overviewPane.getScale()) {
          m_overviewPane.setScale(scaleRatio);

          // If we're out of bounds then move the view rectangle to match the right-bottom corner
          if (m_overviewPane.getViewRect().getMaxY() > m_overviewPane.getDocumentSize().getHeight()) {

            m_overviewPane.getViewRect().setLocation((int) m_overviewPane.getViewRect().getX(),
                (int) (m_overviewPane.getDocumentSize().getHeight() - m_overviewPane.getViewRect().getHeight()));
          }
          if (m_overviewPane.getViewRect().getMaxX() > m_overviewPane.getDocumentSize().getWidth()) {
            
            m_overviewPane.getViewRect().setLocation(
                (int) (m_overviewPane.getDocumentSize().getWidth() - m_overviewPane.getViewRect().getWidth()),
                (int) m_overviewPane.getViewRect().getY());
          }
        }
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean doDrop(DropTargetDropEvent dropEvent, JGoCopyEnvironment copyenv) {

    try {
      DataFlavor jGoFlavor = JGoDocument.getStandardDataFlavor();

      // Drops that do not carry JGo objects, or whose action is neither copy nor move, fall back
      // to JGo's default handling.
      if (!dropEvent.isDataFlavorSupported(jGoFlavor) || (dropEvent.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) == 0) {

        return super.doDrop(dropEvent, copyenv);
      }

      // Accept what is being dragged
      dropEvent.acceptDrop(dropEvent.getDropAction());

      // Get contents of the drop
      Transferable tr = dropEvent.getTransferable();
      // A transfer object of any other type throws here and ends in the catch below.
      JGoObjectSimpleCollection sel = (JGoObjectSimpleCollection) tr.getTransferData(jGoFlavor);

      // Process multiple drops (if any)
      JGoListPosition pos = sel.getFirstObjectPos();

      if (pos != null) {

        List<JGoObject> droppedObjects = new ArrayList<JGoObject>(20);

        for (; pos != null; pos = sel.getNextObjectPos(pos)) {
          droppedObjects.add(sel.getObjectAtPos(pos));
        }

        // The drop location is still in view coordinates; the handlers convert it to document
        // coordinates.
        handledDroppedObjects(droppedObjects, dropEvent.getLocation());

        completeDrop(dropEvent, true);

        return true;
      }

      // Nothing dropped: just complete the drop
      completeDrop(dropEvent, true);

      return true;

    } catch (Exception ex) {
      // Any failure is logged and reported as false without completing the drop.
      Log.error("Unable to process drop event", ex);
      return false;
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void onMousePressed(MouseEvent mouseEvent) {
    
    List<FreeNavNodeController> selectedNodes = getSelectedNodes();
    
    // A right-click with two or more nodes selected opens the multi-node menu and skips the
    // superclass, so that press leaves the JGo selection unchanged. With fewer nodes selected, the
    // press goes to JGo as usual.
    if (mouseEvent.getButton() == MouseEvent.BUTTON3 && selectedNodes.size() > 1) {
      handleRightClick(selectedNodes, mouseEvent.getPoint());
    }
    else {
      super.onMousePressed(mouseEvent);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onDragOver(DragSourceDragEvent e) {

    // Call superclass method
    super.onDragOver(e);

    // The drag location is in screen coordinates. Subtracting the view's screen origin gives view
    // coordinates, which convertViewToDoc then turns into document coordinates in place.
    Point viewLocation = getLocationOnScreen();
    Point dragLocation = e.getLocation();
    Point viewDragLocation = new Point(dragLocation.x - viewLocation.x, dragLocation.y - viewLocation.y);

    convertViewToDoc(viewDragLocation);

    List<JGoObject> objects = pickObjects(viewDragLocation);

    // Clean up
    if (m_hoveredCollapsedGraph != null) {
      m_hoveredCollapsedGraph.setHighlighted(false);
      m_hoveredCollapsedGraph.updateView();
    }

    m_hoveredCollapsedGraph = null;

    // pickObjects lists the topmost object first, so the topmost eligible collapsed graph wins.
    for (JGoObject object : objects) {

      if (!(object instanceof CollapsedGraphView)) {
        continue;
      }

      CollapsedGraphView collapsedGraphView = (CollapsedGraphView) object;

      // Highlighting happens only while this view is tracking dragged nodes or graphs. A graph
      // that is itself being dragged, or a locked graph, is never a target.
      if (!m_draggedCollapsedGraphs.isEmpty() || !m_draggedNodes.isEmpty()) {

        if (!m_draggedCollapsedGraphs.contains(collapsedGraphView) && !collapsedGraphView.isLocked()) {

          collapsedGraphView.setHighlighted(true);
          collapsedGraphView.updateView();

          m_hoveredCollapsedGraph = collapsedGraphView;
          break;
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onDragGestureRecognized(DragGestureEvent e) {

    // Call superclass method
    super.onDragGestureRecognized(e);

    // Locked graphs and nodes are not tracked for the drop, but every selected object, locked or
    // not, is brought to front.
    List<JGoObject> selectedObjects = getSelectedObjects();

    for (JGoObject object : selectedObjects) {

      if (object instanceof CollapsedGraphView) {

        CollapsedGraphView collapsedGraphView = (CollapsedGraphView) object;

        if (!collapsedGraphView.isLocked()) {
          m_draggedCollapsedGraphs.add((CollapsedGraphView) object);
        }
      }
      else if (object instanceof FreeNavNodeView) {

        FreeNavNodeView freeNavNodeView = (FreeNavNodeView) object;

        if (!freeNavNodeView.isLocked()) {
          m_draggedNodes.add(freeNavNodeView);
        }
      }

      getDocument().bringObjectToFront(object);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onDragDropEnd(DragSourceDropEvent e) {

    // Call superclass method
    super.onDragDropEnd(e);

    // Tracked objects are handed to the drop handlers only when a collapsed graph is hovered and
    // something is being tracked.
    if (m_hoveredCollapsedGraph != null && (!m_draggedCollapsedGraphs.isEmpty() || !m_draggedNodes.isEmpty())) {

      List<JGoObject> droppedObjects = new ArrayList<JGoObject>(m_draggedCollapsedGraphs.size() + m_draggedNodes.size());
      // Graphs are listed before nodes, and this order feeds the reference-object choice in
      // handledDroppedObjects.
      droppedObjects.addAll(m_draggedCollapsedGraphs);
      droppedObjects.addAll(m_draggedNodes);

      handledDroppedObjects(droppedObjects, e.getLocation());

      m_hoveredCollapsedGraph.setHighlighted(false);
      m_hoveredCollapsedGraph.updateView();
      m_hoveredCollapsedGraph = null;
    }

    // Both sets are cleared after every drag, whether or not anything was handed over.
    m_draggedCollapsedGraphs.clear();
    m_draggedNodes.clear();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {

    return "[Graph view: graph id" + m_graphController.getGraphId() + "]";
  }

  /**
   * @return all objects selected in the view.
   */
  @SuppressWarnings("unchecked")
  private List<JGoObject> getSelectedObjects() {

    JGoSelection selection = getSelection();

    // A missing or empty selection gives an immutable empty list.
    if (selection != null && selection.getNumObjects() > 0) {

      List<JGoObject> selectedObjects = new ArrayList<JGoObject>(selection.getNumObjects());

      for (JGoListPosition pos = selection.getFirstObjectPos(); pos != null; pos = selection.getNextObjectPos(pos)) {
        selectedObjects.add(selection.getObjectAtPos(pos));
      }

      return selectedObjects;
    }

    return Collections.emptyList();
  }

  /**
   * Finds the visible objects at a given document coordinates.
   * 
   * @param pointToCheck
   *          the point
   * @return the objects containing the point (empty if there are none).
   */
  @SuppressWarnings("unchecked")
  private List<JGoObject> pickObjects(Point pointToCheck) {

    List<JGoObject> result = new ArrayList<JGoObject>(5);

    // Layers and objects are walked from last to first, so the topmost object comes first.
    // Invisible layers and objects are skipped.
    for (JGoLayer layer = getLastLayer(); layer != null; layer = getPrevLayer(layer)) {

      if (layer.isVisible()) {

        for (JGoListPosition pos = layer.getLastObjectPos(); pos != null; pos = getPrevObjectPos(pos)) {

          JGoObject obj = layer.getObjectAtPos(pos);
          if (obj.isVisible() && obj.isPointInObj(pointToCheck)) {
            result.add(obj);
          }
        }
      }
    }

    return result;
  }

  /**
   * Initializes the actions for this view.
   */
  private void initActions() {

    // Every binding is also registered for locking, so setLocked enables or disables it.
    mapAction("ctrl N", new CreateNode(this, m_context, m_graphController));
    mapAction("ctrl M", new CreateManyNodes(this, m_context, m_graphController));
    mapAction("ctrl S", new CreateSubGraph(this, m_context, m_graphController));
    mapAction("ctrl W", new CreateWidget(m_parent, m_context, m_graphController));
    mapAction("ctrl A", new SelectAll(this, m_context));
    mapAction("ctrl E", new EditNodeLinks(this, m_context));
    mapAction("ctrl T", new TakeSnapshot(this, m_context));
    mapAction("ctrl C", new CopyNodes(this, m_context));
    mapAction("ctrl X", new CutNodes(this, m_context));
    mapAction("ctrl V", new PasteNodes(this, m_context));
    mapAction("ctrl I", new OpenInspector(this, m_context));
    mapAction("ctrl L", new CreateLink(this, m_context));
    mapAction("ctrl F", new FindNode(m_parent, this, m_context));
    mapAction("ctrl Z", new UndoOperation(m_context, true));
    mapAction("ctrl Y", new RedoOperation(m_context, true));
    mapAction("ctrl shift E", new ExportFreeNavNodeFrames(this, m_context));
    mapAction("ctrl shift W", new OpenWidgetLibrary(this, m_context));
    mapAction("DELETE", new RemoveSelected(this, m_context));
    mapAction("ESCAPE", new ClearClipboard(m_context, m_graphController.getGraph().getDevice()));

    // Common actions are mapped after the view's own, so a common action bound to the same
    // keystroke replaces the binding above.
    Map<String, Action> commonActions = m_context.getCommonActions();

    for (Map.Entry<String, Action> entry : commonActions.entrySet()) {
      mapAction(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Maps a given keystroke with an action.
   * 
   * @param keyStroke
   *          the keystroke
   * @param action
   *          the action to carry out
   */
  private void mapAction(String keyStroke, Action action) {
    
    // action.toString() is the key in both maps. Two actions with the same string share one
    // action-map entry, and the later one wins.
    m_mappedActions.add(action);
    getInputMap().put(KeyStroke.getKeyStroke(keyStroke), action.toString());
    getActionMap().put(action.toString(), action);
  }

  /**
   * Processes the key code.
   * 
   * @param keyEvent
   *          the key event
   */
  private void handleKeyPress(KeyEvent keyEvent) {

    int horizontalOffset = 0;
    int verticalOffset = 0;

    // Arrow keys scroll the view
    if (keyEvent.getKeyCode() == KeyEvent.VK_UP) {

      // One arrow step is 30% of the view height. For example, a view 600 high moves by 180.
      verticalOffset = -Math.round(getViewRect().height * MOVE_STEP);
    }
    else if (keyEvent.getKeyCode() == KeyEvent.VK_DOWN) {

      verticalOffset = Math.round(getViewRect().height * MOVE_STEP);
    }
    else if (keyEvent.getKeyCode() == KeyEvent.VK_LEFT) {

      horizontalOffset = -Math.round(getViewRect().width * MOVE_STEP);
    }
    else if (keyEvent.getKeyCode() == KeyEvent.VK_RIGHT) {

      horizontalOffset = Math.round(getViewRect().width * MOVE_STEP);
    }
    // If we were pressed control-plus then we zoom in
    else if ((keyEvent.getKeyCode() == KeyEvent.VK_PLUS || keyEvent.getKeyCode() == KeyEvent.VK_EQUALS || keyEvent.getKeyCode() == KeyEvent.VK_ADD)
        && keyEvent.isControlDown()) {

      // VK_EQUALS and the numpad VK_ADD are accepted as well as VK_PLUS. Ctrl must be held.
      zoomIn();
    }
    // If we were pressed control-minus then we zoom out
    else if ((keyEvent.getKeyCode() == KeyEvent.VK_MINUS || keyEvent.getKeyCode() == KeyEvent.VK_SUBTRACT) && keyEvent.isControlDown()) {

      zoomOut();
    }

    // This runs for every key. Keys other than the arrows pass zero offsets, which leave a
    // non-negative position unchanged.
    moveVisibleRect(horizontalOffset, verticalOffset);
  }

  /**
   * Handles the set of collapsed graphs/free nav nodes dragged to a given point.
   * 
   * @param droppedObjects
   *          the objects dropped
   * @param dropLocation
   *          the location they have been dropped at (returned by drag event)
   */
  private void handledDroppedObjects(List<JGoObject> droppedObjects, Point dropLocation) {

    // The top-left object is the reference for the offsets of the other dropped objects
    JGoObject topLeftObject = null;

    for (JGoObject object : droppedObjects) {

      // An object becomes the reference if it is further left or further up than the current one,
      // so with mixed positions the choice depends on list order. For example, (10, 50) then (40,
      // 20) picks (40, 20), which gives the first object an offset of (-30, 30).
      if (topLeftObject == null || topLeftObject.getLocation().x > object.getLocation().x
          || topLeftObject.getLocation().y > object.getLocation().y) {

        topLeftObject = object;
      }
    }

    // Create a data operation for all move operations we're going to do
    DataOperation dataOperation = m_context.getDataManager().createUndoableDataOperation(Messages.MSG_COMPONENT_DRAG_AND_DROP, "graph drag-n-drop");

    // One undoable operation covers every dropped object, so a single undo reverts the whole drag.
    // It is committed only after all handlers have run. An empty list still creates and commits an
    // operation, and topLeftObject is never read in that case.
    for (JGoObject object : droppedObjects) {

      // What are the coordinates of the object?
      int offsetX = object.getLocation().x - topLeftObject.getLocation().x;
      int offsetY = object.getLocation().y - topLeftObject.getLocation().y;

      if (object instanceof CollapsedGraphView) {

        handleCollapsedGraphDrop(((CollapsedGraphView) object).getGraphId(), dropLocation, offsetX, offsetY, dataOperation);
      }
      else if (object instanceof FreeNavNodeView) {

        handleNodeDrop(((FreeNavNodeView) object).getNodeId(), dropLocation, offsetX, offsetY, dataOperation);
      }
      else if (object instanceof AbstractWidgetView) {

        // Widgets ignore the offsets and are placed at the drop location itself.
        handleAbstractWidgetDrop(((AbstractWidgetView) object).getWidgetId(), dropLocation, dataOperation);
      }
    }

    dataOperation.commit();
  }

  /**
   * Handles dropping of the free nav graph defined by a given "graph Id" at a given location.
   * 
   * @param droppedGraphId
   *          the dropped graph Id
   * @param dropLocation
   *          the location they have been dropped at (returned by drag event)
   * @param offsetX
   *          the horizontal offset of the graph relative to other graphs being dropped at the same time
   * @param offsetY
   *          the vertical offset of the graph relative to other graphs being dropped at the same time
   * @param dataOperation
   *          the data operation to use for relocating the graph
   */
  private void handleCollapsedGraphDrop(int droppedGraphId, Point dropLocation, int offsetX, int offsetY, DataOperation dataOperation) {

    FreeNavGraphController droppedFreeNavGraphController = m_context.getGraphController(m_context.resolveGraph(droppedGraphId));

    if (droppedFreeNavGraphController != null) {

      // This branch applies when the dropped graph has a parent other than this graph and is not
      // this graph itself. The graph is detached from that parent and added here at the drop point
      // plus its offset.
      if (droppedFreeNavGraphController.getParentGraphController() != null
          && droppedFreeNavGraphController.getParentGraphController().getGraphId() != m_graphController.getGraphId()
          && droppedFreeNavGraphController.getGraphId() != m_graphController.getGraphId()) {

        Point docDropPoint = new Point(dropLocation);
        convertViewToDoc(docDropPoint);
        docDropPoint.x += offsetX;
        docDropPoint.y += offsetY;

        // The graph must be moved to the current graph
        droppedFreeNavGraphController.getParentGraphController().onChildGraphDraggedAway(droppedFreeNavGraphController);
        // Detaching from the old parent happens before adding to the new one.
        m_graphController.onChildGraphDropped(droppedFreeNavGraphController, docDropPoint, dataOperation);
      }
      else if (m_hoveredCollapsedGraph != null) {

        // We check graph we're basically dropping on
        FreeNavGraphController targetGraphConroller = m_context.getGraphController(m_context.resolveGraph(m_hoveredCollapsedGraph.getGraphId()));

        // The hovered graph must differ from both this graph and the dropped graph, so a graph is
        // never dropped into itself.
        if (targetGraphConroller != null && targetGraphConroller.getGraphId() != m_graphController.getGraphId()
            && targetGraphConroller.getGraphId() != droppedGraphId) {
          
          // Objects moved into a collapsed graph land at (100, 100) converted to document
          // coordinates, plus their offset, not at the pointer.
          Point docDropPoint = new Point(DEFAULT_LOCATION);
          convertViewToDoc(docDropPoint);
          docDropPoint.x += offsetX;
          docDropPoint.y += offsetY;

          // The graph must be moved into the hovered collapsed graph
          droppedFreeNavGraphController.getParentGraphController().onChildGraphDraggedAway(droppedFreeNavGraphController);
          targetGraphConroller.onChildGraphDropped(droppedFreeNavGraphController, docDropPoint, dataOperation);          
        }
      }
      else {

        // Graph can simply be re-located
        if (droppedFreeNavGraphController.getGraphId() != m_graphController.getGraphId()) {
          
          // Plain relocation uses the drop point without the offset. The graph this view shows is
          // never relocated.
          Point docDropPoint = new Point(dropLocation);
          convertViewToDoc(docDropPoint);
          droppedFreeNavGraphController.setNewLocation(docDropPoint, dataOperation);
        }
      }
    }
  }

  /**
   * Handles dropping of a free nav node.
   * 
   * @param nodeId
   *          the node Id
   * @param dropLocation
   *          the location they have been dropped at (returned by drag event)
   * @param offsetX
   *          the horizontal offset of the graph relative to other graphs being dropped at the same time
   * @param offsetY
   *          the vertical offset of the graph relative to other graphs being dropped at the same time
   * @param dataOperation
   *          the data operation to use for relocating the node
   */
  private void handleNodeDrop(int nodeId, Point dropLocation, int offsetX, int offsetY, DataOperation dataOperation) {

    // Is the node dropped over the same graph and if so then does it need to to be moved to another graph?
    FreeNavNodeController droppedFreeNavNodeController = m_context.getNodeController(m_context.resolveGraphNode(nodeId));

    if (droppedFreeNavNodeController != null) {

      FreeNavGraphController droppedNodeFreeNavGraphController = droppedFreeNavNodeController.getParentGraphController();

      // A node from another graph is detached from it and added here at the drop point plus its
      // offset.
      if (droppedNodeFreeNavGraphController != null && m_graphController.getGraphId() != droppedNodeFreeNavGraphController.getGraphId()) {

        droppedNodeFreeNavGraphController.onNodeDraggedAway(droppedFreeNavNodeController);

        Point docDropPoint = new Point(dropLocation);
        convertViewToDoc(docDropPoint);
        docDropPoint.x += offsetX;
        docDropPoint.y += offsetY;

        m_graphController.onNodeDropped(droppedFreeNavNodeController, docDropPoint, dataOperation);
      }
      else if (m_hoveredCollapsedGraph != null) {

        // We check graph we're basically dropping on
        FreeNavGraphController targetGraphConroller = m_context.getGraphController(m_context.resolveGraph(m_hoveredCollapsedGraph.getGraphId()));

        // The hovered target graph must differ from the graph shown by this view.
        if (targetGraphConroller != null && targetGraphConroller.getGraphId() != m_graphController.getGraphId()) {
          
          Point docDropPoint = new Point(DEFAULT_LOCATION);
          convertViewToDoc(docDropPoint);
          docDropPoint.x += offsetX;
          docDropPoint.y += offsetY;

          // The node must be moved into the hovered collapsed graph
          droppedNodeFreeNavGraphController.onNodeDraggedAway(droppedFreeNavNodeController);
          targetGraphConroller.onNodeDropped(droppedFreeNavNodeController, docDropPoint, dataOperation);        }
      }
      else {

        // Node can simply be re-located
        Point docDropPoint = new Point(dropLocation);
        // Plain relocation ignores the offset, so several nodes dropped together all receive the
        // same point.
        convertViewToDoc(docDropPoint);
        droppedFreeNavNodeController.setNewLocation(docDropPoint, dataOperation);
      }
    }
  }

  /**
   * Handles dropping of an abstract widget.
   * 
   * @param widgetId
   *          the widget Id
   * @param dropLocation
   *          the location they have been dropped at (returned by drag event)
   * @param dataOperation
   *          the data operation to use for relocating the node
   */
  private void handleAbstractWidgetDrop(int widgetId, Point dropLocation, DataOperation dataOperation) {

    WidgetImplementation widgetImpl = m_context.getWidgetManager().loadWidget(widgetId);

    // Nothing is created unless the loaded implementation is an AbstractWidget.
    if (widgetImpl != null && widgetImpl instanceof AbstractWidget) {

      // Simulate a "create-widget" action here by providing it
      // all the data needed (the document and the location)
      Point widgetDropPoint = new Point(dropLocation);
      convertViewToDoc(widgetDropPoint);

      // The action runs directly with a null event, using the document point and this graph.
      new CreateWidget(m_parent, m_context, widgetDropPoint, m_graphController, (AbstractWidget) widgetImpl).actionPerformed(null);
    }

    Point docDropPoint = new Point(dropLocation);
    convertViewToDoc(docDropPoint);
  }

  /**
   * Handles the creation of quick link between two existing nodes.
   * 
   * @param newLink
   *          the new link
   */
  private void handleLinkCreated(JGoObject newLink) {

    if (newLink instanceof JGoLink) {

      JGoObject source = ((JGoLink) newLink).getFromPort().getParentNode();
      JGoObject destination = ((JGoLink) newLink).getToPort().getParentNode();

      if (source != null && destination != null && source instanceof FreeNavNodeView
          && destination instanceof FreeNavNodeView) {

        // Only a link whose two ends are node views becomes a fast link. Any other drawn link is
        // just discarded below.
        new CreateFastLink(this, m_context, getFreeNavNodeController((FreeNavNodeView) source),
            getFreeNavNodeController((FreeNavNodeView) destination)).actionPerformed(null);
      }

      // Then we've to get rid of the link produced by JGO.
      getDocument().removeObject(newLink);
    }
  }

  /**
   * Performs a handler when selection gets moved.
   */
  private void handleSelectionMoved() {

    // A drop onto a box moves the selection into it, in one operation, when the drag ends
    if (m_hoveredCollapsedGraph != null) {
      return;
    }

    // Create a data operation for all move operations we're going to do
    DataOperation dataOperation = m_context.getDataManager().createUndoableDataOperation(Messages.MSG_COMPONENT_DRAG_AND_DROP_2, "selection move");
    
    // Every selected node and collapsed graph reports its current location into one undoable
    // operation. Links and other objects are skipped.
    for (JGoObject movedObject : getSelectedObjects()) {

      // Object was moved, we've to notify the hosts
      if (movedObject instanceof FreeNavNodeView) {

        FreeNavNodeController controller = getFreeNavNodeController((FreeNavNodeView) movedObject);

        if (controller != null) {
          controller.setNewLocation(movedObject.getLocation(), dataOperation);
        }
      }
      else if (movedObject instanceof CollapsedGraphView) {

        FreeNavGraphController controller = getFreeNavGraphController((CollapsedGraphView) movedObject);

        if (controller != null) {
          controller.setNewLocation(movedObject.getLocation(), dataOperation);
        }
      }
    }
    
    dataOperation.commit();
  }

  /**
   * Performs a handler for a selection gained event.
   * 
   * @param object
   *          the object
   */
  private void handleSelectionGained(JGoObject object) {

    if (object instanceof FreeNavNodeView) {
      ((FreeNavNodeView) object).setIsSelected(true);
      object.update();
    }

    // Listeners get the whole current selection, not only the object that gained it. One
    // controller fires the single-selection event, several fire the plural one, and none fires
    // nothing.
    List<Controller> selectedControllers = getSelectedControllers();

    if (!selectedControllers.isEmpty()) {

      if (selectedControllers.size() == 1) {
        m_context.fireControllerSelected(this, selectedControllers.get(0));
      }
      else {
        m_context.fireControllersSelected(this, selectedControllers);
      }
    }
  }

  /**
   * Performs a handler for a selection lost event.
   * 
   * @param object
   *          the object
   */
  private void handleSelectionLost(JGoObject object) {

    if (object instanceof FreeNavNodeView) {
      ((FreeNavNodeView) object).setIsSelected(false);
      object.update();
    }

    // Only the object that lost selection is reported, even if other objects remain selected.
    Controller unSelectedController = getController(object);

    if (unSelectedController != null) {
      m_context.fireControllerUnSelected(this, unSelectedController);
    }
  }

  /**
   * Handle click on an object.
   * 
   * @param e
   *          the view event containing the click parameters
   */
  private void handleClick(JGoViewEvent e) {

    Controller controller = getController(e.getJGoObject());

    if (controller != null) {

      // If we're above a node and we've right-clicked then show relevant popup
      if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0) {

        if (controller instanceof FreeNavNodeController) {
          popupMenu(buildNodePopupMenu((FreeNavNodeController) controller), e.getPointViewCoords());
        }
        else if (controller instanceof FreeNavLinkController) {
          popupMenu(buildLinkPopupMenu((FreeNavLinkController) controller), e.getPointViewCoords());
        }
        else if (controller instanceof FreeNavGraphController) {
          popupMenu(buildSubgraphPopupMenu((FreeNavGraphController) controller), e.getPointViewCoords());
        }
      }

      // The selection event fires for every click on an object that has a controller, including
      // right-clicks. It fires after any popup has been shown.
      m_context.fireControllerSelected(this, controller);
    }
  }

  /**
   * Handle right click on multiple objects.
   * 
   * @param selectedNodes
   *          the list of selected nodes
   * @param clickPoint
   *          the click point
   */
  private void handleRightClick(List<FreeNavNodeController> selectedNodes, Point clickPoint) {

    popupMenu(buildMultipleNodesPopupMenu(selectedNodes), clickPoint);
  }

  /**
   * Handle double click on an object.
   */
  private void handleDoubleClick() {

    List<JGoObject> selectedObjects = getSelectedObjects();

    // A double-click acts only when exactly one object is selected.
    if (selectedObjects.size() == 1) {

      Controller controller = getController(selectedObjects.get(0));

      if (controller != null) {

        // A graph is entered only when a navigation controller is set and the graph is not locked.
        // Otherwise a double-click on a graph does nothing.
        if (controller instanceof FreeNavGraphController && m_navigationController != null) {

          FreeNavGraphController graphController = (FreeNavGraphController) controller;

          if (!graphController.isLocked()) {
            m_navigationController.navigateTo(((FreeNavGraphController) controller).getGraph());
          }
        }
        else if (controller instanceof FreeNavNodeController) {
          new EditNodeMedia(this, m_context, (FreeNavNodeController) controller).actionPerformed(null);
        }
        else if (controller instanceof FreeNavLinkController) {
          new EditLink(this, m_context, (FreeNavLinkController) controller).actionPerformed(null);
        }
      }
    }
  }

  /**
   * Handles click on the background.
   * 
   * @param e
   *          the view event containing the click parameters
   */
  private void handleBackgroundClick(JGoViewEvent e) {

    // If we've right-clicked on the background then show the background popup
    if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0) {

      // The menu actions receive the click in document coordinates, while the menu itself is shown
      // at the view point.
      Point viewLocation = getLocation();
      Point clickLocation = new Point(e.getPointViewCoords().x + viewLocation.x, e.getPointViewCoords().y + viewLocation.y);

      // Convert clicked location to document coordinates
      convertViewToDoc(clickLocation);
      popupMenu(buildBackgroundPopupMenu(clickLocation), e.getPointViewCoords());
    }
  }

  /**
   * Popups a menu at a given graph view location.
   * 
   * @param popupMenu
   *          the popup to show
   * @param clickPoint
   *          the view point to pop the menu at
   */
  private void popupMenu(JPopupMenu popupMenu, Point clickPoint) {

    // Convert clicked location to panel coordinates
    Point viewLocation = getLocation();

    // The menu is placed at the given point shifted by this view's location.
    popupMenu.show(this, clickPoint.x + viewLocation.x, clickPoint.y + viewLocation.y);
  }

  /**
   * Builds the background popup menu.
   * 
   * @param location
   *          the click location
   * @return background popup menu
   */
  private JPopupMenu buildBackgroundPopupMenu(Point location) {

    JPopupMenu menu = new JPopupMenu();

    menu.add(new CreateNode(this, m_context, location, m_graphController));
    menu.add(new CreateWidget(m_parent, m_context, location, m_graphController));
    menu.add(new CreateSubGraph(this, m_context, location, m_graphController));
    menu.add(new PasteNodes(this, m_context, location, false));

    menu.addSeparator();

    menu.add(new UndoOperation(m_context, false));
    menu.add(new RedoOperation(m_context, false));

    menu.addSeparator();

    // One EditCommonLinks is built with this graph controller and one without.
    menu.add(new EditCommonLinks(this, m_context, m_graphController));
    menu.add(new EditCommonLinks(this, m_context));

    menu.addSeparator();
    menu.add(new FindNode(m_parent, this, m_context));
    menu.add(new FindRootNode(m_graphController, m_parent, m_context));

    menu.addSeparator();

    menu.add(new ReloadGraph(m_parent, m_context, this));

    return menu;
  }

  /**
   * Builds the multiple node popup menu.
   * 
   * @param nodeControllers
   *          the node controllers
   * @return multiple node popup menu
   */
  private JPopupMenu buildMultipleNodesPopupMenu(List<FreeNavNodeController> nodeControllers) {

    JPopupMenu menu = new JPopupMenu();

    menu.add(new CreateLink(this, m_context, nodeControllers));
    menu.add(new CreateDynamicLink(this, m_context, nodeControllers));
    menu.add(buildTemplateLinkMenu(nodeControllers));

    menu.addSeparator();

    menu.add(new OpenInspector(this, m_context, nodeControllers));

    menu.addSeparator();

    menu.add(new CopyNodes(this, m_context, nodeControllers));
    menu.add(new CutNodes(this, m_context, nodeControllers));

    menu.addSeparator();
    menu.add(new ImportLinks(this, m_context, nodeControllers));

    menu.add(new MergeNodes(this, m_context, nodeControllers));
    menu.add(new RemoveNodes(this, m_context, nodeControllers));

    return menu;
  }

  /**
   * Builds the free nav node popup menu.
   * 
   * @param nodeController
   *          the node controller
   * @return node popup menu
   */
  private JPopupMenu buildNodePopupMenu(FreeNavNodeController nodeController) {

    JPopupMenu menu = new JPopupMenu();

    menu.add(new CreateLink(this, m_context, Arrays.asList(nodeController)));
    menu.add(new CreateDynamicLink(this, m_context, Arrays.asList(nodeController)));

    menu.add(new TakeSnapshot(this, m_context));

    menu.addSeparator();

    menu.add(new EditNodeLinks(this, m_context, nodeController));
    menu.add(new EditNodeMedia(this, m_context, nodeController));
    menu.add(new OpenInspector(this, m_context, Arrays.asList(nodeController)));
    menu.add(buildAdvancedNodeMenu(nodeController));

    menu.addSeparator();

    menu.add(new CopyNodes(this, m_context, Arrays.asList(nodeController)));
    menu.add(new CutNodes(this, m_context, Arrays.asList(nodeController)));

    menu.addSeparator();

    JCheckBoxMenuItem hightlightNode = new JCheckBoxMenuItem(new ToggleHightlighLinks(this, m_context, nodeController));
    // The checkbox shows the highlight state at the time the menu is built, and menus are built
    // afresh on each right-click.
    hightlightNode.setSelected(nodeController.isLinksHighlighted());
    menu.add(hightlightNode);

    menu.addSeparator();

    menu.add(new ImportLinks(this, m_context, Arrays.asList(nodeController)));
    menu.add(new MergeNodeWith(this, m_context, nodeController));
    menu.add(new RemoveNodes(this, m_context, nodeController));

    return menu;
  }

  /**
   * Builds the free nav node advanced sub-menu.
   * 
   * @param nodeController
   *          the node controller
   * @return advanced sub-menu
   */
  private JMenu buildAdvancedNodeMenu(FreeNavNodeController nodeController) {

    JMenu menu = new JMenu(Messages.MSG_COMPONENT_ADVANCED_2);
    menu.add(new SplitLastFrame(this, m_context, nodeController));

    return menu;
  }

  /**
   * Builds the free nav subgraph popup menu.
   * 
   * @param graphController
   *          the subgraph controller
   * @return subgraph popup menu
   */
  private JPopupMenu buildSubgraphPopupMenu(FreeNavGraphController graphController) {

    JPopupMenu menu = new JPopupMenu();

    menu.add(new OpenInspector(this, m_context, Arrays.asList(graphController)));

    menu.addSeparator();
    menu.add(new RemoveGraphs(this, m_context, graphController));

    return menu;
  }

  /**
   * Builds the free nav node link popup menu.
   * 
   * @param freeNavLinkController
   *          the link controller
   * @return link popup menu
   */
  private JPopupMenu buildLinkPopupMenu(FreeNavLinkController freeNavLinkController) {

    JPopupMenu menu = new JPopupMenu();

    menu.add(new EditLink(this, m_context, freeNavLinkController));

    menu.addSeparator();

    menu.add(new RemoveLink(this, m_context, freeNavLinkController));

    return menu;
  }

  /**
   * Builds a sub-menu of show template-based links creation actions.
   * 
   * @param nodeControllers
   *          the node controllers that be linked
   * @return template-based links creation sub-menu
   */
  private JMenu buildTemplateLinkMenu(List<FreeNavNodeController> nodeControllers) {

    JMenu result = new JMenu();

    result.setText(Messages.MSG_COMPONENT_CREATE_FAST_LINK);

    result.add(new CreateTemplateLink(this, m_context, nodeControllers, CreateTemplateLink.TemplateLinkType.LEFT_RIGHT));
    result.add(new CreateTemplateLink(this, m_context, nodeControllers, CreateTemplateLink.TemplateLinkType.UP_DOWN));
    result.addSeparator();
    result.add(new CreateTemplateLink(this, m_context, nodeControllers, CreateTemplateLink.TemplateLinkType.CUSTOM));

    return result;
  }

  /**
   * Returns the controller associated with that view (if any).
   * 
   * @param view
   *          the view to look for
   * @return the associated controller
   */
  private Controller getController(JGoObject view) {

    if (view instanceof FreeNavNodeView) {
      return getFreeNavNodeController((FreeNavNodeView) view);
    }
    else if (view instanceof FreeNavLinkView) {
      return getFreeNavLinkController((FreeNavLinkView) view);
    }
    else if (view instanceof CollapsedGraphView) {
      return getFreeNavGraphController((CollapsedGraphView) view);
    }

    return null;
  }

  /**
   * @param freeNavNodeView
   *          the free nav node view
   * @return the FreeNav Controller
   */
  private FreeNavNodeController getFreeNavNodeController(FreeNavNodeView freeNavNodeView) {

    if (freeNavNodeView != null) {
      int nodeId = freeNavNodeView.getNodeId();
      return m_context.getNodeController(m_context.resolveGraphNode(nodeId));
    }

    return null;
  }

  /**
   * @param collapsedGraphView
   *          the collapsed graph view
   * @return the FreeNav Controller
   */
  private FreeNavGraphController getFreeNavGraphController(CollapsedGraphView collapsedGraphView) {

    if (collapsedGraphView != null) {
      int graphId = collapsedGraphView.getGraphId();
      return m_context.getGraphController(m_context.resolveGraph(graphId));
    }

    return null;
  }

  /**
   * @param freeNavLinkView
   *          the free nav link view
   * @return the FreeNav Controller
   */
  private FreeNavLinkController getFreeNavLinkController(FreeNavLinkView freeNavLinkView) {

    if (freeNavLinkView != null) {
      long linkId = freeNavLinkView.getLinkId();
      // Link ids are long, while node and graph ids are int.
      return m_context.getLinkController(linkId);
    }

    return null;
  }

  /**
   * Moves the view rectangle to a new location.
   * 
   * @param horizontalOffset
   *          the horizontal offset
   * @param verticalOffset
   *          the vertical offset
   */
  private void moveVisibleRect(int horizontalOffset, int verticalOffset) {

    // The position is clamped at 0 on both axes but not at the far edges. For example, x = 50 with
    // an offset of -180 gives 0.
    int newXLocation = Math.max(getViewPosition().x + horizontalOffset, 0);
    int newYLocation = Math.max(getViewPosition().y + verticalOffset, 0);

    setViewPosition(newXLocation, newYLocation);
  }

  /**
   * Zooms into the graph view retaining the center of view rectangle.
   */
  private void zoomIn() {

    // Dividing by the 0.8 factor enlarges by 1.25, and the result is rounded to two decimals. For
    // example, scale 1.0 becomes 1.25, then 1.25 / 0.8 = 1.5625 becomes 1.56.
    double newscale = getScale() / ((double) ZOOM_FACTOR);
    newscale = Math.rint(newscale * 100) / 100.0;
    if (newscale <= getScale()) {
      newscale = Math.rint(getScale() * 100 + 1) / 100.0;
    }
    // The old rectangle must be read before setScale, since the position below depends on the size
    // change.
    Rectangle oldRect = getViewRect();
    setScale(newscale);
    // The position shifts by half the shrink of the view rectangle so its centre stays put. For
    // example, an 800-wide rectangle becoming 640 wide moves x right by 80.
    setViewPosition(getViewPosition().x + (oldRect.width - getViewRect().width) / 2, getViewPosition().y
        + (oldRect.height - getViewRect().height) / 2);
  }

  /**
   * Zooms out the graph view retaining the center of view rectangle.
   */
  private void zoomOut() {

    // Multiplying by 0.8 and rounding to two decimals gives 1.0, 0.8, 0.64, 0.51 on repeated
    // zoom-out.
    double newscale = getScale() * ZOOM_FACTOR;
    newscale = Math.rint(newscale * 100) / 100.0;
    // The old rectangle must be read before setScale, since the centring below compares sizes
    // before and after.
    Rectangle oldRect = getViewRect();
    setScale(newscale);

    // Keep the view centered after rescaling
    setViewPosition(getViewPosition().x - (getViewRect().width - oldRect.width) / 2, getViewPosition().y
        - (getViewRect().height - oldRect.height) / 2);

    // Resize the document if the view has fallen outside of it
    if (getViewRect().getMaxY() > getDocument().getDocumentSize().getHeight()) {
      getDocument().setDocumentSize((int) getDocument().getDocumentSize().getWidth(), (int) getViewRect().getMaxY());
    }

    // The document only ever grows here, and each axis is checked separately, so a view past both
    // edges grows both dimensions.
    if (getViewRect().getMaxX() > getDocument().getDocumentSize().getWidth()) {
      getDocument().setDocumentSize((int) getViewRect().getMaxX(), (int) getDocument().getDocumentSize().getHeight());
    }
  }
}
