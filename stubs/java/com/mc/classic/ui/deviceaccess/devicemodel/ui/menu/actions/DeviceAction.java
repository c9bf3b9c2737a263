// Stand-in for the Studio host's device menu action: only the members this project calls.
package com.mc.classic.ui.deviceaccess.devicemodel.ui.menu.actions;

import com.mc.classic.ui.deviceaccess.devicemodel.model.LegacyDeviceModel;
import com.mc.common.ensemble.DeviceIF;
import com.mc.studio.MainFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action on the phone of a device model.
 */
public abstract class DeviceAction
    extends AbstractAction {

    private static final long   serialVersionUID = 1L;

    protected LegacyDeviceModel m_deviceModel;

    protected DeviceAction(MainFrame mainFrame, String name) {
        super(name);
    }

    public void setDeviceModel(LegacyDeviceModel deviceModel) {
        m_deviceModel = deviceModel;
    }

    public void actionPerformed(ActionEvent e) {
        DeviceIF deviceIF = m_deviceModel != null ? m_deviceModel.getDeviceIF() : null;
        if (deviceIF != null) {
            execute(deviceIF);
        }
    }

    protected abstract void execute(DeviceIF deviceIF);
}
