// Stand-in for the Studio framework's message listener.
package com.mc.ui.framework.controllers;

/** Told by Context of errors and warnings, on the EDT. The source may be null. */
public interface MessageListener
{
	void errorReported(Controller source, String message, String helpMessage);

	void warnReported(Controller source, String message, String helpMessage);
}
