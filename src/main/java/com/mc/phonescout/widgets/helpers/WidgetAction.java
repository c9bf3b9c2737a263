package com.mc.phonescout.widgets.helpers;

import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.widgets.ConcreteWidget;
import com.mc.phonescout.widgets.GraphGenerator;
import com.mc.phonescout.widgets.PhoneCrawler;
import com.mc.phonescout.widgets.WidgetImplementation;
import com.mc.phonescout.widgets.WidgetManager;

import java.awt.Point;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;

/**
 * An action that consists of steps to be performed on a phone. The action
 * tells how to navigate from a starting node (in a graph). How the navigation
 * is performed depends on the information in the action.
 * 
 */
public class WidgetAction
{
	/** Supported type of actions */
	public enum ActionType {
		/**
		 * NODE_ONLY only creates a graph node. crawlPhone sends nothing for it.
		 */
		SNAPSHOT, SMART_SNAPSHOT, NODE_ONLY, WIDGET
	}

	private final ActionType m_actionType;

	private final String m_inKey;
	private final String m_outKey;

	// Information relevant for snapshot actions
	private final int m_animationTime;
	private final boolean m_captureAnimation;
	private final boolean m_markAsEndpoint;
	private final String m_returnSequence;

	// Relevant for WIDGET actions only
	private final int m_widgetId;

	// Constructor
	private WidgetAction(ActionType actionType, int widgetId, int animationTime,
						 boolean captureAnimation, boolean markAsEndpoint,
						 String returnSequence, String inKey, String outKey)
	{
		m_actionType = actionType;
		m_widgetId = widgetId;
		m_animationTime = animationTime;
		m_captureAnimation = captureAnimation;
		m_markAsEndpoint = markAsEndpoint;
		m_returnSequence = returnSequence;
		m_inKey = inKey;
		m_outKey = outKey;
	}
	
	public ActionType getActionType() { return m_actionType; }
	public String getInKey() { return m_inKey; }
	public String getOutKey() { return m_outKey; }
	public int getWidgetId() { return m_widgetId; }
	public int getAnimationTime() { return m_animationTime; }
	public boolean isCaptureAnimation() { return m_captureAnimation; }
	public boolean isMarkAsEndpoint() { return m_markAsEndpoint; }
	public String getReturnSequence() { return m_returnSequence; }

	/**
	 * Create a graph that follows the action.
	 * <p>
	 * For widget actions this method waits until the widget's graph generator
	 * has finished; errors and cancellation are passed on to the progress
	 * listener.
	 * 
	 * @param widgetGraphHelper helper for generating the graph
	 * @param x x coordinate for the start node
	 * @param y y coordinate for the start node
	 * @param progressListener interested party knowing about progress
	 * @return the start state, null if failed
	 */
	public synchronized GraphNode createGraph(WidgetGraphHelper widgetGraphHelper,
											  int x, int y, final ProgressListener progressListener) {
		// Non-widget types create one node at (x, y), marked as an endpoint only when the flag is
		// set.
		if (m_actionType == ActionType.NODE_ONLY || m_actionType == ActionType.SNAPSHOT ||
			m_actionType == ActionType.SMART_SNAPSHOT)
		{
			// Create a single node
			GraphNode startNode = widgetGraphHelper.createNode(x, y);
			if (m_markAsEndpoint) widgetGraphHelper.markNodeAsEndpoint(startNode, true);
			return startNode;
		} else if (m_actionType == ActionType.WIDGET) {
			try {
				// The semaphore has one permit, and this call takes it. The later
				// acquireUninterruptibly therefore blocks until the listener releases it on
				// completion, error or cancellation. The wait has no timeout.
				final Semaphore graphGenSemaphore = new Semaphore(1);
				ConcreteWidget widget = getWidget(widgetGraphHelper.getDataAccess());
				widget.setGraphHelper(widgetGraphHelper);
				GraphGenerator graphGenerator = widget.getGraphGenerator();
				// The listener is registered before generateGraph so a callback fired during
				// generation still releases the permit. Errors and cancellation also go to the
				// caller's listener, which may be null.
				graphGenerator.addListener(new ProgressListener() {
					public void notifyError(String message) {
						Log.error("Widget Action", "Action graph failed to be generated: " + message);
						if (progressListener != null) progressListener.notifyError(message);
						graphGenSemaphore.release();
					}
					public void notifyCanceled() {
						Log.error("Widget Action", "Action graph generation cancelled");
						if (progressListener != null) progressListener.notifyCanceled();
						graphGenSemaphore.release();
					}
					public void notifyCompleted() {
						graphGenSemaphore.release();
					}
					public void notifyProgress(int percent) {
						// Not used
					}
				});
				// This acquire can throw InterruptedException, which the catch below reports as an
				// error. The second acquire ignores interrupts.
				graphGenSemaphore.acquire();
				graphGenerator.generateGraph(widgetGraphHelper.getGraph(), new Point(x, y));
				graphGenSemaphore.acquireUninterruptibly(); // Wait for completion
				return graphGenerator.getStartNode();
			} catch(Exception e) {
				Log.error("Unable to create graph for widget action", e);
				if (progressListener != null) progressListener.notifyError(e.getMessage());
				return null;
			}
		} else {
			throw new IllegalStateException("Programming error: unknown action type: " + m_actionType);
		}
	}

