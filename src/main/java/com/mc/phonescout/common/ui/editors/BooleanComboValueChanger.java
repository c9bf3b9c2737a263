/*
 * Edits a true/false setting through a combo box holding the two localized strings for true and
 * false; the parent class sorts them and selects the current value. valueOf turns a boolean into
 * the matching entry.
 */
package com.mc.phonescout.common.ui.editors;

import com.mc.common.resource.Messages;

import java.util.Arrays;
import java.util.Vector;

public abstract class BooleanComboValueChanger extends MultipleSelectValueChanger
{
	public static final String	s_true			= Messages.MSG_COMPONENT_TRUE_3;
	public static final String	s_false			= Messages.MSG_COMPONENT_FALSE_3;

	private static final Vector<String>	s_values		= new Vector<String>(Arrays.asList(new String[] { s_true, s_false }));

	public BooleanComboValueChanger(final boolean required)
	{
		// Autocompletion is off, since there are only two fixed entries.
		super(required, s_values, false);
	}

	public static String valueOf(final boolean value)
	{
		return value ? s_true : s_false;
	};
}
