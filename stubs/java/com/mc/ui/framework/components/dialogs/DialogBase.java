// Stand-in for the Studio framework's dialog base class.
package com.mc.ui.framework.components.dialogs;

import com.mc.studio.MainFrame;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** A dialog owned by the main frame. */
public class DialogBase extends JDialog
{
	private static final long serialVersionUID = 1L;

	public DialogBase(MainFrame owner, String title, boolean modal)
	{
		super(owner, title, modal);
	}

	/** Places the dialog in the middle of the screen (packing it first if it has no size yet). */
	public void centerInScreen()
	{
		if (getWidth() == 0 || getHeight() == 0)
			pack();
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension size = getSize();
		setLocation(screen.x + Math.max(0, (screen.width - size.width) / 2), screen.y + Math.max(0, (screen.height - size.height) / 2));
	}

	/** Shows the dialog (packing it first if it has no size yet); from another thread it is shown later on the EDT. */
	public void showDialog()
	{
		Runnable show = new Runnable()
		{
			public void run()
			{
				if (getWidth() == 0 || getHeight() == 0)
					pack();
				setVisible(true);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			show.run();
		else
			SwingUtilities.invokeLater(show);
	}
}
