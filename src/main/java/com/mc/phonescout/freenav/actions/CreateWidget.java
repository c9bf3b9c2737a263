/*
 * Creates a new widget node in the free-nav graph, either at a given point or at the center of the
 * current view; repeated creations at the same point are shifted diagonally. execute first shows a
 * locked placeholder view, then asks WidgetUIHelper to build a concrete widget asynchronously,
 * from the abstract template when one is given. On success the placeholder is removed and a graph
 * controller is created within an undoable operation, which is then committed. Once the graph's
 * data object is available, a second callback binds the graph and widget controllers and starts a
 * WidgetCoordinatorThread. Its graph-creation and phone-crawl progress is shown through
 * cancellable progress panels, and progress steps through 30, 60 and 90.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.phonescout.common.ui.components.MessagePanel;
import com.mc.phonescout.common.ui.components.ProgressPanel;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.phonescout.freenav.controllers.WidgetController;
import com.mc.phonescout.freenav.ui.FreeNavGraphViewer;
import com.mc.phonescout.freenav.ui.jgo.CollapsedGraphView;
import com.mc.phonescout.widgets.AbstractWidget;
import com.mc.phonescout.widgets.ConcreteWidget;
import com.mc.phonescout.widgets.WidgetCoordinatorThread;
import com.mc.phonescout.widgets.helpers.WidgetUIHelper;
import com.mc.phonescout.widgets.helpers.WidgetUIHelper.WidgetCreationCallback;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.DataObjectAvailableCallback;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Creates new widget.
 */
public class CreateWidget extends ActionBase {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances of the action.
     */
    public static final Icon s_icon16 = new ImageIcon(UIDefines.IMG_COMPONENT_NEW_16);
    public static final Icon s_icon32 = new ImageIcon(UIDefines.IMG_COMPONENT_NEW_32);

    /**
     * Shared across all instances: the last base location used, and how many creations in a row
     * hit it.
     */
    private static Point s_lastLocation = null;
    private static int s_offset = 0;

    /**
     * Null means the widget is placed at the center of the current view when the action runs.
     */
    private final Point m_location;
    private final FreeNavGraphController m_parentController;
    private final FreeNavGraphViewer m_parent;
    private final FreeNavContext m_context;
    /**
     * Null means the widget is created without a template.
     */
    private final AbstractWidget m_abstractWidget;

    /**
     * Creates new instance. New widget is located at the center of the current view.
     * 
     * @param parent
     *            parent component
     * @param context
     *            application context
     * @param parentFreeNavGraphController
     *            parent controller
     */
    public CreateWidget(final FreeNavGraphViewer parent, final FreeNavContext context,
            final FreeNavGraphController parentFreeNavGraphController) {
        // Delegates with no location and no template, so the widget goes to the view center.
        this(parent, context, null, parentFreeNavGraphController, null);
    }

    /**
     * Creates new instance. New widget is located at the given location.
     * 
     * @param parent
     *            parent component
     * @param context
     *            application context
     * @param location
     *            location of the widget relative to parent graph
     * @param parentFreeNavGraphController
     *            parent controller
     */
    public CreateWidget(final FreeNavGraphViewer parent, final FreeNavContext context, final Point location,
            final FreeNavGraphController parentFreeNavGraphController) {
        this(parent, context, location, parentFreeNavGraphController, null);
    }

    /**
     * Creates new instance. New widget is located at the given location.
     * 
     * @param parent
     *            parent component
     * @param context
     *            application context
     * @param location
     *            location of the widget relative to parent graph
     * @param parentFreeNavGraphController
     *            parent controller
     * @param abstractWidget
     *            abstract widget template to use
     */
    public CreateWidget(final FreeNavGraphViewer parent, final FreeNavContext context, final Point location,
            final FreeNavGraphController parentFreeNavGraphController, final AbstractWidget abstractWidget) {
        super(parent, Messages.MSG_COMPONENT_CREATE_WIDGET, null);

        // Standard Swing Action keys for the toolbar icon and tooltip.
        putValue(SMALL_ICON, s_icon16);
        putValue(SHORT_DESCRIPTION, Messages.MSG_COMPONENT_CREATE_A_NEW_WIDGET);

        m_parent = parent;
        m_context = context;
        m_parentController = parentFreeNavGraphController;
        m_location = location;
        m_abstractWidget = abstractWidget;
    }

