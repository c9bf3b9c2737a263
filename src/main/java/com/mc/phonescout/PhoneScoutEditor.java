/*
 * Sidebar editor that holds the PhoneScout cards in a DCCardPane. The constructor adds only a
 * welcome card; the tutorial, widget builder and optional admin console cards are built the first
 * time the editor becomes visible. panelVisible starts a single background load, guarded by two
 * AtomicBooleans. That task loads device and PhonescoutData data, builds each card on the Swing
 * event thread, reports progress to a ProgressDialog, then marks the editor initialized and
 * restores the last card from config. The card-switch actions and the getters dispatch on the
 * selected card's name, which must match the names used when cards are added.
 */
package com.mc.phonescout;

import com.mc.classic.ui.components.phone.PhoneOuterPanel;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapperManager;
import com.mc.common.Config;
import com.mc.common.Log;
import com.mc.common.resource.Messages;
import com.mc.common.util.CommonUtils;
import com.mc.common.util.concurrency.CancellableTask;
import com.mc.common.util.concurrency.CancellableTaskBase;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.device.access.DeviceAccessContext;
import com.mc.device.access.DeviceModelManager;
import com.mc.device.access.controllers.DeviceController;
import com.mc.obmodel.Graph;
import com.mc.obmodel.PhonescoutData;
import com.mc.phonescout.adminconsole.GraphDisplayPanel;
import com.mc.phonescout.adminconsole.GraphSelector;
import com.mc.phonescout.adminconsole.graphviewer.GraphViewer;
import com.mc.phonescout.freenav.ui.FreeNavMainPanel;
import com.mc.phonescout.tutorial.ui.TutorialMainPanel;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.studio.views.frame.panes.DCCardPane;
import com.mc.studio.views.sidebar.panels.PanelEditor;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.studio.views.sidebar.panels.PanelSelect;
import com.mc.ui.framework.Context;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.dialogs.ProgressDialog;
import com.mc.ui.framework.components.panels.HTMLPagePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * The main PhoneScout editor.
 * <p>
 * This embeds the "Tutorial" card panel, the "Freenav" card panel (Widget Builder)
 * and the "Admin Console" card panel (not accessible in the UI)
 */
public class PhoneScoutEditor extends PanelEditor {
    private static final long serialVersionUID = 1L;

    /**
     * Passed to the superclass constructor as this editor's state ID.
     */
    public static final String STATE_ID = "PHONESCOUT";

    /**
     * Id of the "welcome panel". This panel, and the welcome page it embeds, is displayed until another card panel is selected.
     */
    public static final String WELCOME_PANEL = "PHONESCOUT_welcome";

    // Config keys
    private static final String CONFIG_LAST_SELECTED = "LastSelectedPanel";						// stores the name of the last selected card (tutorial, "freenav" etc.)
    /**
     * Card shown after loading when config holds no saved card name.
     */
    private static final String DEFAULT_LAST_SELECTED = WELCOME_PANEL;
    public static final String KEY_LAZY_LOAD_IMAGES = "phonescout.lazyLoadImages";
    public static final int LAZY_LOAD_IMAGES = 1;
    public static final int BULK_LOAD_IMAGES = 0;

    /**
     * True only once every card has been added; the card-switch actions check it so they never
     * select a card that does not exist yet.
     */
    private final AtomicBoolean m_initialized = new AtomicBoolean(false);
    /**
     * Makes sure only one load runs at a time; the task resets it in its finally block, so a
     * failed or cancelled load can start again on the next panelVisible.
     */
    private final AtomicBoolean m_initializing = new AtomicBoolean(false);

    private static final String CONFIG_DIVIDER = "DividerPositionPhoneScoutEditor";    // The config key used to store the divider position.
    /**
     * Lower bound that loadConfig applies to the computed divider position.
     */
    private static final int MIN_DIVIDER_POSITION = 200;            //px

    private static Map<String, PhoneOuterPanel> s_phonePanels = new HashMap<String, PhoneOuterPanel>();

    private final DCCardPane m_cardPane;                                                        // Card panel that allows a choice between the Tutorial, FreeNav and Admin Console UI.
    private final AbstractAction[] m_actions;
    private final ObjectWrapperManager m_wrapperManager;

    /**
     * The main panel of the "Tutorials" card panel.
     */
    protected TutorialMainPanel m_tutorialPanel = null;

    /**
     * The main panel of the "Widget Builder" card panel.
     */
    protected FreeNavMainPanel m_freeNavPanel = null;

    /**
     * Read by buildSplit, so loadConfig must run before the admin split is built for a restored or
     * computed value to take effect.
     */
    private int m_dividerPosition;                                                    // last divider position for the split
    private PanelSelectRightComponent m_panelSelectRightComponent = null;            // Panel that hosts widget panel for admin console
    private GraphSelector m_adminSelector = null;                                    // Graph selector for Admin Console
    private JSplitPane m_adminConsoleSplit = null;

