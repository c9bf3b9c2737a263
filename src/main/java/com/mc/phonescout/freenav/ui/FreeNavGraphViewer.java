package com.mc.phonescout.freenav.ui;

import com.mc.classic.ui.components.panel.HorizontalScrollPanel;
import com.mc.common.Log;
import com.mc.common.resource.Messages;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.obmodel.Graph;
import com.mc.phonescout.common.actions.RedoOperation;
import com.mc.phonescout.common.actions.UndoOperation;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.common.managers.GraphLoader;
import com.mc.phonescout.common.ui.ProgressPanelHandler;
import com.mc.phonescout.common.ui.components.MessagePanel;
import com.mc.phonescout.common.ui.components.ProgressPanel;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.actions.CopyNodes;
import com.mc.phonescout.freenav.actions.CreateNode;
import com.mc.phonescout.freenav.actions.CreateSubGraph;
import com.mc.phonescout.freenav.actions.CreateWidget;
import com.mc.phonescout.freenav.actions.CutNodes;
import com.mc.phonescout.freenav.actions.PasteNodes;
import com.mc.phonescout.freenav.actions.RemoveSelected;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.components.ControllerMessagePanel;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.ControllerLoadStateListener;
import com.mc.ui.framework.controllers.MessageListener;
import com.mc.ui.framework.utils.TextUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The FreeNav component that corresponds to a Free Navigation Designer.
 * This can be aggregated into another container to display one or more
 * FreeNavGraphController.
 */
public class FreeNavGraphViewer extends JPanel implements NavigationController, MessageListener, ControllerLoadStateListener, ProgressPanelHandler {
    private static final long serialVersionUID = 1L;
    /**
     * These scroll arrow icons are static, so one icon pair is shared by all viewers.
     */
    private static final ImageIcon s_scrollLeft = new ImageIcon(UIDefines.IMG_NAV_LEFT_GRAY);
    private static final ImageIcon s_scrollRight = new ImageIcon(UIDefines.IMG_NAV_RIGHT_GRAY);

    // This map tracks the View objects for each controller
    private final Map<com.mc.phonescout.freenav.controllers.FreeNavGraphController, FreeNavGraphView> m_freeNavGraphViews =
            new HashMap<>();

    // This map tracks the Breadcrumb objects for each controller
    private final Map<com.mc.phonescout.freenav.controllers.FreeNavGraphController, Breadcrumb> m_breadcrumbs =
            new HashMap<>();

    // The context object
    private final FreeNavContext m_context;

    // The navigation order to which all controllers are added 
    private final Stack<com.mc.phonescout.freenav.controllers.FreeNavGraphController> m_navigationStack =
            new Stack<>();

    // The graph display panel
    private final JPanel m_graphDisplayPanel;

    // The progress panels to which all progress panels are added
    private final JPanel m_progressPanelsHome;

    // The message panels to which all message panels are added
    private final JPanel m_messagePanelsHome;

    // The breadcrumbs panel to which all Breadcrumb objects are added
    private final JPanel m_breadcrumbsHome;

    // The buttons panel
    private final JPanel m_buttonsHome;

    // The event listener interested in graph view events
    private GraphViewVisibilityListener m_currentEventListener;

    // The current displayed controller, if there is one
    private com.mc.phonescout.freenav.controllers.FreeNavGraphController m_currentFreeNavGraphController;

    // The current displayed view, if there is one
    private FreeNavGraphView m_currentGraphView;

    /**
     * Interface for an event listener interested in the visibility of
     * the graph view.
     */
    public interface GraphViewVisibilityListener {
        /**
         * Invoked when the graph view has gone hidden.
         *
         * @param source The source of the event.
         */
        void graphViewHidden(FreeNavGraphViewer source);

        /**
         * Invoked when the graph view has been displayed.
         *
         * @param source The source of the event.
         */
        void graphViewDisplayed(FreeNavGraphViewer source);

        /**
         * Invoked when the graph view has been removed from displaying a graph
         *
         * @param source    The source of the event.
         * @param graphView The graph view that was unloaded from displaying the graph.
         */
        void graphViewUnloaded(FreeNavGraphViewer source, FreeNavGraphView graphView);
    }

