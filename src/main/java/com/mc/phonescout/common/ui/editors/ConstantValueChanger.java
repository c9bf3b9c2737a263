/*
 * Shows a fixed text value in a read-only, borderless, transparent text field that looks like a
 * label. It has no editing path: validation always succeeds, listeners are ignored and setValue
 * does nothing.
 */
package com.mc.phonescout.common.ui.editors;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;

public class ConstantValueChanger implements ValueChanger
{
	protected JTextField		m_textField;
	protected final String		m_fieldName;
	protected final String		m_value;

	public ConstantValueChanger(final String fieldName, final String value)
	{
		m_fieldName = fieldName;
		m_value = value;
		m_textField = new JTextField();
		m_textField.setColumns(15);
		m_textField.setText(m_value);
		m_textField.setEditable(false);
		m_textField.setBorder(null);
		m_textField.setOpaque(false);
	}

	@Override
	public boolean isRequired()
	{
		// Never required, because the user cannot change the value.
		return false;
	}

	@Override
	public JComponent getComponent()
	{
		return m_textField;
	}

	@Override
	public String validateAndChange()
	{
		// Returns null, the success result, since there is nothing to check or store.
		return null;
	}

	@Override
	public void addChangeListener(final ChangeListener changeListener)
	{
	}

	protected void setValue(final String newValue)
	{
	}

	@Override
	public String getFieldName()
	{
		return m_fieldName;
	}
}
