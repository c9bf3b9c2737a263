// Stand-in for the Studio framework's event-thread helper.
package com.mc.ui.framework.utils;

import javax.swing.SwingUtilities;

public class UIThreadUtils
{
	/** Runs the task now when on the EDT, otherwise later on the EDT. */
	public static void runInUIThread(Runnable task)
	{
		if (SwingUtilities.isEventDispatchThread())
			task.run();
		else
			SwingUtilities.invokeLater(task);
	}
}