    public PhoneScoutEditor(PanelParent parent, PanelSelect parentSelect) {
        super(parent, parentSelect, STATE_ID);

        m_wrapperManager = new ObjectWrapperManager(getDataAccess(), getMainFrame());
        m_actions = createActions();
        m_cardPane = new DCCardPane();
        m_cardPane.setFocusable(false);
        m_cardPane.setBackground(Color.WHITE);

        // The welcome card is added and selected at once, so the pane shows something while the
        // other cards are still loading.
        m_cardPane.addLayoutComponent(createWelcomePanel(), WELCOME_PANEL);
        m_cardPane.select(WELCOME_PANEL);
        add(m_cardPane);
    }

    public Graph getSelectedGraph() {
        // "Admin console" is a literal card name that must match the one in createActions and in
        // the load task.
        if (m_cardPane.getSelected().equals("Admin console")) {
            return m_panelSelectRightComponent.getSelectedGraph();
        } else if (m_cardPane.getSelected().equals(TutorialUIDefines.TAB_NAME_TUTORIALS)) {
            return m_tutorialPanel.getSelectedGraph();
        } else if (m_cardPane.getSelected().equals(Messages.MSG_COMPONENT_FREENAV_BUILDER)) {
            return m_freeNavPanel.getSelectedGraph();
        }

        return null;
    }

    public String getSelectedPanelId() {
        // Returns the ID of the admin selector's selected panel.
        if (m_cardPane.getSelected().equals("Admin console")) {
            return m_panelSelectRightComponent.getSelectedState().getID();
        } else if (m_cardPane.getSelected().equals(TutorialUIDefines.TAB_NAME_TUTORIALS)) {
            return m_tutorialPanel.getSelectedPanelId();
        } else if (m_cardPane.getSelected().equals(Messages.MSG_COMPONENT_FREENAV_BUILDER)) {
            return m_freeNavPanel.getSelectedPanelId();
        } else if (m_cardPane.getSelected().equals(WELCOME_PANEL)) {
            // The welcome card is the only one answered directly; any card name not listed here
            // gives null.
            return WELCOME_PANEL;
        }

        return null;
    }