    protected void execute(final ActionEvent e) {
        final Point widgetLocation;
        if (m_location != null) {
            // Copied because the offset below changes x and y; without the copy, m_location itself
            // would drift on every run.
            widgetLocation = new Point(m_location);
        } else {
            // place the new widget at the center of the current view
            widgetLocation = m_parent.getCurrentGraphView().getCurrentCenter();
        }

        // in case of multiple consecutive creations keep moving the widget
        // to the right/down
        if (s_lastLocation != null && s_lastLocation.x == widgetLocation.x && s_lastLocation.y == widgetLocation.y) {
            // Example: the first creation at (100,100) stores that point with offset 0. The next
            // at (100,100) gets offset 1 and lands at (120,120), and the one after that lands at
            // (140,140).
            s_offset++;
            widgetLocation.x = widgetLocation.x + s_offset * 20;
            widgetLocation.y = widgetLocation.y + s_offset * 20;
        } else {
            // Any different base location starts a new run with no offset.
            s_lastLocation = widgetLocation;
            s_offset = 0;
        }

        // in the meanwhile display the temporary widget
        final CollapsedGraphView tempGraphView = new CollapsedGraphView(0, m_parentController.getNodeSize());
        tempGraphView.setLocked(true);
        tempGraphView.setLocation(widgetLocation);
        tempGraphView.setImage(WidgetController.s_widgetImage);
        tempGraphView.setGraphName(Messages.MSG_COMPONENT_NEW_WIDGET);
        m_parent.getCurrentGraphView().getDocument().addObjectAtHead(tempGraphView);
        tempGraphView.updateView();

        // Opened before the asynchronous request and committed only in widgetCreated; when no
        // widget is created, it is never committed.
        final DataOperation dataOperation = m_context.getDataManager().createUndoableDataOperation(
                Messages.MSG_COMPONENT_CREATE_WIDGET, getClass().getName());
        final WidgetCreationCallback callback = new WidgetCreationCallback() {

            @Override
            public void widgetCreated(final ConcreteWidget widget) {
                // replace the temporary view by the real graph
                m_parent.getCurrentGraphView().getDocument().removeObject(tempGraphView);

                // Passed into the data-object callback, which binds it to the graph controller
                // once that controller is ready.
                final WidgetController widgetController = WidgetController.retrieveWidgetController(widget, m_context);

                final DataObjectAvailableCallback callback = createDataObjectAvailableCallback(widget, widgetLocation,
                        widgetController);
                final FreeNavGraphController graphController = FreeNavGraphController.createNewGraphController(
                        m_parentController, widgetLocation, widget.getWidget().getName(), dataOperation, m_context,
                        callback);
                // Committed right after the graph controller is created, so the new graph node
                // forms one undoable step.
                dataOperation.commit();

                // lock the graph while its creation progress is shown
                graphController.setLocked(true);
                // First progress stage; the data-object callback later raises it to 60 and then
                // 90.
                graphController.setProgress(Messages.MSG_COMPONENT_PREPARING, 30);
            }

            @Override
            public void widgetNotCreated() {
                // remove temporary view if widget wasn't created at the end
                m_parent.getCurrentGraphView().getDocument().removeObject(tempGraphView);
            }

        };
        final MainFrame mainFrame = m_context.getMainFrame();
        final DeviceIF deviceIF = m_context.getDeviceIF();
        // Both helpers report back through the same callback, which may run after execute has
        // returned.
        if (m_abstractWidget != null) {
            WidgetUIHelper.createConcreteWidgetFromAbstractAsync(mainFrame, deviceIF, m_abstractWidget, true, callback);
        } else {
            WidgetUIHelper.createConcreteWidgetAsync(mainFrame, deviceIF, true, callback);
        }
    }

    /**
     * Builds the listener for the graph-creation stage. Its panel's cancel button calls
     * cancelGraphCreation on the thread, and the panel is added only on the first progress report.
     */
    private ProgressListener createGraphCreationListener(final WidgetCoordinatorThread creationThread,
            final ConcreteWidget widget) {
        final String title = Messages.MSG_COMPONENT_CREATING_GRAPH_FOR_WIDGET + " " + widget.getWidget().getName()
                + "...";
        final Runnable cancelCallback = new Runnable() {
            @Override
            public void run() {
                creationThread.cancelGraphCreation();
            }
        };
        final ProgressPanel progressPanel = new ProgressPanel(title, cancelCallback, m_context);
        return new ProgressListener() {
            // Per-listener flag, so the panel is added once and removed only if it was ever shown.
            private boolean m_panelAdded = false;

            @Override
            public void notifyProgress(final int percent) {
                if (!m_panelAdded) {
                    m_parent.addProgressPanel(progressPanel);
                    m_panelAdded = true;
                }
                progressPanel.setProgress(percent);
            }

            @Override
            public void notifyCompleted() {
                if (m_panelAdded) {
                    m_parent.removeProgressPanel(progressPanel);
                }
            }

            @Override
            public void notifyCanceled() {
                if (m_panelAdded) {
                    m_parent.removeProgressPanel(progressPanel);
                }
                // The widget name is quoted in a warning; the error path below adds the reported
                // message as well.
                m_parent.displayMessage("\"" + widget.getWidget().getName() + "\": "
                        + Messages.MSG_COMPONENT_CREATING_GRAPH_CANCELLED, null, MessagePanel.LEVEL_WARN);
            }

            @Override
            public void notifyError(final String message) {
                if (m_panelAdded) {
                    m_parent.removeProgressPanel(progressPanel);
                }
                m_parent.displayMessage("\"" + widget.getWidget().getName() + "\": "
                        + Messages.MSG_COMPONENT_ERROR_WHILE_CREATING_GRAPH + ": " + message, null,
                        MessagePanel.LEVEL_ERROR);
            }
        };
    }

