/*
 * Edits a nullable Integer in a five-column integer text field. The constructor shows getValue,
 * with 0 for null. validateAndChange stores the parsed int, and listeners fire on each edit to the
 * text.
 */
package com.mc.phonescout.common.ui.editors;

import com.mc.common.resource.Messages;
import com.mc.ui.framework.components.text_inputs.IntegerTextField;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class PositiveIntegerValueChanger implements ValueChanger
{
	protected IntegerTextField m_integerField;
	protected boolean          m_required;

	public PositiveIntegerValueChanger(final boolean required)
	{
		m_required = required;
		// The boolean passed here is a setting of IntegerTextField itself.
		m_integerField = new IntegerTextField(false);
		m_integerField.setColumns(5);
		// A null value shows as 0 rather than an empty field, so saving without editing stores 0.
		m_integerField.setIntegerValue(getValue() != null ? getValue() : 0);
	}

	@Override
	public JComponent getComponent()
	{
		return m_integerField;
	}

	@Override
	public boolean isRequired()
	{
		return m_required;
	}

	@Override
	public String validateAndChange()
	{
		// Empty text is rejected whatever m_required says.
		if (m_integerField.getText() == null || m_integerField.getText().length() < 1)
		{
			return Messages.MSG_COMPONENT_NO_VALUE_PROVIDED;
		}
		else
		{
			setValue(m_integerField.intValue());
		}

		return null;
	}

	@Override
	public void addChangeListener(final ChangeListener changeListener)
	{
		// Every insert, removal or attribute change in the document notifies the listener.
		m_integerField.getDocument().addDocumentListener(new DocumentListener()
		{

			@Override
			public void changedUpdate(final DocumentEvent e)
			{
				changeListener.stateChanged(new ChangeEvent(m_integerField));

			}

			@Override
			public void insertUpdate(final DocumentEvent e)
			{
				changeListener.stateChanged(new ChangeEvent(m_integerField));

			}

			@Override
			public void removeUpdate(final DocumentEvent e)
			{
				changeListener.stateChanged(new ChangeEvent(m_integerField));

			}
		});

	}

	protected abstract void setValue(Integer value);

	protected abstract Integer getValue();
}
