// Stand-in for the Studio framework's flat (borderless until hovered) button.
package com.mc.ui.framework.components.buttons;

import javax.swing.JButton;

/** A button without border or background; the rollover shows its border. */
public class FlatButton extends JButton
{
	private static final long serialVersionUID = 1L;

	public FlatButton()
	{
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
		setRolloverEnabled(true);
		getModel().addChangeListener(e -> setBorderPainted(getModel().isRollover() && isEnabled()));
	}
}
