// Replacement for the Studio's listener list helper.
package com.mc.common.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A named list of listeners; {@link #fire} calls an operation on each. */
public class ListenerSupport<T>
{
	/** The call made on each listener. */
	public static interface FireOp<T>
	{
		void fire(T listener);
	}

	private final String m_name;
	private final List<T> m_listeners = new CopyOnWriteArrayList<T>();

	public ListenerSupport(String name)
	{
		m_name = name;
	}

	public void addListener(T listener)
	{
		m_listeners.add(listener);
	}

	public void fire(FireOp<T> op)
	{
		for (T listener : m_listeners) {
			try {
				op.fire(listener);
			} catch (RuntimeException e) {
				com.mc.common.Log.error("Listener of " + m_name + " failed", e);
			}
		}
	}
}
