/*
 * A ValueChanger for touchscreen masks stored as a PaginatedRectangleList: its button opens a
 * TouchscreenMaskEditor sized by the menu size of the widget configuration, after checking that
 * the device is locked, the menu size is at least 1 and the menu does not scroll. An accepted page
 * list is held in m_currentRectangleList and announced to change listeners, then written through
 * the abstract setValue only by validateAndChange, which rechecks the menu size. Menu size comes
 * from the configuration: the list length, or height times width for a grid.
 */
package com.mc.phonescout.widgets.helpers.editors;

import com.mc.classic.ui.components.dialog.InputDialog;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.ui.editors.ValueChanger;
import com.mc.phonescout.widgets.WidgetConfiguration;
import com.mc.phonescout.widgets.helpers.PaginatedRectangleList;
import com.mc.phonescout.widgets.impl.GridMenuConfiguration;
import com.mc.phonescout.widgets.impl.ListMenuConfiguration;
import com.mc.phonescout.widgets.impl.TouchGridMenuConfiguration;
import com.mc.phonescout.widgets.impl.TouchListMenuConfiguration;
import com.mc.phonescout.widgets.ui.components.TouchscreenMaskEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Implements a value changer for paginated rectangles (touchscreen masks)
 *
 */
public abstract class TouchscreenMaskValueChanger implements ValueChanger {
	private final boolean m_required;
	private final DeviceIF m_deviceIF;
	private final WidgetConfiguration m_configuration;
	private final Set<ChangeListener> m_changeListeners = new HashSet<ChangeListener>();
	private final JButton m_showLinkMaskEditorButton;
	private PaginatedRectangleList m_currentRectangleList;
	
	/**
	 * The typed overloads only cast to WidgetConfiguration; getMenuSize and isScrolling accept
	 * only ListMenuConfiguration or GridMenuConfiguration instances and throw
	 * IllegalStateException for anything else.
	 */
	public TouchscreenMaskValueChanger(boolean required, DeviceIF deviceIF, TouchListMenuConfiguration configuration) {
		this(required, deviceIF, (WidgetConfiguration)configuration);
	}
	
	public TouchscreenMaskValueChanger(boolean required, DeviceIF deviceIF, TouchGridMenuConfiguration configuration) {
		this(required, deviceIF, (WidgetConfiguration)configuration);
	}

	public TouchscreenMaskValueChanger(boolean required, DeviceIF deviceIF, WidgetConfiguration widgetConfiguration) {
		m_required = required;
		m_deviceIF = deviceIF;
		m_configuration = widgetConfiguration;
		// getValue is called before subclass constructors run, so implementations can rely only on
		// state available at that point.
		m_currentRectangleList = getValue();
		
		m_showLinkMaskEditorButton = new JButton(Messages.MSG_COMPONENT_SELECT_MASK);
		m_showLinkMaskEditorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String errorMessage = null;
				// Both values are computed before any check, so an unsupported configuration type
				// throws here even when the device is not locked.
				int menuSize = getMenuSize();
				boolean isScrolling = isScrolling();
				
				// The checks run in order and the first failure wins; for example, an unlocked
				// device with menu size 0 shows only the not-locked message.
				if (!m_deviceIF.getIsLockedPrimary() && errorMessage == null) errorMessage = Messages.MSG_COMPONENT_DEVICE_IS_NOT_LOCKED;
				if (menuSize < 1 && errorMessage == null) errorMessage = Messages.MSG_COMPONENT_NO_MENU_SIZE_SPECIFIED;
				if (isScrolling && errorMessage == null) errorMessage = Messages.MSG_COMPONENT_SCROLLING_IS_NOT_SUPPORTED;
				
				if (errorMessage == null) {
					// The editor receives the menu size computed at click time, so it reflects the
					// configuration's current dimensions.
					TouchscreenMaskEditor touchscreenMaskEditor = new TouchscreenMaskEditor(m_deviceIF, menuSize, false, null, null, 0);
					// Seeded from the stored value via getValue(), not from the pending
					// m_currentRectangleList.
					touchscreenMaskEditor.setPages(getValue() != null ? getValue() : null);
					InputDialog.Result result = InputDialog.promptInput(null, Messages.MSG_COMPONENT_TOUCHSCREEN_MASK_EDITOR, touchscreenMaskEditor);
					if (result == InputDialog.Result.OK) {
						// Only OK replaces the pending page list and notifies listeners, with this
						// changer as the event source.
						m_currentRectangleList = touchscreenMaskEditor.getPages();
						for (ChangeListener listener : m_changeListeners) {
							listener.stateChanged(new ChangeEvent(TouchscreenMaskValueChanger.this));
						}
					}
				} else {
					JOptionPane.showMessageDialog(null, errorMessage, Messages.MSG_COMPONENT_ERROR_10, JOptionPane.ERROR_MESSAGE);
				}
			}
		});
	}

	@Override
	public JComponent getComponent() {
		return m_showLinkMaskEditorButton;
	}
	
	@Override
	public boolean isRequired() {
		return m_required;
	}

	@Override
	public String validateAndChange() {
		// Is something wrong?
		if (m_currentRectangleList == null) return Messages.MSG_COMPONENT_NO_VALUE_PROVIDED_2;
		// The menu size is read again at validation time rather than taken from when the pages
		// were chosen, so a configuration now giving size 0 is rejected and nothing is written.
		if (getMenuSize() < 1) return Messages.MSG_COMPONENT_NO_MENU_SIZE_SPECIFIED;
		
		// If all is well, set the value
		setValue(m_currentRectangleList);

		return null;
	}
	
	@Override
	public void addChangeListener(ChangeListener changeListener) {
		m_changeListeners.add(changeListener);
	}
	
	/**
	 * Sets the value the value changer changes
	 * @param pages value to set
	 */
	protected abstract void setValue(PaginatedRectangleList pages);
	
	/**
	 * Obtains the value changed by the value changer
	 * @return the value to change
	 */
	protected abstract PaginatedRectangleList getValue();

	/**
	 * A list menu uses getMenuLength; a grid uses height times width, so a 3 by 4 grid gives 12
	 * and a zero in either dimension gives 0, which fails the size checks.
	 */
	private int getMenuSize() {
		if (m_configuration instanceof ListMenuConfiguration) {
			return ((ListMenuConfiguration)m_configuration).getMenuLength();
		} 
		if (m_configuration instanceof GridMenuConfiguration) {
			GridMenuConfiguration cfg = ((GridMenuConfiguration)m_configuration);
			return cfg.getMenuHeight() * cfg.getMenuWidth();
		} 
		throw new IllegalStateException("Programming error: undefined configuration type: " + m_configuration.getClass().getName());
	}
	
	/**
	 * Returns false for both supported types, so with them the scrolling error is never shown.
	 */
	private boolean isScrolling() {
		if (m_configuration instanceof GridMenuConfiguration || m_configuration instanceof ListMenuConfiguration) {
			return false; // Scrolling not implemented for grids and lists
		} 
		throw new IllegalStateException("Programming error: undefined configuration type: " + m_configuration.getClass().getName());
	}
}
