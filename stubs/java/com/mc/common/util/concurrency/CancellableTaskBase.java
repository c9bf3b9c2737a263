// Replacement for the Studio's cancellable task base class.
package com.mc.common.util.concurrency;

import java.util.concurrent.atomic.AtomicBoolean;

/** Holds the cancel flag; subclasses implement run() and check {@link #m_isCancelled}. */
public abstract class CancellableTaskBase implements CancellableTask
{
	protected AtomicBoolean m_isCancelled = new AtomicBoolean(false);

	public void cancel()
	{
		m_isCancelled.set(true);
	}
}