	/**
	 * The phone to be navigated. This method will perform the actions at the
	 * phone in a synchronous manner. After this call returns all steps have
	 * been performed at the phone.
	 * <p>
	 * The target node reached from the start node by the in key gets the
	 * captured media associated with it.
	 * 
	 * @param crawlHelper helper to be used to perform the navigation at the phone
	 * @param startNode the node to get strokes and stages from
	 * @param waitTime the amount of time to wait between each stroke
	 * @param progressListener knows about progress, can be left null if not repored on
	 */
	public synchronized void crawlPhone(CrawlHelper crawlHelper, GraphNode startNode,
										int waitTime, final ProgressListener progressListener) {
		if (startNode == null) throw new IllegalArgumentException("No start node specifed");
		if (crawlHelper == null) throw new IllegalArgumentException("No crawl helper specifed");

		if (startNode == null) return;

		// Get the target node
		GraphNode targetNode = WidgetGraphHelper.getNodeForVKey(startNode, getInKey());
		// When the in key leads to no node from the start node, no key is sent to the phone.
		if (targetNode != null) {
			if (m_actionType == ActionType.SNAPSHOT || m_actionType == ActionType.SMART_SNAPSHOT) {
				sendKey(crawlHelper, getInKey(), waitTime);
				// The frame indices are read around the animation sleep. With capture on, the
				// media spans start to end. Otherwise it is the single end frame.
				int startFrameIndex = crawlHelper.getCurrentFrameIndex();
				crawlHelper.sleep(m_animationTime);
				int endFrameIndex = crawlHelper.getCurrentFrameIndex();
				if (m_captureAnimation) {
					crawlHelper.associateMedia(targetNode, startFrameIndex, endFrameIndex,
											   crawlHelper.getPhoneImageState());
				} else {
					crawlHelper.associateMedia(targetNode, endFrameIndex, endFrameIndex,
											   crawlHelper.getPhoneImageState());
				}
				if (m_actionType == ActionType.SMART_SNAPSHOT) {
					// SMART_SNAPSHOT returns by the ';'-separated sequence and ignores the out
					// key. For example, "BACK; HOME" sends "BACK" and then "HOME", each followed
					// by waitTime.
					StringTokenizer tokenizer = new StringTokenizer(m_returnSequence, ";");
					while (tokenizer.hasMoreTokens()) {
						String vKey = tokenizer.nextToken().trim();
						sendKey(crawlHelper, vKey, waitTime);
					}
				} else {
					sendKey(crawlHelper, getOutKey(), waitTime);
				}
			} else if (m_actionType == ActionType.WIDGET) {
				// The widget is loaded before the in key is sent, so an unknown widget id throws
				// before the phone receives any key.
				ConcreteWidget widget = getWidget(targetNode.getDataAccess());
				widget.setCrawlHelper(crawlHelper);
				PhoneCrawler phoneCrawler = widget.getPhoneCrawler();
				sendKey(crawlHelper, getInKey(), waitTime);
				// Only errors and cancellation are forwarded. The out key is sent once crawlPhone
				// returns, whatever the outcome.
				phoneCrawler.addListener(new ProgressListener() {
					public void notifyError(String message) {
						if (progressListener != null) progressListener.notifyError(message);
					}
					public void notifyCanceled() {
						if (progressListener != null) progressListener.notifyCanceled();
					}
					public void notifyCompleted() {
						// Ignore completion
					}
					public void notifyProgress(int percent) {
						// Not used
					}
				});
				phoneCrawler.crawlPhone(crawlHelper.getDeviceIF(), targetNode);

				// End the widget action
				sendKey(crawlHelper, getOutKey(), waitTime);
			}
		}
	}

	/**
	 * Every key is followed by a pause of waitTime.
	 */
	protected void sendKey(CrawlHelper crawlHelper, String key, int waitTime) {
		crawlHelper.sendKey(key);
		crawlHelper.sleep(waitTime);
	}

	/**
	 * A fresh WidgetManager loads the widget on every call. Ids below 1 are rejected, which covers
	 * the 0 stored by the non-widget factories.
	 */
	protected ConcreteWidget getWidget(DataAccess dataAccess) {
		if (m_widgetId < 1) {
			throw new IllegalStateException("Illegal widget id: " + m_widgetId);
		}
		WidgetManager widgetManager = new WidgetManager(dataAccess.getCustomer());
		WidgetImplementation widgetImplementation = widgetManager.loadWidget(m_widgetId);
		if (widgetImplementation == null) {
			throw new IllegalStateException("No widget found for id: " + m_widgetId);
		}
		if (!(widgetImplementation instanceof ConcreteWidget)) {
			throw new IllegalStateException("Widget with id " + m_widgetId + " is not a concrete widget");
		}
		return (ConcreteWidget)widgetImplementation;
	}

