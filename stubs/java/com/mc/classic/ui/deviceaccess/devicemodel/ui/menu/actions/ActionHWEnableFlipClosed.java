// Stand-in for the Studio host's "Close Flip" device action: only the members this project calls.
package com.mc.classic.ui.deviceaccess.devicemodel.ui.menu.actions;

import com.mc.common.ensemble.DeviceIF;
import com.mc.studio.MainFrame;

/**
 * Closes the phone's flip: sends the "FlipClosed" key through the phone's key manager.
 */
public class ActionHWEnableFlipClosed
    extends DeviceAction {

    private static final long serialVersionUID = 1L;

    public ActionHWEnableFlipClosed(MainFrame mainFrame) {
        super(mainFrame, "Close Flip");
    }

    protected void execute(DeviceIF deviceIF) {
        if (deviceIF.getKeyManager() != null) {
            deviceIF.getKeyManager().sendFastKey("FlipClosed");
        }
    }
}
