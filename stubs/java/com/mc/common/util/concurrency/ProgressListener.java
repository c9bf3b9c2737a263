// Replacement for the Studio's progress callback type.
package com.mc.common.util.concurrency;

/** Receives the progress and the outcome of a background job. */
public interface ProgressListener
{
	void notifyProgress(int percent);

	void notifyCompleted();

	void notifyError(String message);

	void notifyCanceled();
}
