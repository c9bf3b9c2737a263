package com.mc.phonescout.common.playback;

import com.mc.classic.ui.components.phone.PhoneImage;
import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.FlipStateListener;
import com.mc.common.ensemble.KeyGeneric;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.adminconsole.graphviewer.PhoneScoutLinkListener;
import com.mc.phonescout.adminconsole.graphviewer.PhoneScoutStateListener;
import com.mc.phonescout.common.ui.PhonescoutDeviceOuterPane;

import java.awt.Point;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages the playback of a virtual device based on a given graph that defines
 * the device.  The virtual device is interacted with using key and touch input.
 */
public class VirtualPlaybackManager extends KeyGeneric implements FlipStateListener
{
	/**
	 * A release counts as a drag only when it is strictly farther than this from the first touch.
	 * For example, (0,0) to (6,8) is exactly 10.0 and still counts as a touch.
	 */
	private static final double MIN_DRAG_DISTANCE = 10.0;

	private static final String KEY_FLIP_OPEN = "FlipOpen";
	private static final String KEY_FLIP_CLOSED = "FlipClosed";

	private final Set<PhoneScoutStateListener> m_stateListeners;
	private final Set<PhoneScoutLinkListener> m_linkListeners;
	private final VirtualStateManager m_stateManager;
	private final VirtualDisplayManager m_displayManager;
	private Point m_firstTouchPoint;
	private Timer m_timeoutLinkTimer;
	private TransitionTask m_timeoutTask;

	/**
	 * Construct a new VirtualPlaybackManager with the given device interface and
	 * root graph.
	 * 
	 * @param deviceIF
	 *            device interface
	 * @param rootGraph
	 *            graph to follow
	 */
	public VirtualPlaybackManager(DeviceIF deviceIF, Graph rootGraph)
	{
		super(deviceIF, deviceIF.getDevice());

		m_stateListeners = new HashSet<PhoneScoutStateListener>();
		m_linkListeners = new HashSet<PhoneScoutLinkListener>();

		if (rootGraph == null)
		{
			throw new IllegalArgumentException("No root graph specified");
		}

		m_stateManager = new VirtualStateManager(rootGraph);
		m_displayManager = new VirtualDisplayManager("VirtualDisplay:" + rootGraph.getName());
	}

	/**
	 * Sets the current state and notifies any of the listeners of the change
	 * (take note!) that the state changed.
	 * 
	 * @param newState
	 *            new state
	 */
	public void setCurrentState(GraphNode newState)
	{
		setCurrentState(newState, true);
	}

	/**
	 * Sets the current state.
	 * 
	 * @param newState
	 *            new state
	 * @param notifyListeners
	 *            should the state listeners be notified of the change
	 */
	public synchronized void setCurrentState(GraphNode newState, boolean notifyListeners)
	{
		// Cancel the old state's pending timeout first so it cannot fire a link after the state
		// has changed.
		if (m_timeoutLinkTimer != null)
		{
			m_timeoutLinkTimer.cancel();
			m_timeoutTask = null;
		}
		
		m_stateManager.setNewState(newState);
		// Here the display is updated before state listeners are notified. followTransition
		// notifies them first.
		m_displayManager.handleNewState(newState, m_stateManager.findAllTransitions());

		if (notifyListeners)
		{
			fireNewState(newState);
		}

		processTimeoutTransitions(newState);
	}

	public void addControlledDevicePane(PhonescoutDeviceOuterPane devicePane)
	{
		if (devicePane == null)
		{
			throw new IllegalArgumentException("No device pane specified");
		}

		m_displayManager.addDeviceOuterPane(devicePane);
	}

	/**
	 * Adds a state listener to this playback manager.
	 * 
	 * @param listener
	 *            new listener
	 */
	public void addPhoneScoutStateListener(PhoneScoutStateListener listener)
	{
		if (listener == null)
		{
			throw new IllegalArgumentException("No listener specified");
		}

		if (!m_stateListeners.contains(listener))
		{
			m_stateListeners.add(listener);
		}
	}

	/**
	 * @see VirtualPlaybackManager#addFlipStateListener(com.mc.common.ensemble.FlipStateListener)
	 */
	public void addFlipStateListener(FlipStateListener listener)
	{
		if (listener == null)
		{
			throw new IllegalArgumentException("No listener specified");
		}

		m_displayManager.addFlipStateListener(listener);
	}

	public void addPhoneScoutLinkListener(PhoneScoutLinkListener listener)
	{
		if (listener == null)
		{
			throw new IllegalArgumentException("No listener specified");
		}

		if (!m_linkListeners.contains(listener))
		{
			m_linkListeners.add(listener);
		}
	}

