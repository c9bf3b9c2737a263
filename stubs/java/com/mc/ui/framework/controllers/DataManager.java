// Stand-in for the Studio framework's data manager: a serial queue of data operations, each committed in one transaction.
package com.mc.ui.framework.controllers;

import com.mc.obmodel.DataAccess;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.DataTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs committed DataOperations one after the other on a single queue thread (shared by every
 * data manager, so transactions never overlap). Each operation's updates run between
 * beginTransaction and commit; an exception rolls the transaction back. Controllers tracked while
 * the updates ran are then told objectComitted or objectCommitError.
 */
public class DataManager
{
	private static final Logger s_log = Logger.getLogger(DataManager.class.getName());
	private static volatile Thread s_queueThread;
	private static final ExecutorService s_queue = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "Data manager queue");
		thread.setDaemon(true);
		s_queueThread = thread;
		return thread;
	});

	protected final DataAccess m_dataAccess;
	protected final UndoManager m_undoManager = new UndoManager();
	private final AtomicInteger m_pendingOperations = new AtomicInteger();
	/** Controllers tracked by the operation now running; touched on the queue thread only. */
	private List<DataObjectController> m_trackedControllers;

	public DataManager(DataAccess dataAccess)
	{
		m_dataAccess = dataAccess;
	}

	public DataAccess getDataAccess()
	{
		return m_dataAccess;
	}

	public UndoManager getUndoManager()
	{
		return m_undoManager;
	}

	public DataOperation createDataOperation(String name)
	{
		return new DataOperation(name, this);
	}

	public UndoableDataOperation createUndoableDataOperation(String presentationName, String debugName)
	{
		return new UndoableDataOperation(debugName, presentationName, this, m_undoManager);
	}

	/** The controller for the object, or null when this manager does not handle its kind. */
	public DataObjectController createController(DataObject dataObject)
	{
		return null;
	}

	/** Commits a single, not undoable, update. */
	public void commitOperation(String name, Runnable dataUpdate)
	{
		DataOperation operation = createDataOperation(name);
		operation.addDataUpdate(dataUpdate);
		operation.commit();
	}

	/** Queues the deletion of the objects as part of the operation. */
	public void removeDataObjects(DataOperation dataOperation, final DataObject[] dataObjects)
	{
		dataOperation.addDataUpdate(new Runnable()
		{
			public void run()
			{
				for (DataObject dataObject : dataObjects)
				{
					if (dataObject != null && !dataObject.isDeletedObject())
						dataObject.delete();
				}
			}
		});
	}

	public boolean hasPendingOperations()
	{
		return m_pendingOperations.get() > 0;
	}

	/**
	 * Pushes model changes into the controllers: each object's controller (createController gives
	 * the existing one) syncs with its object and refreshes its views.
	 */
	public void syncDataObjects(Collection<DataObject> updatedObjects, Collection<DataObject> addedObjects,
			Collection<DataObject> removedObjects)
	{
		List<DataObject> objects = new ArrayList<DataObject>();
		objects.addAll(addedObjects);
		objects.addAll(updatedObjects);
		objects.addAll(removedObjects);
		for (DataObject dataObject : objects)
		{
			try
			{
				DataObjectController controller = createController(dataObject);
				if (controller != null)
				{
					controller.syncWithDataObject();
					controller.refreshViews();
				}
			}
			catch (Exception e)
			{
				s_log.log(Level.WARNING, "Unable to sync " + dataObject, e);
			}
		}
	}

	/** Queues a runnable that does its own transaction handling. */
	protected void addOperation(final Runnable operation)
	{
		m_pendingOperations.incrementAndGet();
		s_queue.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					operation.run();
				}
				catch (Throwable t)
				{
					s_log.log(Level.SEVERE, "Data manager operation failed", t);
				}
				finally
				{
					m_pendingOperations.decrementAndGet();
				}
			}
		});
	}

	/**
	 * Called from a data update: the controller is told objectComitted or objectCommitError when the
	 * running operation's transaction ends.
	 */
	protected void trackUncommittedObject(DataObjectController controller, DataObject dataObject)
	{
		if (m_trackedControllers != null && controller != null && !m_trackedControllers.contains(controller))
			m_trackedControllers.add(controller);
	}

	void queueOperation(final DataOperation operation, final List<Runnable> dataUpdates)
	{
		if (dataUpdates.isEmpty())
			return;
		addOperation(new Runnable()
		{
			public void run()
			{
				runOperation(operation, dataUpdates);
			}
		});
	}

	private void runOperation(DataOperation operation, List<Runnable> dataUpdates)
	{
		List<DataObjectController> tracked = new ArrayList<DataObjectController>();
		DataTransaction transaction;
		m_trackedControllers = tracked;
		try
		{
			m_dataAccess.beginTransaction(operation.getName());
			for (Runnable dataUpdate : dataUpdates)
				dataUpdate.run();
			transaction = m_dataAccess.commit();
		}
		catch (Throwable t)
		{
			s_log.log(Level.SEVERE, "Unable to commit " + operation, t);
			try
			{
				m_dataAccess.rollback();
			}
			catch (Throwable t2)
			{
				s_log.log(Level.SEVERE, "Unable to roll back " + operation, t2);
			}
			String message = t.getMessage() != null ? t.getMessage() : t.toString();
			for (DataObjectController controller : tracked)
			{
				try
				{
					controller.objectCommitError(message);
				}
				catch (Throwable t3)
				{
					s_log.log(Level.WARNING, "Commit error handling failed in " + controller, t3);
				}
			}
			return;
		}
		finally
		{
			m_trackedControllers = null;
		}

		DataTransaction[] transactions = transaction != null ? new DataTransaction[] { transaction } : new DataTransaction[0];
		try
		{
			operation.processCommittedTransactions(transactions);
		}
		catch (Throwable t)
		{
			s_log.log(Level.SEVERE, "Post-commit processing failed for " + operation, t);
		}
		for (DataObjectController controller : tracked)
		{
			try
			{
				controller.objectComitted();
			}
			catch (Throwable t)
			{
				s_log.log(Level.WARNING, "Commit handling failed in " + controller, t);
			}
		}
	}

	/** Reverts the transactions, newest first, on the queue thread, then syncs the controllers. */
	void undoTransactions(final DataTransaction[] transactions)
	{
		replayTransactions("undo", transactions, true);
	}

	/** Re-applies reverted transactions, oldest first, on the queue thread, then syncs the controllers. */
	void redoTransactions(final DataTransaction[] transactions)
	{
		replayTransactions("redo", transactions, false);
	}

	/**
	 * Undoes or redoes the transactions inside a new transaction, so the store tells its listeners,
	 * and syncs the controllers with what that transaction changed.
	 */
	private void replayTransactions(final String name, final DataTransaction[] transactions, final boolean undo)
	{
		runAndWait(new Runnable()
		{
			public void run()
			{
				DataTransaction result;
				m_dataAccess.beginTransaction(name);
				try
				{
					for (int i = 0; i < transactions.length; i++)
					{
						if (undo)
							transactions[transactions.length - 1 - i].undo();
						else
							transactions[i].redo();
					}
					result = m_dataAccess.commit();
				}
				catch (RuntimeException e)
				{
					m_dataAccess.rollback();
					throw e;
				}
				if (result != null)
				{
					syncDataObjects(new ArrayList<DataObject>(result.getModifiedObjects()), new ArrayList<DataObject>(result.getAddedObjects()),
							new ArrayList<DataObject>(result.getDeletedObjects()));
				}
			}
		});
	}

	/** Runs the task on the queue thread, after the operations queued before it, and waits for it. */
	private void runAndWait(Runnable task)
	{
		if (Thread.currentThread() == s_queueThread)
		{
			task.run();
			return;
		}
		m_pendingOperations.incrementAndGet();
		try
		{
			Future<?> future = s_queue.submit(task);
			future.get();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while waiting for the data manager", e);
		}
		catch (ExecutionException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			throw new IllegalStateException(cause);
		}
		finally
		{
			m_pendingOperations.decrementAndGet();
		}
	}
}
