/*
 * Adds a new widget under the wrapped graph and starts the background work that builds its graph
 * and crawls the phone for it. `execute` asks `WidgetUIHelper` for a `ConcreteWidget` and does
 * nothing if it gets null. Otherwise it builds a SECONDARY child graph and hands both to a
 * `WidgetCoordinatorThread`. That thread reports through two progress listeners, one for graph
 * creation and one for phone crawling, each backed by its own `ProgressMonitor`. When graph
 * creation completes, the widget's first graph is wrapped and added to the tree under this
 * action's wrapper.
 */
package com.mc.phonescout.action;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.obmodel.Graph;
import com.mc.obmodel.Widget;
import com.mc.phonescout.PhoneScoutEditor;
import com.mc.phonescout.common.helpers.GraphHelper;
import com.mc.phonescout.model.GraphWrapper;
import com.mc.phonescout.widgets.ConcreteWidget;
import com.mc.phonescout.widgets.WidgetCoordinatorThread;
import com.mc.phonescout.widgets.helpers.WidgetUIHelper;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.UIDefines;

import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

public class ActionAddWidget extends ActionBase {
	private static final long serialVersionUID = 1L;
	/**
	 * Location handed to the coordinator thread; `execute` gives the widget graph the same 100,100
	 * layout through a separate `Point`.
	 */
	private static final Point s_defaultLocation = new Point(100, 100);
    private GraphWrapper m_wrapper;
    private Graph m_parentGraph;
    private DeviceIF m_deviceIF;

    public ActionAddWidget(Container parent, GraphWrapper wrapper) {
        super(parent, "Add Widget", new ImageIcon(UIDefines.IMG_COMPONENT_ADD16));
        m_wrapper = wrapper;
        m_parentGraph = (Graph) m_wrapper.getDataObject();
        // The device interface is looked up once, from the parent graph's device when the action
        // is built, and reused by every later `execute` call.
        m_deviceIF = wrapper.getMainFrame().getEnsembleManager().getDeviceInterface(m_parentGraph.getDevice());
    }

    protected void execute(ActionEvent event) {
        MainFrame mainFrame = m_wrapper.getMainFrame();
        // A null result leaves everything untouched: no graph is built and no thread is started.
        ConcreteWidget newWidget = WidgetUIHelper.createConcreteWidget(mainFrame, m_deviceIF, m_parentGraph.getDataAccess().getCustomer(), true);
        if (newWidget != null) {
            Graph widgetGraph = createWidgetGraph(newWidget.getWidget(), new Point(100, 100));

            WidgetCoordinatorThread widgetCoordinatorThread = new WidgetCoordinatorThread(newWidget, s_defaultLocation, widgetGraph, m_deviceIF, mainFrame);
            // Both listeners are registered before `start()`, so the thread cannot report progress
            // before they are in place.
            widgetCoordinatorThread.addGraphCreationListener(createGraphCreationListener(mainFrame, widgetCoordinatorThread, newWidget));
            widgetCoordinatorThread.addPhoneCrawlListener(createGraphCrawlListener(mainFrame, widgetCoordinatorThread, newWidget));
            widgetCoordinatorThread.start();
        }
    }

    /**
     * The new graph takes the widget's name, the parent's device and data access, and type
     * SECONDARY, and is linked to both the parent graph and the widget.
     */
    private Graph createWidgetGraph(Widget widget, Point location) {
        String graphName = widget.getName();
        Graph newGraph = GraphHelper.createNewGraph(graphName, m_parentGraph.getDevice(), "SECONDARY", m_parentGraph.getDataAccess());
        newGraph.setParentGraph(m_parentGraph);
        newGraph.setWidget(widget);
        newGraph.setLayoutX(location.x);
        newGraph.setLayoutY(location.y);
        return newGraph;
    }

    private ProgressListener createGraphCreationListener(final MainFrame mainFrame, final WidgetCoordinatorThread creationThread, final ConcreteWidget widget) {
        String title = Messages.MSG_COMPONENT_CREATING_GRAPH_FOR_WIDGET + " " + widget.getWidget().getName() + "...";
        // The 0 to 100 range matches the percent passed to `notifyProgress`, and the zero delays
        // keep Swing from holding the dialog back once progress is reported.
        final ProgressMonitor graphProgress = new ProgressMonitor(mainFrame, title, "", 0, 100);
        graphProgress.setMillisToPopup(0);
        graphProgress.setMillisToDecideToPopup(0);
        graphProgress.setProgress(0);
        graphProgress.close();
        return new ProgressListener() {
            public void notifyCanceled() {
                graphProgress.close();
            }

            public void notifyError(String message) {
                graphProgress.close();
                JOptionPane.showMessageDialog(mainFrame, "\"" + widget.getWidget().getName() + "\": " + Messages.MSG_COMPONENT_ERROR_WHILE_CREATING_GRAPH + ": " + message,
                        Messages.MSG_COMPONENT_ERROR_10, JOptionPane.ERROR_MESSAGE);
            }

            public void notifyCompleted() {
                graphProgress.close();
                // The graph is read back from the widget itself, not from the one built in
                // `execute`; if the widget has no graphs, no tree node is added.
                Graph widgetGraph = widget.getWidget().getGraphs().length > 0 ? widget.getWidget().getGraphs()[0] : null;
                if (widgetGraph != null) {
                    // The wrapper is built from the PhoneScout editor's wrapper manager and its
                    // root wrapper, then attached under this action's wrapper.
                    GraphWrapper wrapper = new GraphWrapper(
                    		((PhoneScoutEditor)mainFrame.retrieveEditor(PhoneScoutEditor.class)).getWrapperManager(), 
                    		((PhoneScoutEditor)mainFrame.retrieveEditor(PhoneScoutEditor.class)).getWrapperManager().getRootWrapper(), widgetGraph, true);
                    m_wrapper.addChildToTree(wrapper);
                }
            }

            public void notifyProgress(int percent) {
                // Cancelling the dialog is noticed only when the thread next reports progress; the
                // thread is then asked to stop graph creation, and the monitor still receives the
                // percent.
                if (graphProgress.isCanceled())
                    creationThread.cancelGraphCreation();
                graphProgress.setProgress(percent);
            }

        };
    }

    private ProgressListener createGraphCrawlListener(final MainFrame mainFrame, final WidgetCoordinatorThread creationThread, final ConcreteWidget widget) {
        // Mirrors the graph-creation listener, except that cancelling stops phone crawling and
        // completion only closes the dialog.
        String title = Messages.MSG_COMPONENT_CRAWLING_PHONE_FOR_WIDGET + " " + widget.getWidget().getName() + "...";
        final ProgressMonitor crawlProgress = new ProgressMonitor(mainFrame, title, "", 0, 100);
        crawlProgress.setMillisToPopup(0);
        crawlProgress.setMillisToDecideToPopup(0);
        crawlProgress.close();
        return new ProgressListener() {
            public void notifyCanceled() {
                crawlProgress.close();
            }

            public void notifyError(String message) {
                crawlProgress.close();
                JOptionPane.showMessageDialog(mainFrame, "\"" + widget.getWidget().getName() + "\": " + Messages.MSG_COMPONENT_ERROR_WHILE_CRAWLING_PHONE + ": " + message,
                        Messages.MSG_COMPONENT_ERROR_10, JOptionPane.ERROR_MESSAGE);
            }

            public void notifyCompleted() {
                crawlProgress.close();
            }

            public void notifyProgress(int percent) {
                if (crawlProgress.isCanceled())
                    creationThread.cancelPhoneCrawling();
                crawlProgress.setProgress(percent);
            }

        };
    }
}
