// Stand-in for the Studio host's phone panel: only the members this project calls.
package com.mc.classic.ui.components.phone;

import javax.swing.JPanel;

/**
 * Base of the host's phone panels.
 */
public class PhoneOuterPanel
    extends JPanel {

    private static final long serialVersionUID = 1L;
}
