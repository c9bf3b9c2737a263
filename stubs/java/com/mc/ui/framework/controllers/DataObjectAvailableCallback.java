// Stand-in for the Studio framework's callback for a controller whose data object exists.
package com.mc.ui.framework.controllers;

/** Called by a controller once its data object has been created. */
public interface DataObjectAvailableCallback
{
	void dataObjectAvailable(Controller controller);
}
