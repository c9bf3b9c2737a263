/*
 * Edits a menu's list of widget actions through a button that opens a modal-style input dialog.
 * Pressing the button first checks that the configuration yields at least one menu slot, then
 * builds one dialog whose OK handler validates the editor, keeps the result as the pending value
 * and notifies change listeners. validateAndChange later checks that pending value against the
 * slot count and only then writes it back through the subclass's setValue. getValue is called from
 * the constructor, so an override must not depend on state set in the subclass's own constructor.
 */
package com.mc.phonescout.widgets.helpers.editors;

import com.mc.classic.ui.components.dialog.InputDialog;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.ui.editors.ValueChanger;
import com.mc.phonescout.widgets.WidgetConfiguration;
import com.mc.phonescout.widgets.helpers.WidgetActionList;
import com.mc.phonescout.widgets.impl.GridMenuConfiguration;
import com.mc.phonescout.widgets.impl.ListMenuConfiguration;
import com.mc.phonescout.widgets.ui.components.WidgetActionListEditor;
import com.mc.studio.MainFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class WidgetActionListValueChanger implements ValueChanger {

	private final boolean m_required;
	private final MainFrame m_mainFrame;
	private final DeviceIF m_deviceIF;
	private final WidgetConfiguration m_configuration;
	private final Set<ChangeListener> m_changeListeners = new HashSet<ChangeListener>();

	private WidgetActionList m_currentValue;
	private final JButton m_showEditorButton;
	/**
	 * The open dialog, or null when none is shown; while non-null, further button presses only
	 * refocus it instead of building a second editor.
	 */
	private InputDialog m_currentDialog = null;

	protected WidgetActionListValueChanger(boolean required, MainFrame mainFrame, DeviceIF deviceIF, WidgetConfiguration configuration) {
		m_required = required;
		m_mainFrame = mainFrame;
		m_deviceIF = deviceIF;
		m_configuration = configuration;
		// Seeds the pending value from the subclass so the editor and validateAndChange start from
		// the stored list.
		m_currentValue = getValue();

		m_showEditorButton = new JButton(Messages.MSG_COMPONENT_EDIT_ACTION_LIST);
		m_showEditorButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String errorMessage = null;
				final int listSize = getListSize();
				// A menu with no slots is rejected before any dialog opens, for example a grid of
				// height 0 and width 3 gives 0.
				if (listSize < 1 && errorMessage == null) {
					errorMessage = Messages.MSG_COMPONENT_NO_LIST_SIZE_SPECIFIED;
				}

				if (errorMessage == null) {
					if (m_currentDialog == null) {
						// The editor starts from the pending value, not the stored one, so edits
						// accepted earlier but not yet applied reappear.
						final WidgetActionListEditor widgetActionListEditor = new WidgetActionListEditor(m_mainFrame, m_deviceIF, m_currentValue, listSize);
						m_currentDialog = InputDialog.createInputDialog(m_mainFrame, Messages.MSG_COMPONENT_WIDGET_ACTION_EDITOR, widgetActionListEditor);
						m_currentDialog.addOkListener(new ActionListener() {

							@Override
							public void actionPerformed(ActionEvent e) {
								String validationMessage = widgetActionListEditor.getValidationMessage();
								// On a validation message the dialog stays open and only an error
								// box is shown, so the user can correct the list.
								if (validationMessage == null) {
									m_currentValue = widgetActionListEditor.getWidgetActionList();
									for (ChangeListener listener : m_changeListeners) {
										listener.stateChanged(new ChangeEvent(WidgetActionListValueChanger.this));
									}

									if (m_currentDialog != null) {
										m_currentDialog.hideDialog();
										// Clearing the field lets the next button press build a
										// fresh editor from the latest pending value.
										m_currentDialog = null;
									}
								} else {
									JOptionPane.showMessageDialog(null, validationMessage, Messages.MSG_COMPONENT_ERROR_10, JOptionPane.ERROR_MESSAGE);
								}
							}
						});
						m_currentDialog.addCancelListener(new ActionListener() {

							@Override
							public void actionPerformed(ActionEvent e) {
								if (m_currentDialog != null) {
									m_currentDialog.hideDialog();
									m_currentDialog = null;
								}
							}
						});
						m_currentDialog.showDialog(false);
					}
					m_currentDialog.requestFocus();
				} else {
					JOptionPane.showMessageDialog(null, errorMessage, Messages.MSG_COMPONENT_ERROR_10, JOptionPane.ERROR_MESSAGE);
				}
			}
		});
	}

	@Override
	public JComponent getComponent() {
		return m_showEditorButton;
	}

	@Override
	public boolean isRequired() {
		return m_required;
	}

	@Override
	public String validateAndChange() {
		if (m_currentValue == null) {
			return Messages.MSG_COMPONENT_NO_VALUE_PROVIDED_2;
		} else {
			if (m_currentValue.getWidgetActionCount() < 1) {
				return Messages.MSG_COMPONENT_NO_VALUE_PROVIDED_2;
			} else if (m_currentValue.getWidgetActionCount() < getListSize() && !m_currentValue.isSameForAll()) {
				return Messages.MSG_COMPONENT_NOT_ALL_OF_THE_MENU_ITEMS_ARE_ASSIGNED_TOUCHSCREEN_MASK;
			}
		}
		// The configuration is written only after every check passes, so a failed check leaves the
		// stored value unchanged.
		setValue(m_currentValue);

		return null;
	}

	@Override
	public void addChangeListener(ChangeListener changeListener) {
		m_changeListeners.add(changeListener);
	}

	protected abstract void setValue(WidgetActionList newValue);

	protected abstract WidgetActionList getValue();

	/**
	 * List menus use the menu length and grid menus multiply height by width, for example 3 rows
	 * by 4 columns gives 12 slots; any other configuration type throws.
	 */
	private int getListSize() {
		if (m_configuration instanceof ListMenuConfiguration) {
			return ((ListMenuConfiguration)m_configuration).getMenuLength();
		} else if (m_configuration instanceof GridMenuConfiguration) {
			final GridMenuConfiguration gridMenuConfiguration = (GridMenuConfiguration)m_configuration;
			return gridMenuConfiguration.getMenuHeight() * gridMenuConfiguration.getMenuWidth();
		} else {
			throw new IllegalStateException("Programming error: undefined configuration type: " + m_configuration.getClass().getName());
		}
	}
}
