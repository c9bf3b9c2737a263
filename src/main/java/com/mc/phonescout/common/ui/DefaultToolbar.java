/*
 * Builds a toolbar with a save button and a cancel button, each wired to the action listener
 * passed in, over a gradient background with a one-pixel bottom border line.
 */
package com.mc.phonescout.common.ui;

import com.mc.common.resource.Messages;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.panels.GradientToolbar;

import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.MatteBorder;

public class DefaultToolbar extends GradientToolbar {
	private static final long serialVersionUID = 1L;

	protected JButton m_okButton = new JButton();
	protected JButton m_cancelButton = new JButton();

	public DefaultToolbar(ActionListener okActionListener, ActionListener cancelActionListener) {
		// Colours come from SystemColor, so the gradient and the border follow the platform's
		// control shadow colours.
		super(0, 0, SystemColor.controlShadow.brighter(), 0, 20, SystemColor.controlShadow);
		this.setBorder(new MatteBorder(0, 0, 1, 0, SystemColor.controlDkShadow));

		m_okButton.setToolTipText(Messages.MSG_COMPONENT_SAVE_CHANGES_AND_CLOSE);
		m_okButton.setOpaque(false);
		m_okButton.setText(Messages.MSG_COMPONENT_SAVE_6);
		m_okButton.setIcon(new ImageIcon(UIDefines.IMG_SAVE));
		m_okButton.addActionListener(okActionListener);

		// Escape is set as the mnemonic, which Swing triggers together with the look and feel's
		// mnemonic modifier key, not on its own.
		m_cancelButton.setMnemonic(KeyEvent.VK_ESCAPE);
		m_cancelButton.setToolTipText(Messages.MSG_COMPONENT_DISCARD_CHANGES_AND_CLOSE);
		m_cancelButton.setOpaque(false);
		m_cancelButton.setIcon(new ImageIcon(UIDefines.IMG_CANCEL));
		m_cancelButton.setText(Messages.MSG_COMPONENT_CANCEL_53);
		m_cancelButton.addActionListener(cancelActionListener);

		// Buttons appear in the order they are added: save, then a separator, then cancel.
		add(m_okButton);
		addSeparator();
		add(m_cancelButton);
	}

}
