// Stand-in for the Studio host's common dialogs: error and warning message boxes over the main frame.
package com.mc.studio;

import java.awt.Component;

import javax.swing.JOptionPane;

public class DialogCommon
{
    private final Component m_owner;

    DialogCommon(Component owner)
    {
        m_owner = owner;
    }

    public void errorMessage(String title, String message)
    {
        JOptionPane.showMessageDialog(m_owner, message, title, JOptionPane.ERROR_MESSAGE);
    }

    public void warningMessage(String title, String message)
    {
        JOptionPane.showMessageDialog(m_owner, message, title, JOptionPane.WARNING_MESSAGE);
    }
}
