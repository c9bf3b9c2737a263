// Stand-in for the Studio framework's selection listener.
package com.mc.ui.framework.controllers;

import java.util.List;

/** Told by Context when a view selects controllers; parent is the view that fired. */
public interface SelectionListener
{
	void controllerSelected(Object parent, Controller controller);

	void controllerUnSelected(Object parent, Controller controller);

	void controllersSelected(Object parent, List<? extends Controller> controllers);
}
