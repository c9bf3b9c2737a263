/*
 * Edits a nullable Boolean through a centred checkbox. The constructor reads getValue once to set
 * the tick, and validateAndChange writes the tick back through setValue. Subclasses supply the
 * getter, the setter and getFieldName.
 */
package com.mc.phonescout.common.ui.editors;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class BooleanValueChanger implements ValueChanger
{
	protected JCheckBox	m_checkbox;
	protected boolean	m_required;

	public BooleanValueChanger(final boolean required)
	{
		m_required = required;

		m_checkbox = new JCheckBox();
		// A null current value shows as unticked, so the field reads false until the user changes
		// it.
		m_checkbox.setSelected(getValue() != null ? getValue() : false);
		m_checkbox.setAlignmentY(Component.CENTER_ALIGNMENT);
		m_checkbox.setAlignmentX(Component.CENTER_ALIGNMENT);
	}

	@Override
	public JComponent getComponent()
	{
		return m_checkbox;
	}

	@Override
	public boolean isRequired()
	{
		return m_required;
	}

	@Override
	public String validateAndChange()
	{
		// Always succeeds: a checkbox is always either ticked or not, so a required field is never
		// left empty.
		setValue(m_checkbox.isSelected());
		return null;
	}

	@Override
	public void addChangeListener(final ChangeListener changeListener)
	{
		// Only user clicks raise action events, so setting the tick from code does not notify the
		// listener.
		m_checkbox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				changeListener.stateChanged(new ChangeEvent(m_checkbox));
			}
		});
	}

	protected abstract void setValue(Boolean value);

	protected abstract Boolean getValue();
}