	public DataNode toDataNode(String objectName) {
		DataNode node = new DataNode("WidgetAction", objectName);
		node.putString("type", m_actionType.toString());
		node.putString("inKey", m_inKey);
		node.putString("outKey", m_outKey);
		// Only the fields that matter for the type are written. NODE_ONLY stores just the type and
		// the two keys.
		if (m_actionType != ActionType.NODE_ONLY) {
			if (m_actionType == ActionType.SNAPSHOT || m_actionType == ActionType.SMART_SNAPSHOT) {
				node.putBool("isAnimation", m_captureAnimation);
				// This is written as a long and read back with getInt in fromDataNode.
				node.putLong("animationTime", m_animationTime);
				node.putBool("isEndpoint", m_markAsEndpoint);
				if (m_actionType == ActionType.SMART_SNAPSHOT) {
					node.putString("returnSequence", m_returnSequence);
				}
			} else if (m_actionType == ActionType.WIDGET) {
				node.putInt("widgetId", m_widgetId);
			} else {
				throw new IllegalArgumentException("Programming error: Unknown widget action type: " + m_actionType);
			}
		}
		return node;
	}
	/**
	 * A null node gives null. The type is matched case-insensitively, and any other type name
	 * throws.
	 */
	public static WidgetAction fromDataNode(DataNode dataNode) {
		if (dataNode != null) {
			ActionType actionType = toActionType(dataNode.getString("type"));
			String keyIn = dataNode.getString("inKey");
			String keyOut = dataNode.getString("outKey");
			if (actionType == ActionType.NODE_ONLY) {
				return createNodeOnlyWidgetAction(keyIn, keyOut);
			} else if (actionType == ActionType.SNAPSHOT || actionType == ActionType.SMART_SNAPSHOT) {
				boolean isAnimation = dataNode.getBool("isAnimation");
				int animationTime = dataNode.getInt("animationTime");
				boolean isEnpoint = dataNode.getBool("isEndpoint");
				if (actionType == ActionType.SMART_SNAPSHOT) {
					String returnSequence = dataNode.getString("returnSequence");
					return createSmartSnapshotWidgetAction(keyIn, keyOut, isEnpoint, isAnimation,
														   animationTime, returnSequence);
				}
				return createSnapshotWidgetAction(keyIn, keyOut, isEnpoint, isAnimation, animationTime);
			} else if (actionType == ActionType.WIDGET) {
				int widgetId = dataNode.getInt("widgetId");
				// This is built from the stored id without a ConcreteWidget. The id is only
				// checked when getWidget runs.
				return new WidgetAction(ActionType.WIDGET, widgetId, 0, false, false, "", keyIn, keyOut);
			} else {
				throw new IllegalArgumentException("Programming error: Unknown widget action type: " + actionType);
			}
		}
		return null;
	}
	/**
	 * Unlike the other factories, this one does not reject null keys.
	 */
	public static WidgetAction createNodeOnlyWidgetAction(String keyIn, String keyOut) {
		return new WidgetAction(ActionType.NODE_ONLY, 0, 0, false, false, "", keyIn, keyOut);
	}
	public static WidgetAction createSnapshotWidgetAction(String keyIn, String keyOut,
			boolean isEndpoint, boolean isAnimation, int animationTime) {
		if (keyIn == null) throw new IllegalArgumentException("In key not specified");
		if (keyOut == null) throw new IllegalArgumentException("Out key not specified");
		if (animationTime < 0) throw new IllegalArgumentException("Illegal animation time: " + animationTime);
		return new WidgetAction(ActionType.SNAPSHOT, 0, animationTime, isAnimation, isEndpoint, "", keyIn, keyOut);
	}
	public static WidgetAction createSmartSnapshotWidgetAction(
			String keyIn, String keyOut, boolean isEndpoint, boolean isAnimation,
			int animationTime, String returnSequence) {
		if (keyIn == null) throw new IllegalArgumentException("In key not specified");
		if (keyOut == null) throw new IllegalArgumentException("Out key not specified");
		if (animationTime < 0) throw new IllegalArgumentException("Illegal animation time: " + animationTime);
		return new WidgetAction(ActionType.SMART_SNAPSHOT, 0, animationTime, isAnimation, isEndpoint, returnSequence, keyIn, keyOut);
	}
	public static WidgetAction createWidgetAction(String keyIn, String keyOut,
			ConcreteWidget concreteWidget) {
		if (keyIn == null) throw new IllegalArgumentException("In key not specified");
		if (keyOut == null) throw new IllegalArgumentException("Out key not specified");
		if (concreteWidget == null) throw new IllegalArgumentException("Widget to apply is not specified");
		return new WidgetAction(ActionType.WIDGET, concreteWidget.getWidget().getID(), 0, false, false, "", keyIn, keyOut);
	}
	/**
	 * Matching ignores case. A null or unrecognised string throws IllegalArgumentException.
	 */
	private static ActionType toActionType(String string) {
		ActionType[] aTypes = ActionType.values();
		for (int i = 0; i < aTypes.length; i++) {
			if (aTypes[i].toString().equalsIgnoreCase(string)) return aTypes[i];
		}
		throw new IllegalArgumentException("Unknown action type: " + string);
	}
}
