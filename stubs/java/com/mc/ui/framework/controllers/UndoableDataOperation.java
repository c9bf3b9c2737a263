// Stand-in for the Studio framework's undoable data operation.
package com.mc.ui.framework.controllers;

import com.mc.obmodel.DataTransaction;

/**
 * A data operation that, once committed, is recorded in the UndoManager with its transactions, so
 * that it can be reverted and re-applied.
 */
public class UndoableDataOperation extends DataOperation
{
	private final String m_presentationName;
	private final UndoManager m_undoManager;
	private volatile DataTransaction[] m_transactions;

	public UndoableDataOperation(String debugName, String presentationName, DataManager dataManager, UndoManager undoManager)
	{
		super(debugName, dataManager);
		m_presentationName = presentationName;
		m_undoManager = undoManager;
	}

	String getPresentationName()
	{
		return m_presentationName;
	}

	/** Records the operation in the undo manager. */
	@Override
	protected void processCommittedTransactions(DataTransaction[] transactions)
	{
		m_transactions = transactions;
		if (m_undoManager != null)
			m_undoManager.addOperation(this);
	}

	/** Reverts the transactions of this operation and syncs the controllers with the result. */
	public void undoOperation()
	{
		getDataManager().undoTransactions(m_transactions);
	}

	/** Re-applies the transactions reverted by undoOperation and syncs the controllers. */
	public void redoOperation()
	{
		getDataManager().redoTransactions(m_transactions);
	}
}