    /**
     * Constructor.
     *
     * @param context The FreeNav context object.
     */
    public FreeNavGraphViewer(FreeNavContext context) {
        super();

        m_context = context;
        // The viewer listens for controller load and unload events for as long as the context
        // holds it.
        m_context.addControllerLoadStateListener(this);

        // Create the graph display panel
        m_graphDisplayPanel = new JPanel(new BorderLayout());

        // Create the progress panel home
        m_progressPanelsHome = new JPanel();
        m_progressPanelsHome.setLayout(new BoxLayout(m_progressPanelsHome, BoxLayout.Y_AXIS));

        // Create the message panel home
        m_messagePanelsHome = new JPanel();
        m_messagePanelsHome.setLayout(new BoxLayout(m_messagePanelsHome, BoxLayout.Y_AXIS));

        // we override the validate() method so that the breadcrumbs text flows within the display
        m_breadcrumbsHome = new JPanel() {
            // The validate override re-wraps the breadcrumbs after every layout pass, so they flow
            // to the width of the whole viewer.
            public void validate() {
                super.validate();

                // let the text wrapper refresh element locations
                TextUtils.wrapPanel(m_breadcrumbsHome, FreeNavGraphViewer.this.getWidth());
            }
        };
        m_breadcrumbsHome.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(5, 3, 5, 3)
        ));
        m_breadcrumbsHome.setOpaque(true);
        m_breadcrumbsHome.setBackground(Color.WHITE);

        // Create the buttons panel home
        m_buttonsHome = new JPanel();
        m_buttonsHome.setLayout(new BoxLayout(m_buttonsHome, BoxLayout.X_AXIS));
        m_buttonsHome.setOpaque(true);
        m_buttonsHome.setBackground(Color.WHITE);
        m_buttonsHome.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(10, 5, 10, 3)
        ));

        // create the top panel
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
        // From top to bottom the order is breadcrumbs, then messages, then progress bars.
        topPanel.add(m_breadcrumbsHome);
        topPanel.add(m_messagePanelsHome);
        topPanel.add(m_progressPanelsHome);
        // A resize changes the width available to the breadcrumbs, so they are wrapped again and
        // laid out anew.
        this.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                Component c = (Component) evt.getSource();

                Dimension newSize = c.getSize();

                // refresh the text wrapper on resize
                TextUtils.wrapPanel(m_breadcrumbsHome, newSize.width);

                // repaint the element
                m_breadcrumbsHome.revalidate();
            }
        });

        // create the scrollable button panel
        HorizontalScrollPanel buttonsPanel = new HorizontalScrollPanel(m_buttonsHome, s_scrollLeft, s_scrollRight, new Dimension(5, 32), 32);

        // main layout
        setLayout(new BorderLayout());
        setOpaque(true);
        setBackground(Color.WHITE);
        add(topPanel, BorderLayout.NORTH);
        add(m_graphDisplayPanel, BorderLayout.CENTER);
        add(buttonsPanel, BorderLayout.SOUTH);
    }

    /**
     * Retrieves the currently displayed graph view.
     *
     * @return The currently displayed graph view.
     */
    public FreeNavGraphView getCurrentGraphView() {
        return m_currentGraphView;
    }

    /**
     * Sets the event listener for this component.
     *
     * @param graphViewVisibilityListener The event listener to set.
     */
    public void setFreeNavEventListener(GraphViewVisibilityListener graphViewVisibilityListener) {
        m_currentEventListener = graphViewVisibilityListener;
    }

    /**
     * Indicates whether the specified node is currently displayed.
     *
     * @param nodeController The node controller in question.
     * @return True if the node is displayed, false otherwise.
     */
    public boolean nodeDisplayed(FreeNavNodeController nodeController) {
        // With no current controller, no node counts as displayed.
        if (nodeController != null && m_currentFreeNavGraphController != null) {
            return m_currentFreeNavGraphController.containsChild(nodeController);
        }

        return false;
    }

    /**
     * Indicates whether the specified node is currently selected
     *
     * @param nodeController The node controller in question.
     * @return True if the node is selected, false otherwise.
     */
    public boolean nodeSelected(FreeNavNodeController nodeController) {
        // With no current view, no node counts as selected.
        if (nodeController != null && m_currentGraphView != null) {
            return m_currentGraphView.getSelectedNodes().contains(nodeController);
        }

        return false;
    }

    /**
     * Selects and perhaps zooms in to the specified node.
     *
     * @param nodeController The node controller to act upon; null does nothing.
     * @param zoomIn         True to zoom in on that node.  Automatically implies selection
     */
    public void selectNode(FreeNavNodeController nodeController, boolean zoomIn) {
        if (m_currentGraphView != null && nodeController != null) {
            // The node instance is looked up in the current view because each view holds its own
            // node objects.
            m_currentGraphView.selectNode(nodeController.getNodeInstance(m_currentGraphView), zoomIn);
        }
    }

    /**
     * Forces a reload of the current displayed graph.
     */
    public void reloadCurrentGraph() {
        if (m_currentFreeNavGraphController != null) {
            // The graph is read before unload so it can be loaded again after the controller is
            // unloaded. The unload goes through controllerUnLoaded, which drops the cached view.
            // The forced load then builds a new one.
            Graph currentGraph = m_currentFreeNavGraphController.getGraph();

            // ensure the controller is no loonger loaded
            m_currentFreeNavGraphController.unload();

            // load the graph
            loadGraph(currentGraph, true);
        }
    }

    /* (non-Javadoc)
     * @see com.mc.phonescout.freenav.ui.NavigationController#navigateTo(com.mc.obmodel.Graph)
     */
    public void navigateTo(Graph newGraph) {
        try {
            // retrieve a graph controller for that graph
            com.mc.phonescout.freenav.controllers.FreeNavGraphController freeNavGraphController;
            // A controller that is already loaded is shown directly. Otherwise the graph is
            // loaded, and it is shown once the loader hands over its controller.
            freeNavGraphController = FreeNavGraphController.retrieveGraphController(newGraph, m_context);

            // if graph controller is available, form a view for it
            // and put it on display
            if (freeNavGraphController != null && freeNavGraphController.isLoaded()) {
                // then use it to render the graph
                displayGraph(freeNavGraphController);
            } else {
                // load the graph
                loadGraph(newGraph, false);
            }
        } catch (Exception e) {
            // Any failure while navigating is logged and shown as an error-level message, and the
            // current display is kept.
            Log.error("Unable to navigate to graph: " + newGraph.getName(), e);
            displayMessage(Messages.MSG_COMPONENT_UNABLE_TO_LOAD_GRAPH + " \"" + newGraph.getName() + "\"",
                    null, MessagePanel.LEVEL_ERROR);
        }
    }

    /**
     * Sets the graph to display in this component.
     *
     * @param graph The graph to display.
     */
    public void setGraphToDisplay(Graph graph) {
        // This only records the current controller and does not put a view on display. The view
        // appears when controllerLoaded sees a controller with the same graph id.
        if (graph == null) throw new IllegalArgumentException("No graph specified");

        // Retrieve graph controller
        m_currentFreeNavGraphController = FreeNavGraphController.retrieveGraphController(graph,
                m_context);
    }

    /**
     * Level 3 marks errors and level 2 marks warnings, in both the controller-bound and plain
     * message panels.
     */
    public void errorReported(Controller source, String message, String helpMessage) {
        if (source != null) {
            // A message with a source gets a panel tied to that controller. A message with no
            // source falls back to a plain message panel.
            ControllerMessagePanel controllerMessagePanel = new ControllerMessagePanel(this,
                    source, message, helpMessage, MessagePanel.LEVEL_ERROR, getWidth(), m_context);

            displayMessagePanel(controllerMessagePanel);
        } else {
            displayMessage(message, helpMessage, MessagePanel.LEVEL_ERROR);
        }
    }

    public void warnReported(Controller source, String message, String helpMessage) {
        if (source != null) {
            ControllerMessagePanel controllerMessagePanel = new ControllerMessagePanel(this,
                    source, message, helpMessage, MessagePanel.LEVEL_WARN, getWidth(), m_context);

            displayMessagePanel(controllerMessagePanel);
        } else {
            displayMessage(message, helpMessage, MessagePanel.LEVEL_WARN);
        }
    }

    /**
     * Adds a progress panel to this component.
     *
     * @param progressPanel The progress panel to add.
     */
    public void addProgressPanel(ProgressPanel progressPanel) {
        // A null panel is rejected here, while removeProgressPanel silently ignores null.
        if (progressPanel == null) throw new IllegalStateException("No prgoress panel specified");
        m_progressPanelsHome.add(progressPanel);
        revalidate();
    }

    /**
     * Removes a progress panel from this component.
     *
     * @param progressPanel The progress panel to remove, or null to do nothing.
     */
    public void removeProgressPanel(ProgressPanel progressPanel) {
        if (progressPanel != null) {
            m_progressPanelsHome.remove(progressPanel);
            revalidate();
        }
    }

    /**
     * Displays the specified message.
     *
     * @param message     The message.
     * @param helpMessage The help message.
     * @param level       The message type.
     */
    public void displayMessage(String message, String helpMessage, int level) {
        MessagePanel messagePanel = new MessagePanel(message, helpMessage, level, getWidth(), m_context);
        displayMessagePanel(messagePanel);
    }

    /**
     * Displays the specified message.
     *
     * @param messagePanel The message.
     */
    public void displayMessagePanel(MessagePanel messagePanel) {
        if (messagePanel != null) {
            // Each panel removes itself from the stack when closed. Open messages stay listed top
            // to bottom in the order they arrived.
            messagePanel.setOnClose(new Runnable() {
                public void run() {
                    m_messagePanelsHome.remove(messagePanel);
                    FreeNavGraphViewer.this.revalidate();
                }
            });

            m_messagePanelsHome.add(messagePanel);
            revalidate();
        }
    }

    public void controllerUnLoaded(Controller controller) {
        if (controller instanceof com.mc.phonescout.freenav.controllers.FreeNavGraphController) {
            synchronized (m_freeNavGraphViews) {
                // find out what graph view maps the controller
                final FreeNavGraphView freeNavGraphView = m_freeNavGraphViews.remove(
                        (com.mc.phonescout.freenav.controllers.FreeNavGraphController) controller
                );

                if (freeNavGraphView != null) {
                    // If the controller is currently displayed, hide it
                    if (freeNavGraphView == m_currentGraphView) {
                        m_currentGraphView = null;

                        // Inform the listener that the graph has been unloaded
                        if (m_currentEventListener != null) {
                            // The listener is told right away, but the view leaves the panel later
                            // on the UI thread.
                            m_currentEventListener.graphViewUnloaded(this, freeNavGraphView);
                        }

                        // Run UI updates on the UI thread
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                m_graphDisplayPanel.remove(freeNavGraphView);
                                m_graphDisplayPanel.validate();
                                FreeNavGraphViewer.this.validate();
                                FreeNavGraphViewer.this.repaint();
                            }
                        });
                    }
                }
            }
        }
    }

    public void controllerLoaded(Controller controller) {
        if (controller instanceof com.mc.phonescout.freenav.controllers.FreeNavGraphController) {
            final com.mc.phonescout.freenav.controllers.FreeNavGraphController graphController = (com.mc.phonescout.freenav.controllers.FreeNavGraphController) controller;


            boolean shouldDisplayGraphView = false;

            // A view is shown only when the loaded controller has the graph id of the current
            // controller and no view exists for it yet. This is the case after reloadCurrentGraph
            // or setGraphToDisplay. Loads of any other graph are ignored here.
            synchronized (m_freeNavGraphViews) {
                // find out if there is a display a graph view available for that controller
                shouldDisplayGraphView = (m_currentFreeNavGraphController != null &&
                        graphController.getGraphId() == m_currentFreeNavGraphController.getGraphId()) &&
                        m_freeNavGraphViews.get((com.mc.phonescout.freenav.controllers.FreeNavGraphController) controller) == null;
            }

            if (shouldDisplayGraphView) {
                //Hum, looks like we do not have a view available
                //so we'll need to do it on the UI thread:
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        displayGraph(graphController);
                    }
                });
            }
        }
    }

    /**
     * Displays the specified controller.
     *
     * @param graphController The controller to display.
     */
    private void displayGraph(com.mc.phonescout.freenav.controllers.FreeNavGraphController graphController) {
        // find out if there is a display a graph view available for that controller
        FreeNavGraphView newGraphView = m_freeNavGraphViews.get(graphController);

        //Hum, looks like we do not have a view available
        //so we'll need to make one:
        if (newGraphView == null) {
            // The new view is cached per controller so later navigation back to this graph reuses
            // it. controllerUnLoaded removes the entry.
            newGraphView = graphController.createGraphView(this);
            m_freeNavGraphViews.put(graphController, newGraphView);

            // assign the graph view to ourselves for navigation
            newGraphView.setNavigationController(this);
        }

        // Showing the view that is already on display does nothing, so the navigation stack, the
        // listener events and the buttons stay as they are.
        if (newGraphView != m_currentGraphView) {
            // remove the current display
            if (m_currentGraphView != null) {
                m_graphDisplayPanel.remove(m_currentGraphView);
            }

            // but put the new graph view on display
            m_graphDisplayPanel.add(newGraphView);

            // modify order of controllers
            updateNavigationStack(graphController);

            // let the event listener know
            if (m_currentEventListener != null) {
                // The hidden event fires after the new view is in the panel, but before the
                // current fields change. A listener calling getCurrentGraphView here still gets
                // the outgoing view.
                m_currentEventListener.graphViewHidden(this);
            }

            // set current graph controller
            m_currentFreeNavGraphController = graphController;
            m_currentGraphView = newGraphView;

            // repaint ourselves
            validate();

            // let the event listener know
            if (m_currentEventListener != null) {
                // The displayed event fires only after the current controller and view are set, so
                // the listener sees the new view.
                m_currentEventListener.graphViewDisplayed(this);
            }

            // refresh our buttons
            refreshButtons();
        }
    }

    /**
     * Refreshes the buttons that control their activities.
     * Should only be called on the UI thread!
     */
    private void refreshButtons() {
        // The actions capture this view and controller when the buttons are built. They are
        // rebuilt on every view switch so they never act on a graph that is no longer shown.
        final FreeNavGraphView currentView = m_currentGraphView;
        final FreeNavGraphController graphController = m_currentFreeNavGraphController;
        m_buttonsHome.removeAll();
        m_buttonsHome.add(createActionButton(new CreateNode(currentView, m_context, graphController), CreateNode.s_icon32));
        m_buttonsHome.add(Box.createRigidArea(new Dimension(5, 5)));
        m_buttonsHome.add(createActionButton(new CreateWidget(this, m_context, graphController), CreateWidget.s_icon32));
        m_buttonsHome.add(Box.createRigidArea(new Dimension(5, 5)));
        m_buttonsHome.add(createActionButton(new CreateSubGraph(currentView, m_context, graphController), CreateSubGraph.s_icon32));
        // The 32-pixel gaps split the buttons into groups: create, undo/redo, and clipboard. The
        // 5-pixel gaps space buttons within a group.
        m_buttonsHome.add(Box.createRigidArea(new Dimension(32, 32)));
        m_buttonsHome.add(createActionButton(new UndoOperation(m_context), UndoOperation.s_icon32));
        m_buttonsHome.add(Box.createRigidArea(new Dimension(5, 5)));
        m_buttonsHome.add(createActionButton(new RedoOperation(m_context), RedoOperation.s_icon32));
        m_buttonsHome.add(Box.createRigidArea(new Dimension(32, 32)));
        m_buttonsHome.add(createActionButton(new CutNodes(currentView, m_context), CutNodes.s_icon32));
        m_buttonsHome.add(Box.createRigidArea(new Dimension(5, 5)));
        m_buttonsHome.add(createActionButton(new CopyNodes(currentView, m_context), CopyNodes.s_icon32));
        m_buttonsHome.add(Box.createRigidArea(new Dimension(5, 5)));
        m_buttonsHome.add(createActionButton(new PasteNodes(currentView, m_context), PasteNodes.s_icon32));
        m_buttonsHome.add(Box.createRigidArea(new Dimension(5, 5)));
        // The glue pushes RemoveSelected to the far right end of the bar.
        m_buttonsHome.add(Box.createHorizontalGlue());
        m_buttonsHome.add(createActionButton(new RemoveSelected(currentView, m_context), RemoveSelected.s_icon32));
        m_buttonsHome.add(Box.createRigidArea(new Dimension(5, 5)));

        revalidate();
    }

    /**
     * Creates an action button on the fly.
     *
     * @param action The action to tie to the button.
     * @param icon   The icon to use as the button background.
     * @return The resulting button.
     */
    private JButton createActionButton(final javax.swing.Action action, Icon icon) {
        final JButton actionButton = new JButton();
        // These are icon-only buttons. The action's NAME is shown as the tooltip instead of as
        // text.
        actionButton.setText(null);
        actionButton.setIcon(icon);
        actionButton.setEnabled(action.isEnabled());
        actionButton.setToolTipText((String) action.getValue(javax.swing.Action.NAME));
        actionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                action.actionPerformed(e);
            }
        });

        // The button starts with the action's state, and this listener keeps its enabled state and
        // tooltip in step with later changes to the action.
        action.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                actionButton.setEnabled(action.isEnabled());
                actionButton.setToolTipText((String) action.getValue(javax.swing.Action.NAME));
            }
        });

        return actionButton;
    }

    /**
     * Loads the specified graph.
     *
     * @param graph       The graph to load
     * @param forceReload True to force graph reload even if it was previously loaded.
     */
    private void loadGraph(final Graph graph, boolean forceReload) {
        final Runnable cancelLoading = new Runnable() {
            public void run() {
                m_context.getGraphLoader().cancelLoading(graph);
            }
        };

        final String caption = graph.getName() + ": " + Messages.MSG_COMPONENT_LOADING_GRAPH + "...";
        final String cancelCaption = graph.getName() + ": " + Messages.MSG_COMPONENT_CANCELING_GRAPH_LOAD + "...";
        final ProgressPanel progressPanel = new ProgressPanel(caption, cancelCaption, cancelLoading, m_context);
        addProgressPanel(progressPanel);

        GraphLoader.GraphLoadProgressListener loadProgressListener =
                new GraphLoader.GraphLoadProgressListener() {
                    private com.mc.phonescout.freenav.controllers.FreeNavGraphController m_graphController = null;

                    // The images are loaded for the controller handed over in
                    // graphControllerAvailable.
                    public void notifyCompleted() {
                        removeProgressPanel(progressPanel);

                        // load the images for the graph and observe their progress
                        loadImages(m_graphController);
                    }

                    public void notifyError(String message) {
                        displayMessage(Messages.MSG_COMPONENT_UNABLE_TO_LOAD_GRAPH + " \"" + graph.getName() + "\": " + message,
                                Messages.MSG_COMPONENT_TRY_RESTARTING_DA_STUDIO_TO_RESOLVE_THIS_ISSUE, MessagePanel.LEVEL_ERROR);
                        removeProgressPanel(progressPanel);
                    }

                    public void notifyCanceled() {
                        displayMessage(Messages.MSG_COMPONENT_CANCELED_LOADING + " \"" + graph.getName() + "\"",
                                null, MessagePanel.LEVEL_WARN);
                        removeProgressPanel(progressPanel);
                    }

                    public void notifyProgress(int newProgress) {
                        // we only report progress starting at 10%
                        if (newProgress > 10) {
                            progressPanel.setProgress(newProgress);
                        }
                    }

                    // The loader hands over the controller before completion, so the graph goes on
                    // display while images are still pending.
                    public void graphControllerAvailable(GraphController graphController) {
                        m_graphController = (com.mc.phonescout.freenav.controllers.FreeNavGraphController) graphController;

                        // display the graph
                        displayGraph(m_graphController);
                    }
                };

        // the prefetching would begin near 10%
        progressPanel.setProgress(1);

        // initiate loading of the graph
        boolean graphLoading = m_context.getGraphLoader().loadGraph(graph, forceReload, loadProgressListener);
        // False means the loader started no work, so the progress panel is taken down at once. The
        // listener then gives no further progress to show.
        if (graphLoading) {
            // if we are effectively loading the graph, move the
            // progress over to the next tank so that we can visually
            // show our earliest start.
            progressPanel.setProgress(10);
        } else {
            // our work is done!
            removeProgressPanel(progressPanel);
        }
    }

    /**
     * Loads the image for the specified graph controller.
     *
     * @param graphController The graph controller for which to load images.
     */
    private void loadImages(final FreeNavGraphController graphController) {
        Runnable cancelLoading = new Runnable() {
            public void run() {
                m_context.getImageLoader().cancelLoading(graphController);
            }
        };

        String caption = graphController.getGraph().getName() + ": " + Messages.MSG_COMPONENT_LOADING_IMAGES + "...";
        String cancelCaption = graphController.getGraph().getName() + ": " + Messages.MSG_COMPONENT_CANCELING_IMAGE_LOAD + "...";
        final ProgressPanel progressPanel = new ProgressPanel(caption, cancelCaption, cancelLoading, m_context);
        addProgressPanel(progressPanel);

        ProgressListener loadProgressListener =
                new ProgressListener() {
                    public void notifyCompleted() {
                        removeProgressPanel(progressPanel);
                    }

                    public void notifyError(String message) {
                        displayMessage(Messages.MSG_COMPONENT_UNABLE_TO_LOAD_IMAGES + " \"" + graphController.getGraph().getName() + "\": " + message,
                                null, MessagePanel.LEVEL_ERROR);
                        removeProgressPanel(progressPanel);
                    }

                    public void notifyCanceled() {
                        displayMessage(Messages.MSG_COMPONENT_CANCELED_IMAGE_LOADING + " \"" + graphController.getGraph().getName() + "\"",
                                null, MessagePanel.LEVEL_WARN);
                        removeProgressPanel(progressPanel);
                    }

                    public void notifyProgress(int newProgress) {
                        // we only report progress starting at 10%
                        if (newProgress > 10) {
                            progressPanel.setProgress(newProgress);
                        }
                    }
                };

        // the prefetching would begin near 10%
        progressPanel.setProgress(1);

        // initiate loading of the images
        boolean imagesLoading = m_context.getImageLoader().loadImages(graphController, loadProgressListener);
        // False means no image load was started, so the panel is removed right away instead of
        // staying at 1.
        if (imagesLoading) {
            // if we are effectively loading the images, move the
            // progress over to the next tank so that we can visually
            // show our earliest start.
            progressPanel.setProgress(10);
        } else {
            // our work is done!
            removeProgressPanel(progressPanel);
        }
    }

    /**
     * Updates the graph navigation stack to take into account the specified controller.
     *
     * @param newFreeNavGraphController The controller replacing the current displayed controller.
     */
    private void updateNavigationStack(com.mc.phonescout.freenav.controllers.FreeNavGraphController newFreeNavGraphController) {
        synchronized (m_navigationStack) {
            // try to find the controller in the current stack
            com.mc.phonescout.freenav.controllers.FreeNavGraphController lastGraph = null;
            // The scan keeps the last entry whose graph id matches, not the first. If one is
            // found, the loop below pops entries down to and including it, and the given
            // controller is pushed in its place (it replaces one unloaded since).
            // Example: the stack A > B > C with B requested pops C, then B, then pushes B, leaving
            // A > B. A graph not on the stack is pushed on top, so A > B > C with D requested
            // becomes A > B > C > D.
            for (com.mc.phonescout.freenav.controllers.FreeNavGraphController navigatedGraph : m_navigationStack) {
                if (navigatedGraph.getGraphId() == newFreeNavGraphController.getGraphId()) {
                    lastGraph = navigatedGraph;
                }
            }

            // if we found a graph, unpop the stack until we find
            // that navigated controller.
            if (lastGraph != null) {
                while (!m_navigationStack.isEmpty() && m_navigationStack.pop() != lastGraph) ;
            }

            // add the last navigated graph
            m_navigationStack.push(newFreeNavGraphController);

            // clean the panel
            m_breadcrumbsHome.removeAll();

            // rebuild the breadcrumbs in the navigation order
            for (int i = 0; i < m_navigationStack.size(); i++) {
                com.mc.phonescout.freenav.controllers.FreeNavGraphController navigationStep = m_navigationStack.get(i);

                // find out if a breadcrumb was created for the navigation step
                Breadcrumb breadcrumb = m_breadcrumbs.get(navigationStep);
                if (breadcrumb == null) {
                    // if not, create one and register it
                    breadcrumb = navigationStep.createBreadcrumb(this);
                    // Breadcrumbs are cached per controller and reused across rebuilds, so each
                    // controller's breadcrumb is created only once.
                    m_breadcrumbs.put(navigationStep, breadcrumb);
                }

                // add the breadcrumb to the panel
                m_breadcrumbsHome.add(breadcrumb);

                // if the breadcrumb is not the last, add a separator
                if (i < m_navigationStack.size() - 1) {
                    // Every breadcrumb except the last is a link back to an earlier graph, and
                    // each is followed by a ">" separator. The last breadcrumb is the graph on
                    // display, so it gets no link and no separator.
                    breadcrumb.setLinkEnabled(true);

                    JLabel nextLabel = new JLabel(">");
                    nextLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                    m_breadcrumbsHome.add(nextLabel);
                } else {
                    breadcrumb.setLinkEnabled(false);
                }
            }

            // The breadcrumbs are wrapped to the width of the whole viewer, which is the same
            // width used by the validate override and the resize listener.
            TextUtils.wrapPanel(m_breadcrumbsHome, getWidth());
        }

        // Layout and repaint happen after the lock on the stack is released.
        m_breadcrumbsHome.validate();
        repaint();
    }
}