	/**
	 * Does nothing.
	 * 
	 * @param phoneImage
	 *            ignored
	 */
	public void removeControlledPhoneImage(PhoneImage phoneImage)
	{
	}

	/**
	 * Removes a listener from this playback manager.
	 * 
	 * @param listener
	 *            listener to be removed
	 */
	public void removePhoneScoutStateListener(PhoneScoutStateListener listener)
	{
		m_stateListeners.remove(listener);
	}

	/**
	 * Removes a listener from this playback manager.
	 * 
	 * @param listener
	 *            listener to be removed
	 */
	public void removePhoneScoutLinkListener(PhoneScoutLinkListener listener)
	{
		m_linkListeners.remove(listener);
	}

	/**
	 * @see com.mc.common.ensemble.KeyGeneric#sendFastKey(java.lang.String)
	 */
	@Override
	public void sendFastKey(String vkeyCode)
	{
		handleUserInput(new VirutalUserInput.VKeyInput(vkeyCode));
	}

	public void sendKeyboard(char typedChar)
	{
		handleUserInput(new VirutalUserInput.VKeyInput(String.valueOf(typedChar)));
	}
	
	/**
	 * @see com.mc.common.ensemble.KeyGeneric#sendKeyboardDown(java.lang.String)
	 */
	@Override
	public void sendKeyboardDown(String vkeyCode)
	{
		handleUserInput(new VirutalUserInput.VKeyInput(vkeyCode));
	}

	/**
	 * holdTime and delayTime are ignored, and a key down counts as a complete press.
	 */
	public void sendKeyboardDown(String vkeyCode, int holdTime, int delayTime)
	{
		handleUserInput(new VirutalUserInput.VKeyInput(vkeyCode));
	}

	/**
	 * Transitions fire on key down, so a release has nothing to do.
	 */
	public void sendKeyboardUp(String vkeyCode)
	{
		// Do Nothing...
	}

	public void sendSingleKeyRelease(String vkeyCode)
	{
		// Do Nothing...
	}

	/**
	 * @see com.mc.common.ensemble.KeyGeneric#sendTouchDown(int, int, boolean)
	 */
	@Override
	public void sendTouchDown(int x, int y, boolean shiftKeyDown)
	{
		// Cache the point - we only care about the first point
		if (m_firstTouchPoint == null)
		{
			m_firstTouchPoint = new Point(x, y);
		}
	}

	/**
	 * @see com.mc.common.ensemble.KeyGeneric#sendTouchUp()
	 */
	@Override
	public void sendTouchUp()
	{
		// Releases at the cached touch-down point, so it counts as a touch. Without one it
		// releases at (0,0).
		Point releasePoint = (m_firstTouchPoint != null) ? m_firstTouchPoint : new Point(0, 0);
		this.sendTouchUp(releasePoint.x, releasePoint.y);
	}

	/**
	 * @see com.mc.common.ensemble.KeyGeneric#sendTouchUp(int, int)
	 */
	@Override
	public void sendTouchUp(int x, int y)
	{
		Point lastTouchPoint = new Point(x, y);

		// Assume we have a touch if no point was cached yet
		if (m_firstTouchPoint != null)
		{
			if (m_firstTouchPoint.distance(lastTouchPoint) > MIN_DRAG_DISTANCE)
			{
				handleUserInput(new VirutalUserInput.DragInput(m_firstTouchPoint, lastTouchPoint));
			}
			else
			{
				handleUserInput(new VirutalUserInput.TouchInput(m_firstTouchPoint));
			}
		}
		else
		{
			handleUserInput(new VirutalUserInput.TouchInput(lastTouchPoint));
		}

		// Set the point to null
		m_firstTouchPoint = null;
	}

	/**
	 * true sends the FlipOpen key and false sends FlipClosed, through the normal transition
	 * lookup.
	 */
	@Override
	public void handleFlipState(boolean isOpen)
	{
		if (isOpen)
		{
			handleUserInput(new VirutalUserInput.VKeyInput(KEY_FLIP_OPEN));
		}
		else
		{
			handleUserInput(new VirutalUserInput.VKeyInput(KEY_FLIP_CLOSED));
		}
	}

