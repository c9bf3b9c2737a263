// Stand-in for the Studio framework's tree item interface.
package com.mc.ui.framework.components.trees;

import javax.swing.Icon;

/** An item shown in a TreeBase: its label is toString(). */
public interface TreeObject
{
	Icon getIcon16(boolean selected, boolean expanded);

	String getTooltip();
}
