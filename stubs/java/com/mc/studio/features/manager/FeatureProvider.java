// Stand-in for the Studio host's feature interface: the class a feature exposes to the host.
package com.mc.studio.features.manager;

import com.mc.studio.MainFrame;
import com.mc.studio.views.sidebar.panels.PanelEditor;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.studio.views.sidebar.panels.PanelSelect;

public interface FeatureProvider
{
    /** Called once, before any editor is created. */
    void initialize(MainFrame mainFrame) throws FeatureException;

    /** Builds the feature's editor under the given host panel. */
    PanelEditor createEditor(PanelParent parent, PanelSelect parentSelect) throws FeatureException;

    /** Called once when the host closes. */
    void uninitialize();
}
