/*
 * Edits a String chosen from a fixed list of options in a combo box, with optional autocompletion.
 * The options come either as a Vector or as a comma-separated string. The constructor adds the
 * current value if it is not already listed, sorts the list and selects that value.
 * validateAndChange checks the selection and writes it back through setValue.
 */
package com.mc.phonescout.common.ui.editors;

import com.mc.common.resource.Messages;
import com.mc.ui.framework.utils.AutoCompletion;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class MultipleSelectValueChanger implements ValueChanger
{
	protected JComboBox m_valuesCombobox;
	protected boolean   m_required;
	protected final Vector<String> m_values;

	/**
	 * The options come from splitting valuesString on commas; see splitValues.
	 */
	public MultipleSelectValueChanger(final boolean required, final String valuesString)
	{
		this(required, splitValues(valuesString));
	}

	public MultipleSelectValueChanger(final boolean required, final Vector<String> values)
	{
		this(required, values, false);
	}

	public MultipleSelectValueChanger(final boolean required, final Vector<String> values, final boolean autocompelete)
	{
		m_required = required;
		// The vector is kept and changed in place, by the append and the sort below, so the
		// caller's vector is reordered too.
		m_values = values;
		final String selected = getValue();
		// A current value missing from the list is added so it can still be shown and selected. A
		// null value is not added.
		if (!m_values.contains(selected) && selected != null)
		{
			m_values.add(selected);
		}
		Collections.sort(values);
		// The combo is built directly on the same vector that m_values holds.
		m_valuesCombobox = new JComboBox(values);
		m_valuesCombobox.setPreferredSize(new Dimension(175, 20));
		m_valuesCombobox.setSelectedItem(selected);
		if (autocompelete)
		{
			AutoCompletion.enable(m_valuesCombobox);
		}
	}

	@Override
	public JComponent getComponent()
	{
		return m_valuesCombobox;
	}

	@Override
	public boolean isRequired()
	{
		return m_required;
	}

	@Override
	public String validateAndChange()
	{
		// A negative index means nothing is selected.
		if (m_valuesCombobox.getSelectedIndex() < 0)
		{
			return Messages.MSG_COMPONENT_NO_VALUE_PROVIDED;
		}
		else if (((String) m_valuesCombobox.getSelectedItem()).length() < 1 && m_required)
		{
			return Messages.MSG_COMPONENT_NO_VALUE_PROVIDED;
		}
		final String selectedItem = (String) m_valuesCombobox.getSelectedItem();
		// A selected item not yet in the list is appended to the combo so it stays available.
		if (!m_values.contains(selectedItem))
		{
			m_valuesCombobox.addItem(selectedItem);
		}
		setValue(selectedItem);

		return null;
	}

	@Override
	public void addChangeListener(final ChangeListener changeListener)
	{

		m_valuesCombobox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				changeListener.stateChanged(new ChangeEvent(m_valuesCombobox));
			}
		});

	}

	protected abstract void setValue(String value);

	protected abstract String getValue();

	/**
	 * A null string, or one shorter than two characters, gives an empty list. Otherwise the string
	 * is split on commas with no trimming, so "a, b" gives "a" and " b".
	 */
	private static Vector<String> splitValues(final String valuesString)
	{
		if (valuesString == null || valuesString.length() < 2)
		{
			return new Vector<String>();
		}
		final String[] values = valuesString.split(",");
		return new Vector<String>(Arrays.asList(values));
	}
}
