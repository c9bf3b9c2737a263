/*
 * Builds the editing view for one tutorial graph on one device: a split pane with the tutorial
 * viewer on the left and, on the right, a listen toggle, two capture-mode radio buttons and the
 * device's phone panel. The constructor wires a shared TutorialContext into the viewer, the
 * virtual phone manager and the tutorial tree wrapper. It also registers this panel for device
 * lock events, virtual-mode changes and controller load events. Lock and virtual-mode callbacks
 * store flags and call updateButtonState, which decides whether the buttons are enabled. Button
 * clicks are forwarded to the context's key stroke listener.
 */
package com.mc.phonescout.tutorial.ui;

import com.mc.classic.ui.ClassicUICommons;
import com.mc.classic.ui.deviceaccess.devicemodel.model.LegacyDeviceModel;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.event.callback.IDeviceStatusEvent;
import com.mc.device.access.DeviceAccessContext;
import com.mc.device.access.controllers.DeviceController;
import com.mc.netobjects.DeviceUpdate;
import com.mc.obmodel.Graph;
import com.mc.phonescout.common.managers.GraphPusher;
import com.mc.phonescout.common.ui.PhonescoutDeviceOuterPane;
import com.mc.phonescout.common.ui.PhonescoutDevicePanel;
import com.mc.phonescout.common.ui.PhonescoutDevicePanelFactory;
import com.mc.phonescout.tutorial.CaptureMode;
import com.mc.phonescout.tutorial.TutorialConfiguration;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialGraphController;
import com.mc.phonescout.tutorial.managers.TutorialVirtualPhoneManager;
import com.mc.phonescout.tutorial.ui.tree.TutorialWrapper;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.studio.views.sidebar.panels.PanelSelect;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.ControllerLoadStateListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;

/**
 * Hosts all the tutorial builder UI components
 */
