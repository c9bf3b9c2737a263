// Stand-in for the Studio host's classic UI services: only the members this project calls.
package com.mc.classic.ui;

import com.mc.classic.ui.deviceaccess.devicemodel.model.LegacyDeviceModel;
import com.mc.classic.ui.deviceaccess.devicemodel.ui.menu.actions.ActionHWDisableFlipClosed;
import com.mc.classic.ui.deviceaccess.devicemodel.ui.menu.actions.ActionHWEnableFlipClosed;
import com.mc.classic.ui.deviceaccess.devicemodel.ui.menu.actions.DeviceAction;
import com.mc.common.ensemble.DeviceIF;
import com.mc.device.access.DeviceAccessContext;
import com.mc.device.access.controllers.DeviceController;
import com.mc.device.access.models.DeviceModel;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JPopupMenu;

/**
 * Singleton access to the device models of the phones and their context menu.
 */
public class ClassicUICommons {

    private static final ClassicUICommons s_instance = new ClassicUICommons();

    private final GlobalDeviceModelSupport m_deviceModelSupport = new GlobalDeviceModelSupport();

    private ClassicUICommons() {
    }

    public static ClassicUICommons getInstance() {
        return s_instance;
    }

    public GlobalDeviceModelSupport getGlobalDeviceModelSupport() {
        return m_deviceModelSupport;
    }

    /**
     * One LegacyDeviceModel per phone, found by the phone's device ID among the device context's
     * controllers.
     */
    public static class GlobalDeviceModelSupport {

        private final Map<Integer, LegacyDeviceModel> m_models = new HashMap<Integer, LegacyDeviceModel>();
        private final DeviceModelPopup                m_popup = new DeviceModelPopup();

        /** The model of the phone with this device ID (the same one while the phone is), or null. */
        public synchronized LegacyDeviceModel getDeviceModel(int deviceID) {
            DeviceAccessContext context = DeviceAccessContext.getDefaultContext();
            for (DeviceController controller : context.getDevices()) {
                DeviceModel model = controller.getModel();
                if (model != null && model.getDeviceIF() != null && model.getDeviceIF().getDeviceID() == deviceID) {
                    LegacyDeviceModel result = m_models.get(deviceID);
                    if (result == null || result.getDeviceModel() != model) {
                        result = new LegacyDeviceModel(context.getMainFrame(), model);
                        m_models.put(deviceID, result);
                    }
                    return result;
                }
            }
            return null;
        }

        public DeviceModelPopup getDeviceModelPopup() {
            return m_popup;
        }
    }

    /**
     * Builds the phone commands of a device model as a popup menu.
     */
    public static class DeviceModelPopup {

        /** Items for the model's phone (flip open or closed); empty when the model has no phone. */
        public JPopupMenu configurePopup(LegacyDeviceModel deviceModel) {
            JPopupMenu menu = new JPopupMenu();
            DeviceIF deviceIF = deviceModel != null ? deviceModel.getDeviceIF() : null;
            if (deviceIF != null) {
                DeviceAction action = deviceIF.getFlipClosed() ? new ActionHWDisableFlipClosed(null) : new ActionHWEnableFlipClosed(null);
                action.setDeviceModel(deviceModel);
                menu.add(action);
            }
            return menu;
        }
    }
}
