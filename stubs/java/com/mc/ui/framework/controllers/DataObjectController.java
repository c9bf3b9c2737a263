// Stand-in for the Studio framework's controller of one data object.
package com.mc.ui.framework.controllers;

import com.mc.obmodel.DataObject;

/** A controller bound to a data object; the DataManager reports commits to it. */
public interface DataObjectController extends Controller
{
	void setDataObject(DataObject dataObject);

	/** The commit of the object this controller tracked failed. */
	void objectCommitError(String errorMessage);

	/** The object this controller tracked has been committed. */
	void objectComitted();

	void refreshViews();

	/** Reads the state of the data object into the controller. */
	void syncWithDataObject();
}
