/*
 * Pushes one graph to a customer environment chosen by the user. The constructor fills a selector
 * with the customer's environments, preselects the one chosen in an earlier dialog if it is still
 * present, and shows the dialog. Each selection rebuilds the push panel with that environment's
 * last push time and a push button. Pushing locks the controls and hands a task to the background
 * task manager; the task checks that the device exists on the target, asks before creating it,
 * starts the push through GraphPusher with the caller's listener, and closes the dialog whatever
 * the outcome.
 */
package com.mc.phonescout.common.ui;

import com.mc.common.Log;
import com.mc.common.NetException;
import com.mc.common.resource.Messages;
import com.mc.obmodel.CustomerEnvironment;
import com.mc.obmodel.Device;
import com.mc.obmodel.GraphPushDate;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.common.managers.GraphPusher;
import com.mc.studio.DAStudioContext;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.utils.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

public class GraphPushDialog extends DialogBase
{
    private static final long serialVersionUID = 1L;

    /**
     * Size shared by the selector, the push panel's minimum and every status label's minimum.
     */
    private static final Dimension s_defaultEditFieldSize = new Dimension(150, 25);

    private static final Dimension s_defaultDialogSize = new Dimension(350, 150);

    /**
     * Static, so the last choice carries over to every later dialog in the same process.
     */
    private static CustomerEnvironment s_lastSelectedEnvironment = null;

    private final GraphController m_graphController;

    private final GraphPusher.GraphPushListener m_pushListener;

    private final DAStudioContext m_context;

    private final GraphPusher m_graphPusher;

    private final JButton m_closeButton;

    private final JComboBox m_environmentSelector;

    private final JPanel m_pushPanel;

    /**
     * Pattern gives month/day/year, the word "at", 12-hour time and an AM/PM marker.
     * SimpleDateFormat keeps internal state, and this one belongs to a single dialog instance.
     */
    private final DateFormat s_dateFormat = new SimpleDateFormat("MM/dd/yyyy 'at' hh:mm aa");

