// Stand-in for the Studio framework's combo box auto-completion.
package com.mc.ui.framework.utils;

import javax.swing.JComboBox;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

public class AutoCompletion
{
	/**
	 * Typing in the combo box completes to the first matching item. A combo box that was not
	 * editable still only takes its items.
	 */
	public static void enable(JComboBox comboBox)
	{
		AutoCompleteDecorator.decorate(comboBox);
	}
}
