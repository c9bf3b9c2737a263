// Stand-in for the Studio framework's controller load-state listener.
package com.mc.ui.framework.controllers;

/** Told by Context when a controller has loaded or unloaded its data. */
public interface ControllerLoadStateListener
{
	void controllerLoaded(Controller controller);

	void controllerUnLoaded(Controller controller);
}
