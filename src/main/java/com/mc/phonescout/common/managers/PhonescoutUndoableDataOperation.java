/*
 * An undoable data operation that, after committed transactions are processed, passes the objects
 * they modified to the data manager so it can update graph timestamps.
 */
package com.mc.phonescout.common.managers;

import com.mc.obmodel.DataTransaction;
import com.mc.ui.framework.controllers.DataObjectHelper;
import com.mc.ui.framework.controllers.UndoManager;
import com.mc.ui.framework.controllers.UndoableDataOperation;

public class PhonescoutUndoableDataOperation extends UndoableDataOperation
{
	protected final PhonescoutDataManager m_dataManager;

	PhonescoutUndoableDataOperation(String debugName, String presentationName, PhonescoutDataManager dataManager, UndoManager undoManager)
	{
		super(debugName, presentationName, dataManager, undoManager);

		m_dataManager = dataManager;
	}
	
	protected void processCommittedTransactions(DataTransaction[] transactions)
	{
		// The base class processes the transactions before the timestamp update.
		super.processCommittedTransactions(transactions);

		m_dataManager.updateGraphTimestamps(DataObjectHelper.getModifiedObjects(transactions, m_dataManager.getDataAccess()));
	}

    /**
     * Delegates only to the base class and adds no behaviour of its own.
     */
    @Override
    public void undoOperation()
    {
    	super.undoOperation();
    }
}
