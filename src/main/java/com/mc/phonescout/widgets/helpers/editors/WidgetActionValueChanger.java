/*
 * Wraps an editor for a single widget action as a required or optional form field. The editor is
 * seeded from getValue during construction, and its own action events are forwarded to every
 * registered change listener with the editor as the event source. validateAndChange returns the
 * editor's validation message if it has one, a no-value message if no action was built, and
 * otherwise stores the action through setValue and returns null.
 */
package com.mc.phonescout.widgets.helpers.editors;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.ui.editors.ValueChanger;
import com.mc.phonescout.widgets.helpers.WidgetAction;
import com.mc.phonescout.widgets.ui.components.WidgetActionEditor;
import com.mc.studio.MainFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class WidgetActionValueChanger implements ValueChanger {

	private final boolean m_required;
	private final Set<ChangeListener> m_changeListeners = new HashSet<ChangeListener>();
	private final WidgetActionEditor m_widgetActionEditor;

	public WidgetActionValueChanger(boolean required, MainFrame mainFrame, DeviceIF deviceIF) {
		m_required = required;

		// getValue runs inside this constructor, so a subclass override cannot rely on fields its
		// own constructor sets.
		m_widgetActionEditor = new WidgetActionEditor(mainFrame, deviceIF, getValue(), new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				for (ChangeListener listener : m_changeListeners) {
					listener.stateChanged(new ChangeEvent(m_widgetActionEditor));
				}
			}
		});
	}

	@Override
	public JComponent getComponent() {
		return m_widgetActionEditor;
	}

	@Override
	public boolean isRequired() {
		return m_required;
	}

	@Override
	public String validateAndChange() {
		String validationResult = m_widgetActionEditor.getValidationMessage();

		if (validationResult == null) {
			final WidgetAction widgetAction = m_widgetActionEditor.getWidgetAction();
			// Passing validation is not enough on its own; an empty editor still counts as a
			// missing value.
			if (widgetAction == null) {
				return Messages.MSG_COMPONENT_NO_VALUE_PROVIDED_2;
			}
			setValue(widgetAction);

			return null;
		}

		return validationResult;
	}

	@Override
	public void addChangeListener(ChangeListener changeListener) {
		m_changeListeners.add(changeListener);
	}

	protected abstract void setValue(WidgetAction newValue);

	protected abstract WidgetAction getValue();
}
