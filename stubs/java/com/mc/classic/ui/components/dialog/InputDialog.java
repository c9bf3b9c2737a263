// Stand-in for the Studio host's input dialog: only the members this project calls.
package com.mc.classic.ui.components.dialog;

import com.mc.studio.MainFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A dialog around a content component with OK and Cancel. Without listeners, OK and Cancel
 * close it with that result; with listeners, the listeners decide when to hide it.
 */
public class InputDialog
    extends JDialog {

    private static final long serialVersionUID = 1L;

    /** How the user left the dialog. */
    public enum Result {
        OK, CANCEL
    }

    private final List<ActionListener> m_okListeners = new ArrayList<ActionListener>();
    private final List<ActionListener> m_cancelListeners = new ArrayList<ActionListener>();
    private final JButton              m_okButton = new JButton("OK");
    private Result                     m_result = Result.CANCEL;

    private InputDialog(Component parent, String title, Component content) {
        super(ownerOf(parent), title);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JButton cancelButton = new JButton("Cancel");
        m_okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                finish(Result.OK, m_okListeners, e);
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                finish(Result.CANCEL, m_cancelListeners, e);
            }
        });
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                finish(Result.CANCEL, m_cancelListeners, new ActionEvent(InputDialog.this, ActionEvent.ACTION_PERFORMED, "cancel"));
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(m_okButton);
        buttons.add(cancelButton);
        JPanel main = new JPanel(new BorderLayout(5, 5));
        main.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        main.add(content, BorderLayout.CENTER);
        main.add(buttons, BorderLayout.SOUTH);
        setContentPane(main);
        getRootPane().setDefaultButton(m_okButton);
        pack();
        setLocationRelativeTo(parent);
    }

    /** Shows the content modally; returns OK or CANCEL. */
    public static Result promptInput(Component parent, String title, Component content) {
        InputDialog dialog = new InputDialog(parent, title, content);
        dialog.showDialog(true);
        return dialog.m_result;
    }

    /** A dialog whose OK and Cancel go to the listeners added next; show it with showDialog. */
    public static InputDialog createInputDialog(MainFrame mainFrame, String title, Component content) {
        return new InputDialog(mainFrame, title, content);
    }

    public void addOkListener(ActionListener listener) {
        m_okListeners.add(listener);
    }

    public void addCancelListener(ActionListener listener) {
        m_cancelListeners.add(listener);
    }

    /** Shows the dialog; when modal, returns after it is closed. */
    public void showDialog(boolean modal) {
        setModal(modal);
        setVisible(true);
    }

    public void hideDialog() {
        setVisible(false);
        dispose();
    }

    private static Window ownerOf(Component parent) {
        if (parent == null || parent instanceof Window) {
            return (Window)parent;
        }
        return SwingUtilities.getWindowAncestor(parent);
    }

    private void finish(Result result, List<ActionListener> listeners, ActionEvent e) {
        m_result = result;
        if (listeners.isEmpty()) {
            hideDialog();
        }
        else {
            for (ActionListener listener : new ArrayList<ActionListener>(listeners)) {
                listener.actionPerformed(e);
            }
        }
    }
}
