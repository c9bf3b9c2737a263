// Stand-in for the Studio host's "Open Flip" device action: only the members this project calls.
package com.mc.classic.ui.deviceaccess.devicemodel.ui.menu.actions;

import com.mc.common.ensemble.DeviceIF;
import com.mc.studio.MainFrame;

/**
 * Opens the phone's flip: sends the "FlipOpen" key through the phone's key manager.
 */
public class ActionHWDisableFlipClosed
    extends DeviceAction {

    private static final long serialVersionUID = 1L;

    public ActionHWDisableFlipClosed(MainFrame mainFrame) {
        super(mainFrame, "Open Flip");
    }

    protected void execute(DeviceIF deviceIF) {
        if (deviceIF.getKeyManager() != null) {
            deviceIF.getKeyManager().sendFastKey("FlipOpen");
        }
    }
}
