// Replacement for the Studio's cancellable background task type.
package com.mc.common.util.concurrency;

/** A background task that can be asked to stop. */
public interface CancellableTask extends Runnable
{
	void cancel();
}
