// Stand-in for the Studio framework's progress dialog.
package com.mc.ui.framework.components.dialogs;

import com.mc.common.util.concurrency.CancellableTask;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.studio.MainFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A non-modal dialog with a message, a progress bar and a cancel button that cancels the task.
 * Every method and the progress listener may be called from any thread.
 */
public class ProgressDialog extends DialogBase
{
	private static final long serialVersionUID = 1L;

	private final JProgressBar m_progressBar = new JProgressBar(0, 100);
	private final JButton m_cancelButton = new JButton("Cancel");
	private volatile CancellableTask m_task;

	private final ProgressListener m_progressListener = new ProgressListener()
	{
		public void notifyProgress(final int percent)
		{
			runInUIThread(new Runnable()
			{
				public void run()
				{
					m_progressBar.setIndeterminate(false);
					m_progressBar.setValue(percent);
				}
			});
		}

		public void notifyCompleted()
		{
			notifyProgress(100);
		}

		public void notifyCanceled()
		{
			hideDialog();
		}

		public void notifyError(final String message)
		{
			runInUIThread(new Runnable()
			{
				public void run()
				{
					JOptionPane.showMessageDialog(getOwner(), message, getTitle(), JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	};

	public ProgressDialog(String title, String message, boolean modal, MainFrame owner)
	{
		super(owner, title, modal);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JPanel panel = new JPanel(new BorderLayout(8, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.add(new JLabel(message), BorderLayout.NORTH);
		m_progressBar.setIndeterminate(true);
		m_progressBar.setStringPainted(true);
		panel.add(m_progressBar, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		m_cancelButton.setEnabled(false);
		m_cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				CancellableTask task = m_task;
				if (task != null)
				{
					m_cancelButton.setEnabled(false);
					task.cancel();
				}
			}
		});
		buttons.add(m_cancelButton);
		panel.add(buttons, BorderLayout.SOUTH);
		setContentPane(panel);
		pack();
		setResizable(false);
	}

	public ProgressListener getProgressListener()
	{
		return m_progressListener;
	}

	/** The task the cancel button cancels. */
	public void setTask(CancellableTask task)
	{
		m_task = task;
		runInUIThread(new Runnable()
		{
			public void run()
			{
				m_cancelButton.setEnabled(m_task != null);
			}
		});
	}

	public void hideDialog()
	{
		runInUIThread(new Runnable()
		{
			public void run()
			{
				setVisible(false);
				dispose();
			}
		});
	}

	private static void runInUIThread(Runnable runnable)
	{
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}
}
