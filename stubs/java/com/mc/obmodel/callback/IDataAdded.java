// Replacement for the data model's listener of objects added to a collection.
package com.mc.obmodel.callback;

import com.mc.obmodel.DataObject;

public interface IDataAdded
{
	void eventObjectAdded(DataObject dataObject);
}
