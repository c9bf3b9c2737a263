// Stand-in for the Studio host's classic progress dialog: only the members this project calls.
package com.mc.classic.ui.components.dialog;

import com.mc.common.event.callback.IProgressDialogEvent;
import com.mc.studio.MainFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A non-modal progress dialog that shows itself when created and closes when the progress
 * reaches the last step or the user cancels.
 */
public class ProgressDialog
    extends JDialog {

    private static final long     serialVersionUID = 1L;

    private final JProgressBar    m_progressBar;
    private volatile IProgressDialogEvent m_listener;

    public ProgressDialog(MainFrame mainFrame, String title, String message, int min, int max) {
        super(mainFrame, title, false);
        m_progressBar = new JProgressBar(min, max);
        m_progressBar.setStringPainted(true);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cancelButton);
        JPanel main = new JPanel(new BorderLayout(5, 5));
        main.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        main.add(new JLabel(message), BorderLayout.NORTH);
        main.add(m_progressBar, BorderLayout.CENTER);
        main.add(buttons, BorderLayout.SOUTH);
        setContentPane(main);
        pack();
        setLocationRelativeTo(mainFrame);
        setVisible(true);
    }

    public void setListener(IProgressDialogEvent listener) {
        m_listener = listener;
    }

    /** Sets the progress (any thread); the dialog closes at the last step. */
    public void setProgress(final int value) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                m_progressBar.setValue(value);
                if (m_listener != null) {
                    m_listener.eventPoll();
                }
                if (value >= m_progressBar.getMaximum() - 1) {
                    dispose();
                }
            }
        });
    }

    private void cancel() {
        if (m_listener != null) {
            m_listener.eventCancel();
        }
        dispose();
    }
}
