/*
 * A ValueChanger whose component is a button that opens a MaskEditor in a dialog; a mask accepted
 * there is held as pending in m_mask and change listeners are told about it. The mask is written
 * through the abstract setValue only when validateAndChange is called, and subclasses decide where
 * the mask is read from and stored via getValue and setValue.
 */
package com.mc.phonescout.widgets.helpers.editors;

import com.mc.classic.ui.components.dialog.InputDialog;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.ui.editors.ValueChanger;
import com.mc.phonescout.widgets.helpers.Mask;
import com.mc.phonescout.widgets.ui.components.MaskEditor;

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
 * Implements a value changer for display masks (raw masks)
 *
 */
public abstract class MaskValueChanger implements ValueChanger {
	private final boolean m_required;
	private final DeviceIF m_deviceIF;
	/**
	 * A HashSet, so adding an equal listener twice registers it once and notification order is
	 * unspecified.
	 */
	private final Set<ChangeListener> m_changeListeners = new HashSet<ChangeListener>();
	private final JButton m_showLinkMaskEditorButton;
	private Mask m_mask;
	
	public MaskValueChanger(boolean required, DeviceIF deviceIF) {
		m_required = required;
		m_deviceIF = deviceIF;
		// getValue runs inside this constructor, before any subclass constructor body, so
		// implementations can rely only on state available at that point.
		m_mask = getValue();
		
		m_showLinkMaskEditorButton = new JButton(Messages.MSG_COMPONENT_SELECT_MASK);
		m_showLinkMaskEditorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String errorMessage = null;
				// Editing is refused unless the device reports getIsLockedPrimary as true; an
				// error dialog is shown instead.
				if (!m_deviceIF.getIsLockedPrimary() && errorMessage == null) errorMessage = Messages.MSG_COMPONENT_DEVICE_IS_NOT_LOCKED;
				
				if (errorMessage == null) {
					MaskEditor maskEditor = new MaskEditor(m_deviceIF);
					// The editor is seeded from getValue(), the stored value, rather than from the
					// pending m_mask.
					maskEditor.setMask(getValue() != null ? getValue() : null);
					InputDialog.Result result = InputDialog.promptInput(null, Messages.MSG_COMPONENT_MASK_EDITOR, maskEditor);
					if (result == InputDialog.Result.OK) {
						// Only OK replaces the pending mask; each listener then gets an event
						// whose source is this changer.
						m_mask = maskEditor.getMask();
						for (ChangeListener listener : m_changeListeners) {
							listener.stateChanged(new ChangeEvent(MaskValueChanger.this));
						}
					}
				} else {
					JOptionPane.showMessageDialog(null, errorMessage, Messages.MSG_COMPONENT_ERROR_10, JOptionPane.ERROR_MESSAGE);
				}
			}
		});
	}
	
	public JComponent getComponent() {
		return m_showLinkMaskEditorButton;
	}
	
	public boolean isRequired() {
		return m_required;
	}
	
	/**
	 * Returns null on success or an error message; with no pending mask nothing is written.
	 */
	public String validateAndChange() {
		// Is something wrong?
		if (m_mask == null) return Messages.MSG_COMPONENT_NO_VALUE_PROVIDED_2;
		
		// If all is well, set the value
		setValue(m_mask);

		return null;
	}
	
	@Override
	public void addChangeListener(ChangeListener changeListener) {
		m_changeListeners.add(changeListener);
	}

	/**
	 * Sets the value the value changer changes
	 * @param mask value to set
	 */
	protected abstract void setValue(Mask mask);
	
	/**
	 * Obtains the value changed by the value changer
	 * @return the value to change
	 */
	protected abstract Mask getValue();
	
}
