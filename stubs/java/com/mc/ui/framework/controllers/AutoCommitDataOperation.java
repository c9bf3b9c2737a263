// Stand-in for the Studio framework's auto-commit data operation.
package com.mc.ui.framework.controllers;

import java.util.Collections;

/** Each added data update is committed on its own, in its own transaction; commit() is not needed. */
public class AutoCommitDataOperation extends DataOperation
{
	public AutoCommitDataOperation(String name, DataManager dataManager)
	{
		super(name, dataManager);
	}

	@Override
	public void addDataUpdate(Runnable dataUpdate)
	{
		if (dataUpdate == null) throw new IllegalArgumentException("No data update specified");
		getDataManager().queueOperation(this, Collections.singletonList(dataUpdate));
	}
}
