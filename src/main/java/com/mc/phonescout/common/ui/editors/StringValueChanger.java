/*
 * Edits a free-text String in a fifteen-column text field, shown with the current getValue.
 * validateAndChange enforces non-empty text only when the field is required, then stores the text.
 * Listeners are told on Enter and whenever focus enters or leaves the field, not on each
 * keystroke.
 */
package com.mc.phonescout.common.ui.editors;

import com.mc.common.resource.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class StringValueChanger implements ValueChanger
{
	protected JTextField m_textField;
	protected boolean    m_required;

	public StringValueChanger(final boolean required)
	{
		m_required = required;
		m_textField = new JTextField();
		m_textField.setColumns(15);
		m_textField.setText(getValue());
	}

	@Override
	public boolean isRequired()
	{
		return m_required;
	}

	@Override
	public JComponent getComponent()
	{
		return m_textField;
	}

	@Override
	public String validateAndChange()
	{
		final String value = m_textField.getText();
		// When the field is optional, empty text is accepted and stored as the empty string.
		if (m_required && (value == null || value.length() < 1))
		{
			return Messages.MSG_COMPONENT_NO_VALUE_PROVIDED;
		}
		setValue(value);

		return null;
	}

	@Override
	public void addChangeListener(final ChangeListener changeListener)
	{
		// The action event fires when the user presses Enter in the field.
		m_textField.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				changeListener.stateChanged(new ChangeEvent(m_textField));
			}
		});

		// Both gaining and losing focus notify, so listeners see a change each time the user tabs
		// through, even with no edit.
		m_textField.addFocusListener(new FocusListener()
		{
			@Override
			public void focusLost(final FocusEvent e)
			{
				changeListener.stateChanged(new ChangeEvent(m_textField));
			}

			@Override
			public void focusGained(final FocusEvent e)
			{
				changeListener.stateChanged(new ChangeEvent(m_textField));
			}
		});

	}

	protected abstract void setValue(String value);

	protected abstract String getValue();
}
