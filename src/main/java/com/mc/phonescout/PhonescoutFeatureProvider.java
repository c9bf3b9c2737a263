/*
 * Feature provider that plugs the PhoneScout editor into the sidebar. createEditor builds a new
 * PhoneScoutEditor on each call, and that editor loads its content when first shown. initialize
 * creates an anonymous JGo document listener with an empty handler and calls it once with null;
 * uninitialize does nothing.
 */
package com.mc.phonescout;

import com.mc.studio.MainFrame;
import com.mc.studio.features.manager.FeatureException;
import com.mc.studio.features.manager.FeatureProvider;
import com.mc.studio.views.sidebar.panels.PanelEditor;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.studio.views.sidebar.panels.PanelSelect;
import com.nwoods.jgo.JGoDocumentEvent;
import com.nwoods.jgo.JGoDocumentListener;

public class PhonescoutFeatureProvider implements FeatureProvider {

    @Override
    public PanelEditor createEditor(PanelParent parent, PanelSelect parentSelect) throws FeatureException {
        return new PhoneScoutEditor(parent, parentSelect);
    }

    @Override
    public void initialize(MainFrame mainFrame) throws FeatureException {
        new JGoDocumentListener() {

            @Override
            public void documentChanged(JGoDocumentEvent e) {
            }

        }.documentChanged(null);
    }

    @Override
    public void uninitialize() {
    }

}
