// Stand-in for the Studio host's editor base class: the panel a feature hands to the host.
package com.mc.studio.views.sidebar.panels;

import javax.swing.Action;

/**
 * The host shows an editor in its window, puts its actions in a menu and calls loadConfig before
 * showing it and unloadConfig when the window closes.
 */
public abstract class PanelEditor extends PanelParent
{
    private static final long serialVersionUID = 1L;

    public PanelEditor(PanelParent parent, PanelSelect parentSelect, String stateID)
    {
        super(parent, parentSelect, stateID);
    }

    public abstract void loadConfig();

    public abstract void unloadConfig();

    /** Title the host gives the editor's window. */
    public abstract String getButtonText();

    /** Name of the host menu holding the editor's actions. */
    public abstract String getMenuText();

    public abstract Action[] getChildActions();

    public abstract Action getWelcomeAction();
}
