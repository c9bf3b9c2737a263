/*
 * Menu action that empties the clipboard belonging to one device, unlocking its nodes and
 * notifying the clipboard's listeners.
 */
package com.mc.phonescout.common.actions;

import com.mc.common.resource.Messages;
import com.mc.obmodel.Device;
import com.mc.phonescout.common.PhonescoutClipboard;
import com.mc.phonescout.common.managers.PhonescoutContext;

import java.awt.event.ActionEvent;

public class ClearClipboard extends PhonescoutActionBase {
    
    private static final long serialVersionUID = 1L;
    
    protected final PhonescoutClipboard m_clipboard;

    public ClearClipboard(PhonescoutContext context, Device device) {
        super(context, Messages.MSG_COMPONENT_CLEAR_CLIPBOARD, null);
        // The device's clipboard is looked up once here, so every later run acts on that same
        // instance.
        m_clipboard = PhonescoutClipboard.getInstance(device);
    }

    @Override
    protected void execute(ActionEvent e) throws Exception {
        m_clipboard.clearClipboard();
    }
}
