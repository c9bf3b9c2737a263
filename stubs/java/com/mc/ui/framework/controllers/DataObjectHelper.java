// Stand-in for the Studio framework's data object helper.
package com.mc.ui.framework.controllers;

import com.mc.obmodel.DataAccess;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.DataTransaction;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class DataObjectHelper
{
	/** Every object added, modified or deleted by the transactions, each once; empty for none. */
	public static Collection<DataObject> getModifiedObjects(DataTransaction[] transactions, DataAccess dataAccess)
	{
		Set<DataObject> objects = new LinkedHashSet<DataObject>();
		if (transactions != null)
		{
			for (DataTransaction transaction : transactions)
			{
				objects.addAll(transaction.getAddedObjects());
				objects.addAll(transaction.getModifiedObjects());
				objects.addAll(transaction.getDeletedObjects());
			}
		}
		return objects;
	}
}
