// Stand-in for the Studio framework's data operation: a batch of model updates committed in one transaction.
package com.mc.ui.framework.controllers;

import com.mc.obmodel.DataTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects data updates; commit() queues them on the DataManager, which runs them in order inside
 * one DataAccess transaction, then calls processCommittedTransactions.
 */
public class DataOperation
{
	private final String m_name;
	private final DataManager m_dataManager;
	private final List<Runnable> m_dataUpdates = new ArrayList<Runnable>();
	private volatile boolean m_isComitted;

	public DataOperation(String name, DataManager dataManager)
	{
		if (dataManager == null) throw new IllegalArgumentException("No data manager specified");
		m_name = name;
		m_dataManager = dataManager;
	}

	public void addDataUpdate(Runnable dataUpdate)
	{
		if (dataUpdate == null) throw new IllegalArgumentException("No data update specified");
		synchronized (m_dataUpdates)
		{
			m_dataUpdates.add(dataUpdate);
		}
	}

	/** Queues the updates; returns at once. A second commit is ignored. */
	public void commit()
	{
		if (m_isComitted)
			return;
		m_isComitted = true;
		m_dataManager.queueOperation(this, takeDataUpdates());
	}

	public boolean isComitted()
	{
		return m_isComitted;
	}

	String getName()
	{
		return m_name;
	}

	/** Hook called on the queue thread after the transaction has been committed. */
	protected void processCommittedTransactions(DataTransaction[] transactions)
	{
	}

	DataManager getDataManager()
	{
		return m_dataManager;
	}

	List<Runnable> takeDataUpdates()
	{
		synchronized (m_dataUpdates)
		{
			List<Runnable> updates = new ArrayList<Runnable>(m_dataUpdates);
			m_dataUpdates.clear();
			return updates;
		}
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + m_name + "]";
	}
}
