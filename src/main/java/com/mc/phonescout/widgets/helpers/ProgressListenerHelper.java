package com.mc.phonescout.widgets.helpers;

import com.mc.common.util.concurrency.ProgressListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Progress listener that forwards all notifications to the registered listeners.
 */
public class ProgressListenerHelper implements ProgressListener
{
    /**
     * A HashSet ignores duplicate registrations, and the order in which listeners are notified is
     * unspecified.
     */
    private final Set<ProgressListener> m_progressListeners = new HashSet<>();

    /**
     * Adds the listener to this progress listener helper.
     * <br><i><b>Note:</b></i> adding the same listener multiple times will have
     * no effect
     * @param listener the listener to be added
     * @throws IllegalArgumentException if no listener is specified
     */
    public void addListener(ProgressListener listener)
    {
        if (listener == null) {
            throw new IllegalArgumentException("No listener specified");
        }
        synchronized (m_progressListeners) {
            m_progressListeners.add(listener);
        }
    }

    /* (non-Javadoc)
     * @see com.mc.common.util.concurrency.ProgressListener#notifyCanceled()
     */
    @Override
    public void notifyCanceled()
    {
        // Each notification is forwarded unchanged to every registered listener.
        fireCanceled();
    }

    /* (non-Javadoc)
     * @see com.mc.common.util.concurrency.ProgressListener#notifyError(java.lang.String)
     */
    @Override
    public void notifyError(String message)
    {
        fireError(message);
    }

    /* (non-Javadoc)
     * @see com.mc.common.util.concurrency.ProgressListener#notifyCompleted()
     */
    @Override
    public void notifyCompleted()
    {
        fireCompleted();
    }

    /* (non-Javadoc)
     * @see com.mc.common.util.concurrency.ProgressListener#notifyProgress(int)
     */
    @Override
    public void notifyProgress(int percent)
    {
        fireProgress(percent);
    }

    /**
     * Fires a progress percentage notification
     * @param percent the done progress
     */
    private void fireProgress(final int percent)
    {
        // An exception thrown by one listener stops the notification of the listeners after it.
        for (ProgressListener listener : snapshotListeners()) {
            listener.notifyProgress(percent);
        }
    }


    /**
     * Fires a cancel notification
     */
    private void fireCanceled()
    {
        for (ProgressListener listener : snapshotListeners()) {
            listener.notifyCanceled();
        }
    }

    /**
     * Fires an error notification
     * @param message the error message
     */
    private void fireError(String message)
    {
        for (ProgressListener listener : snapshotListeners()) {
            listener.notifyError(message);
        }
    }

    /**
     * Fires a completed notification
     */
    private void fireCompleted()
    {
        for (ProgressListener listener : snapshotListeners()) {
            listener.notifyCompleted();
        }
    }

    /**
     * Returns a copy of the registered listeners, taken under the listeners lock.
     * @return the copy of the registered listeners
     */
    private Set<ProgressListener> snapshotListeners()
    {
        synchronized (m_progressListeners) {
            return new HashSet<>(m_progressListeners);
        }
    }
}
