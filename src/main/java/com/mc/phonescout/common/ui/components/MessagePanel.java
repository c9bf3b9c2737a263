/*
 * Shows a message, coloured by severity, with optional help text beneath it and a close button on
 * the right, inside a bordered white panel. The protected constructor builds only this frame, and
 * setMessageComponent fills in the content; the public constructor does both through
 * createMessagePanel. Labels are word-wrapped to the available width minus the close button width.
 * Resize listeners rewrap them from the saved original text. Pressing close disables the button
 * and runs the setOnClose action through the context's background task manager.
 */
package com.mc.phonescout.common.ui.components;

import com.mc.common.resource.Messages;
import com.mc.ui.framework.Context;
import com.mc.ui.framework.utils.TextUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class MessagePanel extends JPanel {
  private static final long serialVersionUID = 1L;
  public static final Color s_colorError = Color.red;
  public static final Color s_colorWarn = new Color(128, 128, 0);

  public static final int LEVEL_MESSAGE = 1;
  public static final int LEVEL_WARN = 2;
  public static final int LEVEL_ERROR = 3;

  /**
   * Fixed close button width, also subtracted from every wrap width in wrapLabel.
   */
  protected static final int CLOSE_BUTTON_WIDTH = 70;
  protected final Context m_context;
  private final JPanel m_mainPanel;
  private final JButton m_closeButton;
  /**
   * Stays null until setOnClose is called; a close click with no action set only disables the
   * button.
   */
  private volatile Runnable m_onClose = null;


  /**
   * Constructor.
   */
  public MessagePanel(String caption, String helpMessage, int level, int preferredWidth, Context context) {
    this(context);
    setMessageComponent(createMessagePanel(caption, helpMessage, level, preferredWidth));
  }


  /**
   * Constructor.
   */
  protected MessagePanel(Context context) {
    // Rejects a null context because the close action runs through its background task manager;
    // the panel shows no content until setMessageComponent is called.
    super();

    if (context == null) {
      throw new IllegalArgumentException("No context specifed");
    }
    m_context = context;

    m_closeButton = new JButton(Messages.MSG_COMPONENT_CLOSE_9);
    m_closeButton.setPreferredSize(new Dimension(CLOSE_BUTTON_WIDTH, 22));
    m_closeButton.setMaximumSize(new Dimension(CLOSE_BUTTON_WIDTH, 22));
    m_closeButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Disabling the button first means it can be pressed only once; nothing in this class
        // enables it again.
        m_closeButton.setEnabled(false);
        executeCloseOperation();
      }
    });

    m_mainPanel = new JPanel();
    m_mainPanel.setLayout(new BoxLayout(m_mainPanel, BoxLayout.X_AXIS));
    m_mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    m_mainPanel.setOpaque(true);
    m_mainPanel.setBackground(Color.WHITE);

    setLayout(new BorderLayout());
    setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
    add(m_mainPanel, BorderLayout.CENTER);
  }


  public void setMessageComponent(Component messageComponent) {
    if (messageComponent == null) {
      throw new IllegalArgumentException("No message component specified");
    }
    // Clears the panel and re-adds message, glue and close button, so repeated calls replace the
    // content while the glue keeps the button at the right edge.
    m_mainPanel.removeAll();
    m_mainPanel.add(messageComponent);
    m_mainPanel.add(Box.createHorizontalGlue());
    m_mainPanel.add(m_closeButton);
  }


  public void setOnClose(Runnable onClose) {
    if (onClose == null) {
      throw new IllegalArgumentException("No on close action specified");
    }
    m_onClose = onClose;
  }


  protected void executeCloseOperation() {
    if (m_onClose != null) {
      m_context.getBackgroundTaskManager().executeTask("Close message panel", m_onClose);
    }
  }


  protected static JComponent createMessagePanel(String message, String helpMessage, int level, int preferredWidth) {
    // The label is wrapped to preferredWidth first, then the resize listener on its flow panel
    // rewraps it to the panel's new width. originalText is kept because wrapLabel overwrites the
    // label text with the wrapped version.
    final String originalText = message;
    final JLabel messageLabel = new JLabel(message, SwingConstants.LEFT);
    decorateMessageLabel(messageLabel, level);
    wrapLabel(originalText, messageLabel, preferredWidth);

    final JPanel messageLabelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    messageLabelPanel.setBackground(Color.WHITE);
    messageLabelPanel.setOpaque(true);
    messageLabelPanel.setAlignmentX(LEFT_ALIGNMENT);
    messageLabelPanel.setAlignmentY(TOP_ALIGNMENT);
    messageLabelPanel.addComponentListener(createResizeListener(originalText, messageLabel, messageLabelPanel));
    messageLabelPanel.add(messageLabel);

    return createMessagePanel(messageLabelPanel, helpMessage, level, preferredWidth);
  }


  protected static JComponent createMessagePanel(JComponent message, String helpMessage, int level, int preferredWidth) {
    // With no help text, the message component is returned unchanged; otherwise it is stacked
    // above a help label that gets its own wrapping and a resize listener on the stacking panel.
    if (helpMessage != null) {
      final String originalText = helpMessage;
      final JLabel helpLabel = new JLabel(helpMessage);
      decorateHelpLabel(helpLabel, level);
      wrapLabel(originalText, helpLabel, preferredWidth);

      final JPanel result = new JPanel();
      result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));
      result.setAlignmentX(LEFT_ALIGNMENT);
      result.setBackground(Color.WHITE);
      result.setOpaque(true);
      result.addComponentListener(createResizeListener(originalText, helpLabel, result));
      result.add(message);
      result.add(helpLabel);

      return result;
    } else {
      return message;
    }
  }


  protected static void decorateMessageLabel(JLabel messageLabel, int level) {
    messageLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 1));
    messageLabel.setForeground(getTextColor(level));
    messageLabel.setFont(messageLabel.getFont().deriveFont(Font.BOLD, 14));
    messageLabel.setAlignmentX(LEFT_ALIGNMENT);
  }


  protected static void decorateHelpLabel(JLabel helpLabel, int level) {
    helpLabel.setBorder(BorderFactory.createEmptyBorder(1, 3, 3, 1));
    helpLabel.setForeground(getTextColor(level));
    helpLabel.setAlignmentX(LEFT_ALIGNMENT);
  }


  /**
   * LEVEL_ERROR gives red, LEVEL_WARN gives olive, and any other value, LEVEL_MESSAGE included,
   * gives black.
   */
  protected static Color getTextColor(int level) {
    if (level == LEVEL_ERROR) {
      return s_colorError;
    } else if (level == LEVEL_WARN) {
      return s_colorWarn;
    } else {
      return Color.BLACK;
    }
  }


  protected static ComponentListener createResizeListener(final String originalText, final JLabel label, final JPanel panel) {
    // Rewraps on one resize event and skips the next: handling an event sets ignoreNextResize, and
    // the following event only clears it, so events alternate between rewrap and skip. Each
    // listener has its own flag.
    return new ComponentAdapter() {
      private boolean ignoreNextResize = false;


      @Override
      public void componentResized(ComponentEvent evt) {
        if (!ignoreNextResize) {
          ignoreNextResize = true;
          Component c = (Component) evt.getSource();
          Dimension newSize = c.getSize();
          wrapLabel(originalText, label, newSize.width);
          panel.revalidate();
        } else {
          ignoreNextResize = false;
        }
      }
    };
  }


  protected static void wrapLabel(String originalText, final JLabel label, int width) {
    // Example: a width of 500 wraps the text at 430.
    String formattedText = TextUtils.wrapLabelText(label, originalText, width - CLOSE_BUTTON_WIDTH);
    label.setText(formattedText);
  }
}
