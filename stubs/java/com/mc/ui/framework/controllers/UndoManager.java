// Stand-in for the Studio framework's undo manager: undo and redo stacks of committed undoable operations.
package com.mc.ui.framework.controllers;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.SwingUtilities;

/**
 * Records committed UndoableDataOperations. undo() reverts the newest one and moves it to the redo
 * stack; redo() re-applies it. Listeners are told of every change on the EDT.
 */
public class UndoManager
{
	public interface UndoStateListener
	{
		void undoStateChanged();
	}

	private final LinkedList<UndoableDataOperation> m_undoStack = new LinkedList<UndoableDataOperation>();
	private final LinkedList<UndoableDataOperation> m_redoStack = new LinkedList<UndoableDataOperation>();
	private final List<UndoStateListener> m_listeners = new CopyOnWriteArrayList<UndoStateListener>();

	public void addListener(UndoStateListener listener)
	{
		m_listeners.add(listener);
	}

	public synchronized boolean canUndo()
	{
		return !m_undoStack.isEmpty();
	}

	public synchronized boolean canRedo()
	{
		return !m_redoStack.isEmpty();
	}

	public synchronized String getUndoPresentationName()
	{
		return m_undoStack.isEmpty() ? "" : m_undoStack.getLast().getPresentationName();
	}

	public synchronized String getRedoPresentationName()
	{
		return m_redoStack.isEmpty() ? "" : m_redoStack.getLast().getPresentationName();
	}

	/** Reverts the newest operation; waits until its transactions are reverted. */
	public void undo()
	{
		UndoableDataOperation operation;
		synchronized (this)
		{
			if (m_undoStack.isEmpty())
				return;
			operation = m_undoStack.removeLast();
		}
		try
		{
			operation.undoOperation();
			synchronized (this)
			{
				m_redoStack.addLast(operation);
			}
		}
		finally
		{
			fireUndoStateChanged();
		}
	}

	/** Re-applies the operation undone last; waits until it is re-applied. */
	public void redo()
	{
		UndoableDataOperation operation;
		synchronized (this)
		{
			if (m_redoStack.isEmpty())
				return;
			operation = m_redoStack.removeLast();
		}
		try
		{
			operation.redoOperation();
			synchronized (this)
			{
				m_undoStack.addLast(operation);
			}
		}
		finally
		{
			fireUndoStateChanged();
		}
	}

	/** A new operation was committed: it can be undone, and nothing can be redone any more. */
	void addOperation(UndoableDataOperation operation)
	{
		synchronized (this)
		{
			m_undoStack.addLast(operation);
			m_redoStack.clear();
		}
		fireUndoStateChanged();
	}

	private void fireUndoStateChanged()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				for (UndoStateListener listener : m_listeners)
					listener.undoStateChanged();
			}
		});
	}
}
