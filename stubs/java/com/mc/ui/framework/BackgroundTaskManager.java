// Stand-in for the Studio framework's background task manager: a pool of worker threads.
package com.mc.ui.framework;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs named tasks on daemon worker threads, off the EDT. The pool grows as needed, so long
 * running tasks (a push poll loop) never block others.
 */
public class BackgroundTaskManager
{
	private static final Logger s_log = Logger.getLogger(BackgroundTaskManager.class.getName());

	private final AtomicInteger m_threadCount = new AtomicInteger();
	private final ExecutorService m_executor = Executors.newCachedThreadPool(new ThreadFactory()
	{
		public Thread newThread(Runnable r)
		{
			Thread thread = new Thread(r, "Background task " + m_threadCount.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	});

	/** Runs the task on a worker thread; the name is used for the thread name and the log. */
	public void executeTask(final String name, final Runnable task)
	{
		if (task == null) throw new IllegalArgumentException("No task specified");
		m_executor.execute(new Runnable()
		{
			public void run()
			{
				Thread thread = Thread.currentThread();
				String oldName = thread.getName();
				thread.setName(oldName + ": " + name);
				try
				{
					task.run();
				}
				catch (Throwable t)
				{
					s_log.log(Level.SEVERE, "Background task \"" + name + "\" failed", t);
				}
				finally
				{
					thread.setName(oldName);
				}
			}
		});
	}
}