    /**
     * Runs once the graph's data object exists, and casts the controller, so it must be a
     * FreeNavGraphController. The widget and graph controllers are linked both ways, and all four
     * listeners are registered before the thread starts, so every report reaches them.
     */
    private DataObjectAvailableCallback createDataObjectAvailableCallback(final ConcreteWidget widget,
            final Point widgetLocation, final WidgetController widgetController) {
        return new DataObjectAvailableCallback() {
            @Override
            public void dataObjectAvailable(final Controller controller) {
                final FreeNavGraphController graphController = (FreeNavGraphController) controller;
                graphController.setLocked(true);
                graphController.setProgress(Messages.MSG_COMPONENT_PREPARING, 60);
                // The widget binding uses its own auto-commit operation, separate from the
                // undoable one that created the graph node.
                graphController.setNewWidgetController(widgetController, m_context.getDataManager()
                        .createAutoCommitDataOperation("widget operation"));
                widgetController.setGraphController(graphController);

                final WidgetCoordinatorThread widgetCoordinatorThread = new WidgetCoordinatorThread(widget,
                        widgetLocation, graphController.getGraph(), m_context.getDeviceIF(), m_context.getMainFrame());
                widgetCoordinatorThread
                        .addGraphCreationListener(createGraphCreationListener(widgetCoordinatorThread, widget));
                widgetCoordinatorThread.addGraphCreationListener(widgetController.getGraphCreationProgressListener());
                widgetCoordinatorThread.addPhoneCrawlListener(createPhoneCrawlListener(widgetCoordinatorThread, widget));
                widgetCoordinatorThread.addPhoneCrawlListener(widgetController.getPhoneCrawlerProgressListener());

                graphController.setProgress(Messages.MSG_COMPONENT_PREPARING, 90);
                // Started last, after the listeners and the 90% progress are set.
                widgetCoordinatorThread.start();
            }
        };
    }

    /**
     * Same pattern as the graph-creation listener, for the phone-crawl stage; cancel calls
     * cancelPhoneCrawling.
     */
    private ProgressListener createPhoneCrawlListener(final WidgetCoordinatorThread creationThread,
            final ConcreteWidget widget) {
        final String title = Messages.MSG_COMPONENT_CRAWLING_PHONE_FOR_WIDGET + " " + widget.getWidget().getName()
                + "...";
        final Runnable cancelCallback = new Runnable() {
            @Override
            public void run() {
                creationThread.cancelPhoneCrawling();
            }
        };
        final ProgressPanel progressPanel = new ProgressPanel(title, cancelCallback, m_context);
        return new ProgressListener() {
            private boolean m_panelAdded = false;

            @Override
            public void notifyProgress(final int percent) {
                if (!m_panelAdded) {
                    m_parent.addProgressPanel(progressPanel);
                    m_panelAdded = true;
                }
                progressPanel.setProgress(percent);
            }

            @Override
            public void notifyCompleted() {
                if (m_panelAdded) {
                    m_parent.removeProgressPanel(progressPanel);
                }
            }

            @Override
            public void notifyCanceled() {
                if (m_panelAdded) {
                    m_parent.removeProgressPanel(progressPanel);
                }
                m_parent.displayMessage("\"" + widget.getWidget().getName() + "\": "
                        + Messages.MSG_COMPONENT_CRAWLING_PHONE_CANCELLED, null, MessagePanel.LEVEL_WARN);
            }

            @Override
            public void notifyError(final String message) {
                if (m_panelAdded) {
                    m_parent.removeProgressPanel(progressPanel);
                }
                m_parent.displayMessage("\"" + widget.getWidget().getName() + "\": "
                        + Messages.MSG_COMPONENT_ERROR_WHILE_CRAWLING_PHONE + ": " + message, null,
                        MessagePanel.LEVEL_ERROR);
            }
        };
    }
}