public class TutorialViewerPanel extends PanelParent implements PropertyChangeListener, IDeviceStatusEvent, PhonescoutDeviceOuterPane.VirtualModeListener, ControllerLoadStateListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Name of panel
     */
    public static final String PANEL_NAME = "PHONESCOUT_TUTORIAL_EDITOR_PANEL";

    // Icons
    private static final Icon IMG_STOP_LISTENING = new ImageIcon(UIDefines.IMG_PHONE_PAUSE16);
    private static final Icon IMG_START_LISTENING = new ImageIcon(UIDefines.IMG_PHONE_PLAY16);

    // Configuration
    private static final TutorialConfiguration s_configuration = TutorialConfiguration.getInstance();

    // UI components
    private final TutorialMainPanel m_tutorialMainPanel;
    private final DeviceIF m_deviceIF;
    private final TutorialContext m_context;
    private final TutorialVirtualPhoneManager m_virtualPhoneManager;

    /**
     * The only field set after its declaration that is not a flag; it is assigned once in the
     * constructor and holds the panel built by the device controller.
     */
    private PhonescoutDevicePanel m_devicePanel;

    private final TutorialViewer m_tutorialViewer;
    private final JSplitPane m_mainSplit;
    private final JButton m_toggleModeBtn;
    /**
     * Video and frames capture buttons, kept in one ButtonGroup so at most one is selected.
     */
    private final JRadioButton m_captrueFramesBtn, m_captrueVideoBtn;

    private final JPanel m_phonePanel;

    /**
     * Is device locked?
     * Valid only while tutorial is displayed
     */
    private volatile boolean m_deviceLocked = false;

    /**
     * Are we in stub or actual virtual mode?
     */
    private volatile boolean m_inVirtualMode = false;

    /**
     * Constructor
     *
     */
    public TutorialViewerPanel(TutorialMainPanel parentPanel, PanelSelect parentSelection, Graph graph, DeviceIF deviceIF)
    {
        // The panel ID comes from TutorialViewerPanelContainer.getPanelID, so a graph with ID 7 on
        // device 3 gets "TutorialViewerPanel_7:3", the same key the container uses to select and
        // create it.
        super(parentPanel, parentSelection, TutorialViewerPanelContainer.getPanelID(graph));
        m_tutorialMainPanel = parentPanel;
        // The wrapper may be null when the parent has no tree entry for this graph; the context is
        // still created with it.
        m_context = new TutorialContext(m_mainFrame, deviceIF, graph, parentPanel.findTutorialWrapper(graph));
        // Added before the viewer loads the graph, so controllerLoaded can pass the tutorial graph
        // controller's load on to the main panel.
        m_context.addControllerLoadStateListener(this);
        m_deviceIF = deviceIF;

        // Create the tutorial viewer
        // this contains the graph UI and playback controls
        m_tutorialViewer = new TutorialViewer(m_context);
        m_tutorialViewer.loadTutorial(graph, false);

        // Create the virtual phone manager
        m_virtualPhoneManager = new TutorialVirtualPhoneManager(m_context, m_tutorialViewer);

        // Initialize state
        m_deviceLocked = m_deviceIF.getIsLockedPrimary();

        // Look up the device model
        LegacyDeviceModel legacyDeviceModel = ClassicUICommons.getInstance().getGlobalDeviceModelSupport().getDeviceModel(m_deviceIF.getDeviceID());
        // Failing here aborts construction, and the exception propagates to whoever asked for the
        // panel, such as TutorialViewerPanelContainer.createPanel.
        if (legacyDeviceModel == null)
        {
            throw new IllegalStateException("No device model found for device " + m_deviceIF.getDeviceID());
        }
        // Registered only once the model is found, so a panel that failed to build gets no events
        m_deviceIF.addListener(this);

        // Create the phone panel
        m_phonePanel = new JPanel(new BorderLayout());
        m_phonePanel.setOpaque(false);
        // The device model found above selects the controller, and the cast relies on the
        // Phonescout factory producing a PhonescoutDevicePanel.
        DeviceController deviceController = DeviceAccessContext.getDefaultContext().retreiveController(legacyDeviceModel.getDeviceModel());
        m_devicePanel = (PhonescoutDevicePanel) deviceController.createDevicePanel(new PhonescoutDevicePanelFactory(), 0);
        m_phonePanel.add(m_devicePanel, BorderLayout.CENTER);
        // Seeds the virtual-mode flag from the device panel so the updateButtonState call at the
        // end of the constructor starts from the real state.
        m_inVirtualMode = m_devicePanel.inVirtualMode();
        m_devicePanel.setVirtualModeListener(this);

        // Hook up virtual phone manager
        m_devicePanel.setVirtualModeListener(m_virtualPhoneManager);

        // Form buttons panel for toggle mode button and capture mode buttons
        // capture mode buttons - video and frames
        m_toggleModeBtn = new JButton();
        // Starts in the "start listening" look, matching isListening being false in the click
        // handler below.
        m_toggleModeBtn.setText(TutorialUIDefines.TEXT_START_LISTENING);
        m_toggleModeBtn.setIcon(IMG_START_LISTENING);
        m_toggleModeBtn.setAlignmentX(0.5f);
        m_toggleModeBtn.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        m_toggleModeBtn.addActionListener(new ActionListener()
        {
            // The only record of the listen state. updateButtonState changes only enablement, so
            // disabling the button leaves this flag and the key stroke listener as they were.
            private boolean isListening = false;

            public void actionPerformed(ActionEvent e)
            {
                // Flip the state
                isListening = !isListening;

                // Update UI
                if (isListening)
                {
                    m_toggleModeBtn.setText(TutorialUIDefines.TEXT_STOP_LISTENING);
                    m_toggleModeBtn.setIcon(IMG_STOP_LISTENING);
                } else
                {
                    m_toggleModeBtn.setText(TutorialUIDefines.TEXT_START_LISTENING);
                    m_toggleModeBtn.setIcon(IMG_START_LISTENING);
                }

                // Notify listener
                handleNewListenState(isListening);
            }
        });

        m_captrueVideoBtn = new JRadioButton();
        // Both capture buttons start disabled; the final updateButtonState enables them only when
        // the device is locked and not in virtual mode.
        m_captrueVideoBtn.setEnabled(false);
        m_captrueVideoBtn.setSelected(false);
        m_captrueVideoBtn.setText(TutorialUIDefines.TEXT_CAPTURE_VIDEO);
        m_captrueVideoBtn.setToolTipText(TutorialUIDefines.TOOLTIP_CAPTURE_VIDEO);
        m_captrueVideoBtn.setBackground(UIDefines.COLOR_PANEL_BACKGROUND);
        m_captrueVideoBtn.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        m_captrueVideoBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Acts only when the button ends up selected. Clicking the already selected button
                // keeps it selected and sends the same mode again.
                if (m_captrueVideoBtn.isSelected())
                {
                    m_captrueFramesBtn.setSelected(false);
                    handleNewCaptureMode(CaptureMode.VIDEO);
                }
            }
        });

        m_captrueFramesBtn = new JRadioButton();
        m_captrueFramesBtn.setEnabled(false);
        // Frames is the default selection, matching the FRAMES mode pushed to the key stroke
        // listener during construction.
        m_captrueFramesBtn.setSelected(true);
        m_captrueFramesBtn.setText(TutorialUIDefines.TEXT_CAPTURE_FRAMES);
        m_captrueFramesBtn.setToolTipText(TutorialUIDefines.TOOLTIP_CAPTURE_FRAMES);
        m_captrueFramesBtn.setBackground(UIDefines.COLOR_PANEL_BACKGROUND);
        m_captrueFramesBtn.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        m_captrueFramesBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (m_captrueFramesBtn.isSelected())
                {
                    m_captrueVideoBtn.setSelected(false);
                    handleNewCaptureMode(CaptureMode.FRAMES);
                }
            }
        });

        ButtonGroup captureModeGroup = new ButtonGroup();
        captureModeGroup.add(m_captrueFramesBtn);
        captureModeGroup.add(m_captrueVideoBtn);

        // Initialize capture mode
        handleNewCaptureMode(CaptureMode.FRAMES);

        // Form capture panel
        JPanel capturePanel = new JPanel();
        capturePanel.add(m_captrueVideoBtn);
        capturePanel.add(m_captrueFramesBtn);
        capturePanel.setBackground(UIDefines.COLOR_PANEL_BACKGROUND);

        // Form the button panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        buttonPanel.add(m_toggleModeBtn);
        buttonPanel.add(capturePanel);
        buttonPanel.setBackground(UIDefines.COLOR_PANEL_BACKGROUND);

        // Form the right panel
        JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        rightPanel.add(buttonPanel, BorderLayout.NORTH);
        rightPanel.add(m_phonePanel, BorderLayout.CENTER);

        // Connect to controllers
        TutorialWrapper tutorialWrapper = m_tutorialMainPanel.findTutorialWrapper(graph);
        // Without a wrapper, no context or graph push listener is attached to the tree entry.
        if (tutorialWrapper != null)
        {
            TutorialGraphController graphController = m_context.getTutorialGraphController();
            tutorialWrapper.setTutorialContext(m_context);
            tutorialWrapper.setGraphPushListener(GraphPusher.createGraphPushListener(graphController, m_context, m_tutorialViewer));
        }

        // Layout this base panel
        LayoutManager layoutManager = new BoxLayout(this, BoxLayout.Y_AXIS);
        setLayout(layoutManager);
        setOpaque(true);
        setBackground(Color.white);

        // Make the main split pane
        // The pane hosts the tutorial viewer on the left and the buttons and phone on the right
        m_mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        m_mainSplit.setDividerSize(5);
        m_mainSplit.setBackground(UIDefines.COLOR_PANEL_BACKGROUND);
        // The location comes from the configuration singleton, and the listener below writes back
        // every move, so a panel created later starts at the last location any panel used.
        m_mainSplit.setDividerLocation(s_configuration.getGraphSplitDividerLocation());
        m_mainSplit.setBorder(null);
        m_mainSplit.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                s_configuration.updateGraphSplitDividerLocation(m_mainSplit.getDividerLocation());
            }
        });

        m_mainSplit.setLeftComponent(m_tutorialViewer);
        m_mainSplit.setRightComponent(rightPanel);
        // Gives the left side a tenth of any size change: widening by 200 pixels adds 20 to the
        // viewer and 180 to the right panel.
        m_mainSplit.setResizeWeight(.1);

        add(m_mainSplit);

        // Initialize button states
        updateButtonState();
    }

    /* (non-Javadoc)
     * @see com.mc.studio.views.sidebar.panels.PanelParent#panelVisible()
     */
    public void panelVisible()
    {
        // Nothing to do
    }

    /* (non-Javadoc)
     * @see com.mc.studio.views.sidebar.panels.PanelParent#panelInvisible()
     */
    public void panelInvisible()
    {
        // Nothing to do
    }

    /* (non-Javadoc)
     * @see com.mc.ui.framework.controllers.ControllerLoadStateListener#controllerLoaded(com.mc.ui.framework.controllers.Controller)
     */
    public void controllerLoaded(Controller controller)
    {
        // Reference comparison means only the context's own tutorial graph controller reaches the
        // main panel; load events from other controllers are ignored.
        if (controller == m_context.getTutorialGraphController())
        {
            m_tutorialMainPanel.onTutorialLoaded(m_context);
        }
    }

    /* (non-Javadoc)
     * @see com.mc.ui.framework.controllers.ControllerLoadStateListener#controllerUnLoaded(com.mc.ui.framework.controllers.Controller)
     */
    public void controllerUnLoaded(Controller controller)
    {
        if (controller == m_context.getTutorialGraphController())
        {
            m_tutorialMainPanel.onTutorialUnloaded(m_context);
        }
    }

    /* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        String propertyName = event.getPropertyName();
        // Any other property name is ignored; this one revalidates and repaints the parent panel.
        if (propertyName.equals("DEVICEMODEL_REPAINT"))
        {
            m_parentPanel.validate();
            m_parentPanel.repaint();
        }
    }

    /* (non-Javadoc)
     * @see com.mc.phonescout.common.ui.PhonescoutDeviceOuterPane.VirtualModeListener#notifyVirtualModeState(boolean)
     */
    public void notifyVirtualModeState(boolean virualModeEnabled)
    {
        // When virtual mode is on, updateButtonState disables every button whatever the lock
        // state.
        m_inVirtualMode = virualModeEnabled;
        updateButtonState();
    }

    /* (non-Javadoc)
     * @see com.mc.common.event.callback.IDeviceStatusEvent#eventStatusUpdate(com.mc.netobjects.DeviceUpdate)
     */
    public void eventStatusUpdate(DeviceUpdate deviceStatus)
    {
        // Nothing to do
    }

    /* (non-Javadoc)
     * @see com.mc.common.event.callback.IDeviceStatusEvent#eventDeviceDisplay(java.lang.String)
     */
    public void eventDeviceDisplay(String displayText)
    {
        // Nothing to do
    }

    /* (non-Javadoc)
     * @see com.mc.common.event.callback.IDeviceStatusEvent#eventDeviceLockUpdate(com.mc.common.ensemble.DeviceIF, boolean, boolean, boolean, boolean, boolean)
     */
    public void eventDeviceLockUpdate(DeviceIF deviceIF, boolean primaryLock, boolean testLock, boolean monitorLock, boolean fromWaitQueue, boolean isRecording)
    {
        // Events for other devices are ignored. Only the primary lock is used; the test, monitor,
        // wait-queue and recording flags play no part.
        if (deviceIF == m_deviceIF)
        {
            // Both state flags are volatile, so a write from whichever thread delivers this
            // callback is seen by later reads.
            m_deviceLocked = primaryLock;
            updateButtonState();
        }
    }

    /**
     * Starts or stops key stroke listening.
     * 
     */
    private void handleNewListenState(boolean isListening)
    {
        if (isListening)
        {
            // Listening is handled entirely by the context's key stroke listener; this panel only
            // relays the toggle.
            m_context.getKeyStrokeListener().startListening();
        } else
        {
            m_context.getKeyStrokeListener().stopListening();
        }
    }

    /**
     * Applies a new capture mode.
     * 
     */
    private void handleNewCaptureMode(CaptureMode captureMode)
    {
        // Notify key stroke listener
        m_context.getKeyStrokeListener().setCaptureMode(captureMode);
    }

    /**
     * Updates UI when active state has changed
     * 
     */
    private void updateButtonState()
    {
        // With virtual mode on, all three buttons are disabled. Otherwise all three follow the
        // primary lock: locked gives enabled and unlocked gives disabled.
        if (m_inVirtualMode)
        {
            m_toggleModeBtn.setEnabled(false);
            m_captrueFramesBtn.setEnabled(false);
            m_captrueVideoBtn.setEnabled(false);
        } else
        {
            m_toggleModeBtn.setEnabled(m_deviceLocked);
            m_captrueFramesBtn.setEnabled(m_deviceLocked);
            m_captrueVideoBtn.setEnabled(m_deviceLocked);
        }
    }
}
