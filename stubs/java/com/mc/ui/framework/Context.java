// Stand-in for the Studio framework's context: background tasks and the message, selection, load-state and removed-object buses.
package com.mc.ui.framework;

import com.mc.obmodel.DataAccess;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.DataTransaction;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.ControllerLoadStateListener;
import com.mc.ui.framework.controllers.MessageListener;
import com.mc.ui.framework.controllers.SelectionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.SwingUtilities;

/**
 * Shared services of a group of views. Selection and load-state events are dispatched on the
 * caller's thread (the listeners move to the EDT themselves); messages are dispatched on the EDT,
 * because their listeners build Swing panels.
 */
public class Context
{
	private static final Context s_defaultContext = new Context();
	private static final BackgroundTaskManager s_backgroundTaskManager = new BackgroundTaskManager();

	private final List<MessageListener> m_messageListeners = new CopyOnWriteArrayList<MessageListener>();
	private final List<SelectionListener> m_selectionListeners = new CopyOnWriteArrayList<SelectionListener>();
	private final List<ControllerLoadStateListener> m_loadStateListeners = new CopyOnWriteArrayList<ControllerLoadStateListener>();
	private final Map<DataObject, Controller> m_removedObjects = new HashMap<DataObject, Controller>();
	/** Removed objects whose deletion has been committed, so that a later undo can be recognised. */
	private final Set<DataObject> m_seenDeleted = new HashSet<DataObject>();
	private final Set<DataAccess> m_watchedStores = new HashSet<DataAccess>();

	public Context()
	{
	}

	public static Context getDefaultContext()
	{
		return s_defaultContext;
	}

	/** One pool is shared by every context. */
	public BackgroundTaskManager getBackgroundTaskManager()
	{
		return s_backgroundTaskManager;
	}

	// Messages

	public void addMessageListener(MessageListener listener)
	{
		m_messageListeners.add(listener);
	}

	public void fireErrorMessage(final Controller source, final String message, final String helpMessage)
	{
		runInUIThread(new Runnable()
		{
			public void run()
			{
				for (MessageListener listener : m_messageListeners)
					listener.errorReported(source, message, helpMessage);
			}
		});
	}

	public void fireWarnMessage(final Controller source, final String message, final String helpMessage)
	{
		runInUIThread(new Runnable()
		{
			public void run()
			{
				for (MessageListener listener : m_messageListeners)
					listener.warnReported(source, message, helpMessage);
			}
		});
	}

	// Selection

	public void addSelectionListener(SelectionListener listener)
	{
		m_selectionListeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener)
	{
		m_selectionListeners.remove(listener);
	}

	public void fireControllerSelected(Object parent, Controller controller)
	{
		for (SelectionListener listener : m_selectionListeners)
			listener.controllerSelected(parent, controller);
	}

	public void fireControllerUnSelected(Object parent, Controller controller)
	{
		for (SelectionListener listener : m_selectionListeners)
			listener.controllerUnSelected(parent, controller);
	}

	public void fireControllersSelected(Object parent, List<? extends Controller> controllers)
	{
		for (SelectionListener listener : m_selectionListeners)
			listener.controllersSelected(parent, controllers);
	}

	// Load state

	public void addControllerLoadStateListener(ControllerLoadStateListener listener)
	{
		m_loadStateListeners.add(listener);
	}

	public void fireControllerLoaded(Controller controller)
	{
		for (ControllerLoadStateListener listener : m_loadStateListeners)
			listener.controllerLoaded(controller);
	}

	public void fireControllerUnloaded(Controller controller)
	{
		for (ControllerLoadStateListener listener : m_loadStateListeners)
			listener.controllerUnLoaded(controller);
	}

	// Removed objects

	/**
	 * Records that the controller is removing the object; see getRemovedController. The store's
	 * commits are watched, so an object brought back (by undo) after its deletion is forgotten.
	 */
	public void addRemovedObject(DataObject dataObject, Controller controller)
	{
		synchronized (m_removedObjects)
		{
			m_removedObjects.put(dataObject, controller);
			if (dataObject.isDeletedObject())
				m_seenDeleted.add(dataObject);
			DataAccess dataAccess = dataObject.getDataAccess();
			if (dataAccess != null && m_watchedStores.add(dataAccess))
				dataAccess.addCommitListener(this::transactionCommitted);
		}
	}

	/** The controller that removed the object, or null when the object is not being removed. */
	public Controller getRemovedController(DataObject dataObject)
	{
		synchronized (m_removedObjects)
		{
			return m_removedObjects.get(dataObject);
		}
	}

	private void transactionCommitted(DataTransaction transaction)
	{
		synchronized (m_removedObjects)
		{
			for (DataObject deleted : transaction.getDeletedObjects())
			{
				if (m_removedObjects.containsKey(deleted))
					m_seenDeleted.add(deleted);
			}
			for (DataObject added : transaction.getAddedObjects())
			{
				if (m_seenDeleted.remove(added))
					m_removedObjects.remove(added);
			}
		}
	}

	/** A copy of a synchronized set, taken under its lock, to loop over while the set may change. */
	protected static <T> List<T> copySynchronized(Set<T> set)
	{
		synchronized (set)
		{
			return new ArrayList<T>(set);
		}
	}

	private static void runInUIThread(Runnable runnable)
	{
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}
}
