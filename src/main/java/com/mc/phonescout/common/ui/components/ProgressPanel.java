/*
 * Shows a caption above a 0 to 100 progress bar, with a cancel button beside the bar. Cancelling
 * disables the button and the bar, switches the caption to the cancel caption and runs the
 * callback through the context's background task manager. setProgress and setCaption update the
 * display. Without a callback, the cancel button stays disabled.
 */
package com.mc.phonescout.common.ui.components;

import com.mc.common.resource.Messages;
import com.mc.ui.framework.Context;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressPanel extends JPanel {
  private static final long serialVersionUID = 1L;
  private final Runnable m_cancelCallback;
  private final JButton m_cancelButton;
  private final JLabel m_captionLabel;
  private final JProgressBar m_progressBar;


  /**
   * Constructor.
   */
  public ProgressPanel(String caption, final Runnable cancelCallback, final Context context) {
    // Uses Messages.MSG_COMPONENT_CANCELING_2 followed by "..." as the cancel caption.
    this(caption, Messages.MSG_COMPONENT_CANCELING_2 + "...", cancelCallback, context);
  }


  /**
   * Constructor.
   */
  public ProgressPanel(String caption, final String cancelCaption, final Runnable cancelCallback, final Context context) {
    super();

    if (context == null) {
      throw new IllegalArgumentException("No context specifed");
    }

    m_cancelCallback = cancelCallback;

    m_progressBar = new JProgressBar(0, 100);
    m_progressBar.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 5));

    m_captionLabel = new JLabel(caption);
    m_captionLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 1));
    m_captionLabel.setAlignmentX(LEFT_ALIGNMENT);
    m_captionLabel.setAlignmentY(CENTER_ALIGNMENT);

    m_cancelButton = new JButton(Messages.MSG_COMPONENT_CANCEL_53);
    if (cancelCallback != null) {
      m_cancelButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          m_cancelButton.setEnabled(false);
          // Disabling the bar also records that cancel was pressed: setProgress checks the bar's
          // enabled state before enabling this button again.
          m_progressBar.setEnabled(false);
          m_captionLabel.setText(cancelCaption);
          context.getBackgroundTaskManager().executeTask("Cancel progress operation", m_cancelCallback);
        }
      });
    } else {
      // With no callback, the button is disabled here, and setProgress never enables it.
      m_cancelButton.setEnabled(false);
    }

    final JPanel progressPanel = new JPanel(new BorderLayout());
    progressPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 5, 3));
    progressPanel.setAlignmentX(LEFT_ALIGNMENT);
    progressPanel.setAlignmentY(CENTER_ALIGNMENT);
    progressPanel.add(m_progressBar, BorderLayout.CENTER);
    progressPanel.add(m_cancelButton, BorderLayout.EAST);

    final JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
    mainPanel.add(m_captionLabel);
    mainPanel.add(progressPanel);

    setLayout(new BorderLayout());
    setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
    add(mainPanel, BorderLayout.CENTER);
  }


  public void setProgress(int newProgress) {
    // Clamps to 1..100, so 0 or -5 show 1 and 150 shows 100; once this is called, the bar never
    // shows 0.
    final int newValue = Math.min(100, Math.max(1, newProgress));
    // Any value below 100 re-enables cancel, unless cancel was already clicked. At 100 the button
    // is left as it is.
    if (newValue < 100) {
      if (m_cancelCallback != null && m_progressBar.isEnabled()) {
        m_cancelButton.setEnabled(true);
      }
    }
    m_progressBar.setValue(newValue);
  }


  public void setCaption(final String newCaption) {
    // Replaces the caption, including the cancel caption if called after cancelling.
    m_captionLabel.setText(newCaption);
  }
}
