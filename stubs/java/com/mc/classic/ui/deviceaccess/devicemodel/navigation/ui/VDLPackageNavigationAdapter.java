// Stand-in for the Studio host's default package navigation panel: only the members this project calls.
package com.mc.classic.ui.deviceaccess.devicemodel.navigation.ui;

/**
 * The navigation panel as the editors embed it.
 */
public class VDLPackageNavigationAdapter
    extends VDLPackageNavigation {

    private static final long serialVersionUID = 1L;
}