    public GraphPushDialog(final GraphController graphController, GraphPusher.GraphPushListener pushListener,
            final DAStudioContext context)
    {
        // Building the title also rejects a null graph controller, before any field is set.
        super(context.getMainFrame(), createDialogTitle(graphController), true);

        // Required because both the push and the error path report to this listener.
        if (pushListener == null)
        {
            throw new IllegalArgumentException("No push listener specified");
        }

        m_graphController = graphController;
        m_pushListener = pushListener;
        m_context = context;

        m_graphPusher = new GraphPusher(m_context);

        CustomerEnvironment[] customerEnvironments = m_context.getDataAccess().getCustomer().getCustomerEnvironments();
        // The Vector serves only the contains check on the remembered environment.
        Vector<CustomerEnvironment> environments = new Vector<CustomerEnvironment>(customerEnvironments.length);
        environments.addAll(Arrays.asList(customerEnvironments));

        JLabel pushToLabel = new JLabel(Messages.MSG_COMPONENT_PUSH_TO);

        m_environmentSelector = new JComboBox(customerEnvironments);
        m_environmentSelector.setPreferredSize(s_defaultEditFieldSize);
        m_environmentSelector.setRenderer(new CustomerEnvironmentCellRenderer());

        // Runs on every selection change, including ones made in code below, and keeps the
        // remembered environment current.
        m_environmentSelector.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                CustomerEnvironment selectedEnvironment =
                    (CustomerEnvironment) m_environmentSelector.getSelectedItem();

                renderEnvironmentDetails(selectedEnvironment);

                // save the last selected environment so we can default it next time
                s_lastSelectedEnvironment = selectedEnvironment;
            }
        });

        m_pushPanel = new JPanel();
        m_pushPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 10, 5));
        m_pushPanel.setLayout(new BoxLayout(m_pushPanel, BoxLayout.X_AXIS));
        m_pushPanel.setMinimumSize(s_defaultEditFieldSize);

        // With no environments the selector is disabled and the panel shows only a message, so no
        // push button is ever created.
        if (customerEnvironments.length > 0)
        {
            if (s_lastSelectedEnvironment != null && environments.contains(s_lastSelectedEnvironment))
            {
                m_environmentSelector.setSelectedItem(s_lastSelectedEnvironment);
            }
            else
            {
                m_environmentSelector.setSelectedIndex(0);
            }

            // Drawn directly so the panel has content even if selecting did not fire the listener.
            renderEnvironmentDetails((CustomerEnvironment) m_environmentSelector.getSelectedItem());
        }
        else
        {
            JLabel messageLabel = createStatusLabel(Messages.MSG_COMPONENT_CUSTOMER_DOESNT_HAVE_ANY_ENVIRONMENTS_CONFIGURED);

            m_environmentSelector.setEnabled(false);
            m_pushPanel.add(messageLabel);
        }

        m_closeButton = new JButton(Messages.MSG_COMPONENT_CLOSE_9);
        m_closeButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });

        JPanel closeButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        closeButtonPanel.add(m_closeButton);

        JPanel environmentPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        environmentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        environmentPanel.add(pushToLabel);
        environmentPanel.add(m_environmentSelector);

        setLayout(new BorderLayout());
        add(environmentPanel, BorderLayout.NORTH);
        add(m_pushPanel, BorderLayout.CENTER);
        add(closeButtonPanel, BorderLayout.SOUTH);

        setMinimumSize(s_defaultDialogSize);
        setPreferredSize(s_defaultDialogSize);

        setResizable(false);
        pack();

        centerInScreen();

        // Queued before the modal show blocks, so it runs once the dialog is on screen.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                m_closeButton.requestFocusInWindow();
            }
        });

        setVisible(true);
    }

    /**
     * Rebuilds the panel from scratch on each call; the closing pack resizes the dialog to fit the
     * new status text.
     */
    private void renderEnvironmentDetails(final CustomerEnvironment environment)
    {
        m_pushPanel.removeAll();

        JLabel pushStatusLabel = createStatusLabel(getLastPushedText(environment));

        final JButton pushButton = new JButton();
        pushButton.setText(Messages.MSG_COMPONENT_PUSH_NOW);
        pushButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Push, Close and the selector stay disabled for the rest of the dialog's life,
                // because the task disposes the dialog when it finishes.
                pushButton.setEnabled(false);
                m_closeButton.setEnabled(false);
                m_environmentSelector.setEnabled(false);

                m_context.getBackgroundTaskManager().executeTask("Push graph " + m_graphController.getGraphId(),
                        createPushTask(environment));
            }
        });

        m_pushPanel.add(pushStatusLabel);
        m_pushPanel.add(Box.createRigidArea(new Dimension(10, 5)));
        m_pushPanel.add(Box.createHorizontalGlue());
        m_pushPanel.add(pushButton);

        m_pushPanel.validate();
        m_pushPanel.repaint();

        this.validate();
        pack();

        this.repaint();
    }

    /**
     * Returns the push time of the first record whose environment ID matches, or null when the
     * graph has never been pushed there.
     */
    private Date getLastPushDate(final CustomerEnvironment environment)
    {
        for (GraphPushDate graphPushDate : m_graphController.getGraph().getGraphPushDates())
        {
            if (graphPushDate.getCustomerEnvironmentID() == environment.getID())
            {
                return graphPushDate.getPushTime();
            }
        }

        return null;
    }

    private String getLastPushedText(final CustomerEnvironment environment)
    {
        // A null date selects the "not pushed yet" message instead of a formatted time.
        Date lastPushDate = getLastPushDate(environment);
        if (lastPushDate != null)
        {
            return Messages.MSG_COMPONENT_LAST_PUSHED_ON + formatDate(lastPushDate);
        }
        else
        {
            return Messages.MSG_COMPONENT_GRAPH_HAS_NOT_BEEN_PUSHED_YET;
        }
    }

    private String formatDate(Date date)
    {
        return s_dateFormat.format(date);
    }

    private Runnable createPushTask(final CustomerEnvironment environment)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // The wait cursor is restored in the finally block on every outcome.
                setCursor(UIDefines.s_waitCursor);

                try
                {
                    Device device = m_graphController.getGraph().getDevice();

                    // first check that the device exists
                    boolean pushRequired = false;
                    // The device is looked up on the target environment by its jumper position.
                    if (m_graphPusher.deviceExists(device.getJumperPosition(), environment))
                    {
                        pushRequired = true;
                    }
                    else
                    {
                        // it doesn't exist - confirm that the user wants to create the device
                        if (DialogUtils.confirmWithUser(Messages.MSG_COMPONENT_CONFIRM_GRAPH_PUSH,
                                createDeviceCreationConfirmation(device, environment), m_context.getMainFrame()))
                        {
                            pushRequired = true;
                        }
                    }

                    if (pushRequired)
                    {
                        // Only starts the push; its results are reported through m_pushListener.
                        m_graphPusher.pushGraph(m_graphController, environment, m_pushListener);
                    }
                }
                catch (NetException e)
                {
                    // Only NetException is caught and passed on to the listener; any other
                    // exception leaves the task after the finally block runs.
                    Log.error("Unable to start graph push to environment " + environment.getName(), e);
                    m_pushListener.notifyError(e.getMessage());
                }
                finally
                {
                    // Closes the dialog whether the push started, was declined or failed.
                    setCursor(UIDefines.s_normalCursor);
                    dispose();
                }
            }
        };
    }

    private String createDeviceCreationConfirmation(Device device, CustomerEnvironment environment)
    {
        return "Are you sure you want to create \"" + device.getName() + "\" on \"" + environment.getName() + "\"?";
    }

    private JLabel createStatusLabel(String statusText)
    {
        JLabel pushInfoLabel = new JLabel();
        pushInfoLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        pushInfoLabel.setMinimumSize(s_defaultEditFieldSize);
        // deriveFont with a Float sets a 13-point size and keeps the label's font style.
        pushInfoLabel.setFont(pushInfoLabel.getFont().deriveFont(Float.valueOf(13)));

        pushInfoLabel.setText(statusText);

        return pushInfoLabel;
    }

    /**
     * Shows each environment in the selector by its name.
     */
    private static class CustomerEnvironmentCellRenderer extends JLabel implements ListCellRenderer
    {
        private static final long serialVersionUID = 1L;

        public CustomerEnvironmentCellRenderer()
        {
            setOpaque(true);
            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus)
        {
            if (isSelected)
            {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            else
            {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            // Anything else, including null when nothing is selected, shows the "unknown" caption.
            if (value instanceof CustomerEnvironment)
            {
                CustomerEnvironment customerEnvironment = (CustomerEnvironment) value;

                String caption = customerEnvironment.getName();
                setText(caption);
                setFont(list.getFont());
            }
            else
            {
                setText(Messages.MSG_COMPONENT_UNKNOWN_3);
            }

            return this;
        }
    }

    /**
     * Static because it runs inside the super call, before any field exists.
     */
    private static String createDialogTitle(final GraphController graph)
    {
        if (graph == null)
        {
            throw new IllegalArgumentException("No graph specified");
        }

        return Messages.MSG_COMPONENT_PUSH + " " + graph.getGraphName();
    }
}
