// Stand-in for the Studio host's per-device UI model: only the members this project calls.
package com.mc.classic.ui.deviceaccess.devicemodel.model;

import com.mc.classic.ui.components.phone.PhoneOuterPanelAdapter;
import com.mc.common.ensemble.DeviceIF;
import com.mc.device.access.models.DeviceModel;
import com.mc.studio.MainFrame;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

/**
 * Couples a device model with its phone panels (one per key) and the "DEVICEMODEL_REPAINT"
 * listeners.
 */
public class LegacyDeviceModel {

    public static final String                        PROPERTY_REPAINT = "DEVICEMODEL_REPAINT";

    private final MainFrame                           m_mainFrame;
    private final DeviceModel                         m_deviceModel;
    private final Map<String, PhoneOuterPanelAdapter> m_phonePanels = new HashMap<String, PhoneOuterPanelAdapter>();
    private final PropertyChangeSupport               m_changeSupport = new PropertyChangeSupport(this);

    public LegacyDeviceModel(MainFrame mainFrame, DeviceModel deviceModel) {
        m_mainFrame = mainFrame;
        m_deviceModel = deviceModel;
    }

    public DeviceModel getDeviceModel() {
        return m_deviceModel;
    }

    /** The phone behind the model, or null. */
    public DeviceIF getDeviceIF() {
        return m_deviceModel != null ? m_deviceModel.getDeviceIF() : null;
    }

    public PhoneOuterPanelAdapter getPhoneOuterPanel(String key) {
        return m_phonePanels.get(key);
    }

    public PhoneOuterPanelAdapter createPhoneOuterPanel(String key, boolean showButtons, boolean showConsole, boolean showStatus) {
        PhoneOuterPanelAdapter panel = new PhoneOuterPanelAdapter(this);
        m_phonePanels.put(key, panel);
        return panel;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener, String propertyName) {
        m_changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener, String propertyName) {
        m_changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /** Tells the repaint listeners that a phone panel of this model shows a new screen. */
    public void fireRepaint() {
        m_changeSupport.firePropertyChange(PROPERTY_REPAINT, null, Boolean.TRUE);
    }
}
