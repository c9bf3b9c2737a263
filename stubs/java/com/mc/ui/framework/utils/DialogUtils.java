// Stand-in for the Studio framework's message and question dialogs, usable from any thread.
package com.mc.ui.framework.utils;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Each method shows a modal dialog on the EDT and waits for the user, whatever thread calls it. */
public class DialogUtils
{
	public static void showError(final String text, final Component parent)
	{
		onUIThread(new Callable<Object>()
		{
			public Object call()
			{
				JOptionPane.showMessageDialog(parent, text, "Error", JOptionPane.ERROR_MESSAGE);
				return null;
			}
		});
	}

	/** True when the user answers Yes. */
	public static boolean confirmWithUser(final String caption, final String question, final Component parent)
	{
		Boolean answer = onUIThread(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return JOptionPane.showConfirmDialog(parent, question, caption, JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
			}
		});
		return answer != null && answer;
	}

	/** The text entered, or null when the user cancels. */
	public static String promptUser(final String caption, final String question, final String defaultText, final Component parent)
	{
		return onUIThread(new Callable<String>()
		{
			public String call()
			{
				Object answer = JOptionPane.showInputDialog(parent, question, caption, JOptionPane.QUESTION_MESSAGE, null, null, defaultText);
				return answer != null ? answer.toString() : null;
			}
		});
	}

	private static <T> T onUIThread(final Callable<T> dialog)
	{
		final AtomicReference<T> result = new AtomicReference<T>();
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				try
				{
					result.set(dialog.call());
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread())
		{
			runnable.run();
		}
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(runnable);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			catch (InvocationTargetException e)
			{
				throw new IllegalStateException(e.getCause());
			}
		}
		return result.get();
	}
}
