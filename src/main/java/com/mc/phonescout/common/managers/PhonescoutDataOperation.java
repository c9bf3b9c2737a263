/*
 * Once an operation's transactions commit, every object they modified is handed to the data
 * manager so it can update graph timestamps.
 */
package com.mc.phonescout.common.managers;

import com.mc.obmodel.DataTransaction;
import com.mc.ui.framework.controllers.DataObjectHelper;
import com.mc.ui.framework.controllers.DataOperation;

public class PhonescoutDataOperation extends DataOperation
{
	protected final PhonescoutDataManager m_dataManager;

	PhonescoutDataOperation(String debugName, PhonescoutDataManager dataManager)
	{
		super(debugName, dataManager);

		m_dataManager = dataManager;
	}

	protected void processCommittedTransactions(DataTransaction[] transactions)
	{
		// The modified objects are looked up through the data manager's own data access, so that
		// manager both resolves them and receives them.
		m_dataManager.updateGraphTimestamps(DataObjectHelper.getModifiedObjects(transactions, m_dataManager.getDataAccess()));
	}
}
