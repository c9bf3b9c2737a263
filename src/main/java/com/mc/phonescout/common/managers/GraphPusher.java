/*
 * Starts a server-side push of a graph to a customer environment, then follows that push until it
 * ends. pushGraph sends one synchronous push request. If the server accepts it, pushGraph stores a
 * polling task in a static map keyed by graph controller and hands the task to the background task
 * manager. The task asks for the push status every few seconds and passes each answer to a
 * GraphPushListener until the push finishes, fails or gets no response. cancelGraphPush takes the
 * task out of the map and cancels it, and the cancel reply is handled under the same lock the
 * polling loop uses. GraphPushListenerImpl turns these listener calls into a progress panel and a
 * lock on the graph.
 */
package com.mc.phonescout.common.managers;

import com.mc.common.Log;
import com.mc.common.NetException;
import com.mc.common.resource.Messages;
import com.mc.common.util.concurrency.CancellableTaskBase;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.net.NetMessage;
import com.mc.netobjects.CancelPushRequest;
import com.mc.netobjects.GraphPushRequest;
import com.mc.netobjects.GraphPushStatus;
import com.mc.netobjects.PushStatusRequest;
import com.mc.netobjects.WebAdminDeviceRequest;
import com.mc.netobjects.WebAdminDeviceResponse;
import com.mc.obmodel.CustomerEnvironment;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.common.ui.ProgressPanelHandler;
import com.mc.phonescout.common.ui.components.ProgressPanel;
import com.mc.studio.DAStudioContext;
import com.mc.ui.framework.controllers.DataOperation;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class GraphPusher {
    /**
     * Milliseconds the poll loop sleeps before each status request, so a push is checked about
     * every three seconds after the previous reply.
     */
    private static final long PUSH_STATUS_CHECK_INTERVAL = 3000;

    /**
     * Progress shown once the server has accepted the push; server-reported percentages are mapped
     * into the range above this value.
     */
    private static final int INITAL_PERCENTAGE = 20;
    /**
     * Static, so it is shared by every GraphPusher instance: a new GraphPusher built in a panel's
     * cancel callback can still find a task started by another instance. It holds one task per
     * graph controller, and a second push for the same controller replaces the entry through put.
     */
    private static final ConcurrentHashMap<GraphController, GraphPushPollTask> s_activeRequests = new ConcurrentHashMap<GraphController, GraphPushPollTask>();

    /**
     * Maps the server's 0–99 percent onto the 80 points above INITAL_PERCENTAGE: a server value of
     * 50 gives 20 + round(0.8 * 50) = 60.
     */
    private static final float PUSH_PERCENTAGE_SCALE = 0.8f;

    private final DAStudioContext m_context;

    public GraphPusher(DAStudioContext context) {
        if (context == null) throw new IllegalArgumentException("No context specified");
        m_context = context;
    }

    /**
     * The device check and the environment ID go out in one synchronous request. A missing or
     * unsuccessful response is thrown as a NetException inside the try, then the outer catch logs
     * it again and wraps it, so every failure reaches the caller as a NetException. The argument
     * checks sit before the try, so they stay IllegalArgumentException.
     */
    public boolean deviceExists(int deviceMCD, CustomerEnvironment environment) throws NetException {
        if (deviceMCD <= 0) throw new IllegalArgumentException("Invalid device MCD: " + deviceMCD);
        if (environment == null) throw new IllegalArgumentException("No environment specified");

        try {
            WebAdminDeviceRequest deviceRequest = new WebAdminDeviceRequest();
            deviceRequest.setDeviceMCD(deviceMCD);
            deviceRequest.setCustomerEnvironmentID(environment.getID());

            Log.debug2("GraphPusher", "Checking status of device \"" + deviceMCD + "\" on environment \"" + environment.getName() + "\"...");
            NetMessage responseMessage = deviceRequest.sendSync(m_context.getDataAccess().getDataNetwork());
            WebAdminDeviceResponse deviceResponse = WebAdminDeviceResponse.factory(responseMessage);

            if (deviceResponse == null) {
                Log.error("Unable to check if device \"" + deviceMCD + "\" exists on environment \"" + environment.getName() + "\": no response returned");
                throw new NetException(Messages.MSG_COMPONENT_NO_RESPONSE_RECEIVED);
            } else if (!deviceResponse.getIsSuccessful()) {
                Log.error("Unable to check if device \"" + deviceMCD + "\" exists on environment \"" + environment.getName() + "\": error returned (" + deviceResponse.getErrorMessage() + ")");
                throw new NetException(deviceResponse.getErrorMessage());
            } else {
                return deviceResponse.getDeviceExists();
            }
        } catch (Exception e) {
            Log.error("Unable to check if device \"" + deviceMCD + "\" exists on environment \"" + environment.getName() + "\"", e);
            throw new NetException(e.getMessage(), e);
        }
    }
    /**
     * Never throws for network or server failures; these go to the listener's notifyError.
     * Progress goes to 10 before the request is sent and to INITAL_PERCENTAGE once the request is
     * accepted. In GraphPushListenerImpl, that first notifyProgress call locks the graph and shows
     * the panel.
     */
    public void pushGraph(GraphController graphController, CustomerEnvironment environment, GraphPushListener pushListener) {
        if (graphController == null) throw new IllegalArgumentException("No graph specified");
        if (environment == null) throw new IllegalArgumentException("No environment specified");
        if (pushListener == null) throw new IllegalArgumentException("No push listener specified");

        try {
            pushListener.notifyStatus(Messages.MSG_COMPONENT_SENDING_REQUEST);
            pushListener.notifyProgress(10);

            GraphPushRequest graphPushRequest = new GraphPushRequest();
            graphPushRequest.setGraphID(graphController.getGraphId());
            graphPushRequest.setCustomerEnvironmentID(environment.getID());

            Log.debug2("GraphPusher", "Pushing \"" + graphController + "\" to environment \"" + environment.getName() + "\"...");
            NetMessage responseMessage = graphPushRequest.sendSync(m_context.getDataAccess().getDataNetwork());
            GraphPushStatus graphPushStatus = GraphPushStatus.factory(responseMessage);
            if (graphPushStatus != null && graphPushStatus.getIsSuccessful()) {
                GraphPushPollTask pollTask = new GraphPushPollTask(graphPushStatus.getRequestId(), graphController, environment, pushListener, m_context);

                // The task is registered before it is scheduled, so a cancel that comes right
                // after the start can already find it.
                s_activeRequests.put(graphController, pollTask);
                m_context.getBackgroundTaskManager().executeTask("push status poll", pollTask);

                pushListener.notifyStatus(Messages.MSG_COMPONENT_PUSHING + "...");
                pushListener.notifyProgress(INITAL_PERCENTAGE);
            } else {
                // A null status means no reply could be parsed; otherwise the server's own status
                // message explains the rejection.
                String errorMessage;
                if (graphPushStatus != null) {
                    errorMessage = graphPushStatus.getStatusMessage();
                } else {
                    errorMessage = Messages.MSG_COMPONENT_NO_RESPONSE_RECEIVED;
                }
                pushListener.notifyError(errorMessage);
                Log.error("Unable to start pushing of \"" + graphController + "\" to environment \"" + environment.getName() + "\": " + errorMessage);
            }
        } catch (Exception e) {
            Log.error("Unable to start pushing of \"" + graphController + "\" to environment \"" + environment.getName() + "\": " + e.getMessage(), e);
            pushListener.notifyError(e.getMessage());
        }
    }

    /**
     * Taking the task out of the map with remove lets only one caller cancel a given task. If the
     * task has already finished and removed itself, nothing happens. The cancel, including its
     * network round trip, runs on the caller's thread.
     */
    public void cancelGraphPush(GraphController graphController) {
        if (graphController == null) throw new IllegalArgumentException("No graph specified");

        GraphPushPollTask graphPushPollTask = s_activeRequests.remove(graphController);
        if (graphPushPollTask != null) {
            graphPushPollTask.cancel();
        }
    }

    public static GraphPushListener createGraphPushListener(GraphController graphController, DAStudioContext context, ProgressPanelHandler progressPanelHandler) {
        return new GraphPushListenerImpl(graphController, context, progressPanelHandler);
    }

    /**
     * Adds a status caption on top of the ProgressListener callbacks that both pushing and polling
     * use.
     */
    public interface GraphPushListener extends ProgressListener {
        void notifyStatus(String caption);
    }

    /**
     * Shows one progress panel from the first progress update until completion, error or cancel.
     * The compareAndSet on m_panelAdded makes each add and each remove happen once, even when a
     * terminal notification arrives from both the cancelling thread and the poll thread.
     */
    private static class GraphPushListenerImpl implements GraphPushListener {
        private final GraphController m_graphController;
        private final DAStudioContext m_context;
        private final ProgressPanelHandler m_progressPanelHandler;
        private final AtomicBoolean m_panelAdded;
        private final ProgressPanel m_progressPanel;

        private GraphPushListenerImpl(final GraphController graphController, DAStudioContext context, ProgressPanelHandler progressPanelHandler) {
            m_graphController = graphController;
            m_context = context;
            m_progressPanelHandler = progressPanelHandler;
            // The panel's cancel action builds a new GraphPusher. This works only because the
            // active-request map is static.
            Runnable cancelTask = new Runnable() {
                @Override
                public void run() {
                    GraphPusher graphPusher = new GraphPusher(m_context);
                    graphPusher.cancelGraphPush(graphController);
                }
            };
            m_panelAdded = new AtomicBoolean(false);
            m_progressPanel = new ProgressPanel(Messages.MSG_COMPONENT_PUSHING + " " + graphController.getGraphName(), cancelTask, context);
        }

        @Override
        public void notifyStatus(String caption) {
            // Builds the caption from the pushing label, the quoted graph name, the given caption
            // and a trailing ellipsis.
            String newCaption = Messages.MSG_COMPONENT_PUSHING + " \"" + m_graphController.getGraphName() + "\": " + caption + "...";
            m_progressPanel.setCaption(newCaption);
        }

        @Override
        public void notifyProgress(int percent) {
            // Locks the graph on every progress update, so it stays locked while a push is
            // running. Each terminal callback below unlocks it.
            m_graphController.setLocked(true);
            if (m_panelAdded.compareAndSet(false, true)) {
                m_progressPanelHandler.addProgressPanel(m_progressPanel);
            }
            m_progressPanel.setProgress(percent);
        }

        @Override
        public void notifyCompleted() {
            m_graphController.setLocked(false);
            if (m_panelAdded.compareAndSet(true, false)) {
                m_progressPanelHandler.removeProgressPanel(m_progressPanel);
            }
        }

        @Override
        public void notifyError(String error) {
            m_graphController.setLocked(false);
            // The panel is removed only if it was shown, but the error message is raised either
            // way.
            if (m_panelAdded.compareAndSet(true, false)) {
                m_progressPanelHandler.removeProgressPanel(m_progressPanel);
            }
            String errorMessage = Messages.MSG_COMPONENT_PUSH_FAILED + ": " + error;
            m_context.fireErrorMessage(m_graphController, errorMessage, Messages.MSG_COMPONENT_TRY_TO_PUSH_GRAPH_AGAIN_LATER);
        }

        @Override
        public void notifyCanceled() {
            m_graphController.setLocked(false);
            if (m_panelAdded.compareAndSet(true, false)) {
                m_progressPanelHandler.removeProgressPanel(m_progressPanel);
            }

            String warnMessage = Messages.MSG_COMPONENT_GRAPH_PUSH_CANCELED;
            m_context.fireWarnMessage(m_graphController, warnMessage, null);
        }
    }

    /**
     * Polls the server for one accepted push request, identified by the request ID the server
     * returned, and reports each status through the listener.
     */
    private static class GraphPushPollTask extends CancellableTaskBase {
        private final int m_requestId;
        private final GraphController m_graphController;
        private final CustomerEnvironment m_environment;
        private final GraphPushListener m_pushListener;
        private final DAStudioContext m_context;

        private GraphPushPollTask(int requestId, GraphController graphController, CustomerEnvironment environment, GraphPushListener pushListener, DAStudioContext context) {
            m_requestId = requestId;
            m_graphController = graphController;
            m_environment = environment;
            m_pushListener = pushListener;
            m_context = context;
        }

        /**
         * The base cancel runs before the cancel request is sent. The server's reply is then
         * handled under this task's lock, the same lock run holds while handling a poll result, so
         * the two never run at the same time.
         */
        @Override
        public void cancel() {
            super.cancel();

            CancelPushRequest cancelPushRequest = new CancelPushRequest();
            cancelPushRequest.setRequestId(m_requestId);

            Log.debug3("GraphPusher", "Cancelling push of " + m_graphController + " (" + m_requestId + ")");
            NetMessage responseMessage = cancelPushRequest.sendSync(m_context.getDataAccess().getDataNetwork());
            GraphPushStatus graphPushStatus = GraphPushStatus.factory(responseMessage);
            synchronized (this) {
                handlePushStatus(graphPushStatus);
            }
        }

        @Override
        public void run() {
            boolean pushOperationComplete = false;
            while (!pushOperationComplete && !m_isCancelled.get()) {
                try {
                    Thread.sleep(PUSH_STATUS_CHECK_INTERVAL);
                } catch (InterruptedException e) {
                    Log.error(e);
                }

                if (!m_isCancelled.get()) {
                    PushStatusRequest pushStatusRequest = new PushStatusRequest();
                    pushStatusRequest.setRequestId(m_requestId);

                    Log.debug2("GraphPusher", "Request push status for " + m_graphController + " (" + m_requestId + ")");
                    NetMessage responseMessage = pushStatusRequest.sendSync(m_context.getDataAccess().getDataNetwork());
                    GraphPushStatus graphPushStatus = GraphPushStatus.factory(responseMessage);

                    synchronized (this) {
                        // Checked again under the lock after the blocking request. A status
                        // fetched while a cancel was running is dropped, so the listener hears
                        // only the cancel reply.
                        if (!m_isCancelled.get()) {
                            pushOperationComplete = handlePushStatus(graphPushStatus);
                        }
                    }
                }
            }

            // The two-argument remove deletes the entry only if it still maps to this task, so a
            // newer push for the same controller keeps its registration.
            s_activeRequests.remove(m_graphController, this);
        }

        /**
         * Sends one status to the listener and returns true when the push has ended: finished,
         * cancelled, failed, or no response.
         */
        private boolean handlePushStatus(GraphPushStatus graphPushStatus) {
            final boolean pushOperationComplete;
            if (graphPushStatus != null) {
                if (graphPushStatus.getIsSuccessful()) {
                    // Any value of 100 or above counts as final. A status message of "Cancel"
                    // marks a push that the server ended as cancelled; any other message means
                    // success.
                    if (graphPushStatus.getPercent() >= 100) {
                        if (!"Cancel".equals(graphPushStatus.getStatusMessage())) {
                            m_pushListener.notifyStatus(graphPushStatus.getStatusMessage());
                            m_pushListener.notifyProgress(100);

                            // The push date for this environment is stored and committed in its
                            // own data operation before notifyCompleted unlocks the graph.
                            DataOperation dataOperation = m_context.getDataManager().createDataOperation("update push timestamp");
                            m_graphController.setNewPushDate(m_environment, dataOperation);
                            dataOperation.commit();

                            m_pushListener.notifyCompleted();
                            Log.debug2("GraphPusher", "Graph \"" + m_graphController + "\" successfully pushed to environment \"" + m_environment.getName() + "\"");
                        } else {
                            m_pushListener.notifyCanceled();
                            Log.debug2("GraphPusher", "Graph \"" + m_graphController + "\" push to environment \"" + m_environment.getName() + "\" has been canceled");
                        }
                        pushOperationComplete = true;
                    } else {
                        m_pushListener.notifyStatus(graphPushStatus.getStatusMessage());
                        // For a server value below 100 the progress bar moves past its starting
                        // value: for example, 25 percent is shown as 20 + round(0.8 * 25) = 40.
                        m_pushListener.notifyProgress(INITAL_PERCENTAGE + Math.round(PUSH_PERCENTAGE_SCALE * graphPushStatus.getPercent()));
                        pushOperationComplete = false;
                    }
                } else {
                    m_pushListener.notifyError(graphPushStatus.getStatusMessage());
                    Log.error("Unable to push \"" + m_graphController + "\" to environment \"" + m_environment.getName() + "\": " + graphPushStatus.getStatusMessage());
                    pushOperationComplete = true;
                }
            } else {
                // Getting no reply ends polling as a failure, the same as an explicit error.
                m_pushListener.notifyError(Messages.MSG_COMPONENT_NO_RESPONSE_RECEIVED);
                pushOperationComplete = true;
            }
            return pushOperationComplete;
        }
    }
}
