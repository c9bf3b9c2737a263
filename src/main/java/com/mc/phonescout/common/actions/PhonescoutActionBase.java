/*
 * Base for Swing actions. actionPerformed hands execute to the context's background task manager
 * wrapped in ActionTask, which logs anything execute throws instead of passing it to the caller.
 * Subclasses implement execute and may use the context's main frame for dialogs.
 */
package com.mc.phonescout.common.actions;

import com.mc.common.Log;
import com.mc.phonescout.common.managers.PhonescoutContext;
import com.mc.ui.framework.utils.DialogUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class PhonescoutActionBase extends AbstractAction {
    
    private static final long serialVersionUID = 1L;
    
    protected final PhonescoutContext m_context;
    protected final String m_name;
    
    /**
     * Separate from AbstractAction's enabled flag: it is set once at construction and checked by
     * actionPerformed, so later setEnabled calls do not change it.
     */
    protected boolean m_isEnabled;
    
    protected PhonescoutActionBase(PhonescoutContext context, String name, Icon icon) {
        super(name, icon);
        m_context = context;
        m_name = name;
        m_isEnabled = m_context != null;
    }
    
    /**
     * Context-less form: the action is disabled for Swing and m_isEnabled is false, so invoking it
     * throws.
     */
    protected PhonescoutActionBase(String name, Icon icon) {
        super(name, icon);
        m_name = name;
        m_context = null;
        m_isEnabled = false;
        setEnabled(false);
    }

    protected abstract void execute(ActionEvent e) throws Exception;
    
    public void actionPerformed(ActionEvent e) {
        // Checks m_isEnabled, not isEnabled(); an action built without a context throws
        // IllegalStateException here.
        if (m_isEnabled) {
            m_context.getBackgroundTaskManager().executeTask("Action \"" + getDebugName() + "\"", 
                    new ActionTask(e, this));
        }
        else {
            throw new IllegalStateException("Programming error: Action \"" + getDebugName() + "\" is not enabled");
        }
    }
    
    /**
     * Falls back to the class name when the action was given no name; used for log and task
     * labels.
     */
    protected String getDebugName() {
        if (m_name != null) {
            return m_name;
        }
        else {
            return getClass().getName();
        }
    }
    
    /**
     * Prompt user for input.
     * 
     * @param caption The dialog caption
     * @param question The info to be presented to the user
     * @param defaultText The value to initialize the text field with or NULL
     * @return The user's input
     */
    protected String promptUser(String caption, String question, String defaultText) {
        return DialogUtils.promptUser(caption, question, defaultText, m_context.getMainFrame());
    }
    
    protected boolean confirmWithUser(String caption, String question) {
        return DialogUtils.confirmWithUser(caption, question, m_context.getMainFrame());
    }
    
    private static class ActionTask implements Runnable {
        
        private final ActionEvent m_event;
        private final PhonescoutActionBase m_aciton;
        
        private ActionTask(ActionEvent event, PhonescoutActionBase aciton) {
            m_event = event;
            m_aciton = aciton;
        }

        @Override
        public void run() {
            try {
                m_aciton.execute(m_event);
            }
            catch (Throwable e) {
                Log.error("Failed to execute action \"" + m_aciton.m_name + "\"", e);
            }
        }
    }
}
