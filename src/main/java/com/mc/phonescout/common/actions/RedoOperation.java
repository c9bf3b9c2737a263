/*
 * Redo action tied to the data manager's undo manager. It registers itself as a listener when
 * asked to. Each state change then sets whether the action is enabled, and sets its name and
 * tooltip from the next redo's presentation name.
 */
package com.mc.phonescout.common.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.common.managers.PhonescoutContext;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.controllers.UndoManager;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class RedoOperation extends PhonescoutActionBase implements UndoManager.UndoStateListener {
    
    private static final long serialVersionUID = 1L;
    
    public static final Icon s_icon16 = new ImageIcon(UIDefines.IMG_REDO_16);
    public static final Icon s_icon32 = new ImageIcon(UIDefines.IMG_REDO_32);
    
    private final UndoManager m_undoManager;

    /**
     * Plug-in the Redo to the undo manager hooks
     * 
     * @param context
     */
    public RedoOperation(PhonescoutContext context) {
        this(context, true);
    }
    
    /**
     * Plug-in the Redo to the undo manager hooks
     * 
     * @param context
     */
    public RedoOperation(PhonescoutContext context, boolean listenForEvents) {
    	
        super(context, Messages.MSG_COMPONENT_REDO_3, null);
        // Needs a non-null context, since the undo manager is read from it here.
        m_undoManager = m_context.getDataManager().getUndoManager();
        if (listenForEvents) {
            m_undoManager.addListener(this);
        }
        // Called once directly so the initial enabled state and labels are right even when the
        // action is not registered as a listener.
        undoStateChanged();
        putValue(SMALL_ICON, s_icon16);
    }

    protected void execute(ActionEvent e) throws Exception {
        // Redo runs only if something is still redoable at the moment execute runs.
        if (m_undoManager.canRedo()) {
            m_undoManager.redo();
        }
    }

    public void undoStateChanged() {
        setEnabled(m_undoManager.canRedo());
        if (isEnabled()) {
            // The presentation name is lowercased and appended to the label; e.g. "Move Node"
            // shows as the redo message followed by "move node", and the tooltip adds it in
            // parentheses.
            String lastAction = m_undoManager.getRedoPresentationName().toLowerCase();
            putValue(Action.NAME, Messages.MSG_COMPONENT_REDO_3 + " " + lastAction);
            putValue(Action.SHORT_DESCRIPTION, Messages.MSG_COMPONENT_REDO_LAST_UNDONE_ACTION + " (" + lastAction + ")");
        }
        else {
            putValue(Action.NAME, Messages.MSG_COMPONENT_REDO_3);
            putValue(Action.SHORT_DESCRIPTION, Messages.MSG_COMPONENT_REDO_LAST_UNDONE_ACTION);
        }
    }
}
