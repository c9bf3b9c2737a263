package com.mc.phonescout.common.ui.editors;

import com.mc.common.resource.Messages;
import com.mc.ui.framework.components.text_inputs.DoubleTextField;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Edits a nullable Double in a five-column numeric text field. The constructor shows the current
 * value from getValue, or an empty field for null. validateAndChange stores the parsed number, and
 * change listeners fire on every edit to the text.
 */
public abstract class DoubleValueChanger implements ValueChanger
{
	protected DoubleTextField m_doubleTextField;
	protected boolean         m_required;

	public DoubleValueChanger(boolean required)
	{
		m_required = required;
		m_doubleTextField = new DoubleTextField();
		m_doubleTextField.setColumns(5);
		Double value = getValue();
		// String.valueOf produces the same decimal text the field parses back, for example 2.5
		// shows as "2.5".
		m_doubleTextField.setText(value == null ? "" : String.valueOf(value));
	}

	@Override
	public JComponent getComponent()
	{
		return m_doubleTextField;
	}

	@Override
	public boolean isRequired()
	{
		return m_required;
	}

	@Override
	public String validateAndChange()
	{
		// Empty text is rejected even when m_required is false, so an optional double cannot be
		// cleared back to null here.
		if (m_doubleTextField.getText() == null || m_doubleTextField.getText().length() < 1)
		{
			return Messages.MSG_COMPONENT_NO_VALUE_PROVIDED;
		}
		else
		{
			// The number comes from doubleValue on the field, so parsing follows that component's
			// own rules.
			setValue(m_doubleTextField.doubleValue());
		}

		return null;
	}

	@Override
	public void addChangeListener(final ChangeListener changeListener)
	{
		// All three document callbacks notify, so each typed or deleted character counts as a
		// change.
		m_doubleTextField.getDocument().addDocumentListener(new DocumentListener()
		{

			@Override
			public void changedUpdate(final DocumentEvent e)
			{
				changeListener.stateChanged(new ChangeEvent(m_doubleTextField));

			}

			@Override
			public void insertUpdate(final DocumentEvent e)
			{
				changeListener.stateChanged(new ChangeEvent(m_doubleTextField));

			}

			@Override
			public void removeUpdate(final DocumentEvent e)
			{
				changeListener.stateChanged(new ChangeEvent(m_doubleTextField));

			}
		});
	}

	protected abstract void setValue(Double value);

	protected abstract Double getValue();
}