    public void panelInvisible() {
        // Restores the default cursor when the editor is hidden.
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    public void panelVisible() {
        if (!m_initialized.get()) {
            // compareAndSet lets only the first caller start the load; other calls return while it
            // runs, and once m_initialized is set this method does nothing.
            if (!m_initializing.compareAndSet(false, true)) {
                return; // already initializing the UI
            }
            initializeChildPanels();
        }
    }

    public void loadConfig() {
        Rectangle r = this.getMainFrame().getBounds();

        if (m_mainFrame != null) {
            m_dividerPosition = m_mainFrame.getConfig().getInt(CONFIG_DIVIDER);
        }

        // If divider position has not been saved or if the positioning of the
        // divider breaks the visibility of the UI look at Studio bounds
        // and estimate what would be an ideal place for the divider
        if ((m_dividerPosition <= 50) || (m_dividerPosition > (r.width - 75))) {
            m_dividerPosition = r.width / 5;
            if (m_dividerPosition <= MIN_DIVIDER_POSITION) {
                m_dividerPosition = MIN_DIVIDER_POSITION;
            }
        }
    }

    public void unloadConfig() {
        if (m_mainFrame != null) {
            // Saves the selected card name so getLastSelectedPanelId can restore it after the next
            // load.
            m_mainFrame.getConfig().putString(CONFIG_LAST_SELECTED, m_cardPane.getSelected());

            // The divider is saved only if the admin split was built.
            if (m_adminConsoleSplit != null) {
                m_mainFrame.getConfig().putInt(CONFIG_DIVIDER, m_adminConsoleSplit.getDividerLocation());
            }
        }
    }

    public String getButtonText() {
        return Messages.MSG_COMPONENT_DEMOANYWHERE;
    }

    public String getMenuText() {
        return Messages.MSG_COMPONENT_DEMOANYWHERE_2;
    }

    public String getIconTooltip() {
        if (m_cardPane.getSelected() == null) {
            return Messages.MSG_COMPONENT_DEMOANYWHERE_3;
        }

        return Messages.MSG_COMPONENT_DEMOANYWHERE_3;
    }

    public URL getIcon24() {
        return UIDefines.IMG_PHONESCOUT_EDITOR;
    }

    public URL getIcon16() {
        return UIDefines.SIMG_PHONESCOUT_EDITOR;
    }

    public ObjectWrapperManager getWrapperManager() {
        return m_wrapperManager;
    }

    /** Returns the admin console graph selector */
    @Deprecated
    public GraphSelector getGraphSelector() {
        return m_adminSelector;
    }

    @Deprecated
    public GraphViewer getSelectedGraphViewer() {
        if (m_panelSelectRightComponent != null) {
            PanelParent pp = m_panelSelectRightComponent.getSelectedState();
            if (pp != null && pp instanceof GraphDisplayPanel) {
                return ((GraphDisplayPanel) pp).getGraphViewer();
            }
        }
        return null;
    }

    @Deprecated
    public PanelSelectRightComponent getPanelSelectRightComponent() {
        return m_panelSelectRightComponent;
    }

    private void loadDeviceData() {
        DeviceAccessContext gdrc = DeviceAccessContext.getDefaultContext();
        DeviceModelManager dm = gdrc.getDeviceManager();
        // Loads the model of each device in the default device access context into its device
        // manager.
        for (DeviceController dc : gdrc.getDevices()) {
            dm.loadDevice(dc.getModel());
        }
    }

    private void loadPhonescoutData() {
        getDataAccess().loadCollection(PhonescoutData.class, 1L);
    }

    private AbstractAction[] createActions() {
        // The same check decides whether the load task builds the admin card, so the action and
        // its card exist together or not at all.
        boolean isAdminConsoleVisible = shouldShowAdminConsole();

        // Index order is fixed: tutorials at 0, widget builder at 1, and the admin console at 2
        // only when it is shown.
        AbstractAction[] newActions = new AbstractAction[isAdminConsoleVisible ? 3 : 2];

        newActions[0] = new AbstractAction(TutorialUIDefines.TAB_NAME_TUTORIALS) {
            public void actionPerformed(ActionEvent e) {
                // Clicks are ignored until loading finishes; the card names passed to select must
                // match those used in the load task.
                if (m_initialized.get()) {
                    m_cardPane.select(TutorialUIDefines.TAB_NAME_TUTORIALS);
                }
            }
        };

        newActions[1] = new AbstractAction(Messages.MSG_COMPONENT_FREENAV_BUILDER) {
            public void actionPerformed(ActionEvent e) {
                if (m_initialized.get()) {
                    m_cardPane.select(Messages.MSG_COMPONENT_FREENAV_BUILDER);
                }
            }
         };

        if (isAdminConsoleVisible) {
            newActions[2] = new AbstractAction("Admin console") {
                public void actionPerformed(ActionEvent e) {
                    if (m_initialized.get()) {
                        m_cardPane.select("Admin console");
                    }
                }
            };
        }

        return newActions;
    }

    /**
     * Loads the contents of this panel in a background thread.
     * <p>
     * Displays a Progress Dialog.
     */
    private void initializeChildPanels() {

        // The dialog is shown before the task is submitted; the task hides it in its finally block
        // whatever the outcome.
        ProgressDialog pd = new ProgressDialog(Messages.MSG_COMPONENT_LOADING_GRAPHS, Messages.MSG_COMPONENT_LOADING_PHONESCOUT_GRAPHS, false, m_mainFrame);

        CancellableTask loaderTask = createLoadUITask(pd);
        pd.setTask(loaderTask);
        pd.centerInScreen();
        pd.showDialog();

        // Runs the task off the event thread, so the progress dialog stays responsive while data
        // loads.
        Context.getDefaultContext().getBackgroundTaskManager().executeTask("Load phonescout UI", loaderTask);
    }

    /**
     * Returns the task that loads data and intializes the UI for the PhoneScout model.
     */
    private CancellableTask createLoadUITask(ProgressDialog pd) {
        // Progress goes 10, 20, 50 and 80, then completes, one step after each stage.
        final ProgressListener listener = pd.getProgressListener();

        return new CancellableTaskBase() {

            @Override
            public void run() {
                try {
                    listener.notifyProgress(10);

                    loadDeviceData();
                    loadPhonescoutData();

                    listener.notifyProgress(20);
                    // Cancellation is checked between stages; an early return leaves m_initialized
                    // false, while the finally block still clears m_initializing and hides the
                    // dialog.
                    if (m_isCancelled.get()) { return; }

                    // --- create the tutorial panel (Swing components are built on the event thread)
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            m_tutorialPanel = new TutorialMainPanel(PhoneScoutEditor.this, m_parentSelection, "");
                            m_cardPane.addLayoutComponent(m_tutorialPanel, TutorialUIDefines.TAB_NAME_TUTORIALS);
                        }
                    });
                    listener.notifyProgress(50);
                    if (m_isCancelled.get()) { return; }

                    // --- create the Free Navigation panel
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            m_freeNavPanel = new FreeNavMainPanel(PhoneScoutEditor.this, m_parentSelection, "");
                            m_cardPane.addLayoutComponent(m_freeNavPanel, Messages.MSG_COMPONENT_FREENAV_BUILDER);
                        }
                    });
                    listener.notifyProgress(80);
                    if (m_isCancelled.get()) { return; }

                    // --- (optional) create the admin console panel
                    if (shouldShowAdminConsole()) {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                m_panelSelectRightComponent = new PanelSelectRightComponent(PhoneScoutEditor.this);
                                m_adminSelector = new GraphSelector(PhoneScoutEditor.this);

                                // buildSplit reads m_dividerPosition as loadConfig left it.
                                m_adminConsoleSplit = buildSplit(m_adminSelector, m_panelSelectRightComponent);
                                m_cardPane.addLayoutComponent(m_adminConsoleSplit, "Admin console");
                            }
                        });
                    }

                    // Completion is reported before the last cancellation check, so a cancel at
                    // this point still leaves the editor uninitialized.
                    listener.notifyCompleted();
                    if (m_isCancelled.get()) { return; }

                    // this enables other UI thread to change the active card pane
                    m_initialized.set(true);

                    // ----------------------------------------UI intialization complete ----------------------------------------

                    final String lastSelectedId = getLastSelectedPanelId();
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            m_cardPane.select(lastSelectedId);
                        }
                    });

                } catch (Throwable t) {
                    com.mc.common.Log.error("Unable to initialize phonescout UI", t);
                    listener.notifyError(Messages.MSG_COMPONENT_UNABLE_TO_LOAD_PHONESCOUT_GRAPHS_TRY_RESTARTING_DA_STUDIO);
                } finally {
                    m_initializing.set(false);
                    pd.hideDialog();
                }
            }
        };
    }

    /**
     * Creates the "welcome panel".
     * <p>
     * This method tries to create the welcome panel with the getting started HTML page. If the HTML panel cannot be created,
     * a simple image panel will be returned instead.
     * <p>
     * @return the welcome panel
     */
    private Component createWelcomePanel() {
        // Stays a plain panel if the HTML page cannot be loaded, and gets the fallback image
        // below.
        JPanel panel = new JPanel();
        boolean panelInitialized = false;

        try {
            // Both URLs use the same configured path, with a default if it is missing, on two
            // different base URLs; loadPage receives both.
            String  remoteURL = CommonUtils.getDAMktSiteUrl() +
                Config.get("harmony.demoAnywhereGettingStartedUrl", "/support/KDA-Studio/Getting-Started-Automation.html");

            String   remoteDAURL = CommonUtils.getDAHttpUrl() +
                Config.get("harmony.demoAnywhereGettingStartedUrl", "/support/KDA-Studio/Getting-Started-Automation.html");

            HTMLPagePanel docPanel = HTMLPagePanel.getHTMLPagePanel(Context.getDefaultContext());
            docPanel.loadPage(remoteURL, remoteDAURL);
            panel.setLayout(new BorderLayout());
            panel.add(docPanel, BorderLayout.CENTER);
            // Set only after the HTML panel has been added, so any exception before this point
            // leads to the image fallback.
            panelInitialized = true;
        } catch (Throwable t) {
            com.mc.common.Log.error("Unable to display images/phonescout/welcome_main.html", t);
        }

        // If an error occurred while adding the content of the HTML page, load an image panel instead
        if (!panelInitialized) {
            panel.setBackground(new Color(232, 237, 233));
            panel.add(new JLabel(new ImageIcon(Config.getFullUrl(Messages.MSG_COMPONENT_IMAGESNOEDITORSELECTEDPNG))));
        }

        return panel;
    }

    private String getLastSelectedPanelId() {
        if (m_mainFrame != null) {
            String s = m_mainFrame.getConfig().getString(CONFIG_LAST_SELECTED);
            // A stored null falls back to the welcome card, as does a missing main frame.
            return s != null ? s : DEFAULT_LAST_SELECTED;
        }
        return DEFAULT_LAST_SELECTED;
    }

    private boolean shouldShowAdminConsole() {
        // Always false, so the admin console action and card are never built and the admin-only
        // getters return null.
        return false;
    }

    private JSplitPane buildSplit(JComponent leftComp, JComponent rightComp) {
        // In a horizontal split, setTopComponent and setBottomComponent place the left and right
        // components.
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        split.setDividerSize(5);

        split.setDividerLocation(m_dividerPosition);

        split.setTopComponent(leftComp);
        split.setBottomComponent(rightComp);
        split.setBackground(Color.white);
        split.setBorder(null);

        return (split);
    }

    public Action[] getChildActions() {
        // Returns the same array created in the constructor on every call.
        return m_actions;
    }

    public Action getWelcomeAction() {
        // A new action on each call; it needs no initialized check because the welcome card exists
        // from the constructor on.
        return new AbstractAction(Messages.MSG_COMPONENT_GETTING_STARTED_2) {
            public void actionPerformed(ActionEvent e) {
                m_cardPane.select(WELCOME_PANEL);
            }
        };
    }
}