	/**
	 * A transition is followed only when exactly one matches. No match or several matches leave
	 * the state unchanged.
	 */
	private synchronized void handleUserInput(VirutalUserInput userInput)
	{
		if (userInput != null)
		{
			Collection<VirtualTransition> transitions = m_stateManager.findPossibleTransitions(userInput);

			if (transitions.size() == 1)
			{
				followTransition(transitions.iterator().next());
			}
			else if (transitions.size() > 1)
			{
				// More than one transition matches - none is followed
			}
		}
	}

	/**
	 * Runs both for user input and on the timeout Timer's thread. The order is: cancel the pending
	 * timeout, notify link listeners, advance, notify state listeners, render, then arm the next
	 * timeout.
	 */
	private synchronized void followTransition(VirtualTransition transition)
	{
		if (m_timeoutLinkTimer != null)
		{
			m_timeoutLinkTimer.cancel();
			m_timeoutTask = null;
		}
		
		fireTransitionFollowed(transition);

		GraphNode newState = m_stateManager.followTransition(transition);

		fireNewState(newState);
		m_displayManager.handleNewState(newState, m_stateManager.findAllTransitions());

		processTimeoutTransitions(newState);
	}

	/**
	 * The graph link is reported when present, and the common link only otherwise. A failing
	 * listener is logged and the rest are still notified.
	 */
	private void fireTransitionFollowed(VirtualTransition transition)
	{
		if (transition != null)
		{
			for (PhoneScoutLinkListener listener : m_linkListeners)
			{
				try
				{
					if (transition.graphLink != null)
					{
						listener.eventFollowPhoneScoutLink(transition.graphLink);	
					}
					else
					{
						listener.eventFollowPhoneScoutLink(transition.commonLink);	
					}
				}
				catch(Exception e)
				{
					Log.error("Unable to notfiy link listener " + listener, e);
				}
			}
		}
	}
	
	private void fireNewState(GraphNode newState)
	{
		for (PhoneScoutStateListener listener : m_stateListeners)
		{
			try
			{
				listener.eventChangePhoneScoutState(newState);
			}
			catch (Exception e)
			{
				Log.error("Unable to notfiy state listener " + listener, e);
			}
		}
	}

	/**
	 * Each state with a timeout link gets its own Timer. Otherwise the field is cleared, since
	 * callers have already cancelled the previous Timer.
	 */
	private void processTimeoutTransitions(GraphNode newState)
	{
		if (hasTimeoutLinks(newState))
		{
			TransitionTask transitionTask = retrieveTimeoutTransitionTask(newState);
			
			if (transitionTask != null)
			{
				m_timeoutTask = transitionTask;
				m_timeoutLinkTimer = new Timer("TimeoutLinkFrom " + newState.getID());
				m_timeoutLinkTimer.schedule(transitionTask, transitionTask.getDelay());
			}
		}
		else
		{
			m_timeoutLinkTimer = null;
		}
	}
	
	private TransitionTask retrieveTimeoutTransitionTask(GraphNode newState)
	{
		GraphLink timeoutLink = null;
		
		// Only the first timeout link found is scheduled. Any others from the same state are
		// ignored.
		for (GraphLink outgoingLink : PhoneScoutUtils.getSourceGraphLinks(newState))
		{
			if (PhoneScoutUtils.isTimeoutLink(outgoingLink.getKeyVirtualID()))
			{
				timeoutLink = outgoingLink;
				break;
			}
		}
		
		if (timeoutLink != null)
		{
			// The timeout counts from the end of the state's animations. For example, 1500 plus
			// 2000 gives 3500, which Timer.schedule treats as milliseconds.
			long delay = PhoneScoutUtils.getTotalAnimationTime(newState) + PhoneScoutUtils.getTimeoutPeriod(timeoutLink.getKeyVirtualID());
			VirtualTransition transition = new VirtualTransition(timeoutLink);

			return (new TransitionTask(transition, delay));
		}

		return null;
	}

	private boolean hasTimeoutLinks(GraphNode newState)
	{
		for (GraphLink outgoingLink : PhoneScoutUtils.getSourceGraphLinks(newState))
		{
			if (PhoneScoutUtils.isTimeoutLink(outgoingLink.getKeyVirtualID()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Runs on the Timer's thread, not the UI thread.
	 */
	private class TransitionTask extends TimerTask
	{
		private final VirtualTransition m_transition;
		private final long m_delay;

		private TransitionTask(VirtualTransition transition, long delay)
		{
			m_transition = transition;
			m_delay = delay;
		}
		
		long getDelay()
		{
			return(m_delay);
		}
		
		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			synchronized (VirtualPlaybackManager.this)
			{
				if (m_timeoutTask == this)
				{
					followTransition(m_transition);
				}
			}
		}
	}
}
