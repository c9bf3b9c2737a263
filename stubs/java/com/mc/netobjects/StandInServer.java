// Stand-in for the server that pushes graphs to customer environments: answers requests in-process from its own state.
package com.mc.netobjects;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.mc.common.Log;
import com.mc.net.NetMessage;
import com.mc.obmodel.CustomerEnvironment;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;

/**
 * Keeps, per customer environment, the devices set up there (by MCD) and the running pushes.
 * The customer's first environment starts with every known device; the others get a device when a
 * push for it completes. A push advances one step on each status poll until it reaches 100 %.
 */
public class StandInServer
{
	private static final int STEP_PERCENT = 50;
	private static final String[] STAGES = { "Preparing graph", "Transferring screens", "Installing on devices" };
	private static final String DONE = "Push complete";
	private static final String CANCEL = "Cancel";

	/** One push in progress or ended. */
	private static class Push
	{
		final int m_graphID;
		final int m_environmentID;
		int m_percent;
		boolean m_isCancelled;

		Push(int graphID, int environmentID)
		{
			m_graphID = graphID;
			m_environmentID = environmentID;
		}
	}

	private final DataAccess m_dataAccess;
	private Map<Integer, Set<Integer>> m_devicesByEnvironment;
	private final Map<Integer, Push> m_pushes = new HashMap<Integer, Push>();
	private int m_nextRequestId = 1;

	public StandInServer(DataAccess dataAccess)
	{
		m_dataAccess = dataAccess;
	}

	/** The answer to a request, or null for a message the server does not handle. */
	public synchronized NetMessage answer(NetMessage request)
	{
		if (request instanceof WebAdminDeviceRequest) {
			return answerDevice((WebAdminDeviceRequest) request);
		} else if (request instanceof GraphPushRequest) {
			return answerPush((GraphPushRequest) request);
		} else if (request instanceof PushStatusRequest) {
			return answerStatus(((PushStatusRequest) request).getRequestId());
		} else if (request instanceof CancelPushRequest) {
			return answerCancel(((CancelPushRequest) request).getRequestId());
		}
		Log.error("Net", "The server does not handle " + request);
		return null;
	}

	private WebAdminDeviceResponse answerDevice(WebAdminDeviceRequest request)
	{
		Set<Integer> devices = environmentDevices().get(request.getCustomerEnvironmentID());
		if (devices == null) {
			return new WebAdminDeviceResponse(false, "Unknown customer environment " + request.getCustomerEnvironmentID(), false);
		}
		return new WebAdminDeviceResponse(true, null, devices.contains(request.getDeviceMCD()));
	}

	private GraphPushStatus answerPush(GraphPushRequest request)
	{
		if (!environmentDevices().containsKey(request.getCustomerEnvironmentID())) {
			return new GraphPushStatus(false, 0, 0, "Unknown customer environment " + request.getCustomerEnvironmentID());
		}
		if (findGraph(request.getGraphID()) == null) {
			return new GraphPushStatus(false, 0, 0, "Unknown graph " + request.getGraphID());
		}
		int requestId = m_nextRequestId++;
		m_pushes.put(requestId, new Push(request.getGraphID(), request.getCustomerEnvironmentID()));
		Log.debug2("Net", "Push " + requestId + ": graph " + request.getGraphID() + " to environment " + request.getCustomerEnvironmentID());
		return new GraphPushStatus(true, requestId, 0, "Queued");
	}

	private GraphPushStatus answerStatus(int requestId)
	{
		Push push = m_pushes.get(requestId);
		if (push == null) {
			return new GraphPushStatus(false, requestId, 0, "Unknown push request " + requestId);
		}
		if (push.m_isCancelled) {
			return new GraphPushStatus(true, requestId, 100, CANCEL);
		}
		if (push.m_percent < 100) {
			Graph graph = findGraph(push.m_graphID);
			if (graph == null) {
				m_pushes.remove(requestId);
				return new GraphPushStatus(false, requestId, push.m_percent, "Graph " + push.m_graphID + " no longer exists");
			}
			push.m_percent = Math.min(100, push.m_percent + STEP_PERCENT);
			if (push.m_percent >= 100 && graph.getDevice() != null) {
				// the push sets the device up in the environment
				environmentDevices().get(push.m_environmentID).add(graph.getDevice().getJumperPosition());
			}
		}
		if (push.m_percent >= 100) {
			return new GraphPushStatus(true, requestId, 100, DONE);
		}
		return new GraphPushStatus(true, requestId, push.m_percent, STAGES[Math.min(STAGES.length - 1, push.m_percent / STEP_PERCENT - 1)]);
	}

	private GraphPushStatus answerCancel(int requestId)
	{
		Push push = m_pushes.get(requestId);
		if (push == null) {
			return new GraphPushStatus(false, requestId, 0, "Unknown push request " + requestId);
		}
		if (push.m_percent >= 100 && !push.m_isCancelled) {
			return new GraphPushStatus(true, requestId, 100, DONE);
		}
		push.m_isCancelled = true;
		Log.debug2("Net", "Push " + requestId + " cancelled at " + push.m_percent + "%");
		return new GraphPushStatus(true, requestId, 100, CANCEL);
	}

	private Graph findGraph(int graphID)
	{
		DataObject object = m_dataAccess.findObject(Graph.class, graphID);
		return object instanceof Graph ? (Graph) object : null;
	}

	/** Environment id to the MCDs of the devices set up there; built from the customer's data on first use. */
	private Map<Integer, Set<Integer>> environmentDevices()
	{
		if (m_devicesByEnvironment == null) {
			m_devicesByEnvironment = new HashMap<Integer, Set<Integer>>();
			CustomerEnvironment[] environments = m_dataAccess.getCustomer().getCustomerEnvironments();
			for (int i = 0; i < environments.length; i++) {
				Set<Integer> devices = new HashSet<Integer>();
				if (i == 0) {
					for (DataObject device : m_dataAccess.getTrackingObjects(Device.class)) {
						devices.add(((Device) device).getJumperPosition());
					}
				}
				m_devicesByEnvironment.put(environments[i].getID(), devices);
			}
		}
		return m_devicesByEnvironment;
	}
}
