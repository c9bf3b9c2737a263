// Stand-in for the Studio host's device console panel (shown beside the phone when present).
package com.mc.device.access.views.console;

import javax.swing.JPanel;

public class DeviceConsolePanel extends JPanel {

	private static final long serialVersionUID = 1L;
}
