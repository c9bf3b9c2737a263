// Replacement for the Studio's empty progress callback.
package com.mc.common.util.concurrency;

/** A ProgressListener that ignores every call; subclasses override what they need. */
public class ProgressListenerAdapter implements ProgressListener
{
	public void notifyProgress(int percent)
	{
	}

	public void notifyCompleted()
	{
	}

	public void notifyError(String message)
	{
	}

	public void notifyCanceled()
	{
	}
}
