package com.mc.phonescout.adminconsole.graphviewer;
import com.borland.jbcl.layout.VerticalFlowLayout;
import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;
import com.mc.classic.ui.ClassicUICommons;
import com.mc.classic.ui.components.phone.PhoneSnapshot;
import com.mc.classic.ui.deviceaccess.devicemodel.model.LegacyDeviceModel;
import com.mc.classic.ui.deviceaccess.devicemodel.ui.menu.actions.ActionHWDisableFlipClosed;
import com.mc.classic.ui.deviceaccess.devicemodel.ui.menu.actions.ActionHWEnableFlipClosed;
import com.mc.classic.ui.deviceaccess.devicemodel.ui.menu.actions.DeviceAction;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapperManager;
import com.mc.common.Config;
import com.mc.common.Log;
import com.mc.common.cache.ImageCache;
import com.mc.common.device_bridge.DeviceImageUtils;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.event.callback.IPhoneMouseEvent;
import com.mc.common.phonescout.Defines;
import com.mc.common.phonescout.GraphListener;
import com.mc.common.phonescout.GraphLoadManager;
import com.mc.common.resource.Messages;
import com.mc.common.util.file.SimpleFileFilter;
import com.mc.device.access.DeviceAccessContext;
import com.mc.device.access.models.DeviceModel;
import com.mc.net.NetMessage;
import com.mc.net.NetSession;
import com.mc.net.callback.INetMessageEvent;
import com.mc.netobjects.PhoneScoutAutoStart;
import com.mc.netobjects.PhoneScoutAutoStop;
import com.mc.netobjects.PhoneScoutStart;
import com.mc.netobjects.PhoneScoutStatus;
import com.mc.netobjects.PhoneScoutStop;
import com.mc.netobjects.PhoneScoutToggleCameraMode;
import com.mc.obmodel.DataCollection;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphAlert;
import com.mc.obmodel.GraphCommonLink;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaAnimation;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.GraphTag;
import com.mc.obmodel.KeyDeviceMap;
import com.mc.phonescout.PhoneScoutEditor;
import com.mc.studio.MainFrame;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.components.labels.LinkLabel;
import com.mc.ui.framework.components.panels.GradientToolbar;
import com.mc.ui.framework.components.text_inputs.IntegerTextField;
import com.mc.ui.framework.deprecated.table_layout.TableLayout;
import com.mc.ui.framework.utils.AutoCompletion;
import com.nwoods.jgo.JGoDocumentEvent;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoLinkLabel;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoOverview;
import com.nwoods.jgo.JGoPen;
import com.nwoods.jgo.JGoPort;
import com.nwoods.jgo.JGoSelection;
import com.nwoods.jgo.JGoUndoManager;
import com.nwoods.jgo.JGoView;
import com.nwoods.jgo.JGoViewEvent;
import com.nwoods.jgo.JGoViewListener;
import com.nwoods.jgo.layout.JGoLayeredDigraphAutoLayout;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.swingx.HorizontalLayout;

/**
 * Panel that shows one Graph in a JGo view with an overview pane. It listens to JGo document and
 * view changes, mouse, key, wheel and menu actions, network messages and graph events. Network
 * callbacks are handed to a CallbackThread instead of being run on the caller's thread.
 */
public class GraphViewer extends JPanel
							implements JGoDocumentListener,
									   MouseListener,
									   JGoViewListener,
									   KeyListener,
									   ActionListener,
									   MouseWheelListener,
									   INetMessageEvent,
									   GraphListener,
									   PhoneScoutStateListener,
									   PhoneScoutLinkListener {

    /** Amount of zoom for each click of the wheel. */
    private static final float      ZOOM_FACTOR = 0.80f;

    /** Number of clicks on the wheel required to cause a scroll. */
    private static final int        SCROLL_FACTOR = 2;

    /** Spacer. */
    protected static final int      SPACER = 10;

    private static final int DEFAULT_NUMBER_OF_NODES = 10;

    private static final int MAX_GRAPH_NAME_LENGTH = 40;

    private static final String DEFAULT_IMAGE_TYPE = "jpg";

    /**
     * Guards the handling of document changes and the read-modify-replace of the alert list
     * model in addAlert and removeAlerts.
     */
    private Object m_syncObject = new Object();
    
    private Object m_callbackSyncObject = new Object();

    /** Overview pane. */
    JGoOverview	 	m_overviewPane = new JGoOverview();

    /** View (graph) pane. */
    JGoView			m_viewPane = new JGoView() {

		// Refuses every drop flavor, so nothing can be dragged and dropped onto the graph view.
		public boolean isDropFlavorAcceptable(DropTargetDragEvent event) {
        	return false;
        }
        @Override
		protected void onMousePressed(MouseEvent mouseEvent) {

        	// A right-click while m_selectedNodes is non-null always shows the multiple-nodes menu
        	// and bypasses JGo's own press handling. An empty list still shows the menu, with
        	// demote disabled. Every other press goes to the default handler.
        	if (mouseEvent.getButton() == MouseEvent.BUTTON3 && m_selectedNodes != null)
        	{
        		// Promoting is only possible when this graph has a parent graph.
        		m_promoteNodesItem.setEnabled(m_graph.getParentGraph() != null);

        		m_demoteNodesItem.setEnabled(false);
        		
        		// Demote is enabled if at least one selected node belongs to an ancestor graph.
        		for(GraphNode node : m_selectedNodes)
        		{
        			if(belongsToAncestor(node))
        				m_demoteNodesItem.setEnabled(true);
        		}
        		
        		// Converts the click from view coordinates to this panel's coordinates by adding
        		// the view pane's location. For example, a click at (30,40) in a view placed at
        		// (200,10) is stored as (230,50).
        		m_rightClickPoint = new Point(mouseEvent.getPoint().x + m_viewPane.getLocation().x, mouseEvent.getPoint().y + m_viewPane.getLocation().y);
        		// The popup itself is positioned relative to the view, so it uses the unshifted
        		// point.
        		m_multipleNodesMenu.show(this, mouseEvent.getPoint().x, mouseEvent.getPoint().y);
        	}
        	else
        	{
        		super.onMousePressed(mouseEvent);
        	}
        }
    };

    /** Overall panel pane. */
    JSplitPane m_mainSplit = new JSplitPane();

    /** Secondary panel pane. */
    JSplitPane m_leftSplit = new JSplitPane();

    /** Panel with button for alerts. */
    JPanel m_alertsPane = new JPanel();


    /** Button that causes the graph to re-layout. */
    JButton m_layout;

    /** Button that forces the graph to reload. */
    JButton m_reload;

    /** Button that causes all selected alerts to be deleted. */
    JButton m_cleanup;

    /** Button for finding new alerts. */
    JButton m_findNewAlerts;

    /** Shows whether or not queries are processing. */
    JLabel m_indicator;

    /** Background layout thread. */
    Thread  m_layoutThread = new Thread();

    /** Background reload (from db to gui) thread. */
    Thread m_reloadThread = new Thread();

    /** Progress monitor dialog for showing that we're waiting to complete the load of the graph objects. */
    ProgressMonitor m_loadProgress = new ProgressMonitor(null, "", "", 0, 0);

    /** List of alerts. */
    JList m_alertsList = new JList<>();

    /** Popup menu that is displayed when right-clicking on background of view pane. */
    JPopupMenu m_backgroundMenu = new JPopupMenu();

    /** Popup menu that is displayed when right-clicking on a selected node. */
    JPopupMenu m_nodeMenu = new JPopupMenu();

    /** Popup menu that is displayed when right-clicking on multiple selected nodes. */
    JPopupMenu m_multipleNodesMenu = new JPopupMenu();

    /** Popup menu that is displayed when right-clicking on a selected link. */
    JPopupMenu m_linkMenu = new JPopupMenu();

    /** Popup menu that is displayed when right-clicking on a selected alert. */
    JPopupMenu m_alertsMenu = new JPopupMenu();

    /** Edit menu item. */
    JMenu m_editMenu = new JMenu();

    /** Phone menu item. */
    JMenu m_phoneMenu = new JMenu();

    /** Scout menu item. */
    JMenu m_scoutMenu = new JMenu();

    /** Crawler menu item. */
    JMenu m_crawlerMenu = new JMenu();

    /** Graph menu item. */
    JMenu m_graphMenu = new JMenu();

    /** Zoom menu item. */
    JMenu m_zoomMenu = new JMenu();

    /** Copy menu item. */
    JMenuItem m_copyItem = new JMenuItem();

    /** Cut menu item. */
    JMenuItem m_cutItem = new JMenuItem();

    /** Paste menu item. */
    JMenuItem m_pasteItem = new JMenuItem();

    /** Undo menu item. */
    JMenuItem m_undoItem = new JMenuItem();

    /** Redo menu item. */
    JMenuItem m_redoItem = new JMenuItem();

    /** Layout menu item. */
    JMenuItem m_layoutItem = new JMenuItem();

    /** Find menu item. */
    JMenuItem m_findObjectItem = new JMenuItem();

    /** New Node menu item. */
    JMenuItem m_newNodeItem = new JMenuItem();
    
    /** New Nodes menu item. */
    JMenuItem m_newNodesItem = new JMenuItem();
    
    /** New List Nodes menu item. */
    JMenuItem m_newListNodesItem = new JMenuItem();
    
    /** New Node grid menu item. */
    JMenuItem m_newNodeGridItem = new JMenuItem();
    
    /** Distribute Link Copies menu item. */
    JMenuItem m_distributeLinkItem = new JMenuItem();

    /** Create/Edit Links menu item. */
    JMenuItem m_editLinksItem = new JMenuItem();
    
    /** Review Touchscreen Links menu item. */
    JMenuItem m_reviewTouchscreenLinksItem = new JMenuItem();
    
    /** Review Dynamic Links menu item. */
    JMenuItem m_reviewDynamicLinksItem = new JMenuItem();
    
    /** Review Timeout Links menu item. */
    JMenuItem m_reviewTimeoutLinksItem = new JMenuItem();

    /** Review Timeout Links menu item. */
    JMenuItem m_reviewTimeoutLinksItem2 = new JMenuItem();
    
    /** Edit Group Tags menu item. */
    JMenuItem m_editGroupTagsItem = new JMenuItem();
    
    /** Edit Subgroup Tags menu item. */
    JMenuItem m_editSubGroupTagsItem = new JMenuItem();

    /** Find and replace Images menu item. */
    JMenuItem m_findReplaceImagesItem = new JMenuItem();
    
    /** Find and replace Node Images menu item. */
    JMenuItem m_findReplaceNodeImagesItem = new JMenuItem();
    
    /** Find and replace Nodes Images menu item. */
    JMenuItem m_findReplaceNodesImagesItem = new JMenuItem();

    /** Find Endpoint Nodes menu item. */
    JMenuItem m_findEndpointNodes = new JMenuItem();
    
    /** Zoom In menu item. */
    JMenuItem m_zoomInItem = new JMenuItem();

    /** Zoom Out menu item. */
    JMenuItem m_zoomOutItem = new JMenuItem();

    /** Copy Node(s) menu item. */
    JMenuItem m_copyNodesItem = new JMenuItem();

    /** Paste Node(s) menu item. */
    JMenuItem m_pasteNodesItem = new JMenuItem();

    /** Promote Node menu item. */
    JMenuItem m_promoteNodeItem = new JMenuItem();

    /** Promote Nodes menu item. */
    JMenuItem m_promoteNodesItem = new JMenuItem();

    /** Demote Node menu item. */
    JMenuItem m_demoteNodeItem = new JMenuItem();

    /** Demote Nodes menu item. */
    JMenuItem m_demoteNodesItem = new JMenuItem();

    /** Set As Root menu item. */
    JMenuItem m_setNodeAsRootItem = new JMenuItem();

    /** Set As Overlay menu item. */
    JMenuItem m_setNodeAsOverlayNode = new JMenuItem();

    /** Unset As Overlay menu item. */
    JMenuItem m_setNodeAsNotOverlayNode = new JMenuItem();

    /** Set Nodes As Overlay menu item. */
    JMenuItem m_setNodesAsOverlayNodes = new JMenuItem();
    
    /** Unset Nodes As Overlay menu item. */
    JMenuItem m_setNodesAsNotOverlayNodes = new JMenuItem();

    /** Set As Endpoint menu item. */
    JMenuItem m_setNodeAsEndpointNode = new JMenuItem();

    /** Unset As Endpoint menu item. */
    JMenuItem m_setNodeAsNotEndpointNode = new JMenuItem();

    /** Set Nodes As Endpoints menu item. */
    JMenuItem m_setNodesAsEndpointNodes = new JMenuItem();

    /** Unset Nodes As Endpoints menu item. */
    JMenuItem m_setNodesAsNotEndpointNodes = new JMenuItem();
    
    /** Merge Node(s) menu item. */
    JMenuItem m_mergeNodeItem = new JMenuItem();

    /** Import Links menu item. */
    JMenuItem m_importLinksItem = new JMenuItem();
    
    /** Import Multiple Links menu item. */
    JMenuItem m_importLinksMultiItem = new JMenuItem();
    
    /** Import Media menu item. */
    JMenuItem m_importMediaItem = new JMenuItem();
    
    /** Export Media menu item. */
    JMenuItem m_exportMediaItem = new JMenuItem();

    /** Create Link menu item. */
    JMenuItem m_createLinkItem = new JMenuItem();
    
    /** Create Multiple Link menu item. */
    JMenuItem m_createMultiLinkItem = new JMenuItem();
    
    /** Set as Tutorial Only Link menu item. */
    JMenuItem m_setTutorialOnlyItem = new JMenuItem();

    /** Unset as Tutorial Only Link menu item. */
    JMenuItem m_unsetTutorialOnlyItem = new JMenuItem();
    
    /** Select Link menu item. */
    JMenuItem m_selectLinkItem = new JMenuItem();

    /** Start Scout Mode menu item. */
    JMenuItem m_startScoutModeItem = new JMenuItem();

    /** Start Camera Mode menu item. */
    JMenuItem m_startCameraModeItem = new JMenuItem();

    /** Stop Camera mode menu item. */
    JMenuItem m_stopCameraModeItem = new JMenuItem();

    /** Stop Scout Mode menu item. */
    JMenuItem m_stopScoutModeItem = new JMenuItem();

    /** Configure Scout Mode menu item. */
    JMenuItem m_configureScoutModeItem = new JMenuItem();

    /** Start Auto Scout menu item. */
    JMenuItem m_startAutoScoutItem = new JMenuItem();

    /** Stop Auto Scout menu item. */
    JMenuItem m_stopAutoScoutItem = new JMenuItem();

    /** Configure Auto Scout menu item. */
    JMenuItem m_configureAutoScoutModeItem = new JMenuItem();

    /** Delete Alerts menu item. */
    JMenuItem m_deleteAlertsItem = new JMenuItem();

    /** Delete Objects menu item. */
    JMenuItem m_deleteObjectsItem = new JMenuItem();

    /** Group tag box. */
    JComboBox m_groupTagBox = new JComboBox<>();

    /** Subgroup tag box. */
    JComboBox m_subGroupTagBox = new JComboBox<>();

    /** Sticky group tag box. */
    JComboBox m_stickyGroupTagBox = new JComboBox<>();

    /** Sticky subgroup tag box. */
    JComboBox m_stickySubGroupTagBox = new JComboBox<>();

    /** Reference to the graph. */
    Graph					m_graph;

    /** Reference to the parent panel. */
    PanelParent                    m_parent;

    /** Reference to the wrapper manager. */
    ObjectWrapperManager			m_wrapperManager;

    /** Reference to tag editing dialog. */
    TagEditorDialog				m_tagEditor;

    /** Reference to node/link editing dialog. */
    GraphObjectDialog			m_objectEditor;

    /** Reference to node merge dialog. */
    MergeDialog					m_mergeEditor;

    /** Reference to Import Links dialog. */
    ImportLinks					m_importLinks;

    /** Referene to the Distribute Link Copies dialog. */
    DistributeLinkDialog			m_distributeEditor;

    /** Reference to link editing dialog. */
    CreateLinkDialog			m_linkEditor;

    /** Reference to create list nodes dialog. */
    CreateListNodesDialog    m_createListNodesDialog;

    /** Reference to create node grid dialog. */
    CreateNodeGridDialog    m_createNodeGridDialog;

    /** A configuration pane for scouting. */
    PhoneScoutConfigPanel       m_configPanel;

    /** Reference to media association dialog. */
    AssociateMediaDialog		m_mediaEditor;

    /** Reference to timeout viewing/editing dialog. */
    TimeoutDialog				m_timeoutEditor;
    
    /** Reference to the dynamic link list dialog. */
    DynamicLinksDialog			m_dynamicLinkEditor;

    /** Reference to touchscreen link list editor. */
    TouchscreenLinkEditor		m_touchscreenLinkEditor;

    /** Reference to the find object dialog. */
    FindObjectDialog			m_findDialog;

    /** Reference to Select Link dialog. */
    SelectLinkDialog			m_linkSelector;

    /** Reference to image replace dialog. */
    ImageFindReplaceDialog		m_imageFindReplaceEditor;

    /** Reference to endpoint marking wizard. */
    MarkEndpointWizard          m_markEndpointWizard;
    
    /** List of open link editor dialogs. */
    final Set<LinkEditorDialog>	m_linkEditorDialogs =
    	Collections.synchronizedSet(new HashSet<LinkEditorDialog>());

    /** Controls whether changes to the graph need to be handled. */
    volatile int							m_ignoreDocumentChanges = 0;

    /**
     * Companion to m_ignoreDocumentChanges, for view changes.
     */
    int							m_ignoreViewChanges = 0;

    /** Boolean to indicate whether a double-click has just occurred. */
    boolean						m_dblClick = false;

    /** Point where right click occurs. */
    Point						m_rightClickPoint = new Point(0,0);

    /** Map of all graph nodes to their view nodes. */
    HashMap<GraphNode, Node>		m_nodeMap = new HashMap<>();

    /** "Master" map of all links. */
    HashMap<JGoLink, GraphLink>	m_linkMap = new HashMap<>();

    /** A set of graph nodes copied to the clipboard. */
    HashSet<GraphNode> 			m_copiedNodes = new HashSet<>();

    /** Whether or not the GraphViewer is editable. */
    boolean m_editable = true;

    /** Reference to the last newly-created JGoLabeledLink. */
    JGoLabeledLink				m_lastCreatedJGoLink;

    /** Reference to the last newly-created GraphLink. */
    GraphLink					m_lastCreatedGraphLink;

    /** Reference to a graph node. */
    GraphNode m_selectedNode;

    /** Reference to list of graph nodes. */
    List<GraphNode> m_selectedNodes;

    /** Holds any media that's required for a dragged link. */
    GraphMedia[]				m_movingLinkMedia;

    PhoneScoutStateManager			m_virtualPlaybackMgr;
    PhoneScoutLinkManager			m_linkMgr;

    /**
     * Shared list of virtual key IDs. Each dialog builds its key combo boxes from it when it
     * opens, so it must be filled before a dialog is created.
     */
    private Vector<String> virtualKeys = null;
    
	/**
	 * Read once, when the viewer is built. Lazy image loading is on only when the setting is
	 * exactly 1, and it defaults to off.
	 */
	private boolean m_lazyLoadImages = Config.get(PhoneScoutEditor.KEY_LAZY_LOAD_IMAGES, PhoneScoutEditor.BULK_LOAD_IMAGES) == PhoneScoutEditor.LAZY_LOAD_IMAGES;
	
	/** Loaded group tags */
	final Map<String, GraphTag> m_groupTags = 
		Collections.synchronizedMap(new HashMap<String, GraphTag>());
	/** Loaded subgroup tags */
	final Map<String, GraphTag> m_subGroupTags = 
		Collections.synchronizedMap(new HashMap<String, GraphTag>());
	
    /**
     * Callbacks over the network need to be handled asynchronously.
     * So they will be put in this Queue and executed in <code>CallbackThread</code>
     */
    private Queue<Runnable> m_callbackQueue = new LinkedList<>();
    private CallbackThread m_callbackThread;
    
    /**
     * Callback handler
     */
    private class CallbackThread extends Thread {
		
		/**
		 * The same queue object as m_callbackQueue, shared with the producers.
		 */
		Queue<Runnable> m_callbacks;
		
		public CallbackThread(Queue<Runnable> callbacks) {
			m_callbacks = callbacks;
		}
		
		@Override
		public void run() {
			Queue<Runnable> runnables = new LinkedList<>();
			while(m_graph.getDataAccess().isAlive()){
				try {
					
					// The queue is a plain LinkedList, so every producer must lock on this same
					// queue object. The batch is copied and cleared under the lock, then run after
					// the lock is released. This lets a callback queue more work without blocking
					// on the lock it would otherwise hold.
					synchronized (m_callbacks) {
						if(!m_callbacks.isEmpty()){
							runnables.addAll(m_callbacks);
							m_callbacks.clear();
						}
					}
					
					// Each runnable runs on this thread, not the Swing event thread. An exception
					// from one is logged by the catch below, and the loop keeps going.
					for(Runnable runnable : runnables){
						runnable.run();
					}
					runnables.clear();
					
				} catch (Exception e) {
					Log.error(e);
				}
				
				try {
					sleep(500);
				} catch (InterruptedException e) {
					Log.error(e);
					// An interrupt is treated as a request to stop, so the thread exits instead of
					// sleeping again.
					return;
				}
			}
		}
		
	};
	
	

    /**
     * CTOR.
     */
    public GraphViewer(Graph graph, PanelParent parent, ObjectWrapperManager wrapperManager, boolean editable) {

        m_graph = graph;

        m_parent = parent;

        m_wrapperManager = wrapperManager;

        m_editable = editable;
        
        // The callback thread and the message listener are both set up before componentInit.
        // Device messages can therefore arrive before the panes and menus exist.
        m_callbackThread = new CallbackThread(m_callbackQueue);
        m_callbackThread.start();
        
        // Registers for messages from the device interface of this graph's device.
        m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).addMessageListener(this);

        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        // Tags load on a separate thread, in parallel with componentInit and loadGraph. Until it
        // finishes, the tag maps may be empty or partly filled, which is why they are synchronized
        // maps. Tag type IDs 1 and 2 go to group tags and 3 to subgroup tags; any other type is
        // dropped. A repeated tag ID keeps the last tag read.
        new Thread(){
           	public void run(){
                // preload all tags: types 1 and 2 are group tags, type 3 subgroup tags
                GraphTag[] graphTags = m_graph.getDataAccess().getCustomer().allGraphTag();
                for(GraphTag tag : graphTags) {
                    if(tag.getGraphTagTypeID() == 1 ||
                            tag.getGraphTagTypeID() == 2) {
                        m_groupTags.put(tag.getTagID(), tag);
                    } else if(tag.getGraphTagTypeID() == 3) {
                        m_subGroupTags.put(tag.getTagID(), tag);
                    }
                }
           	}
        }.start();
        
        // A failure in componentInit is only logged, and loadGraph below still runs on the partly
        // built panel.
        try{
            componentInit();
        }
        catch(Exception e) {
        	Log.error(e);
        }
        
        // The initial load runs on the caller's thread after the tag thread has started, so it may
        // not see every tag yet.
        loadGraph(false);//initial load

    }

	/**
	 * Builds the whole viewer UI: menus, popups, alert list, split panes and top toolbar. m_graph,
	 * m_viewPane and m_parent must already be set, because they are read here without null checks.
	 * Any exception is passed straight to the caller.
	 */
	private void componentInit() throws Exception 
	{
		// The virtual key list is built only once. If virtualKeys is already filled, the graph's
		// key maps are not read again, so later changes to them are not picked up here.
		if (virtualKeys == null)
		{
			// 25 is only the initial capacity; the Vector grows if the device has more key maps.
			virtualKeys = new Vector< >(25);
			// The blank entry gives a "no key" choice. It stays at index 0 after sorting, because
			// an empty String orders before every other String. Duplicate IDs are kept. A null
			// virtual ID would make Collections.sort throw NullPointerException.
			virtualKeys.add("");
			for (KeyDeviceMap keyDeviceMap : m_graph.getDevice().getKeyDeviceMaps())
			{
				virtualKeys.add(keyDeviceMap.getKeyVirtualID());
			}
			Collections.sort(virtualKeys);
		}

		//Attach an undo manager to the document view.
		JGoUndoManager undoManager = new JGoUndoManager();
		// Each call installs a new undo manager, so any undo history already on the document is
		// replaced.
		m_viewPane.getDocument().setUndoManager(undoManager); 
		
		//Set the layout of this pane
		this.setLayout(new BorderLayout());
		
		//Setup Listeners
		m_viewPane.addDocumentListener(this);
		// The view pane and the overview pane both report to this same object, so the listener
		// methods receive events from either pane.
		m_viewPane.addViewListener(this);
		m_viewPane.addKeyListener(this);
		m_viewPane.addMouseListener(this);
		m_viewPane.addMouseWheelListener(this);
		m_overviewPane.setBorder(null);
		
		m_overviewPane.setAutoscrolls(true);
		m_overviewPane.addViewListener(this);
		m_overviewPane.addMouseWheelListener(this);
		
		m_overviewPane.addDocumentListener(this);
		
		//Setup menu item text
		m_copyItem.setText("Copy");
		m_cutItem.setText("Cut");
		m_pasteItem.setText("Paste");
		m_undoItem.setText("Undo");
		m_redoItem.setText("Redo");
		m_layoutItem.setText(Messages.MSG_COMPONENT_LAYOUT);
		m_findObjectItem.setText("Find Object");
		m_newNodeItem.setText("New Node");
		m_newNodesItem.setText("New Nodes");
		m_newListNodesItem.setText("Create List Nodes");
		m_newNodeGridItem.setText("Create Node Grid");
		m_distributeLinkItem.setText("Distribute Link");
		m_editLinksItem.setText("Edit Links");
		m_reviewTouchscreenLinksItem.setText("Review Touchscreen Links");
		m_reviewDynamicLinksItem.setText("Review Dynamic Links");
		m_reviewTimeoutLinksItem.setText("Review Timeout Links");
		// A Swing component can sit in only one container at a time. The graph menu and the node
		// menu therefore each get their own "Review Timeout Links" item with the same text.
		m_reviewTimeoutLinksItem2.setText("Review Timeout Links");
		m_editGroupTagsItem.setText("Edit Group Tags");
		m_editSubGroupTagsItem.setText("Edit Sub-Group Tags");
		m_findReplaceImagesItem.setText("Find/Replace Images");
		// These three items carry the same text for the same reason: one goes in the graph menu,
		// one in the node menu and one in the multiple-nodes menu.
		m_findReplaceNodeImagesItem.setText("Find/Replace Images");
		m_findReplaceNodesImagesItem.setText("Find/Replace Images");
		m_findEndpointNodes.setText("Find Endpoint Nodes");
		m_pasteNodesItem.setText("Paste Node(s)");
		m_copyNodesItem.setText("Copy Node(s)");
		m_promoteNodeItem.setText("Promote Node to Parent Graph");
		m_promoteNodesItem.setText("Promote Nodes to Parent Graph");
		m_demoteNodeItem.setText("Demote Node to This Graph");
		m_demoteNodesItem.setText("Demote Nodes to This Graph");
		m_setNodeAsRootItem.setText("Set Node As Root");
		m_setNodeAsOverlayNode.setText("Set Node As Overlay Node");
		m_setNodesAsOverlayNodes.setText("Set Nodes As Overlay Nodes");
		m_setNodeAsNotOverlayNode.setText("Set Node As Not Overlay Node");
		m_setNodesAsNotOverlayNodes.setText("Set Nodes As Not Overlay Nodes");
		m_setNodeAsEndpointNode.setText("Set Node As Endpoint Node");
		m_setNodesAsEndpointNodes.setText("Set Nodes As Endpoint Nodes");
		m_setNodeAsNotEndpointNode.setText("Set Node As Not Endpoint Node");
		m_setNodesAsNotEndpointNodes.setText("Set Nodes As Not Endpoint Nodes");
		m_mergeNodeItem.setText("Merge Node");
		m_importLinksItem.setText("Import Links");
		// Same text as m_importLinksItem, but this item belongs to the multiple-nodes menu.
		m_importLinksMultiItem.setText("Import Links");
		m_importMediaItem.setText("Import Media");
		m_exportMediaItem.setText("Export Media");
		m_createLinkItem.setText("Create Link");
		m_createMultiLinkItem.setText("Create Links");
		m_setTutorialOnlyItem.setText("Set Tutorial Only");
		m_unsetTutorialOnlyItem.setText("Unset Tutorial Only");
		m_selectLinkItem.setText("Select Link");
		m_zoomInItem.setText("Zoom In");
		m_zoomOutItem.setText("Zoom Out");
		m_startScoutModeItem.setText("Start Scout Mode");
		m_startCameraModeItem.setText("Start Camera Mode");
		m_stopCameraModeItem.setText("Stop Camera Mode");
		m_stopScoutModeItem.setText("Stop Scout Mode");
		m_configureScoutModeItem.setText("Configure Scout Mode");
		m_startAutoScoutItem.setText("Start AutoScout Mode");
		m_stopAutoScoutItem.setText("Stop AutoScout Mode");
		m_configureAutoScoutModeItem.setText("Configure AutoScout Mode");
		m_deleteAlertsItem.setText("Discard Alert(s)");
		m_deleteObjectsItem.setText("Delete Object(s) for these Alerts");

		//Setup Menu action listeners
		m_copyItem.addActionListener(this);
		m_cutItem.addActionListener(this);
		m_pasteItem.addActionListener(this);
		m_undoItem.addActionListener(this);
		m_redoItem.addActionListener(this);

		m_layoutItem.addActionListener(this);
		m_findObjectItem.addActionListener(this);
		m_newNodeItem.addActionListener(this);
		m_newNodesItem.addActionListener(this);
		m_newListNodesItem.addActionListener(this);
		m_newNodeGridItem.addActionListener(this);
		m_distributeLinkItem.addActionListener(this);

		m_editLinksItem.addActionListener(this);
		m_reviewTouchscreenLinksItem.addActionListener(this);
		m_reviewDynamicLinksItem.addActionListener(this);
		m_reviewTimeoutLinksItem.addActionListener(this);
		m_reviewTimeoutLinksItem2.addActionListener(this);
		m_editGroupTagsItem.addActionListener(this);
		m_editSubGroupTagsItem.addActionListener(this);
		m_findReplaceImagesItem.addActionListener(this);
		m_findReplaceNodeImagesItem.addActionListener(this);
		m_findReplaceNodesImagesItem.addActionListener(this);
		m_findEndpointNodes.addActionListener(this);

		m_pasteNodesItem.addActionListener(this);
		m_copyNodesItem.addActionListener(this);
		m_promoteNodeItem.addActionListener(this);
		m_promoteNodesItem.addActionListener(this);
		m_demoteNodeItem.addActionListener(this);
		m_demoteNodesItem.addActionListener(this);
		m_setNodeAsRootItem.addActionListener(this);
		m_setNodeAsOverlayNode.addActionListener(this);
		m_setNodeAsNotOverlayNode.addActionListener(this);
		m_setNodesAsOverlayNodes.addActionListener(this);
		m_setNodesAsNotOverlayNodes.addActionListener(this);
		m_setNodeAsEndpointNode.addActionListener(this);
		m_setNodeAsNotEndpointNode.addActionListener(this);
		m_setNodesAsEndpointNodes.addActionListener(this);
		m_setNodesAsNotEndpointNodes.addActionListener(this);

		m_mergeNodeItem.addActionListener(this);
		m_importLinksItem.addActionListener(this);
		m_importLinksMultiItem.addActionListener(this);
		m_importMediaItem.addActionListener(this);
		m_exportMediaItem.addActionListener(this);
		m_createLinkItem.addActionListener(this);
		m_createMultiLinkItem.addActionListener(this);
		m_setTutorialOnlyItem.addActionListener(this);
		m_unsetTutorialOnlyItem.addActionListener(this);
		m_selectLinkItem.addActionListener(this);

		m_zoomInItem.addActionListener(this);
		m_zoomOutItem.addActionListener(this);

		m_startScoutModeItem.addActionListener(this);
		m_startCameraModeItem.addActionListener(this);
		m_stopCameraModeItem.addActionListener(this);
		m_stopScoutModeItem.addActionListener(this);
		m_configureScoutModeItem.addActionListener(this);
		m_startAutoScoutItem.addActionListener(this);
		m_stopAutoScoutItem.addActionListener(this);
		m_configureAutoScoutModeItem.addActionListener(this);
		m_deleteAlertsItem.addActionListener(this);
		m_deleteObjectsItem.addActionListener(this);

		//Setup Menu Text
		m_editMenu.setText("Edit");
		m_phoneMenu.setText("Phone");
		m_scoutMenu.setText("Scout");
		m_crawlerMenu.setText("Crawler");
		m_graphMenu.setText("Graph");
		m_zoomMenu.setText("Zoom");
		
		//Setup Menu Items into Menus
		m_editMenu.add(m_copyItem);
		m_editMenu.add(m_cutItem);
		m_editMenu.add(m_pasteItem);
		m_editMenu.addSeparator();
		m_editMenu.add(m_undoItem);
		m_editMenu.add(m_redoItem);

		// The device model is looked up once, from the graph's device, and is then shared by every
		// opening of the phone menu.
		DeviceModel deviceModel = DeviceAccessContext.getDefaultContext().
				getDeviceManager().getDevice(m_graph.getDevice());
		// This is final so the anonymous MenuListener below can capture it.
		final LegacyDeviceModel legacyDeviceModel = new LegacyDeviceModel(m_parent.getMainFrame(), deviceModel);
		//Rebuild the phone menu from the device model popup each time it is opened.
		m_phoneMenu.addMenuListener(
				new MenuListener() {
					public void menuCanceled(MenuEvent e) {}
					public void menuDeselected(MenuEvent e) {}
					@Override
					public void menuSelected(MenuEvent e) {
						// The menu is cleared first so that each opening does not append a second
						// copy of the device model entries.
						m_phoneMenu.removeAll();
						for (Component c : 
							ClassicUICommons.getInstance().getGlobalDeviceModelSupport().getDeviceModelPopup().
									configurePopup(legacyDeviceModel).getComponents())
							{
								m_phoneMenu.add(c);
							}
						
					}
				}
		);
		m_scoutMenu.add(m_startScoutModeItem);
		m_scoutMenu.add(m_startCameraModeItem);
		m_scoutMenu.add(m_stopCameraModeItem);
		m_scoutMenu.add(m_stopScoutModeItem);
		m_scoutMenu.add(m_configureScoutModeItem);
		m_crawlerMenu.add(m_startAutoScoutItem);
		m_crawlerMenu.add(m_stopAutoScoutItem);
		m_crawlerMenu.add(m_configureAutoScoutModeItem);
		m_graphMenu.add(m_findObjectItem);
		m_graphMenu.add(m_newNodeItem);
		m_graphMenu.add(m_newNodesItem);
		m_graphMenu.add(m_newListNodesItem);
		m_graphMenu.add(m_newNodeGridItem);
		m_graphMenu.add(m_pasteNodesItem);
		m_graphMenu.add(m_reviewTimeoutLinksItem);
		m_graphMenu.addSeparator();
		m_graphMenu.add(m_distributeLinkItem);
		m_graphMenu.addSeparator();
		m_graphMenu.add(m_editGroupTagsItem);
		m_graphMenu.add(m_editSubGroupTagsItem);
		m_graphMenu.addSeparator();
		m_graphMenu.add(m_findReplaceImagesItem);
		m_graphMenu.add(m_findEndpointNodes);
		m_zoomMenu.add(m_zoomInItem);
		m_zoomMenu.add(m_zoomOutItem);
		
		//Setup Main Menu
		m_backgroundMenu.add(m_phoneMenu);
		m_backgroundMenu.add(m_scoutMenu);
		m_backgroundMenu.add(m_crawlerMenu);
		m_backgroundMenu.add(m_graphMenu);
		m_backgroundMenu.add(m_zoomMenu);

		//Setup node menu
		m_nodeMenu.add(m_createLinkItem);
		m_nodeMenu.add(m_copyNodesItem);
		m_nodeMenu.addSeparator();
		m_nodeMenu.add(m_editLinksItem);
		m_nodeMenu.addSeparator();
		m_nodeMenu.add(m_reviewTouchscreenLinksItem);
		m_nodeMenu.add(m_reviewDynamicLinksItem);
		m_nodeMenu.add(m_reviewTimeoutLinksItem2);
		m_nodeMenu.addSeparator();
		m_nodeMenu.add(m_promoteNodeItem);
		m_nodeMenu.add(m_demoteNodeItem);
		m_nodeMenu.addSeparator();
		m_nodeMenu.add(m_setNodeAsRootItem);
		m_nodeMenu.add(m_setNodeAsOverlayNode);
		m_nodeMenu.add(m_setNodeAsNotOverlayNode);
		m_nodeMenu.add(m_setNodeAsEndpointNode);
		m_nodeMenu.add(m_setNodeAsNotEndpointNode);
		m_nodeMenu.addSeparator();
		m_nodeMenu.add(m_importMediaItem);
		m_nodeMenu.add(m_exportMediaItem);
		m_nodeMenu.add(m_mergeNodeItem);
		m_nodeMenu.add(m_importLinksItem);
		m_nodeMenu.addSeparator();
		m_nodeMenu.add(m_findReplaceNodeImagesItem);

		//Setup for selection of multiple nodes
		m_multipleNodesMenu.add(m_copyNodesItem);
		m_multipleNodesMenu.add(m_createMultiLinkItem);
		m_multipleNodesMenu.add(m_importLinksMultiItem);
		m_multipleNodesMenu.addSeparator();
		m_multipleNodesMenu.add(m_promoteNodesItem);
		m_multipleNodesMenu.add(m_demoteNodesItem);
		m_multipleNodesMenu.add(m_setNodesAsOverlayNodes);
		m_multipleNodesMenu.add(m_setNodesAsNotOverlayNodes);
		m_multipleNodesMenu.add(m_setNodesAsEndpointNodes);
		m_multipleNodesMenu.add(m_setNodesAsNotEndpointNodes);
		m_multipleNodesMenu.addSeparator();
		m_multipleNodesMenu.add(m_findReplaceNodesImagesItem);
		//Setup link menu
		m_linkMenu.add(m_selectLinkItem);
		m_linkMenu.addSeparator();
		m_linkMenu.add(m_setTutorialOnlyItem);
		m_linkMenu.add(m_unsetTutorialOnlyItem);

		//Setup alerts menu
		m_alertsMenu.add(m_deleteAlertsItem);
		m_alertsMenu.add(m_deleteObjectsItem);
		
		//Construct the alerts pane in the lower left corner which has a list
		//and a button for finding new alerts.
		m_findNewAlerts = new JButton("Find New Alerts");
		m_findNewAlerts.addActionListener(this);
		m_alertsPane.setBorder(null);
		m_alertsPane.setBackground(m_viewPane.getBackground());
		
		m_alertsPane.setLayout(new BorderLayout());
		
		// This renderer shows each GraphAlert as "type id: reason [extended text]". For example,
		// type NODE, ID 12, reason BAD_IMAGE and extended text "missing" render as "NODE 12:
		// BAD_IMAGE [missing]". Values that are not GraphAlert keep the default toString text.
		m_alertsList.setCellRenderer(new DefaultListCellRenderer(){

			@Override

			public Component getListCellRendererComponent(JList list, Object value, int index,

			boolean isSelected, boolean cellHasFocus) {

				// The super call sets the selection and focus colours and the default text before
				// the alert text replaces it.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus); 

				if (value instanceof GraphAlert){

				GraphAlert alert = (GraphAlert) value;

				this.setText(alert.getDataObjectType() + " " + alert.getDataObjectID() + ": " + alert.getReasonCode() + " [" + alert.getExtendedText() + "]");

				}

				// The same label instance is reused for every cell. It is safe to return only
				// because each call resets its state first.
				return this; 

			} 

		}); 

		// The alert list shares the viewer's MouseListener, so mouse handling has to cope with
		// clicks from both the graph view and this list.
		m_alertsList.addMouseListener(this);
		JScrollPane scroll = new JScrollPane(m_alertsList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroll.setBorder(null);
		final JPanel graphTagPane = new JPanel();
		graphTagPane.setLayout(new BorderLayout());
		
		//Launch a thread to create the tags panel after a short delay
		Thread thread = new Thread()
		{
			public void run()
			{
				try{Thread.sleep(1500);}catch(InterruptedException ie){this.interrupt();}
				graphTagPane.add(createTagsPanel(), BorderLayout.NORTH);
			}
		};
		thread.start();
		//This is the Phonescout document area (the place where nodes go).
		graphTagPane.add(m_viewPane, BorderLayout.CENTER);
		
		//Configure the two areas on the left side of the viewer
		m_alertsPane.add(scroll, BorderLayout.CENTER);
		m_alertsPane.add(m_findNewAlerts, BorderLayout.SOUTH);
		m_leftSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
		// "top", "bottom", "left" and "right" are the constraint strings JSplitPane accepts for
		// its two sides.
		m_leftSplit.add(m_overviewPane, "top");
		m_leftSplit.add(m_alertsPane,"bottom");

		//Configure the left and right sides of the graph viewer
		m_mainSplit.add(m_leftSplit,"left");
		m_mainSplit.add(graphTagPane,"right");

		//Set borders and dividers of the split panes.
		m_leftSplit.setBorder(null);
		// The left split puts the overview above the alerts pane. The main split puts that column
		// beside the graph and tags area. Both dividers are 5 px wide.
		m_leftSplit.setDividerSize(5);
		// Divider locations are in pixels: the overview gets the first 450 px of height, and the
		// left column gets 200 px of width.
		m_leftSplit.setDividerLocation(450);
		m_mainSplit.setBorder(null);
		m_mainSplit.setDividerSize(5);
		m_mainSplit.setDividerLocation(200);

		//Construct a label for the graph title on the top pane.
		String graphName = m_graph.getName();
		// Long graph names are cut to fit the toolbar. A 50-character name becomes its first 40
		// characters plus "...", 43 characters in all. A name of exactly 40 characters is left as
		// is, and a null name is passed through unchanged.
		if (null != graphName && graphName.length() > MAX_GRAPH_NAME_LENGTH){
			graphName = graphName.substring(0, MAX_GRAPH_NAME_LENGTH) + "...";
		}
		JLabel graphLabel = new JLabel(graphName);
		// The title is bold and 8 points larger than the label's default font; for example, 12 pt
		// becomes 20 pt.
		graphLabel.setFont(graphLabel.getFont().deriveFont(Font.BOLD, graphLabel.getFont().getSize() + 8));
		this.setBackground(Color.LIGHT_GRAY);
		
		//Layout button.
		m_layout = new JButton("Layout Graph",new ImageIcon(UIDefines.IMG_PHONESCOUT_LAYOUT));
		m_layout.setOpaque(false);
		m_layout.setFocusPainted(false);
		m_layout.addActionListener(this);
		//Reload button.
		m_reload = new JButton("Reload Graph",new ImageIcon(UIDefines.IMG_PHONESCOUT_RELOAD));
		m_reload.setOpaque(false);
		m_reload.setFocusPainted(false);
		m_reload.addActionListener(this);
		//Updater GO icon to be used with state management.
		m_indicator = new JLabel();
		// The indicator starts in the GO state before any state change is reported.
		m_indicator.setIcon(Defines.ICON_GO);
		//Cleanup Graph button.
		m_cleanup = new JButton("Clean Up Graph",new ImageIcon(UIDefines.IMG_PHONESCOUT_CLEANUP));
		m_cleanup.setOpaque(false);
		m_cleanup.setFocusPainted(false);
		m_cleanup.addActionListener(this);
		//Configure the top Graph Viewer details panel.
		GradientToolbar topPanel = new GradientToolbar(0, 0, SystemColor.control, 0, 30, SystemColor.controlShadow);
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
		// The matte border draws a 1 px line along the bottom edge only. The empty border adds 4
		// px of padding on the left and right.
		topPanel.setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, SystemColor.controlDkShadow),
													new EmptyBorder(0, 4, 0, 4)));
		topPanel.add(graphLabel);
		// The glue takes up the spare width. This keeps the title on the left and pushes the
		// buttons and indicator to the right edge.
		topPanel.add(Box.createHorizontalGlue());
		topPanel.add(Box.createHorizontalStrut(4));
		
		//add graph viewer action buttons here
		topPanel.add(m_layout);
		topPanel.addSeparator();
		topPanel.add(m_reload);
		topPanel.addSeparator();
		topPanel.add(m_cleanup);

		topPanel.add(Box.createHorizontalStrut(4));
		topPanel.add(m_indicator);
		
		//Add the Controls
		this.add(topPanel,BorderLayout.NORTH);
		this.add(m_mainSplit,BorderLayout.CENTER); 
	}

    public void loadGraph(final boolean forceReload)
    {
        // Only one reload runs at a time. A call made while a reload is running is dropped, not
        // queued, even if forceReload is true.
        if (m_reloadThread.isAlive()) return;

        m_reloadThread = new Thread()
        {
            @Override
            public void run()
            {
                boolean justThisGraph = false;

                // The selection is saved as a GraphNode because the Node objects are removed and
                // rebuilt below. It is restored through m_nodeMap once the load is done.
                GraphNode selectedNode = null;
                if (m_viewPane.getSelection().getPrimarySelection() instanceof Node)
                {
                    selectedNode =((Node)m_viewPane.getSelection().getPrimarySelection()).getGraphNode();
                }

                // Don't execute the documentChanged method when we start from scratch
                adjustIgnoreDocumentChanges(1);

                m_nodeMap.clear();
                m_linkMap.clear();

                m_viewPane.getDocument().deleteContents();
                m_alertsList.setListData(new GraphAlert[0]);

                synchronized (m_loadProgress)
                {

                    m_loadProgress.close();

                    m_loadProgress = new ProgressMonitor(GraphViewer.this, "Graph Loading", "", 0, 100);
                    m_loadProgress.setProgress(0);
                }

                // Detach the wrapper manager from this graph and each parent graph while loading.
                // The walk stops after a TUTORIAL graph, and the loop below reattaches the same
                // chain.
                Graph currentGraph = m_graph;
                while (currentGraph != null)
                {
                    currentGraph.removeListener(m_wrapperManager);
                    if ("TUTORIAL".equals(currentGraph.getGraphTypeID())) currentGraph = null;
                    else currentGraph = currentGraph.getParentGraph();
                }

                // Don't load the Parent Graphs if the initial graph is a tutorial
                justThisGraph |= "TUTORIAL".equals(m_graph.getGraphTypeID());

                GraphLoadManager loadManager = GraphLoadManager.getGraphLoadManager(m_graph.getDataAccess());
                loadManager.addGraphListener(GraphViewer.this, !forceReload);
                // This call blocks this thread until loading is done. For a tutorial graph the
                // parent graphs are not loaded.
                loadManager.loadGraphNodesSync(m_graph, !justThisGraph, forceReload, true);

                currentGraph = m_graph;
                while (currentGraph != null)
                {
                    // Link maps are built from each graph's first node, and only for graphs that
                    // have nodes.
                    if (currentGraph.getGraphNodes().length > 0)
                        PhoneScoutUtils.buildLinkMaps(currentGraph.getGraphNodes()[0]);
                    currentGraph.addListener(m_wrapperManager);
                    if ("TUTORIAL".equals(currentGraph.getGraphTypeID())) currentGraph = null;
                    else currentGraph = currentGraph.getParentGraph();
                }

                if (selectedNode != null)
                {
                    m_viewPane.selectObject(m_nodeMap.get(selectedNode));
                }
                else if (getRootNode() != null)
                {
                    Node root = m_nodeMap.get(getRootNode());
                    if (root != null) m_viewPane.selectObject(root);
                }
                if (m_viewPane.getSelection().getPrimarySelection() != null)
                    m_viewPane.scrollRectToVisible(m_viewPane.getSelection().getPrimarySelection().getBoundingRect());

                scaleOverview();

                // Must match the increment above on every path, or later document changes stay
                // ignored.
                adjustIgnoreDocumentChanges(-1);

                new Thread()
                {
                    public void run()
                    {
                        m_viewPane.repaint();
                        m_overviewPane.repaint();
                    }
                }.start();
            }
        };

        m_reloadThread.start();
    }

    public boolean isLoading()
    {
        return m_reloadThread.isAlive();
    }

    public PhoneScoutStateManager getPhoneScoutStateManager()
    {
        return m_virtualPlaybackMgr;
    }

    public void setPhoneScoutStateManager(PhoneScoutStateManager stateManager)
    {
        // Unregister from the old manager before registering with the new one, so only one manager
        // notifies this viewer. The current node selection is then pushed so the new manager
        // starts in step.
        if (m_virtualPlaybackMgr != null)
            m_virtualPlaybackMgr.removePhoneScoutStateListener(this);
        m_virtualPlaybackMgr = stateManager;
        if (m_virtualPlaybackMgr != null)
        {
            m_virtualPlaybackMgr.addPhoneScoutStateListener(this);
            JGoSelection selection = m_viewPane.getSelection();
            if (selection.getPrimarySelection() instanceof Node)
                m_virtualPlaybackMgr.setCurrentState((((Node) selection.getPrimarySelection()).getGraphNode()));
        }
    }

    public void setPhoneScoutLinkManager(PhoneScoutLinkManager linkMgr)
    {
        if (m_linkMgr != null)
            m_linkMgr.removePhoneScoutLinkListener(this);
        m_linkMgr = linkMgr;
        if (m_linkMgr != null)
        {
            m_linkMgr.addPhoneScoutLinkListener(this);
            JGoSelection selection = m_viewPane.getSelection();
            // Only pushed when the first selected object is a link.
            if (selection.getObjectAtPos(selection.getFirstObjectPos()) instanceof JGoLink)
                m_linkMgr.followLink(m_linkMap.get((JGoLink) selection.getObjectAtPos(selection.getFirstObjectPos())));
        }
    }

    public void eventChangePhoneScoutState(GraphNode n)
    {
        // State and link events are ignored while a layout is running.
        if (m_layoutThread.isAlive()) return;
        m_selectedNode = n;
        if (m_selectedNode != null && m_nodeMap.get(m_selectedNode) != null)
        {
            // The counter is raised only around this programmatic selection and lowered after it,
            // so nested calls stay balanced.
            m_ignoreViewChanges++;
            m_viewPane.selectObject(m_nodeMap.get(m_selectedNode));
            m_viewPane.scrollRectToVisible(m_nodeMap.get(m_selectedNode).getBoundingRect());
            updateTagBar();
            m_ignoreViewChanges--;
        }
    }

    public void eventFollowPhoneScoutLink(GraphLink link)
    {
        if (m_layoutThread.isAlive()) return;
        if (link != null)
        {
            // Linear scan comparing by identity. Every JGoLink mapped to this GraphLink is
            // selected and scrolled to in turn.
            Iterator keyIter = m_linkMap.keySet().iterator();
            while (keyIter.hasNext())
            {
                JGoLink jgoLink = (JGoLink) keyIter.next();
                if (m_linkMap.get(jgoLink) == link)
                {
                    m_viewPane.selectObject(jgoLink);
                    m_viewPane.scrollRectToVisible(jgoLink.getBoundingRect());
                }
            }
        }
    }

    public void eventFollowPhoneScoutLink(GraphCommonLink link) {}

    public void paint(Graphics g)
    {
        // On the first paint the overview is attached, and the document is grown to at least the
        // visible area in each dimension. For example, a 300x800 document in a 600x400 view
        // becomes 600x800.
        if (m_overviewPane.getObserved() == null)
        {
            super.paint(g);

            m_overviewPane.setObserved(m_viewPane);
            Dimension dim1 = m_viewPane.getDocumentSize();
            Dimension dim2 = m_viewPane.getViewRect().getSize();
            if (dim1.getWidth() < dim2.getWidth())
            {
                dim1.setSize(dim2.getWidth(), dim1.getHeight());
            }
            if (dim1.getHeight() < dim2.getHeight())
            {
                dim1.setSize(dim1.getWidth(), dim2.getHeight());
            }

            m_viewPane.getDocument().setDocumentSize(dim1);
            // documentChanged is called directly once after the size is set.
            documentChanged(new JGoDocumentEvent(m_viewPane.getDocument(), 5, 0, null));
        }
        else
            try
            {
                // On later paints, a NullPointerException or ClassCastException from painting is
                // caught and that frame is skipped.
                super.paint(g);
            }
            catch (NullPointerException e)
            {
            }
            catch (ClassCastException e)
            {
            }
    }

	/**
	 * Dispatches on the identity of the event source. The first matching branch wins. Most dialog
	 * branches dispose the previous instance before opening a new one, so only one of each kind
	 * stays open.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// don't honor button presses if the layout thread is alive
		if (m_layoutThread.isAlive())
			return;

		// copy action
		if (e.getSource() == m_copyItem)
			m_viewPane.copy();

		// cut action
		else if (e.getSource() == m_cutItem)
			m_viewPane.cut();

		// paste action
		else if (e.getSource() == m_pasteItem)
			m_viewPane.paste();

		// undo action
		else if (e.getSource() == m_undoItem)
			m_viewPane.getDocument().undo();

		// redo action
		else if (e.getSource() == m_redoItem)
			m_viewPane.getDocument().redo();

		// zoom in action
		else if (e.getSource() == m_zoomInItem)
			zoomIn();

		// zoom out action
		else if (e.getSource() == m_zoomOutItem)
			zoomOut();

		// clean up action
		else if (e.getSource() == m_cleanup)
		{
			// Cleanup runs off the event thread because verifyCleanup blocks while it polls for
			// the user's answer. Blocking the event thread would freeze the dialog it is waiting
			// on.
			new Thread()
			{
				public void run()
				{
					PhoneScoutUtils.cleanUpGraph(m_graph,new PhoneScoutUtils.ICleanupManager()
					{
						private boolean m_showWarning = true;

						// returns 1 to clean up the object, 2 to skip it, 3 to cancel
						public int verifyCleanup(Object o,String msg)
						{
							// Any path that sets no other value returns 2, which skips the object.
							int retVal = 2;
							if (m_showWarning)
							{
								// get the location
								if (m_objectEditor != null)
									m_objectEditor.dispose();
								Point point = m_viewPane.getLocationOnScreen();
								if (o instanceof GraphNode)
								{
									// The view node is looked up by its model node and selected
									// and scrolled into view so the user sees what is being
									// cleaned up.
									Node node = m_nodeMap.get((GraphNode)o);
									m_viewPane.selectObject(node);
									m_viewPane.scrollRectToVisible(node.getBoundingRect());
									m_objectEditor = new GraphObjectDialog((GraphNode)o,node,point);
								}
								else if (o instanceof GraphLink)
								{
									GraphLink link = ((GraphLink)o);
									JGoLabeledLink foundLink = null;
									GraphNode g = link.getSourceGraphNode();
									Node n = m_nodeMap.get(g);
									// A link has no direct view lookup here, so the ports of its
									// source node are walked. The view link whose mapped model
									// link is this same instance is used.
									for (JGoListPosition p = n.getPort().getFirstLinkPos(); p != null;p = n.getPort().getNextLinkPos(p))
									{
										JGoLink jgoLink = n.getPort().getLinkAtPos(p);
										if (m_linkMap.get(jgoLink) == link)
										{
											foundLink = (JGoLabeledLink)jgoLink;
											break;
										}
									}
									// If no view link matches, no editor opens and the warning is
									// placed at the pane's origin.
									if (foundLink != null)
									{
										m_viewPane.selectObject(foundLink);
										m_viewPane.scrollRectToVisible(foundLink.getBoundingRect());
										m_objectEditor = new GraphObjectDialog((GraphLink)o,foundLink,point);
									}
								}

								String[] options = {"Yes","No","Cancel","Cleanup All Without Warning"};
								int choice = JOptionPane.CANCEL_OPTION;
								// The dialog is built by hand so it can be non-modal. The listener
								// hides the pane once a value is chosen, which ends the polling
								// loop.
								final JOptionPane option = new JOptionPane();
								option.setMessage(msg);
								option.setMessageType(JOptionPane.WARNING_MESSAGE);
								option.setOptions(options);
								option.addPropertyChangeListener(new PropertyChangeListener()
								{
									public void propertyChange(PropertyChangeEvent e)
									{
										if (JOptionPane.VALUE_PROPERTY.equals(e.getPropertyName()))
											option.setVisible(false);
									}
								});
								JDialog dialog = option.createDialog(m_parent.getRootPane(),"Cleanup Objects");
								// Shifts the warning right by the editor's width so the two
								// dialogs sit side by side. Example: pane at (40,60) with a
								// 300-wide editor puts the warning at (340,60).
								point.translate(m_objectEditor != null ? m_objectEditor.getWidth() : 0,0);
								dialog.setLocation(point);
								dialog.setModal(false);
								dialog.setVisible(true);
								// Polls every 500 ms on this worker thread until the listener
								// hides the pane.
								while (option.isVisible())
								{
									try
									{
										Thread.sleep(500);
									}
									catch (InterruptedException ignore)
									{
										// Restores the interrupt flag instead of swallowing it.
										Thread.currentThread().interrupt();
									}
								}
								// getValue() returns the chosen element of options itself, so
								// identity comparison finds its index. Closing the window matches
								// no option, so choice stays CANCEL_OPTION (2), the same index as
								// "Cancel", and the object cleanup is cancelled.
								for (int i = 0;i < options.length;i++)
								{
									if (options[i] == option.getValue())
										choice = i;
								}

								// "Cleanup All Without Warning" turns prompting off for the rest
								// of this cleanup run. Later objects take the else branch and
								// return 1 at once.
								if (choice == 3)
									m_showWarning = false;

								// Maps the button index to the callback's codes: Yes and Cleanup
								// All give 1, Cancel gives 3, No gives 2.
								if (choice == 0 || choice == 3)
									retVal = 1;
								else if (choice == 2)
									retVal = 3;
								else
									retVal = 2;
							}
							else
								retVal = 1;

							// The editor for this object is closed once the decision is made.
							if (m_objectEditor != null)
								m_objectEditor.dispose();
							return retVal;
						}
					});
				}
			}.start();
		}

		// reload action
		else if (e.getSource() == m_reload)
			loadGraph(true);

		// layout action
		else if (e.getSource() == m_layout)
			performLayout();

		// find alert action
		else if (e.getSource() == m_findNewAlerts)
		{
			// Removes every entry currently in the list, then re-adds only the alerts the graph
			// still holds.
			Collection c = new HashSet();
			ListModel model = m_alertsList.getModel();

			for (int i = 0;i < model.getSize();i++)
				c.add(model.getElementAt(i));

			removeAlerts(c);
			for (Object object : m_graph.getGraphAlerts())
				addAlert((GraphAlert)object);

			// Alert generation runs off the event thread; this branch does not add its results to
			// the list.
			new Thread()
			{
				public void run()
				{
					PhoneScoutUtils.generateAlerts(m_graph);
				}
			}.start();
		}

		// delete alerts
		else if (e.getSource() == m_deleteAlertsItem)
		{
			// The selection is copied before any deletion so later list changes do not affect the
			// loop.
			Vector selection = new Vector(Arrays.asList(m_alertsList.getSelectedValues()));
			try
			{
				// All selected alerts are deleted in one transaction; any failure rolls back the
				// whole batch.
				m_graph.getDataAccess().beginTransaction("delete alerts");
				for (Object o : selection)
				{
					if (o instanceof GraphAlert)
						 ((GraphAlert)o).delete();
				}
				m_graph.getDataAccess().commit();
			}
			catch (Exception ex)
			{
				m_graph.getDataAccess().rollback();
				Log.error(ex);
			}

			// Runs after commit or rollback alike, so the entries leave the list either way.
			removeAlerts(selection);
		}

		// delete objects
		else if (e.getSource() == m_deleteObjectsItem)
		{
			// Snapshot of the selection, taken before the confirmation dialog.
			Vector selection = new Vector(Arrays.asList(m_alertsList.getSelectedValues()));
			int response = JOptionPane.showConfirmDialog(GraphViewer.this,Messages.MSG_COMPONENT_ARE_YOU_SURE_YOU_WANT_TO_DELETE_THESE_OBJECTS__THIS_OPERATION_CANNOT_BE_UNDONE,Messages.MSG_COMPONENT_DELETE_OBJECTS,JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE);

			if (response == JOptionPane.OK_OPTION)
			{
				new Thread()
				{
					public void run()
					{
						// The monitor's maximum is the number of selected entries. Skipped alerts
						// and non-alert entries never advance it, so it can close before reaching
						// the maximum.
						ProgressMonitor monitor = new ProgressMonitor(GraphViewer.this,Messages.MSG_COMPONENT_DELETE_OBJECTS_2,"",0,selection.size());

						int progress = 0;
						monitor.setProgress(progress);

						// The counter is raised for the whole bulk delete and lowered after commit
						// or rollback. Because it is a counter, overlapping operations stack.
						adjustIgnoreDocumentChanges(1);
						try
						{
							m_graph.getDataAccess().beginTransaction("delete alert objects");
							GraphAlert alert;
							for (Object o : selection)
							{
								if (o instanceof GraphAlert)
								{
									alert = ((GraphAlert)o);
									DataObject object;
									Class<? extends DataObject> objClass = null;
									// Reason codes are matched as exact strings. Only the three
									// shown are handled, and any other reason just deletes the
									// alert.
									if (alert.getReasonCode().equals("Duplicate outgoing links"))
									{
										if (alert.getDataObjectType().equals(GraphLink.class.getSimpleName()))
											objClass = GraphLink.class;
										object = m_graph.getDataAccess().findObject(objClass,alert.getDataObjectID());
										if (object != null)
											object.delete();
									}
									else if (alert.getReasonCode().equals("Node has no associated media"))
									{
										// The alert records its object type as a simple class
										// name; that name picks the class used for the lookup.
										if (alert.getDataObjectType().equals(GraphNode.class.getSimpleName()))
											objClass = GraphNode.class;
										if (alert.getDataObjectType().equals(GraphLink.class.getSimpleName()))
											objClass = GraphLink.class;
										object = m_graph.getDataAccess().findObject(objClass,alert.getDataObjectID());
										if (object != null)
										{
											if (object instanceof GraphNode)
											{
												GraphNode node = (GraphNode)object;
												// Before a node is deleted, its outgoing and then
												// incoming links are deleted. Any listed alerts
												// about those links are deleted with them.
												for (GraphLink link : PhoneScoutUtils.getSourceGraphLinks(node))
												{
													ListModel listModel = m_alertsList.getModel();
													for (int i = 0;i < listModel.getSize();i++)
													{
														if (listModel.getElementAt(i) instanceof GraphAlert)
														{
															GraphAlert linkAlert = (GraphAlert)listModel.getElementAt(i);
															// An alert matches a link only when its stored type
															// equals the link's runtime simple class name and
															// the IDs are equal.
															if (linkAlert.getDataObjectType().equals(link.getClass().getSimpleName()))
																if (linkAlert.getDataObjectID() == link.getID())
																	linkAlert.delete();
														}
													}
													link.delete();
												}
												for (GraphLink link : PhoneScoutUtils.getDestinationGraphLinks(node))
												{
													ListModel listModel = m_alertsList.getModel();
													for (int i = 0;i < listModel.getSize();i++)
													{
														if (listModel.getElementAt(i) instanceof GraphAlert)
														{
															GraphAlert linkAlert = (GraphAlert)listModel.getElementAt(i);
															if (linkAlert.getDataObjectType().equals(link.getClass().getSimpleName()))
																if (linkAlert.getDataObjectID() == link.getID())
																	linkAlert.delete();
														}
													}
													link.delete();
												}
											}

											// The node or link itself is deleted only after its
											// dependent links and their alerts.
											object.delete();
										}
									}
									else if (alert.getReasonCode().equals("Screen did not settle down"))
										continue;

									// The alert goes after its object, inside the same
									// transaction.
									alert.delete();
									progress++;
									monitor.setProgress(progress);
								}
							}
							m_graph.getDataAccess().commit();
						}
						catch (Exception ex)
						{
							m_graph.getDataAccess().rollback();
							Log.error(ex);
						}
						adjustIgnoreDocumentChanges(-1);

						monitor.close();
					}
				}.start();
			}
		}

		// distribute item
		else if (e.getSource() == m_distributeLinkItem)
		{
			if (m_distributeEditor != null)
				m_distributeEditor.dispose();
			m_distributeEditor = new DistributeLinkDialog(m_viewPane.getLocationOnScreen());
		}

		// edit group tags
		else if (e.getSource() == m_editGroupTagsItem)
		{
			if (m_tagEditor != null)
				m_tagEditor.dispose();
			// Level 2 opens the group tag editor; level 3, below, opens the sub-group one. The
			// same codes are used when creating sticky tags for new nodes.
			m_tagEditor = new TagEditorDialog(m_viewPane.getLocationOnScreen(),2);
		}

		// edit sub-group tags
		else if (e.getSource() == m_editSubGroupTagsItem)
		{
			if (m_tagEditor != null)
				m_tagEditor.dispose();
			m_tagEditor = new TagEditorDialog(m_viewPane.getLocationOnScreen(),3);
		}

		// find and replace images
		else if (e.getSource() == m_findReplaceImagesItem)
		{
			if (m_imageFindReplaceEditor != null)
				m_imageFindReplaceEditor.dispose();
			m_imageFindReplaceEditor = new ImageFindReplaceDialog(m_parent.getMainFrame(),m_graph,this,m_viewPane.getLocationOnScreen());
		}

		// find and replace images
		else if (e.getSource() == m_findReplaceNodeImagesItem)
		{
			if (m_imageFindReplaceEditor != null)
				m_imageFindReplaceEditor.dispose();
			List<GraphNode> nodes = new ArrayList<GraphNode>();
			if (m_selectedNode != null)
				nodes.add(m_selectedNode);
			m_imageFindReplaceEditor = new ImageFindReplaceDialog(m_parent.getMainFrame(),nodes,this,m_viewPane.getLocationOnScreen());
			// The selected node is passed as well, even though the list already holds it.
			m_imageFindReplaceEditor.setSelectedNode(m_selectedNode);
		}

		// find and replace images
		else if (e.getSource() == m_findReplaceNodesImagesItem)
		{
			if (m_imageFindReplaceEditor != null)
				m_imageFindReplaceEditor.dispose();
			List<GraphNode> nodes = new ArrayList<GraphNode>();
			// A null selection gives an empty node list rather than no dialog.
			if (m_selectedNodes != null)
				nodes.addAll(m_selectedNodes);
			m_imageFindReplaceEditor = new ImageFindReplaceDialog(m_parent.getMainFrame(),nodes,this,m_viewPane.getLocationOnScreen());
		}

		// Start the mark endpoint wizard
		else if (e.getSource() == m_findEndpointNodes)
		{
			if (m_markEndpointWizard != null)
				m_markEndpointWizard.dispose();
			m_markEndpointWizard = new MarkEndpointWizard(m_parent.getMainFrame(),m_graph,this,m_viewPane.getLocationOnScreen());
		}

		// find objects to add to selection
		else if (e.getSource() == m_findObjectItem)
		{
			// prevent multiple instances of the dialog
			if (m_findDialog != null)
				m_findDialog.dispose();

			// Converts the mouse position inside the main frame to screen coordinates. Example:
			// frame at (100,50) and mouse at (30,40) in it gives (130,90).
			Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

			m_findDialog = new FindObjectDialog(clickPoint);
		}

		// new list nodes creation
		else if (e.getSource() == m_newListNodesItem)
		{
			// set the location
			Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

			// craete the dialog
			if (m_createListNodesDialog != null)
				m_createListNodesDialog.dispose();
			m_createListNodesDialog = new CreateListNodesDialog(clickPoint);
		}

		// new node grid creation
		else if (e.getSource() == m_newNodeGridItem)
		{
			// set the location
			Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

			// craete the dialog
			if (m_createNodeGridDialog != null)
				m_createNodeGridDialog.dispose();
			m_createNodeGridDialog = new CreateNodeGridDialog(clickPoint);
		}

		// new nodes creation action
		else if (e.getSource() == m_newNodesItem)
		{
			// get the number of nodes to create
			Object response = JOptionPane.showInputDialog(Messages.MSG_COMPONENT_PLEASE_ENTER_THE_NUMBER_OF_NODES,DEFAULT_NUMBER_OF_NODES);
			int numNodes;

			try
			{
				// Cancelling the prompt yields null. parseInt(null) also throws
				// NumberFormatException, so cancel takes the same path as bad input.
				numNodes = Integer.parseInt((String)response);
			}
			catch (NumberFormatException ex)
			{
				// The error message is deferred to a later event-thread turn, and the branch
				// returns at once.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						JOptionPane.showMessageDialog(m_viewPane,Messages.MSG_COMPONENT_INVALID_NUMBER_OF_NODES + response);
					}
				});
				return;
			}

			int imageHeight = 150;

			if (m_graph.getDevice() != null && m_graph.getDevice().getDeviceType() != null)
				imageHeight = m_graph.getDevice().getDeviceType().getScreenHeight();

			new Thread()
			{
				public void run()
				{
					try
					{
						m_graph.getDataAccess().beginTransaction("new nodes");
						// Sticky tags are resolved once and shared by every node in the batch: 2
						// is the group level and 3 the sub-group level.
						GraphTag stickyGroupTag = getOrCreateGraphTag((String)m_stickyGroupTagBox.getSelectedItem(),2);
						GraphTag stickySubGroupTag = getOrCreateGraphTag((String)m_stickySubGroupTagBox.getSelectedItem(),3);
						// Zero or a negative count creates no nodes but still commits an empty
						// transaction.
						for (int i = 0;i < numNodes;i++)
						{
							GraphNode graphNode = null;
							graphNode = m_graph.newGraphNode();
							graphNode.setGraph(m_graph);
							// The first node created in a graph with no root becomes its root.
							if (getRootNode() == null)
								m_graph.setRootGraphNode(graphNode);
							if (stickyGroupTag != null)
							{
								graphNode.setGroupGraphTag(stickyGroupTag);
								graphNode.setFunctionalGraphTag(stickyGroupTag);
							}
							if (stickySubGroupTag != null)
								graphNode.setSubgroupGraphTag(stickySubGroupTag);

							// set graph node x and y locations
							Point p = new Point(m_rightClickPoint.x - m_viewPane.getLocation().x,m_rightClickPoint.y - m_viewPane.getLocation().y);
							m_viewPane.convertViewToDoc(p);
							graphNode.setLayoutX(p.x);
							graphNode.setLayoutY(p.y);

							// Negative document coordinates are clamped to 0 so no node is placed
							// above or left of the origin.
							if (graphNode.getLayoutX() < 0)
								graphNode.setLayoutX(0);
							if (graphNode.getLayoutY() < 0)
								graphNode.setLayoutY(0);
						}
						m_graph.getDataAccess().commit();
					}
					catch (Exception e)
					{
						m_graph.getDataAccess().rollback();
						Log.error(e);
					}
				}
			}.start();
		}

		// new node creation action
		else if (e.getSource() == m_newNodeItem)
		{
			new Thread()
			{
				public void run()
				{
					GraphNode graphNode = null;
					try
					{
						// Unlike the batch branch, the sticky tags are resolved before the
						// transaction starts.
						GraphTag stickyGroupTag = getOrCreateGraphTag((String)m_stickyGroupTagBox.getSelectedItem(),2);
						GraphTag stickySubGroupTag = getOrCreateGraphTag((String)m_stickySubGroupTagBox.getSelectedItem(),3);

						m_graph.getDataAccess().beginTransaction("new node");
						graphNode = m_graph.newGraphNode();
						graphNode.setGraph(m_graph);
						if (getRootNode() == null)
							m_graph.setRootGraphNode(graphNode);

						// set graph node x and y locations
						Point p = new Point(m_rightClickPoint.x - m_viewPane.getLocation().x,m_rightClickPoint.y - m_viewPane.getLocation().y);
						m_viewPane.convertViewToDoc(p);
						graphNode.setLayoutX(p.x);
						graphNode.setLayoutY(p.y);

						if (stickyGroupTag != null)
						{
							graphNode.setGroupGraphTag(stickyGroupTag);
							graphNode.setFunctionalGraphTag(stickyGroupTag);
						}
						if (stickySubGroupTag != null)
							graphNode.setSubgroupGraphTag(stickySubGroupTag);

						if (graphNode.getLayoutX() < 0)
							graphNode.setLayoutX(0);
						if (graphNode.getLayoutY() < 0)
							graphNode.setLayoutY(0);

						m_graph.getDataAccess().commit();
					}
					catch (Exception e)
					{
						m_graph.getDataAccess().rollback();
						Log.error(e);
					}

					final GraphNode finalGraphNode = graphNode;
					// The view node appears in m_nodeMap asynchronously after commit. This thread
					// polls every 250 ms, at most 40 times (about 10 seconds), then opens the
					// media dialog for the node.
					new Thread()
					{
						public void run()
						{
							int count = 0;
							while (!m_nodeMap.containsKey(finalGraphNode) && count++ < 40)
							{
								try
								{
									Thread.sleep(250);
								}
								catch (InterruptedException e)
								{
									// An interrupt ends the wait without opening the dialog.
									return;
								}
							}

							// If the node never appeared within the wait, no media dialog is
							// opened.
							if (m_nodeMap.get(finalGraphNode) != null)
							{
								if (m_mediaEditor != null)
									m_mediaEditor.dispose();
								m_mediaEditor = new AssociateMediaDialog(m_nodeMap.get(finalGraphNode),getMiddlePoint());
							}
						}
					}.start();
				}
			}.start();
		}

		// timeout delta 1 item
		else if (e.getSource() == m_reviewTimeoutLinksItem ||
				 e.getSource() == m_reviewTimeoutLinksItem2)
		{
			if (m_timeoutEditor != null)
				m_timeoutEditor.dispose();

			// Screen position of the mouse, used to place the timeout dialog; both timeout items
			// share this branch.
			Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

			Node node = null;
			// Only a Node as primary selection is passed. For a link or an empty selection the
			// dialog gets null.
			if (m_viewPane.getSelection().getPrimarySelection() instanceof Node)
				node = (Node)m_viewPane.getSelection().getPrimarySelection();

			m_timeoutEditor = new TimeoutDialog(node,clickPoint);
		}

		// Review dynamic links
		else if (e.getSource() == m_reviewDynamicLinksItem)
		{
			if (m_dynamicLinkEditor != null)
				m_dynamicLinkEditor.dispose();

			Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

			Node node = null;
			if (m_viewPane.getSelection().getPrimarySelection() instanceof Node)
				node = (Node)m_viewPane.getSelection().getPrimarySelection();
			m_dynamicLinkEditor = new DynamicLinksDialog(node,clickPoint);
		}

		// Review touchscreen links
		else if (e.getSource() == m_reviewTouchscreenLinksItem)
		{
			if (m_touchscreenLinkEditor != null)
				m_touchscreenLinkEditor.dispose();

			Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

			Node node = null;
			if (m_viewPane.getSelection().getPrimarySelection() instanceof Node)
				node = (Node)m_viewPane.getSelection().getPrimarySelection();
			m_touchscreenLinkEditor = new TouchscreenLinkEditor(m_parent.getMainFrame(),m_graph,this,node.getGraphNode(),clickPoint);
		}

		// modify links items
		else if (e.getSource() == m_editLinksItem)
		{
			Node node = null;
			if (m_viewPane.getSelection().getPrimarySelection() instanceof Node)
				node = (Node)m_viewPane.getSelection().getPrimarySelection();
			// The link editor always opens at the fixed screen point (100,100).
			new LinkEditorDialog(m_parent.getMainFrame(),m_graph,this,node.getGraphNode(),new Point(100,100));
		}

		// paste nodes action
		else if (e.getSource() == m_pasteNodesItem)
			pasteCopiedNodes();

		// copy nodes action
		else if (e.getSource() == m_copyNodesItem)
			copySelectedNodes();

		// demote single node item
		else if (e.getSource() == m_demoteNodeItem)
		{
			Collection<GraphNode> nodes = new HashSet<GraphNode>();
			if (m_selectedNode != null)
				nodes.add(m_selectedNode);
			// Demotion is given the current graph's ID along with the nodes.
			demoteNodesToChild(nodes,m_graph.getID());
		}

		// demote multiple nodes item
		else if (e.getSource() == m_demoteNodesItem)
		{
			// This is the shared selection collection, not a copy. When it is empty, the single
			// selected node is added to it directly.
			Collection<GraphNode> nodes = m_selectedNodes;
			if (nodes == null)
				nodes = new HashSet<GraphNode>();
			if (nodes.size() == 0 && m_selectedNode != null)
				nodes.add(m_selectedNode);
			demoteNodesToChild(nodes,m_graph.getID());
		}

		// promote single node item
		else if (e.getSource() == m_promoteNodeItem)
		{
			Collection<GraphNode> nodes = new HashSet<GraphNode>();
			if (m_selectedNode != null)
				nodes.add(m_selectedNode);
			// An empty set is passed when no node is selected.
			promoteNodesToParent(nodes);
		}

		// promote multiple nodes item
		else if (e.getSource() == m_promoteNodesItem)
		{
			Collection<GraphNode> nodes = m_selectedNodes;
			if (nodes == null)
				nodes = new HashSet<GraphNode>();
			if (nodes.size() == 0 && m_selectedNode != null)
				nodes.add(m_selectedNode);
			promoteNodesToParent(nodes);
		}

		// set new root node item
		else if (e.getSource() == m_setNodeAsRootItem)
		{
			Node node = null;
			if (m_viewPane.getCurrentObject() instanceof Node)
				node = (Node)m_viewPane.getCurrentObject();
			if (node != null && node.getGraphNode() != null)
			{
				try
				{
					m_graph.getDataAccess().beginTransaction("set root node");
					GraphNode graphNode = node.getGraphNode();
					// Root change is committed on its own; a failure rolls back and leaves the old
					// root.
					m_graph.setRootGraphNode(graphNode);
					m_graph.getDataAccess().commit();
				}
				catch (Exception e1)
				{
					m_graph.getDataAccess().rollback();
					Log.error(e1);
				}
			}
		}

		// set overlay nodes item
		else if (e.getSource() == m_setNodeAsOverlayNode ||
				 e.getSource() == m_setNodesAsOverlayNodes)
		{
			// The single-node and multi-node items share one handler, both acting on
			// getSelectedNodes().
			makeNodesOverlay(getSelectedNodes(),true);
		}

		// set not overlay nodes item
		else if (e.getSource() == m_setNodeAsNotOverlayNode ||
				 e.getSource() == m_setNodesAsNotOverlayNodes)
		{
			makeNodesOverlay(getSelectedNodes(),false);
		}

		// set endpoint nodes
		else if (e.getSource() == m_setNodeAsEndpointNode ||
				 e.getSource() == m_setNodesAsEndpointNodes)
		{
			makeNodesEndpoint(getSelectedNodes(),true);
		}

		// set not endpoint nodes
		else if (e.getSource() == m_setNodeAsNotEndpointNode ||
				 e.getSource() == m_setNodesAsNotEndpointNodes)
		{
			makeNodesEndpoint(getSelectedNodes(),false);
		}

		// merge nodes directive
		else if (e.getSource() == m_mergeNodeItem)
		{
			Node node = null;
			if (m_viewPane.getCurrentObject() instanceof Node)
				node = (Node)m_viewPane.getCurrentObject();

			if (node != null && node.getGraphNode() != null)
			{
				Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

				if (m_mergeEditor != null)
					m_mergeEditor.dispose();
				m_mergeEditor = new MergeDialog(node.getGraphNode(),clickPoint);
			}
		}

		// link importing
		else if (e.getSource() == m_importLinksItem ||
				 e.getSource() == m_importLinksMultiItem)
		{
			Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

			// Any non-null m_selectedNodes, even an empty one, takes precedence over the node
			// under the cursor.
			if (m_selectedNodes != null)
			{
				if (m_importLinks != null)
					m_importLinks.dispose();
				m_importLinks = new ImportLinks(m_selectedNodes,clickPoint);
			}
			else
			{
				Node node = null;
				if (m_viewPane.getCurrentObject() instanceof Node)
					node = (Node)m_viewPane.getCurrentObject();

				if (node != null && node.getGraphNode() != null)
				{
					if (m_importLinks != null)
						m_importLinks.dispose();
					// A single node is wrapped in a one-element list so ImportLinks always
					// receives a list.
					m_importLinks = new ImportLinks(Arrays.asList(node.getGraphNode()),clickPoint);
				}
			}
		}

		// import media item
		else if (e.getSource() == m_importMediaItem)
		{
			Node node = null;
			if (m_viewPane.getCurrentObject() instanceof Node)
				node = (Node)m_viewPane.getCurrentObject();

			if (node != null)
			{
				Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

				if (m_mediaEditor != null)
					m_mediaEditor.dispose();
				m_mediaEditor = new AssociateMediaDialog(node,clickPoint);
			}
		}

		// export media item
		else if (e.getSource() == m_exportMediaItem)
		{
			new SaveNodeImageDialog(m_parent.getMainFrame()).setVisible(true);
		}

		// create single level link
		else if (e.getSource() == m_createLinkItem ||
				 e.getSource() == m_createMultiLinkItem)
		{
			// get the selected objects
			List<GraphNode> selectedNodes = getSelectedNodes();
			// Nothing happens when no node is selected.
			if (selectedNodes == null || selectedNodes.isEmpty())
				return;

			// set the location
			Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

			// craete the dialog
			if (m_linkEditor != null)
				m_linkEditor.dispose();
			m_linkEditor = new CreateLinkDialog(clickPoint,selectedNodes);
		}

		// set link as tutorial only item
		else if (e.getSource() == m_setTutorialOnlyItem)
		{
			GraphLink link = null;
			// m_linkMap is keyed by the view link, so only a JGo link under the cursor resolves to
			// a model link.
			if (m_viewPane.getCurrentObject() instanceof JGoLink)
				link = m_linkMap.get(m_viewPane.getCurrentObject());

			if (link != null)
			{
				try
				{
					m_graph.getDataAccess().beginTransaction("set link as tutorial only");
					link.setIsTutorialOnly(true);
					m_graph.getDataAccess().commit();
				}
				catch (Exception ex)
				{
					m_graph.getDataAccess().rollback();
					Log.error(ex);
				}
			}
		}

		// unset link as tutorial only item
		else if (e.getSource() == m_unsetTutorialOnlyItem)
		{
			GraphLink link = null;
			if (m_viewPane.getCurrentObject() instanceof JGoLink)
				link = m_linkMap.get(m_viewPane.getCurrentObject());

			if (link != null)
			{
				try
				{
					m_graph.getDataAccess().beginTransaction("unset link as tutorial only");
					link.setIsTutorialOnly(false);
					m_graph.getDataAccess().commit();
				}
				catch (Exception ex)
				{
					m_graph.getDataAccess().rollback();
					Log.error(ex);
				}
			}
		}

		// select link item
		else if (e.getSource() == m_selectLinkItem)
		{
			GraphLink link = null;
			if (m_viewPane.getCurrentObject() instanceof JGoLink)
				link = m_linkMap.get(m_viewPane.getCurrentObject());

			if (link != null)
			{
				Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x,m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

				if (m_linkSelector != null)
					m_linkSelector.dispose();
				// The selector is given both endpoints of the clicked link.
				m_linkSelector = new SelectLinkDialog(link.getSourceGraphNode(),link.getDestinationGraphNode(),clickPoint);
			}
		}

		else if (e.getSource() == m_startScoutModeItem)
		{
			PhoneScoutStart start = new PhoneScoutStart();
			start.setDeviceID(m_graph.getDeviceID());
			start.setGraphID(m_graph.getID());
			// Messages go to the interface of the device bound to this graph and carry its device
			// and graph IDs.
			start.send(m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()));
			// The indicator is switched right after sending, without waiting for a reply. After
			// start it shows the stop icon, after stop the go icon.
			m_indicator.setIcon(Defines.ICON_STOP);
		}

		else if (e.getSource() == m_startCameraModeItem)
		{
			PhoneScoutToggleCameraMode toggle = new PhoneScoutToggleCameraMode();
			toggle.setDeviceID(m_graph.getDeviceID());
			// Camera mode on and off use the same message type, differing only in this flag.
			toggle.setIsCameraMode(true);
			toggle.send(m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()));
		}

		else if (e.getSource() == m_stopCameraModeItem)
		{
			PhoneScoutToggleCameraMode toggle = new PhoneScoutToggleCameraMode();
			toggle.setDeviceID(m_graph.getDeviceID());
			toggle.setIsCameraMode(false);
			toggle.send(m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()));
		}

		else if (e.getSource() == m_stopScoutModeItem)
		{
			PhoneScoutStop stop = new PhoneScoutStop();
			stop.setDeviceID(m_graph.getDeviceID());
			stop.setGraphID(m_graph.getID());
			stop.send(m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()));
			m_indicator.setIcon(Defines.ICON_GO);
		}

		else if (e.getSource() == m_configureScoutModeItem)
		{
			if (m_configPanel != null)
				m_configPanel.dispose();
			m_configPanel = new PhoneScoutConfigPanel(m_parent.getMainFrame(),m_graph,m_parent.getMainFrame().getLocationOnScreen());
		}

		else if (e.getSource() == m_startAutoScoutItem)
		{
			PhoneScoutAutoStart start = new PhoneScoutAutoStart();
			start.setDeviceID(m_graph.getDeviceID());
			start.setGraphID(m_graph.getID());
			start.send(m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()));
		}

		else if (e.getSource() == m_stopAutoScoutItem)
		{
			PhoneScoutAutoStop stop = new PhoneScoutAutoStop();
			stop.setDeviceID(m_graph.getDeviceID());
			stop.setGraphID(m_graph.getID());
			stop.send(m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()));
		}

		else if (e.getSource() == m_configureAutoScoutModeItem)
		{
			if (m_configPanel != null)
				m_configPanel.dispose();
			// Same panel as manual scout configuration, but opened on the auto-scout limit tab.
			m_configPanel = new PhoneScoutConfigPanel(m_parent.getMainFrame(),m_graph,m_parent.getMainFrame().getLocationOnScreen(),PhoneScoutConfigPanel.AUTO_SCOUT_LIMIT_TAB);
		}

		// layout menu item
		else if (e.getSource() == m_layoutItem)
			performLayout();
	}

    public void keyPressed(KeyEvent e)
	{
        if( m_layoutThread.isAlive() )
        {
            return;
        }

        switch(e.getKeyCode())
		{
            case KeyEvent.VK_DELETE :
            {
                JGoSelection selection = m_viewPane.getSelection();
                Set<String> nodesBeingDeleted = new HashSet<String>();
                Set<String> linksBeingDeleted = new HashSet<String>();
                
                // Walks the selection until the object at the position is null.
                for(JGoListPosition pos = selection.getFirstObjectPos(); selection.getObjectAtPos(pos) != null; pos = selection.getNextObjectPos(pos) )
                {
                    Object o = selection.getObjectAtPos(pos);
                    
                    if( o instanceof Node )
                    {
                        Node node = (Node)o;
                        // Nodes are listed by their text and links by their GraphLink ID. The sets
                        // merge duplicates, and a link with no m_linkMap entry is not counted.
                        nodesBeingDeleted.add(node.getText());
                    }
                    else if( o instanceof JGoLink )
                    {
                        JGoLink link = (JGoLink)o;
                        GraphLink graphLink = m_linkMap.get(link);
                        if( graphLink != null )
                        {
                            linksBeingDeleted.add(String.valueOf(graphLink.getID()));
                        }                            
                    }
                }
                
                int nodesNo = nodesBeingDeleted.size();
                int linksNo = linksBeingDeleted.size();
                
                String messageHeader = Messages.MSG_COMPONENT_ARE_YOU_SURE_YOU_WANT_TO_DELETE_THESE_OBJECTS_NR;
                String messageFooter = Messages.MSG_COMPONENT_NR_THIS_OPERATION_CANNOT_BE_UNDONE;
                String message;
                
                // Fewer than 20 objects are listed by name, e.g. "Nodes: A,B, Links: 7". Larger
                // selections show only counts, e.g. "25 nodes, 3 links".
                if( nodesNo + linksNo < 20 )
                {
                    StringBuffer messageBuffer = new StringBuffer();
                    if( nodesNo > 0 )
                    {
                        messageBuffer.append("Nodes: ");
                        for( String nodeId : nodesBeingDeleted)
                        {
                            messageBuffer.append(nodeId).append(",");
                        }
                        // Drops the trailing comma left by the loop.
                        messageBuffer.setLength( messageBuffer.length() - 1 );
                    }
                    if( nodesNo > 0 && linksNo > 0 )
                    {
                        messageBuffer.append(", ");
                    }
                    
                    if( linksNo > 0 )
                    {
                        messageBuffer.append("Links: ");
                        for( String linkId : linksBeingDeleted)
                        {
                            messageBuffer.append(linkId).append(",");
                        }
                        messageBuffer.setLength( messageBuffer.length() - 1 );
                    }
                    
                    message = messageBuffer.toString();
                }
                else
                {
                    message = (nodesNo > 0 ? nodesNo + " nodes" : "" ) +
                              (nodesNo > 0 && linksNo > 0 ? ", " : "" ) +
                              (linksNo > 0 ? linksNo + " links" : "" );
                }

                int response = JOptionPane.showConfirmDialog(this, messageHeader + message + messageFooter, "Delete Objects", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                
                if( response == JOptionPane.OK_OPTION )
                {
                    // Deletes the whole view selection, including any objects the message did not
                    // count.
                    m_viewPane.deleteSelection();
                }

                break;
            }

            case KeyEvent.VK_C:
            {
                // Plain C without Ctrl does nothing. With Ctrl it falls through to the copy case.
                if( (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == 0 )
                {
                    break;
                }
            }
            // Ctrl+C falls through to the copy key
			case KeyEvent.VK_COPY:
			{
    			copySelectedNodes();
				break;
			}
			
            case KeyEvent.VK_V:
			{
                // Plain V without Ctrl does nothing. With Ctrl it falls through to the paste case.
                if( (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == 0 )
                {
                    break;
                }
			}
            // Ctrl+V falls through to the paste key
            case KeyEvent.VK_PASTE:
            {
                // Keyboard pastes use the fixed point (15,15) instead of the last right-click
                // point.
                m_rightClickPoint = new Point(15, 15);
    			pasteCopiedNodes();
				break;
            }

            case KeyEvent.VK_I:
            {

                if( (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) > 0 )
                {
                    MainFrame mainFrame = m_parent.getMainFrame();
                    DeviceIF deviceIF = mainFrame.getEnsembleManager().getDeviceInterface( m_graph.getDevice() );
                    
                    if( deviceIF != null && deviceIF.getIsLockedPrimary() == false )
                    {
                    }
                }
                break;
            }
            
            case KeyEvent.VK_F:
            {

                if( (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) > 0 )
                {
    				MainFrame mainFrame = m_parent.getMainFrame();
    				DeviceIF deviceIF = mainFrame.getEnsembleManager().getDeviceInterface( m_graph.getDevice() );
    				
    				// Flip state is toggled only on a device that is locked primary. A closed flip
    				// gets the disable action and an open one gets the enable action.
    				if( deviceIF != null && deviceIF.getIsLockedPrimary() )
    				{
        				LegacyDeviceModel deviceModel = ClassicUICommons.getInstance().getGlobalDeviceModelSupport().getDeviceModel( deviceIF.getDeviceID() );
        				DeviceAction action;
        				
        				if( deviceIF.getFlipClosed() )
        				{
        				    action = new ActionHWDisableFlipClosed(mainFrame);
        				}
        				else
        				{
        	                action = new ActionHWEnableFlipClosed(mainFrame);
        				}
        				action.setDeviceModel(deviceModel);
        				// Runs the action directly with a synthetic event that has ID 0 and an
        				// empty command.
        				action.actionPerformed( new ActionEvent(this, 0, "") );
    				}
                }
                break;
            }

            case KeyEvent.VK_T:
            {

                if( (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) > 0 )
                {
                    JGoSelection selection = m_viewPane.getSelection();
                    
                    // Only the first selected object is used. Nothing happens unless it is a Node.
                    Object obj = selection.getObjectAtPos( selection.getFirstObjectPos() );
                    
                    if( obj != null && obj instanceof Node )
                    {
                        GraphNode graphNode = ((Node)obj).getGraphNode();
                        DeviceIF deviceIF = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface( m_graph.getDevice() );
                        // A snapshot is taken only when the device is locked primary.
                        if( deviceIF.getIsLockedPrimary() == false )
                        {
                            return;
                        }

                        // Captures the currently visible device image and saves it as a JPEG.
                        final BufferedImage image = deviceIF.getImageManager().getVisibleImage().getBufferedImage();
                        new Thread()
                        {
                            public void run()
                            {
                                takeSnapshot(graphNode, deviceIF, image, "jpg");
                            }
                        }.start();
                    }
                }
                break;
            }

            default:
                break;
		}
	}

    /**
     * Replaces every media item on the node with one single-frame animation of the image. This
     * takes two transactions: the first commit gives the new records their IDs, and the second
     * stores the file path and checksum, which are built from those IDs. If the ID wait fails or
     * is interrupted, the first commit stays in place and the frames have no file path. Any
     * exception rolls back the open transaction and is logged.
     */
    private void takeSnapshot(GraphNode graphNode, DeviceIF deviceIF, BufferedImage image, String imageType)
    {
        final String MEDIA_LABEL = "associate media";
        
        try
        {
            graphNode.getDataAccess().beginTransaction(MEDIA_LABEL);

            if( graphNode.getGraphMedias().length != 0 )
            {
                for( GraphMedia media : graphNode.getGraphMedias() )
                {
                    media.delete();
                }
            }
            
            final GraphMedia media = graphNode.newGraphMedia();
            media.setGraphMediaTypeID("animation");
            media.setGraphNode(graphNode);
            // Uses LCD index 2 when the flip is closed and 1 otherwise.
            media.setLcdIndex( deviceIF.getFlipClosed() ? 2 : 1 );

            final GraphMediaAnimation animation = graphNode.newGraphMediaAnimation();
            animation.setGraphMedia( media );
            animation.setLoopCount(1);
    
            // With one frame the loop creates a single frame with order 0. Frame orders run from 0
            // to numFrames-1.
            int numFrames = 1;
            
            
            List<GraphMediaFrame> frameList = new ArrayList<GraphMediaFrame>(numFrames);
            
            for(int i=0; i<numFrames; i++)
            {
                GraphMediaFrame frame = graphNode.newGraphMediaFrame();
                frame.setGraphMediaAnimation(animation);
                frame.setFrameOrder(i);
                frameList.add(frame);
            }

            // This commit has to come before the files are written, because the media and frame
            // IDs are part of each file name.
            graphNode.getDataAccess().commit();
    
            // Wait until the committed media and frames have received their IDs
            int timeout = 0;
            boolean foundIDs = false;
            
            // Polls up to 100 times with a 1 s sleep, so it waits about 100 s at most. An ID of 0
            // or less counts as not assigned yet.
            while( foundIDs == false && timeout++ < 100 )
            {
                foundIDs = true;
                
                for( GraphMediaFrame frame : frameList )
                {
                    if( frame.getID() <= 0 )
                    {
                        foundIDs = false;
                        break;
                    }
                }
                
                if( media.getID() <= 0 )
                foundIDs = false;
                
                if( foundIDs == false )
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ex)
                    {
                        // Keeps the interrupt flag set and returns without the error dialog.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
            
            if( foundIDs == false )
            {
                m_parent.getMainFrame().getDialogCommon().errorMessage("Associate Media",  Messages.MSG_COMPONENT_COULD_NOT_RETRIEVE_ID_FOR_GRAPH_MEDIA_AND_GRAPH_MEDIA_FRAME_OBJECTS );
                Log.error("Could not retrieve ID for graph media and graph media frame objects");
                return;
            }

            graphNode.getDataAccess().beginTransaction(MEDIA_LABEL);
            
            for(int i=0; i<frameList.size(); i++)
            {
                GraphMediaFrame frame = frameList.get(i);

                // The whole image is used with null region arguments, so every frame gets the same
                // checksum.
                long checksum = PhoneScoutUtils.calculateRegionalChecksum((int[][]) null, image, null);
                String graphName = graphNode.getGraph().getName();
                // The graph name becomes a folder. For example, graph "Main", media 12, frame 34
                // and type "jpg" give C:\MediaCache\Main\12-frame-34.jpg.
                String filename = "C:\\MediaCache\\" + graphName + "\\" + media.getID() + "-frame-" + frame.getID() + "." + imageType;
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // imageType serves as both the ImageIO format name and the file extension.
                ImageIO.write(image, imageType, baos);
                ImageCache.saveImage(filename, graphNode.getDataAccess(), baos.toByteArray() );
                
                frame.setFilePath(filename);
                frame.setChecksum(checksum + "");
            }
            
            graphNode.getDataAccess().commit();
        }
        catch( Exception ex )
        {
            graphNode.getDataAccess().rollback();
            Log.error(ex);
        }
        

    }

    public void keyReleased(KeyEvent e)
	{
	}

    public void keyTyped(KeyEvent e)
	{
	}

    public void mouseWheelMoved(MouseWheelEvent e)
    {
        if( m_layoutThread.isAlive() )
        {
            return;
        }
        // A positive rotation zooms in and a negative one zooms out. Zero does nothing.
        if( e.getWheelRotation() > 0 )
        {
            zoomIn();
        }
        else if( e.getWheelRotation() < 0 )
        {
            zoomOut();
        }
    }

    public void mouseClicked(MouseEvent e)
	{
	    
        if( m_layoutThread.isAlive() )
	    {
	        return;
	    }
	    // A double-click on exactly one alert selects its object in the view and opens an editor
	    // for it.
	    if( e.getSource() == m_alertsList && e.getClickCount() > 1 && m_alertsList.getSelectedValues().length == 1 )
	    {
    	        GraphAlert alert = (GraphAlert)m_alertsList.getSelectedValues()[0];
    
                // objClass stays null when the alert type is neither GraphNode nor GraphLink.
                Class<? extends DataObject> objClass = null;
    	        if( alert.getDataObjectType().equals( GraphNode.class.getSimpleName() ) )
    	        {
    	            objClass = GraphNode.class;
    	        }
    	        if( alert.getDataObjectType().equals( GraphLink.class.getSimpleName() ) )
    	        {
    	            objClass = GraphLink.class;
                }

    	        Object graphObject = m_graph.getDataAccess().findObject(objClass, alert.getDataObjectID());

    	        if( graphObject != null )
    	        {
	    	        if( graphObject instanceof GraphNode )
	    	        {
	                    // Nothing happens if the node has no view object in m_nodeMap.
	                    Node node = m_nodeMap.get( (GraphNode)graphObject );
	                    if( node != null )
	                    {
	        	            m_viewPane.selectObject(node);
	        	            m_viewPane.scrollRectToVisible(node.getBoundingRect());
	        
	        	            if( m_objectEditor != null )
	        	            {
	        	                // Only one editor dialog is kept open, so the previous one is
	        	                // disposed first.
	        	                m_objectEditor.dispose();
	        	            }
	
		                    m_objectEditor = new GraphObjectDialog( node.getGraphNode(), node, m_viewPane.getLocationOnScreen() );
	                    }
	    	        }
	                else if( graphObject instanceof GraphLink )
	                {
	                    GraphLink graphLink = (GraphLink)graphObject;
	                    JGoLabeledLink link = null;
	    	            Node sourceNode = m_nodeMap.get( graphLink.getSourceGraphNode() );
                        if( sourceNode != null )
                        {
                            // Searches the source node's port links for the view link whose mapped
                            // GraphLink is this exact object. The comparison is by reference.
                            for(JGoListPosition listPos = sourceNode.getPort().getFirstLinkPos(); 
                                sourceNode.getPort().getLinkAtPos(listPos) != null; listPos = sourceNode.getPort().getNextLinkPos(listPos) )
                            {
                                if( m_linkMap.get( sourceNode.getPort().getLinkAtPos(listPos) ) == graphLink )
                                {
                                    // The cast requires the matched link to be a JGoLabeledLink.
                                    link = (JGoLabeledLink)sourceNode.getPort().getLinkAtPos(listPos);
                                    break;
                                }
                            }
                        }
                        if( link != null )
                        {
                            try
                            {
                                m_viewPane.selectObject(link);
                                m_viewPane.scrollRectToVisible(link.getBoundingRect());
                
                                if( m_objectEditor != null )
                                {
                                    m_objectEditor.dispose();
                                }
        
                                m_objectEditor = new GraphObjectDialog( graphLink, link, m_viewPane.getLocationOnScreen() );
                            }
                            catch( NullPointerException ex )
                            {
                                Log.error(ex);
                            }
                        }
	                }
    	        }
	    }
	    else if( e.getSource() == m_alertsList && (e.getButton() == MouseEvent.BUTTON2 || e.getButton() == MouseEvent.BUTTON3)  && e.getClickCount() == 1)
	    {
	        // A middle or right click with nothing selected first selects the item under the
	        // pointer. The menu opens only if something ended up selected.
	        if( m_alertsList.getSelectedValues().length == 0 )
	        {
	            m_alertsList.setSelectedIndex( m_alertsList.locationToIndex( e.getPoint() ) );
	        }
	        if( m_alertsList.getSelectedValues().length > 0 )
	        {
	            m_alertsMenu.show( m_alertsList, e.getX(), e.getY() );
	        }
	    }
	}

    public void mouseEntered(MouseEvent e)
	{
	}

    public void mouseExited(MouseEvent e)
	{
	}

    public void mousePressed(MouseEvent e)
	{
	}

    public void mouseReleased(MouseEvent e)
	{
	}

    /**
     * Reacts to diagram edits by mirroring them into the database. Every branch that edits the
     * document itself raises m_ignoreDocumentChanges first, because those edits fire this method
     * again. A branch lowers the count on its way out so later user edits are handled again.
     */
    @Override
    public void documentChanged(JGoDocumentEvent e)
    {
        // avoid recursive calls
        if (m_ignoreDocumentChanges > 0) return;

        // we don't want this occurring while we're laying out the
        //	graph, so just check if our layout thread is alive, and
        //	if it is and we're laying it out, then don't do anything
        if (m_layoutThread.isAlive()) return;

        // Document events are handled one at a time, so the maps and m_movingLinkMedia are never
        // changed by two events at once.
        synchronized(m_syncObject)
        {
            switch (e.getHint())
            {
                case 2:
                    {
                        // a link was added to the document
                        if (e.getJGoObject() instanceof JGoLink)
                        {
                            // Raised before the plain link is swapped out below, because
                            // removeObject and addObjectAtTail fire their own events. Without it
                            // the swap would be handled as a second new link.
                            adjustIgnoreDocumentChanges(1);
                            JGoLabeledLink link = null;
                            // A plain JGoLink is replaced by a labeled link on the same ports.
                            // This ensures every mapped link has a to-label to read the key from.
                            if (e.getJGoObject() instanceof JGoLabeledLink) link = (JGoLabeledLink)e.getJGoObject();
                            else
                            {
                                JGoLink jgoLink = (JGoLink)e.getJGoObject();
                                link = new JGoLabeledLink();
                                link.setAvoidsNodes(true);
                                link.setJumpsOver(true);
                                link.setFromPort(jgoLink.getFromPort());
                                link.setToPort(jgoLink.getToPort());
                                JGoLinkLabel label = new JGoLinkLabel();
                                // A replaced link gets the literal four-character text "null" as
                                // its label, so its key becomes "null" rather than falling back to
                                // the default below.
                                label.setText("null");
                                link.setToLabel(label);
                                m_viewPane.getDocument().removeObject(jgoLink);
                                m_viewPane.getDocument().addObjectAtTail(link);
                                m_viewPane.getDocument().bringObjectToFront(link);
                            }
                            String key = "";
                            if (((JGoLinkLabel)link.getToLabel()).getText() != null) key = ((JGoLinkLabel)link.getToLabel()).getText();
                            // add the link to the database
                            JGoObject o1 =link.getFromPort().getParentNode();
                            JGoObject o2 = link.getToPort().getParentNode();
                            // Only a link between two Node objects gets a database record and a
                            // map entry. Any other link stays in the diagram without one, and the
                            // delete branches skip it.
                            if (o1 instanceof Node && o2 instanceof Node)
                            {
                                Node n1 = (Node)o1;
                                Node n2 = (Node)o2;
                                try
                                {
                                    m_graph.getDataAccess().beginTransaction("new link");
                                    GraphLink newLink = n1.getGraphNode().newGraphLink();
                                    newLink.setSourceGraphNode(n1.getGraphNode());
                                    newLink.setDestinationGraphNode(n2.getGraphNode());
                                    newLink.setKeyVirtualID(key);
                                    // This map entry is what lets the detach and delete branches
                                    // below find the record for this diagram link.
                                    m_linkMap.put(link, newLink);
                                    newLink.addListener(this);
                                    PhoneScoutUtils.trackLink(newLink);
                                    m_graph.getDataAccess().commit();
                                    // These are set only after the commit succeeds. A failed
                                    // insert leaves the previous values in place.
                                    m_lastCreatedJGoLink = link;
                                    m_lastCreatedGraphLink = newLink;
                                }
                                catch (Exception e1)
                                {
                                    // On failure the link remains in the diagram. The error is
                                    // logged and not rethrown.
                                    m_graph.getDataAccess().rollback();
                                    Log.error(e1);
                                }
                            }
                            // only show an arrow head on the to side
                            link.setArrowHeads(false, true);
                            adjustIgnoreDocumentChanges(-1);
                        }
                        break;
                    }
                case 3:
                    {
                        if (e.getJGoObject() instanceof JGoLabeledLink)
                        {
                            JGoLabeledLink link = (JGoLabeledLink)e.getJGoObject();
                            // Exactly one end is unconnected. A link with both ends connected or
                            // both ends unconnected falls through without any database change.
                            if ((link.getFromPort() == null && link.getToPort() != null) || (link.getToPort() == null && link.getFromPort() != null))
                            {
                                // need to delete link
                                GraphLink graphLink = m_linkMap.get(link);
                                if (graphLink != null)
                                {
                                    adjustIgnoreDocumentChanges(1);
                                    try
                                    {
                                        // delete the graphlink from the database
                                        graphLink.getDataAccess().beginTransaction("delete link");

                                        // delete the media kept from a previously detached link
                                        if (m_movingLinkMedia != null && m_movingLinkMedia.length != 0)
                                        {
                                            for (GraphMedia m :m_movingLinkMedia)
                                            {
                                                for (GraphMediaAnimation animation : m.getGraphMediaAnimations())
                                                {
                                                    for (GraphMediaFrame frame : animation.getGraphMediaFrames())
                                                    {
                                                        // Null node and link are passed because these media
                                                        // no longer belong to any link.
                                                        deleteFrameImage(null, null, frame);
                                                    }
                                                }
                                                for (GraphMediaFrame frame : m.getGraphMediaFrames())
                                                {
                                                    deleteFrameImage(null, null, frame);
                                                }
                                                m.delete();
                                            }
                                        }
                                        // keep this link's media and set their graphlinkIDs to 0
                                        GraphMedia[] media = graphLink.getGraphMedias();
                                        if (media.length != 0)
                                        {
                                            // The array is replaced only when this link has media.
                                            // When it has none, the previous array stays assigned.
                                            m_movingLinkMedia = media;
                                            for (GraphMedia m : media)
                                            {
                                                // The media are unhooked from the link before
                                                // graphLink.delete() runs in the same transaction.
                                                m.setGraphLinkID(0);
                                            }
                                        }

                                        ListModel model = m_alertsList.getModel();
                                        for (int i = 0; i < model.getSize(); i++)
                                        {
                                            if (model.getElementAt(i) instanceof GraphAlert)
                                            {
                                                GraphAlert alert = (GraphAlert)model.getElementAt(i);
                                                // Alerts are matched by the record's class simple
                                                // name plus its ID. Only alerts currently shown in
                                                // the list model are deleted, not every alert stored
                                                // for the link.
                                                if (alert.getDataObjectType().equals(graphLink.getClass().getSimpleName()) && alert.getDataObjectID() == graphLink.getID())
                                                {
                                                    alert.delete();
                                                }
                                            }
                                        }
                                        graphLink.delete();

                                        graphLink.getDataAccess().commit();
                                    }
                                    catch (Exception ex)
                                    {
                                        graphLink.getDataAccess().rollback();
                                        Log.error(ex);
                                    }
                                    adjustIgnoreDocumentChanges(-1);
                                }
                                // Leaves the switch once the detached link is handled, whether or
                                // not it had a record.
                                break;
                            }
                            if (link.getFromPort() != null && link.getToPort() != null)
                            {
                            }
                        }
                        break;
                    }
                case 4:
                    {
                        // a node or a link was deleted
                        if (e.getJGoObject() instanceof Node)
                        {
                            Node node = (Node)e.getJGoObject();
                            // delete from the database
                            GraphNode graphNode = node.getGraphNode();
                            // Only nodes this viewer has mapped are deleted. A node without a
                            // graph node, or one that is not in m_nodeMap, is removed from the
                            // diagram only.
                            if (graphNode != null && m_nodeMap.containsKey(graphNode))
                            {
                                adjustIgnoreDocumentChanges(1);
                                // delete all the links to this node
                                JGoListPosition listPos = node.getPort().getFirstLinkPos();
                                // Links are collected first and removed afterwards, because
                                // removing a link from the document while walking the port's link
                                // positions would change the list being walked.
                                List<JGoLink> jgoLinksToDelete = new ArrayList<JGoLink>();
                                List<GraphLink> linksToDelete = new ArrayList<GraphLink>();
                                while (listPos != null)
                                {
                                    JGoLink link = node.getPort().getLinkAtPos(listPos);
                                    jgoLinksToDelete.add(link);
                                    GraphLink glink = m_linkMap.get(link);
                                    if (glink != null) linksToDelete.add(glink);
                                    listPos = node.getPort().getNextLinkPos(listPos);
                                }
                                for (JGoLink link : jgoLinksToDelete)
                                {
                                    // These removals fire link-deleted events. Those events are
                                    // ignored because the count was raised above. The matching
                                    // GraphLink records are deleted in the transaction below
                                    // instead.
                                    m_viewPane.getDocument().removeObject(link);
                                    m_linkMap.remove(link);
                                }

                                // get the graph node media and delete all the frames
                                GraphMedia[] media = graphNode.getGraphMedias();
                                if (media != null && media.length != 0)
                                {
                                    for (GraphMedia m : media)
                                    {
                                        for (GraphMediaAnimation animation : m.getGraphMediaAnimations())
                                        {
                                            for (GraphMediaFrame frame : animation.getGraphMediaFrames())
                                            {
                                                deleteFrameImage(graphNode, null, frame);
                                            }
                                        }
                                        for (GraphMediaFrame frame : m.getGraphMediaFrames())
                                        {
                                            deleteFrameImage(graphNode, null, frame);
                                        }
                                    }
                                }
                                try
                                {
                                    m_graph.getDataAccess().beginTransaction("delete node");

                                    ListModel model = m_alertsList.getModel();
                                    for (int i = 0; i < model.getSize(); i++)
                                    {
                                        if (model.getElementAt(i) instanceof GraphAlert)
                                        {
                                            GraphAlert alert = (GraphAlert)model.getElementAt(i);
                                            if (alert.getDataObjectType().equals(graphNode.getClass().getSimpleName()) && alert.getDataObjectID() == graphNode.getID())
                                            {
                                                alert.delete();
                                            }
                                        }
                                    }

                                    // before we delete we have to get the graphs and make sure their root graph node IDs aren't pointing to this node
                                    for (Graph g : graphNode.getRootGraphs())
                                    {
                                        // The root reference is cleared before the node is
                                        // deleted, so no root graph keeps pointing at it.
                                        g.setRootGraphNodeWID(0);
                                        // point the root at a linked node in this graph, otherwise at the graph's first node
                                        Set<GraphLink> links = PhoneScoutUtils.getSourceGraphLinks(graphNode);
                                        for (GraphLink link : links)
                                        {
                                            // The replacement root must be in the same graph g,
                                            // and self-links are skipped. Only the first matching
                                            // link is used.
                                            if (link.getDestinationGraphNode() != null && link.getDestinationGraphNode().getGraph() == g && link.getDestinationGraphNode() != graphNode)
                                            {
                                                g.setRootGraphNode(link.getDestinationGraphNode());
                                                break;
                                            }
                                        }
                                        // If no linked node qualified, the graph's first other
                                        // node becomes the root. A graph with no other nodes
                                        // keeps no root.
                                        if (g.getRootGraphNode() == null)
                                        {
                                            for (GraphNode candidate : g.getGraphNodes())
                                            {
                                                if (candidate != graphNode)
                                                {
                                                    g.setRootGraphNode(candidate);
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                        // delete the associated links
                                        for (GraphLink link : linksToDelete)
                                        {
                                            // now alerts
                                            model = m_alertsList.getModel();
                                            for (int i = 0; i < model.getSize(); i++)
                                            {
                                                if (model.getElementAt(i) instanceof GraphAlert)
                                                {
                                                    GraphAlert alert = (GraphAlert)model.getElementAt(i);
                                                    if (alert.getDataObjectType().equals(link.getClass().getSimpleName()) && alert.getDataObjectID() == link.getID())
                                                    {
                                                        alert.delete();
                                                    }
                                                }
                                            }

                                            // now the associated link
                                            if (link != null)
                                            {
                                                // The listener is removed before deletion, so this
                                                // viewer gets no callbacks from the record being
                                                // deleted.
                                                link.removeListener(this);
                                                link.delete();
                                            }
                                        }

                                    // then the node
                                    graphNode.delete();
                                    m_graph.getDataAccess().commit();
                                }
                                catch (Exception e1)
                                {
                                    m_graph.getDataAccess().rollback();
                                    Log.error(e1);
                                }
                                adjustIgnoreDocumentChanges(-1);
                            }
                        }
                        else if (e.getJGoObject() instanceof JGoLink)
                        {
                            JGoLink link = (JGoLink)e.getJGoObject();
                            // delete it
                            JGoObject o1 =link.getFromPort().getParentNode();
                            JGoObject o2 =link.getToPort().getParentNode();
                            // This uses the same two-Node rule as link creation. A link that never
                            // got a record is only removed from the diagram.
                            if (o1 instanceof Node && o2 instanceof Node)
                            {
                                GraphLink oldLink = m_linkMap.get(link);
                                if (oldLink != null)
                                {
                                    // delete the frame images of the link's media
                                    GraphMedia[] media = oldLink.getGraphMedias();
                                    if (media != null && media.length != 0)
                                    {
                                        for (GraphMedia m : media)
                                        {
                                            for (GraphMediaAnimation animation : m.getGraphMediaAnimations())
                                            {
                                                for (GraphMediaFrame frame : animation.getGraphMediaFrames())
                                                {
                                                    deleteFrameImage(null, oldLink, frame);
                                                }
                                            }
                                            for (GraphMediaFrame frame : m.getGraphMediaFrames())
                                            {
                                                deleteFrameImage(null, oldLink, frame);
                                            }
                                        }
                                    }
                                    adjustIgnoreDocumentChanges(1);
                                    try
                                    {
                                        // delete the graphlink from the database
                                        m_graph.getDataAccess().beginTransaction("delete link");

                                        // now alerts
                                        ListModel model = m_alertsList.getModel();
                                        for (int i = 0; i < model.getSize(); i++)
                                        {
                                            if (model.getElementAt(i) instanceof GraphAlert)
                                            {
                                                GraphAlert alert = (GraphAlert)model.getElementAt(i);
                                                // Matching is by class simple name and ID,
                                                // restricted to alerts in the current list model.
                                                if (alert.getDataObjectType().equals(oldLink.getClass().getSimpleName()) && alert.getDataObjectID() == oldLink.getID())
                                                {
                                                    alert.delete();
                                                }
                                            }
                                        }

                                        // now the link
                                        oldLink.delete();

                                        // commit to the database
                                        m_graph.getDataAccess().commit();
                                    }
                                    catch (Exception e1)
                                    {
                                        m_graph.getDataAccess().rollback();
                                        Log.error(e1);
                                    }
                                    adjustIgnoreDocumentChanges(-1);
                                }
                            }
                        }
                        break;
                    }
                case 5:
                    {
                        // The overview is rescaled. No database change is made.
                        scaleOverview();
                        break;
                    }
                default:
                    break;
            }
        }
    }

	/**
	 * Handles all view events.
	 */
	public void viewChanged(JGoViewEvent e) {

		// Ignore view changes while they are suppressed
		if (m_ignoreViewChanges > 0) {
			return;
		}

		// not editable if layout processing
		if (m_layoutThread.isAlive()) {
			return;
		}

		JGoSelection selection;
		// Cases 23 (overview rectangle only) and 25 break out of the switch into the double-click
		// zoom code below; every other case returns.
		switch (e.getHint()) {
		case 20: // object added to the selection
			if (e.getJGoObject() instanceof Node) {
				((Node) e.getJGoObject()).setDrawImage(true);
				((Node) e.getJGoObject()).loadImage();
			}

			List<GraphNode> selectedNodes = getSelectedNodes();
			// A single selected node does not replace the stored multi-selection; single clicks
			// clear it instead.
			if (selectedNodes.size() > 1) {
				m_selectedNodes = selectedNodes;
			}
			if (e.getJGoObject() instanceof Node && e.getJGoObject() == m_viewPane.getSelection().getPrimarySelection()) {
				// While scout mode runs on a locked primary device, the graph is read-only: the
				// selection is cleared and no further handling happens.
				if (m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsLockedPrimary()) {
					boolean isScoutMode = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsPhoneScoutEnabled();
					if (isScoutMode) {
						m_viewPane.getSelection().clearSelection();
						return;
					}
				}

				Node node = (Node) e.getJGoObject();
				m_selectedNode = node.getGraphNode();

				// Playback state is reset and then moved to the newly selected node.
				if (m_virtualPlaybackMgr != null) {
					m_virtualPlaybackMgr.clearState();
					m_virtualPlaybackMgr.setCurrentState(m_selectedNode, false);
				}

				if (m_mergeEditor != null && node.getGraphNode() != null) {
					m_mergeEditor.setNodeID(node.getGraphNode().getID());
				}
				if (m_importLinks != null && node.getGraphNode() != null) {
					m_importLinks.setNodeID(node.getGraphNode().getID());
				}
				if (m_linkEditor != null && node.getGraphNode() != null) {
					m_linkEditor.setDestinationNodeID(node.getGraphNode().getID());
				}
				if (m_imageFindReplaceEditor != null && node.getGraphNode() != null) {
					m_imageFindReplaceEditor.setSelectedNode(node.getGraphNode());
				}

				// Open link editors take the selected node as their destination.
				for (LinkEditorDialog dialog : m_linkEditorDialogs) {
					dialog.setDestinationNode(node.getGraphNode().getID());
				}
			} else if (e.getJGoObject() instanceof JGoLabeledLink && e.getJGoObject() == m_viewPane.getSelection().getPrimarySelection()) {
				if (m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsLockedPrimary()) {
					boolean isScoutMode = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsPhoneScoutEnabled();
					if (isScoutMode) {
						m_viewPane.getSelection().clearSelection();
						return;
					}
				}
			}
			updateTagBar();
			return;
		case 21: // object removed from the selection
			if (e.getJGoObject() instanceof Node) {
				if (m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsLockedPrimary()) {
					boolean isScoutMode = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsPhoneScoutEnabled();
					if (isScoutMode) {
						m_viewPane.getSelection().clearSelection();
						return;
					}
				}

				Node node = (Node) e.getJGoObject();
				// Deselected nodes are dropped from the multi-selection, and an emptied list
				// becomes null again.
				if (m_selectedNodes != null && m_selectedNodes.contains(node.getGraphNode())) {
					m_selectedNodes.remove(node.getGraphNode());
					if (m_selectedNodes.isEmpty()) {
						m_selectedNodes = null;
					}
				}
			}
			updateTagBar();
			return;
		case 22: // click on an object
			if (e.getJGoObject() instanceof Node) {
				if (m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsLockedPrimary()) {
					boolean isScoutMode = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsPhoneScoutEnabled();
					if (isScoutMode) {
						JOptionPane.showMessageDialog(this, Messages.MSG_COMPONENT_GRAPH_IS_LOCKED_WHILE_IN_SCOUT_MODE__PLEASE_STOP_SCOUT_MODE_BEFORE_INTERACTING_WITH_THE_G);
						m_viewPane.getSelection().clearSelection();
						return;
					}
				}

				Node node = (Node) e.getJGoObject();

				// A right click is ignored while m_dblClick is set, so the second click of a
				// double click opens no menu.
				if (((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) && m_dblClick == false) {
					// Right click: show the node menu
					m_viewPane.selectObject(node);

					// Only a node that is root of no graph, in a graph with no parent, can be made
					// root.
					if (node.getGraphNode().getRootGraphs().length <= 0 && m_graph.getParentGraph() == null) {
						m_setNodeAsRootItem.setEnabled(true);
					} else {
						m_setNodeAsRootItem.setEnabled(false);
					}
					// Promotion needs a parent graph and a node that belongs directly to this
					// graph.
					m_promoteNodeItem.setEnabled(m_graph.getParentGraph() != null && node.getGraphNode().getGraph() == m_graph);

					m_demoteNodeItem.setEnabled(belongsToAncestor(node.getGraphNode()));

					// Exactly one item of each set/unset pair is visible, matching the node's
					// current flag.
					if (node.getGraphNode().getIsOverlay()) {
						m_setNodeAsOverlayNode.setVisible(false);
						m_setNodeAsNotOverlayNode.setVisible(true);
					} else {
						m_setNodeAsOverlayNode.setVisible(true);
						m_setNodeAsNotOverlayNode.setVisible(false);
					}

					if (node.getGraphNode().getIsEndpoint()) {
						m_setNodeAsEndpointNode.setVisible(false);
						m_setNodeAsNotEndpointNode.setVisible(true);
					} else {
						m_setNodeAsEndpointNode.setVisible(true);
						m_setNodeAsNotEndpointNode.setVisible(false);
					}

					m_nodeMenu.show(this, e.getPointViewCoords().x + getViewLocation().x, e.getPointViewCoords().y + getViewLocation().y);
					m_rightClickPoint = new Point(e.getPointViewCoords().x + getViewLocation().x, e.getPointViewCoords().y + getViewLocation().y);
				} else {
					m_selectedNode = node.getGraphNode();
					m_selectedNodes = null;
					m_viewPane.selectObject(node);
				}
			} else if (e.getJGoObject() instanceof JGoLabeledLink) {
				if (m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsLockedPrimary()) {
					boolean isScoutMode = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsPhoneScoutEnabled();
					if (isScoutMode) {
						JOptionPane.showMessageDialog(this, Messages.MSG_COMPONENT_GRAPH_IS_LOCKED_WHILE_IN_SCOUT_MODE__PLEASE_STOP_SCOUT_MODE_BEFORE_INTERACTING_WITH_THE_G_2);
						m_viewPane.getSelection().clearSelection();
						return;
					}
				}

				JGoLabeledLink link = (JGoLabeledLink) e.getJGoObject();

				m_viewPane.selectObject(link);
				GraphLink graphLink = m_linkMap.get(link);

				if (((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) && m_dblClick == false) {

					// Exactly one of the tutorial-only items is enabled, matching the link's
					// current flag.
					if (graphLink.getIsTutorialOnly()) {
						m_setTutorialOnlyItem.setEnabled(!true);
						m_unsetTutorialOnlyItem.setEnabled(true);
					} else {
						m_setTutorialOnlyItem.setEnabled(true);
						m_unsetTutorialOnlyItem.setEnabled(!true);
					}

					// Right click: show the link menu
					m_linkMenu.show(this, e.getPointViewCoords().x + m_viewPane.getLocation().x, e.getPointViewCoords().y + m_viewPane.getLocation().y);
					m_rightClickPoint = new Point(e.getPointViewCoords().x + m_viewPane.getLocation().x, e.getPointViewCoords().y + m_viewPane.getLocation().y);
				}
			}
			return;
		case 23: // double click on an object
			{
				JGoObject obj = e.getJGoObject().getTopLevelObject();

				// Open Dialogs on double click

				// Figure out location to show at
				Point clickPoint = new Point(m_parent.getMainFrame().getMousePosition(true).x + m_parent.getMainFrame().getLocationOnScreen().x, m_parent.getMainFrame().getMousePosition(true).y + m_parent.getMainFrame().getLocationOnScreen().y);

				if (obj instanceof Node) {
					Node node = (Node) obj;
					if (node.getGraphNode() != null) {
						// Any open editor is disposed first, so only one object editor exists at a
						// time.
						if (m_objectEditor != null) {
							m_objectEditor.dispose();
						}
						m_objectEditor = new GraphObjectDialog(node.getGraphNode(), node, clickPoint);
					}
					return;
				} else if (obj instanceof JGoLabeledLink || obj instanceof JGoLinkLabel) {
					JGoLabeledLink link = null;
					// A double click on a link's label opens the dialog for the link that owns it.
					if (obj instanceof JGoLinkLabel) {
						link = ((JGoLinkLabel) obj).getLabeledLink();
					} else {
						link = (JGoLabeledLink) obj;
					}
					if (m_linkSelector != null) {
						m_linkSelector.dispose();
					}
					m_linkSelector = new SelectLinkDialog(link, clickPoint);
					return;
				} else if (obj != m_overviewPane.getOverviewRect()) {
					JOptionPane.showMessageDialog(null, obj.getClass().getName());
					return;
				}
				// Double click on the overview rectangle zooms like a background double click
				break;
			}
		case 24: // click on the background
			if (((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) && !m_dblClick) {

				// see if we are a phonescout graph
				if (m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsLockedPrimary()) {
					boolean isScoutMode = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsPhoneScoutEnabled();
					boolean isAutoScoutMode = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsAutoScoutEnabled();
					boolean isCameraMode = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice()).getIsScoutInCameraMode();
					m_startScoutModeItem.setEnabled(!isScoutMode);
					m_startCameraModeItem.setEnabled(isScoutMode && !isCameraMode);
					m_stopCameraModeItem.setEnabled(isScoutMode && isCameraMode);
					m_stopScoutModeItem.setEnabled(isScoutMode);
					m_startAutoScoutItem.setEnabled(!isAutoScoutMode);
					m_stopAutoScoutItem.setEnabled(isAutoScoutMode);
					m_configureScoutModeItem.setEnabled(!isScoutMode);
					m_configureAutoScoutModeItem.setEnabled(!isScoutMode);
					// Paste is offered only when nodes were copied.
					m_pasteNodesItem.setEnabled(!isScoutMode && !m_copiedNodes.isEmpty());
					m_newNodeItem.setEnabled(!isScoutMode);
					m_newNodesItem.setEnabled(!isScoutMode);
					m_newListNodesItem.setEnabled(!isScoutMode);
					m_newNodeGridItem.setEnabled(!isScoutMode);
					m_distributeLinkItem.setEnabled(!isScoutMode);
					m_editGroupTagsItem.setEnabled(!isScoutMode);
					m_editSubGroupTagsItem.setEnabled(!isScoutMode);
					m_setNodeAsRootItem.setEnabled(!isScoutMode);
				} else {
					m_startScoutModeItem.setEnabled(false);
					m_startCameraModeItem.setEnabled(false);
					m_stopCameraModeItem.setEnabled(false);
					m_stopScoutModeItem.setEnabled(false);
					m_startAutoScoutItem.setEnabled(false);
					m_stopAutoScoutItem.setEnabled(false);
					m_configureScoutModeItem.setEnabled(true);
					m_configureAutoScoutModeItem.setEnabled(true);
					m_pasteNodesItem.setEnabled(!m_copiedNodes.isEmpty());
					m_newNodeItem.setEnabled(true);
					m_newNodesItem.setEnabled(true);
					m_newListNodesItem.setEnabled(true);
					m_newNodeGridItem.setEnabled(true);
					m_distributeLinkItem.setEnabled(true);
					m_editGroupTagsItem.setEnabled(true);
					m_editSubGroupTagsItem.setEnabled(true);
					m_setNodeAsRootItem.setEnabled(true);
				}

				// Show the menu after a short delay unless a double click follows
				final JGoViewEvent event = e;
				// The menu waits 150 ms; if a double click sets m_dblClick in the meantime, it is
				// never shown.
				Thread rightClick = new Thread() {
					@Override
					public void run() {
						try {
							sleep(150);
						} catch (InterruptedException e1) {
							// An interrupted wait only logs and still goes on to show the menu.
							Log.error(e1);
						}

						if (m_dblClick) {
							return;
						}

						m_backgroundMenu.show(GraphViewer.this, event.getPointViewCoords().x + getViewLocation().x, event.getPointViewCoords().y + getViewLocation().y);
						m_rightClickPoint = new Point(event.getPointViewCoords().x + getViewLocation().x, event.getPointViewCoords().y + getViewLocation().y);
					}
				};
				rightClick.start();
				return;
			}
			// A left click on the background hides any background menu still open.
			m_backgroundMenu.setVisible(false);
			return;
		case 25: // double click on the background
			break;
		case 26: // selected objects moved
			selection = m_viewPane.getSelection();

			JGoListPosition pos = selection.getFirstObjectPos();
			// The walk ends when the position yields no object.
			while (selection.getObjectAtPos(pos) != null) {
				Object o = selection.getObjectAtPos(pos);
				if (o instanceof Node) {
					Node n = (Node) o;
					GraphNode gn = n.getGraphNode();
					if (gn != null) {
						// Each node is saved in its own transaction; a failure rolls back that
						// node only, and the loop moves on to the rest.
						try {
							gn.getDataAccess().beginTransaction("move graph node"); //$NON-NLS-1$
							gn.setLayoutX((int) n.getLocation().getX());
							gn.setLayoutY((int) n.getLocation().getY());
							// Stored layout coordinates are clamped to 0 or more, even when the
							// node sits at a negative view position.
							if (gn.getLayoutX() < 0) {
								gn.setLayoutX(0);
							}
							if (gn.getLayoutY() < 0) {
								gn.setLayoutY(0);
							}
							gn.getDataAccess().commit();
						} catch (Exception ex) {
							gn.getDataAccess().rollback();
							Log.error(ex);
						}
					}
				}
				pos = selection.getNextObjectPos(pos);
			}
			return;
		case 31: // open the editor for the last created link
			// Both halves of the last created link are needed to open its editor.
			if (m_lastCreatedGraphLink != null && m_lastCreatedJGoLink != null) {
				if (m_objectEditor != null) {
					m_objectEditor.dispose();
				}
				m_objectEditor = new GraphObjectDialog(m_lastCreatedGraphLink, m_lastCreatedJGoLink, m_viewPane.getLocationOnScreen());
			}
			return;
		default:
			return;
		}

		// Double click: zoom out with the right button, zoom in otherwise
		m_dblClick = true;
		if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
			zoomOut();
		} else {
			zoomIn();
		}
		Thread resetDblClick = new Thread() {
			@Override
			public void run() {
				try {
					sleep(150);
				} catch (InterruptedException e1) {
					Log.error(e1);
				}
				// Cleared by a timer rather than by the next event, so a single click after the
				// window opens menus normally again.
				m_dblClick = false;
			}
		};
		resetDblClick.start();
	}

    /**
     * Only status for this viewer's device is used. A disabled device shows the GO icon and leaves
     * the camera menu items untouched. An enabled device gets exactly one of the two items
     * enabled.
     */
    public void netMessageCompleteEvent(NetSession netMessage, NetMessage newMessage) {
        PhoneScoutStatus status = PhoneScoutStatus.factory(newMessage);
        if (status != null && status.getDeviceID() == m_graph.getDeviceID()) {
            if (status.getIsEnabled()) {
                if (status.getIsSettled()) {
                    m_indicator.setIcon(Defines.ICON_GO);
                } else {
                    m_indicator.setIcon(Defines.ICON_STOP);
                }
                if (status.getIsCameraMode()) {
                    m_startCameraModeItem.setEnabled(false);
                    m_stopCameraModeItem.setEnabled(true);
                } else {
                    m_startCameraModeItem.setEnabled(true);
                    m_stopCameraModeItem.setEnabled(false);
                }
            } else {
                m_indicator.setIcon(Defines.ICON_GO);
            }
        }
    }

    /**
     * A node change goes through the same comparison as an add. Media and frame changes only
     * reload the image of a node that is already drawn. Alert changes just repaint the list.
     */
    public void eventObjectDataChange(final DataObject dataOldObject, final DataObject dataNewObject) {
        synchronized (m_callbackQueue) {
            m_callbackQueue.add(new Runnable() {
                public void run() {
                    if (dataOldObject instanceof GraphNode && dataNewObject instanceof GraphNode) {
                        GraphViewer.this.addNodeIfChanged((GraphNode) dataOldObject, (GraphNode) dataNewObject);
                    } else if (dataOldObject instanceof GraphMediaFrame && dataNewObject instanceof GraphMediaFrame) {
                        GraphMedia media = ((GraphMediaFrame) dataNewObject).getGraphMedia();
                        if (media != null) {
                            GraphNode graphNode = media.getGraphNode();
                             if (graphNode != null && m_nodeMap.get(graphNode) != null) {
                                 m_nodeMap.get(graphNode).loadImage();
                             }
                        }
                    } else if (dataNewObject instanceof GraphMedia) {
                        GraphMedia media = (GraphMedia) dataNewObject;
                        if (media != null) {
                            GraphNode graphNode = media.getGraphNode();
                             if (graphNode != null && m_nodeMap.get(graphNode) != null) {
                                 m_nodeMap.get(graphNode).loadImage();
                             }
                        }
                    } else if (dataOldObject instanceof GraphAlert && dataNewObject instanceof GraphAlert) {
                        m_alertsList.repaint();
                    }
                }
            });
        }
    }

    /**
     * Removes the drawn counterpart of a deleted node, link or alert. Objects that were never
     * drawn are ignored.
     */
    public void eventObjectDeleted(final DataObject dataObject) {
        synchronized (m_callbackQueue) {
            m_callbackQueue.add(new Runnable() {
                public void run() {
                    if (dataObject instanceof GraphNode) {
                        GraphNode graphNode = (GraphNode) dataObject;
                        Node node = m_nodeMap.get(graphNode);
                        if (node != null) {

                            adjustIgnoreDocumentChanges(1);

                            m_nodeMap.remove(graphNode);
                            m_viewPane.getDocument().removeObject(node);

                            adjustIgnoreDocumentChanges(-1);
                        }
                    } else if (dataObject instanceof GraphLink) {
                        GraphLink graphLink = (GraphLink) dataObject;

                        if (m_linkMap.containsValue(graphLink)) {

                            adjustIgnoreDocumentChanges(1);
                            PhoneScoutUtils.untrackLink(graphLink);

                            // Iterates over a copy of the key set because entries are removed
                            // inside the loop. More than one drawn link may map to the same
                            // GraphLink, so every match is removed.
                            for (JGoLink link : new HashSet<JGoLink>(m_linkMap.keySet())) {
                                if (m_linkMap.get(link) == graphLink) {

                                    m_linkMap.remove(link);

                                    if (m_timeoutEditor != null && m_timeoutEditor.isVisible() && link instanceof JGoLabeledLink) {
                                        m_timeoutEditor.deleteLink((JGoLabeledLink) link);
                                    }

                                    try {
                                        m_viewPane.getDocument().removeObject(link);
                                    } catch (NullPointerException e1) {
                                        try {
                                            m_viewPane.getDocument().removeObject(link);
                                        } catch (NullPointerException e2) {
                                            Log.error(e2);
                                        }
                                    }
                                }
                            }

                            adjustIgnoreDocumentChanges(-1);
                        }
                    } else if (dataObject instanceof GraphAlert) {
                        GraphAlert alert = (GraphAlert) dataObject;
                        if (isGraphOfInterest(alert.getGraph())) {
                            // remove from list
                            Object[] alertArray = new Object[]{dataObject};
                            removeAlerts(Arrays.asList(alertArray));
                        }
                    }
                }
            });
        }
    }

    /**
     * Any added object first records device activity when auto-scout is on.
     */
    public void eventObjectAdded(final DataObject dataObject) {
        synchronized (m_callbackQueue) {
            m_callbackQueue.add(new Runnable() {
                public void run() {

                    DeviceIF deviceIF = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice());
                    if (deviceIF.getIsAutoScoutEnabled()) {
                        deviceIF.setActivity();
                    }

                    if (dataObject instanceof GraphNode) {

                        GraphNode graphNode = (GraphNode) dataObject;
                        addNodeIfChanged(null, graphNode);

                    } else if (dataObject instanceof GraphMediaFrame) {
                        GraphMedia media = ((GraphMediaFrame) dataObject).getGraphMedia();
                        if (media != null) {
                            GraphNode graphNode = media.getGraphNode();
                             if (graphNode != null && m_nodeMap.get(graphNode) != null) {
                                 m_nodeMap.get(graphNode).loadImage();
                             }
                        }
                    } else if (dataObject instanceof GraphMedia) {
                        GraphMedia media = (GraphMedia) dataObject;
                        if (media != null) {
                            GraphNode graphNode = media.getGraphNode();
                             if (graphNode != null && m_nodeMap.get(graphNode) != null) {
                                 m_nodeMap.get(graphNode).loadImage();
                             }
                        }
                    } else if (dataObject instanceof GraphLink) {

                        GraphLink graphLink = (GraphLink) dataObject;
                        // A link without a destination cannot be drawn yet, so it is tracked
                        // instead.
                        if (graphLink.getDestinationGraphNode() != null) {

                            if (!m_linkMap.containsValue(graphLink)) {
                                drawLink(graphLink);
                            }
                        } else {
                            PhoneScoutUtils.trackLink(graphLink);
                        }

                    } else if (dataObject instanceof GraphAlert) {
                        GraphAlert alert = (GraphAlert) dataObject;
                        if (isGraphOfInterest(alert.getGraph())) {
                            addAlert(alert);
                        }
                    }
                }
            });
        }
    }

    private void drawLink(GraphLink graphLink) {

        if (!graphLink.isDeletedObject()) {

            if (graphLink.getDestinationGraphNode() != null && graphLink.getSourceGraphNode() != null) {

                if (isGraphOfInterest(graphLink.getSourceGraphNode().getGraph())) {

                    adjustIgnoreDocumentChanges(1);

                    Node src = m_nodeMap.get(graphLink.getSourceGraphNode());
                    Node dest = m_nodeMap.get(graphLink.getDestinationGraphNode());

                    if (src != null && dest != null) {

                        JGoLabeledLink link = new JGoLabeledLink(src.getPort(), dest.getPort());
                        // The label shows the link's virtual key ID. Links that carry media get a
                        // magenta pen.
                        JGoLinkLabel label = new JGoLinkLabel("" + graphLink.getKeyVirtualID());
                        link.setAvoidsNodes(true);
                        link.setJumpsOver(true);
                        link.setToLabel(label);
                        link.setArrowHeads(false, true);
                        if (graphLink.getGraphMedias().length != 0) {
                            link.setPen(new JGoPen(0xffff, 0, Color.MAGENTA));
                        }
                        if (m_timeoutEditor != null && m_timeoutEditor.isVisible()) {
                            m_timeoutEditor.addLink(link);
                        }
                        try {
                            m_viewPane.getDocument().addObjectAtTail(link);
                            // Links go behind all other objects so they never cover nodes.
                            m_viewPane.getDocument().sendObjectToBack(link);

                            // The mapping is added only after the document accepts the link. A
                            // failed insert therefore leaves no entry, and the containsValue
                            // checks elsewhere will not treat the link as drawn.
                            m_linkMap.put(link, graphLink);

                        } catch (NullPointerException ex) {
                            Log.error(ex);
                        } catch (ClassCastException ex) {
                            Log.error(ex);
                        }
                    }

                    adjustIgnoreDocumentChanges(-1);
                }
            }
        }
    }

    public void eventCollectionLoadComplete(DataCollection collection) {

        if (collection instanceof GraphNode) {
            GraphNode graphNode = (GraphNode) collection;
            Node node = m_nodeMap.get(graphNode);

            if (node != null) {
                // Validation runs on its own thread so the load-complete callback is not held up.
                // Only nodes already drawn are validated.
                new Thread() {
                    public void run() {
                        node.validateNode();
                    }
                }.start();
            }
        }
    }

    /**
     * Redraws a node only when the comparator below finds a difference. A null old node (the add
     * path) always counts as changed, because the comparator ranks null below any node. Nodes
     * equal in ID, graph ID, layout Y and layout X are left alone, even if other fields changed.
     */
    private void addNodeIfChanged(GraphNode oldGraphNode, GraphNode newGraphNode) {

        if (newGraphNode != null && !newGraphNode.isDeletedObject()) {
            if (isGraphOfInterest(newGraphNode.getGraph())) {

                Comparator<GraphNode> nodeComparator = new Comparator<GraphNode>() {
                    public int compare(GraphNode o1, GraphNode o2) {
                        if (o1 != null && o2 == null) {
                            return 1;
                        } else if (o1 == null && o2 != null) {
                            return -1;
                        } else if (o1 == null && o2 == null) {
                            return 0;
                        }

                        if (o1.getID() != o2.getID()) {
                            return new Integer(o1.getID()).compareTo(Integer.valueOf(o2.getID()));
                        }

                        if (o1.getGraphID() != o2.getGraphID()) {
                            return new Integer(o1.getGraphID()).compareTo(Integer.valueOf(o2.getGraphID()));
                        }

                        if (o1.getLayoutY() != o2.getLayoutY()) {
                            return new Integer(o1.getLayoutY()).compareTo(Integer.valueOf(o2.getLayoutY()));
                        }

                        if (o1.getLayoutX() != o2.getLayoutX()) {
                            return new Integer(o1.getLayoutX()).compareTo(Integer.valueOf(o2.getLayoutX()));
                        }

                        return 0;
                    }
                };

                if (nodeComparator.compare(oldGraphNode, newGraphNode) != 0) {

                    adjustIgnoreDocumentChanges(1);

                    Node node = m_nodeMap.get(newGraphNode);
                    if (node != null) {
                        node.populateNode(newGraphNode);
                        node.loadImage();
                    } else {
                        // The last argument is false only when phonescout.lazyLoadImages is set to
                        // 1.
                        Node newNode = new Node(m_graph, newGraphNode, this, !m_lazyLoadImages);
                        m_nodeMap.put(newGraphNode, newNode);
                        try {
                            m_viewPane.getDocument().addObjectAtTail(newNode);
                        } catch (NullPointerException ex) {
                            try {
                                m_viewPane.getDocument().addObjectAtTail(newNode);
                            } catch (NullPointerException ex2) {
                                Log.error(ex2);
                            }
                        }
                        // A newly added node is raised above everything, while drawLink sends
                        // links to the back, so nodes stay on top of links.
                        m_viewPane.getDocument().bringObjectToFront(newNode);
                    }

                    // drawLink skips a link until both of its end nodes are in m_nodeMap. This
                    // loop draws such links once their node arrives. Links already in m_linkMap
                    // are skipped so they are not drawn twice.
                    for (GraphLink link : PhoneScoutUtils.getDestinationGraphLinks(newGraphNode)) {

                        if (!m_linkMap.containsValue(link)) {
                            drawLink(link);
                        }
                    }

                    adjustIgnoreDocumentChanges(-1);
                }
            }
        }
    }

    public Graph getGraph() {
        return m_graph;
    }

    /**
     * Changes m_ignoreDocumentChanges under a lock, since several threads raise and lower it.
     */
    private void adjustIgnoreDocumentChanges(int delta) {
        synchronized (m_callbackSyncObject) {
            m_ignoreDocumentChanges += delta;
        }
    }

    public void loadFinished(String text) {
        synchronized (m_loadProgress) {
            // The initial m_reloadThread is never started, so this does nothing until a real
            // reload thread is running.
            if (m_reloadThread != null && m_reloadThread.isAlive()) {
                m_loadProgress.setNote(text);
                m_loadProgress.setProgress(m_loadProgress.getMaximum());
            }
        }
    }

    /**
     * Returns false once the user cancels the monitor, so the caller can stop loading. In that
     * case the note and progress are not updated.
     */
    public boolean loadProgress(String text, int pct) {
        synchronized (m_loadProgress) {
            if (m_loadProgress.isCanceled()) {
                return false;
            }
            m_loadProgress.setNote(text);
            m_loadProgress.setProgress(pct);
        }
        return true;
    }

    /**
     * True when graph is this viewer's graph or one of its ancestors, and false for null. The walk
     * stops after a TUTORIAL graph; that tutorial graph itself can still match, because equality
     * is tested first.
     */
    private boolean isGraphOfInterest(Graph graph) {
        if (graph == null) {
            return false;
        }
        Graph currentGraph = m_graph;
        while (currentGraph != null) {
            if (currentGraph == graph) {
                return true;
            } else if ("TUTORIAL".equals(currentGraph.getGraphTypeID())) {
                // stop walking up the parent chain at a tutorial graph
                currentGraph = null;
            } else {
                currentGraph = currentGraph.getParentGraph();
            }
        }
        return false;
    }

    /**
     * Same walk as isGraphOfInterest, but it starts at the parent, so a node in m_graph itself
     * gives false.
     */
    private boolean belongsToAncestor(GraphNode node) {
        Graph currentGraph = m_graph.getParentGraph();
        while (currentGraph != null) {
            if (node.getGraph() == currentGraph) {
                return true;
            } else if ("TUTORIAL".equals(currentGraph.getGraphTypeID())) {
                // stop walking up the parent chain at a tutorial graph
                currentGraph = null;
            } else {
                currentGraph = currentGraph.getParentGraph();
            }
        }
        return false;
    }

    private void pasteCopiedNodes() {
        // find origin of selection and create mapping

        Point topLeft = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
        // The origin is the topmost node, with ties broken by the smaller X, not the corner of the
        // bounding box. For nodes at (50,10) and (20,30) it is (50,10). With an empty copy set it
        // stays at MAX_VALUE and no nodes are created.
        for (GraphNode graphNode : m_copiedNodes) {
            if (graphNode.getLayoutY() < topLeft.y || (graphNode.getLayoutY() == topLeft.y && graphNode.getLayoutX() < topLeft.x)) {
                topLeft.x = graphNode.getLayoutX();
                topLeft.y = graphNode.getLayoutY();
            }
        }

        // Shifts the right-click point into pane coordinates, then converts it to document
        // coordinates. Each copy keeps its offset from the origin. With a reference of (100,100),
        // the example nodes land at (100,100) and (70,120).
        Point referencePoint = new Point(m_rightClickPoint.x - m_viewPane.getLocation().x, m_rightClickPoint.y - m_viewPane.getLocation().y);
        m_viewPane.convertViewToDoc(referencePoint);

        HashMap<GraphNode, GraphNode> mapping = new HashMap<GraphNode, GraphNode>();
        try {
            m_graph.getDataAccess().beginTransaction("copy nodes");

            for (GraphNode oldNode : m_copiedNodes) {
                GraphNode newNode = m_graph.newGraphNode();

                newNode.setGraph(m_graph);
                m_graph.getDataAccess().commit();
                m_graph.getDataAccess().beginTransaction("copy nodes");

                for (GraphMedia m : oldNode.getGraphMedias()) {
                    GraphMedia newMedia = deepCloneMedia(m, newNode);
                    newMedia.setGraphNode(newNode);
                    newMedia.setLcdIndex(m.getLcdIndex());
                }

                newNode.setLayoutX(referencePoint.x + oldNode.getLayoutX() - topLeft.x);
                newNode.setLayoutY(referencePoint.y + oldNode.getLayoutY() - topLeft.y);

                // Offsets can push copies left of or above the document. With a reference of
                // (10,10), the node at X=20 would get 10+20-50=-20, which is clamped to 0.
                if (newNode.getLayoutX() < 0) {
                    newNode.setLayoutX(0);
                }

                if (newNode.getLayoutY() < 0) {
                    newNode.setLayoutY(0);
                }

                newNode.setFunctionalGraphTag(oldNode.getFunctionalGraphTag());
                newNode.setGroupGraphTag(oldNode.getGroupGraphTag());
                newNode.setSubgroupGraphTag(oldNode.getSubgroupGraphTag());
                newNode.setMenuGraphTag(oldNode.getMenuGraphTag());

                mapping.put(oldNode, newNode);
            }

            for (GraphNode oldNode : mapping.keySet()) {

                // copy links
                for (GraphLink oldLink : PhoneScoutUtils.getSourceGraphLinks(oldNode)) {

                    GraphNode newNode = mapping.get(oldNode);
                    // Only links whose destination was also copied are recreated. Links leaving
                    // the copied set are dropped.
                    if (mapping.containsKey(oldLink.getDestinationGraphNode())) {
                        GraphLink newLink = newNode.newGraphLink();
                        newLink.setKeyVirtualID(oldLink.getKeyVirtualID());
                        newLink.setSourceGraphNode(newNode);
                        newLink.setDestinationGraphNode(mapping.get(oldLink.getDestinationGraphNode()));

                        for (GraphMedia m : oldLink.getGraphMedias()) {
                            GraphMedia newMedia = deepCloneMedia(m, newNode);
                            newMedia.setGraphLink(newLink);
                            newMedia.setLcdIndex(m.getLcdIndex());
                        }

                        PhoneScoutUtils.trackLink(newLink);
                    }
                }
            }

            m_graph.getDataAccess().commit();

        } catch (Exception ex) {
            m_graph.getDataAccess().rollback();
            Log.error(ex);
        }
    }

    private void copySelectedNodes() {
        // Replaces any earlier copy set. Only Node objects are taken from the selection; selected
        // links and other objects are skipped.
        m_copiedNodes.clear();

        JGoSelection selection = m_viewPane.getSelection();
        for (JGoListPosition listPos = selection.getFirstObjectPos(); listPos != null; listPos = selection.getNextObjectPos(listPos)) {
            JGoObject o = selection.getObjectAtPos(listPos);
            if (o instanceof Node) {
                m_copiedNodes.add(((Node) o).getGraphNode());
            }
        }
    }

    private void promoteNodesToParent(Collection<GraphNode> nodes) {

        try {
            m_graph.getDataAccess().beginTransaction("promote nodes");
            int parentGraphID = m_graph.getParentGraphID();
            // All nodes move to the parent graph in one transaction. On failure the transaction is
            // rolled back and the error is logged.
            for (GraphNode node : nodes) {
                node.setGraphID(parentGraphID);
            }
            m_graph.getDataAccess().commit();
        } catch (Exception e) {
            Log.error(e);
            m_graph.getDataAccess().rollback();
        }

        // The reload runs whether or not the commit succeeded, so the view is refreshed from
        // stored state in both cases.
        GraphLoadManager.getGraphLoadManager(m_graph.getDataAccess()).reloadGraphNodesSync(new HashSet<GraphNode>(nodes), true);

    }

    private void demoteNodesToChild(Collection<GraphNode> nodes, int childGraphID) {
        try {
            m_graph.getDataAccess().beginTransaction("demote nodes");
            for (GraphNode node : nodes) {
                node.setGraphID(childGraphID);
            }
            m_graph.getDataAccess().commit();
        } catch (Exception e) {
            Log.error(e);
            m_graph.getDataAccess().rollback();
        }

        // As with promotion, the reload runs even after a rollback.
        GraphLoadManager.getGraphLoadManager(m_graph.getDataAccess()).reloadGraphNodesSync(new HashSet<GraphNode>(nodes), true);
    }

	/**
	 * Copies the media, its animations with their frames, and its own frames into new objects
	 * created from collection. It returns null when oldMedia is null.
	 */
	private GraphMedia deepCloneMedia(GraphMedia oldMedia, GraphNode collection) {

		GraphMedia newMedia = null;

		if (oldMedia != null) {

			newMedia = collection.newGraphMedia();

			newMedia.setGraphMediaTypeID(oldMedia.getGraphMediaTypeID());

			List<GraphMediaAnimation> newAnimations = new ArrayList<GraphMediaAnimation>();

			GraphMediaAnimation[] oldAnimations = PhoneScoutUtils

					.getOrderedAnimations(oldMedia);

			for (int i = oldAnimations.length - 1; i >= 0; i--) {

				GraphMediaAnimation oldAnimation = oldAnimations[i];

				GraphMediaAnimation newAnimation = collection

						.newGraphMediaAnimation();

				newAnimation.setGraphMedia(newMedia);

				newAnimation.setLoopCount(oldAnimation.getLoopCount());

				if (!newAnimations.isEmpty())

					newAnimation.setNextGraphMediaAnimation(newAnimations

							.get(newAnimations.size() - 1));

				for (GraphMediaFrame oldFrame : oldAnimation

						.getGraphMediaFrames()) {

					GraphMediaFrame newFrame = collection.newGraphMediaFrame();

					newFrame.fromGraphMediaFrame(oldFrame, false);

					newFrame.setGraphMediaAnimation(newAnimation);

				}

			}

			for (GraphMediaFrame oldFrame : oldMedia.getGraphMediaFrames()) {

				GraphMediaFrame newFrame = collection.newGraphMediaFrame();

				newFrame.fromGraphMediaFrame(oldFrame, false);

				newFrame.setGraphMedia(newMedia);

			}

		}

		return newMedia;

	}

	private void deleteFrameImage(GraphNode node, GraphLink link,

			GraphMediaFrame frame) {

	}

	/**
	 * Starts a layout only if none is running and the user confirms. The layout runs on a worker
	 * thread, and a second, inner thread runs the layout itself so it can be stopped from the
	 * progress monitor.
	 */
	private void performLayout() {

		if (m_layoutThread.isAlive())

			return;

		if (JOptionPane.showConfirmDialog(this,

				Messages.MSG_COMPONENT_ARE_YOU_SURE_YOU_WANT_TO_PERFORM_GRAPH_LAYOUT,

				"Graph Layout", JOptionPane.YES_NO_OPTION,

				JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION) {

			final ProgressMonitor monitor = new ProgressMonitor(this,

					"Graph Layout", "", 0, 100);

			monitor.setProgress(0);

			m_layoutThread = new Thread() {

				public void run() {

					final JGoLayeredDigraphAutoLayout layout = new JGoLayeredDigraphAutoLayout(

							m_viewPane.getDocument()) {

						public void progressUpdate(double arg0) {

							// Scales the layout's progress fraction to the monitor's 0–100 range.
							// The cast truncates, so 0.375 becomes 37.
							monitor.setProgress((int) (arg0 * 100));

							super.progressUpdate(arg0);

						}

					};

					layout.setAggressiveOption(1);

					layout.setInitializeOption(0);

					layout.setLayeringOption(0);

					layout.setIterations(1);

					layout.setLayerSpacing(10);

					layout.setColumnSpacing(10);

					layout.setDirectionOption(1);

					// Run the layout on its own thread so that it can be cancelled from the monitor
					Thread jgoThread = new Thread() {

						public void run() {

							layout.performLayout();

						}

					};

					jgoThread.start();

					boolean stoppedLayout = false;

					// Checks for cancel every 2 seconds, so a cancel can take up to that long to
					// take effect.
					while (jgoThread.isAlive()) {

						if (monitor.isCanceled()) {

							jgoThread.stop();

							stoppedLayout = true;

							break;

						}

						try {

							sleep(2000);

						}

						catch (InterruptedException e) {

							// Restores the interrupt flag and treats the interrupt like a cancel.
							Thread.currentThread().interrupt();

							stoppedLayout = true;

							break;

						}

					}

					// Positions are written back only when the layout ran to completion. After a
					// cancel or an interrupt, the stored layout is left untouched.
					if (!stoppedLayout) {

						try {

							m_graph.getDataAccess().beginTransaction(

									"layout graph nodes");

							// All view positions are copied into the model in one transaction, and
							// negative coordinates are clamped to 0. Any exception rolls back
							// every node, not just the one that failed.
							for (GraphNode graphNode : m_nodeMap.keySet()) {

								graphNode.setLayoutX((int) m_nodeMap

										.get(graphNode).getLocation().getX());

								graphNode.setLayoutY((int) m_nodeMap

										.get(graphNode).getLocation().getY());

								if (graphNode.getLayoutX() < 0)

									graphNode.setLayoutX(0);

								if (graphNode.getLayoutY() < 0)

									graphNode.setLayoutY(0);

								graphNode.setIsLaidOut(true);

							}

							m_graph.getDataAccess().commit();

						}

						catch (Exception ex) {

							m_graph.getDataAccess().rollback();

							Log.error(ex);

						}

					}

					// When nothing is selected, the root's view node is selected so there is
					// something to scroll to.
					if (m_viewPane.getSelection().getPrimarySelection() == null

							&& getRootNode() != null) {

						Node root = m_nodeMap.get(getRootNode());

						if (root != null)

							m_viewPane.selectObject(root);

					}

					if (m_viewPane.getSelection().getPrimarySelection() != null) {

						m_viewPane

								.scrollRectToVisible(m_viewPane

										.getSelection().getPrimarySelection()

										.getBoundingRect());

					}

					monitor.close();

				}

			};

			m_layoutThread.start();

		}

	}

	/**
	 * Rebuilds the sorted alert list under m_syncObject. An alert that is already present, by
	 * equals, is not added again.
	 */
	private void addAlert(GraphAlert alert) {

		synchronized (m_syncObject) {

			Vector<GraphAlert> newList = new Vector<GraphAlert>();

			ListModel listModel = m_alertsList.getModel();

			for (int i = 0; i < listModel.getSize(); i++) {

				newList.add((GraphAlert) listModel.getElementAt(i));

			}

			if (!newList.contains(alert))

				newList.add(alert);

			GraphAlert[] alerts = new GraphAlert[newList.size()];

			newList.toArray(alerts);

			Arrays.sort(alerts, PhoneScoutUtils.getAlertComparator());

			m_alertsList.setListData(alerts);

		}

	}

	/**
	 * Rebuilds the alert list without the given items. For each removed "Duplicate outgoing links"
	 * alert, it looks for remaining alerts with the same reason and the same text up to
	 * "Timeout:". If exactly one is left, that one is deleted from the graph in its own
	 * transaction.
	 */
	private void removeAlerts(Collection selection) {

		synchronized (m_syncObject) {

			Vector newList = new Vector();

			ListModel listModel = m_alertsList.getModel();

			for (int i = 0; i < listModel.getSize(); i++) {

				Object o = listModel.getElementAt(i);

				if (!selection.contains(o))

					newList.add(o);

			}

			for (Object o : selection) {

				if (o instanceof GraphAlert) {

					GraphAlert alert = (GraphAlert) o;

					if (alert.getReasonCode().equals("Duplicate outgoing links")) {

						String extendedText = alert.getExtendedText();

						// Cuts the text just after "Timeout:", so alerts that differ only in their
						// timeout value still match. For example, "abc Timeout:5" has the marker
						// at index 4, so it is cut at 4 + 7 + 1 = 12, giving "abc Timeout:".
						if (extendedText.contains("Timeout:"))

							extendedText = extendedText.substring(0, extendedText

									.indexOf("Timeout:")

									+ "Timeout".length() + ":".length());

						// If exactly one matching duplicate alert remains, it is no longer a duplicate
						GraphAlert oneLeft = null;

						for (Object o2 : newList) {

							if (!(o2 instanceof GraphAlert))

								continue;

							GraphAlert alert2 = (GraphAlert) o2;

							String extendedText2 = alert2.getExtendedText();

							if (extendedText2.contains("Timeout:"))

								extendedText2 = extendedText2

										.substring(0, extendedText2

												.indexOf("Timeout:")

												+ "Timeout".length()

												+ ":".length());

							if (alert2.getReasonCode().equals(

									"Duplicate outgoing links")

									&& extendedText2.equals(extendedText)) {

								// A second match means the duplicate still exists, so nothing is
								// deleted and the scan stops.
								if (oneLeft != null) {

									oneLeft = null;

									break;

								}

								else

									oneLeft = alert2;

							}

						}

						if (oneLeft != null) {

							try {

								m_graph.getDataAccess().beginTransaction(

										"delete alert");

								oneLeft.delete();

								m_graph.getDataAccess().commit();

							}

							catch (Exception e) {

								m_graph.getDataAccess().rollback();

								Log.error(e);

							}

						}

					}

				}

			}

			m_alertsList.setListData(newList);

		}

	}

	/**
	 * Returns the centre of the main frame in screen coordinates. For example, a frame at (100,50)
	 * of size 800x600 gives (500,350).
	 */
	private Point getMiddlePoint() {

		return new Point(m_parent.getMainFrame().getLocationOnScreen().x

				+ ((m_parent.getMainFrame().getWidth()) / 2),

				m_parent.getMainFrame().getLocationOnScreen().y

						+ ((m_parent.getMainFrame().getHeight()) / 2));

	}

	/**
	 * Adds only the immediate parent's offset, so the result is relative to the parent's
	 * container.
	 */
	private Point getViewLocation() {

		return new Point(m_viewPane.getLocation().x

				+ m_viewPane.getParent().getLocation().x, m_viewPane

				.getLocation().y

				+ m_viewPane.getParent().getLocation().y);

	}

	/**
	 * Sets the overlay flag on all the given nodes in one transaction. On failure, every change is
	 * rolled back and logged.
	 */
	private void makeNodesOverlay(List<GraphNode> nodes, boolean isOverlay) {

		try {

			m_graph.getDataAccess().beginTransaction("set overlay node status");

			for (GraphNode graphNode : nodes) {

				graphNode.setIsOverlay(isOverlay);

			}

			m_graph.getDataAccess().commit();

		} catch (Exception e1) {

			m_graph.getDataAccess().rollback();

			Log.error("Unable to change overlay status for nodes: " + nodes,

					e1);

		}

	}

	/**
	 * Sets the endpoint flag on all the given nodes in one transaction. On failure, every change
	 * is rolled back and logged.
	 */
	private void makeNodesEndpoint(List<GraphNode> nodes, boolean isEndpoint) {

		try {

			m_graph.getDataAccess().beginTransaction("set overlay node status");

			for (GraphNode graphNode : nodes) {

				graphNode.setIsEndpoint(isEndpoint);

			}

			m_graph.getDataAccess().commit();

		} catch (Exception e1) {

			m_graph.getDataAccess().rollback();

			Log.error("Unable to change endpoint status for nodes: " + nodes,

					e1);

		}

	}

	private void zoomIn() {

		// Divides the scale by 0.8, which is ×1.25, and rounds it to two decimals. For example,
		// 1.0 becomes 1.25, and 1.25 becomes 1.5625, which rounds to 1.56.
		double newscale = Math

				.rint((m_viewPane.getScale() / ZOOM_FACTOR) * 100) / 100;

		Rectangle oldRect = m_viewPane.getViewRect();

		m_viewPane.setScale(newscale);

		// Shifts the view by half of how much the visible rectangle shrank, so the centre stays in
		// place.
		m_viewPane.setViewPosition(m_viewPane.getViewPosition().x

				+ ((int) (oldRect.getWidth() - m_viewPane.getViewRect()

						.getWidth()) / 2), m_viewPane.getViewPosition().y

				+ ((int) (oldRect.getHeight() - m_viewPane.getViewRect()

						.getHeight()) / 2));

	}

	private void zoomOut() {

		// Multiplies the scale by 0.8 and rounds it to two decimals. For example, 1.0 becomes 0.8,
		// and 0.9 becomes 0.72.
		double newscale = Math.rint((ZOOM_FACTOR * m_viewPane.getScale()) * 100)

				/ 100;

		Rectangle oldRect = m_viewPane.getViewRect();

		m_viewPane.setScale(newscale);

		// Shifts the view back by half of how much the visible rectangle grew, so the centre stays
		// in place.
		m_viewPane.setViewPosition(m_viewPane.getViewPosition().x

				- ((int) (m_viewPane.getViewRect().getWidth() - oldRect

						.getWidth()) / 2), m_viewPane.getViewPosition().y

				- ((int) (m_viewPane.getViewRect().getHeight() - oldRect

						.getHeight()) / 2));

		// Grow the document so that it still covers the enlarged view
		if (m_viewPane.getViewRect().getMaxY() > m_viewPane.getDocument()

				.getDocumentSize().getHeight())

			m_viewPane.getDocument().setDocumentSize(

					(int) m_viewPane.getDocument().getDocumentSize()

							.getWidth(),

					(int) m_viewPane.getViewRect().getMaxY());

		if (m_viewPane.getViewRect().getMaxX() > m_viewPane.getDocument()

				.getDocumentSize().getWidth())

			m_viewPane.getDocument().setDocumentSize(

					(int) m_viewPane.getViewRect().getMaxX(),

					(int) m_viewPane.getDocument().getDocumentSize()

							.getHeight());

	}

	private void scaleOverview() {

		double widthScale = m_overviewPane.getWidth()

				/ m_viewPane.getDocumentSize().getWidth();

		double heightScale = m_overviewPane.getHeight()

				/ m_viewPane.getDocumentSize().getHeight();

		// Takes the smaller ratio so the whole document fits in both directions. For example, a
		// 200x100 overview of a 1000x1000 document gives 0.2 and 0.1, and 0.1 is used.
		double scaleRatio = Math.min(widthScale, heightScale);

		m_overviewPane.setScale(scaleRatio);

		// If the view rectangle runs past the bottom or the right edge of the document, its
		// location is set so that its far edge meets the document edge.
		if (m_overviewPane.getViewRect().getMaxY() > m_overviewPane

				.getDocumentSize().getHeight())

			m_overviewPane

					.getViewRect()

					.setLocation(

							(int) m_overviewPane.getViewRect().getX(),

							(int) (m_overviewPane.getDocumentSize()

									.getHeight() - m_overviewPane

									.getViewRect().getHeight()));

		if (m_overviewPane.getViewRect().getMaxX() > m_overviewPane

				.getDocumentSize().getWidth())

			m_overviewPane

					.getViewRect()

					.setLocation(

							(int) (m_overviewPane.getDocumentSize()

									.getWidth() - m_overviewPane

									.getViewRect().getWidth()),

							(int) m_overviewPane.getViewRect().getY());

	}

	/**
	 * Returns only Node view objects whose graph node exists and is not deleted. When nothing is
	 * selected it returns an immutable empty list, so callers must not add to the result.
	 */
	private List<GraphNode> getSelectedNodes() {

		JGoSelection selection = m_viewPane.getSelection();

		if ((selection != null) && (selection.getNumObjects() > 0)) {

			List<GraphNode> selectedNodes = new ArrayList<GraphNode>(

					selection.getNumObjects());

			for (JGoListPosition listPos = selection.getFirstObjectPos(); listPos != null;) {

				JGoObject o = selection.getObjectAtPos(listPos);

				if (o instanceof Node) {

					GraphNode graphNode = ((Node) o).getGraphNode();

					if (graphNode != null && !graphNode.isDeletedObject())

						selectedNodes.add(graphNode);

				}

				listPos = selection.getNextObjectPos(listPos);

			}

			return selectedNodes;

		}

		return Collections.emptyList();

	}

	/**
	 * Keeps only the source links whose tag type WID is greater than zero.
	 */
	private List<GraphLink> getDynamicLinks(GraphNode node) {

		Set<GraphLink> allLinks = PhoneScoutUtils.getSourceGraphLinks(node);

		List<GraphLink> result = new ArrayList<GraphLink>(allLinks.size());

		for (GraphLink link : allLinks) {

			if (link.getGraphTagTypeWID() > 0)

				result.add(link);

		}

		return result;

	}

	private String getTagTypeName(int tagType) {

		String result;

		switch (tagType) {

		case 2:

			result = "Group";

			break;

		case 3:

			result = "Sub-group";

			break;

		default:

			result = "Unknown";

		}

		return result;

	}

	private void initTagComboBoxes() {

		Vector<String> groupTagIds = getAllTagIds(2);

		// The blank entry gives the combo box an empty choice. Sorting then puts it first.
		groupTagIds.add("");

		Collections.sort(groupTagIds);

		Vector<String> subGroupTagIds = getAllTagIds(3);

		subGroupTagIds.add("");

		Collections.sort(subGroupTagIds);

		m_groupTagBox = new JComboBox<String>(groupTagIds);

		m_subGroupTagBox = new JComboBox<String>(subGroupTagIds);

		m_stickyGroupTagBox = new JComboBox<String>(groupTagIds);

		m_stickySubGroupTagBox = new JComboBox<String>(subGroupTagIds);

	}

	private void updateTagBar() {

		String groupTagId = null, subGroupTagId = null;

		boolean selectGroupTag, selectSubGroupTag;

		List<GraphNode> selectedNodes = getSelectedNodes();

		// A tag is shown only when every selected node carries the same one
		if (selectedNodes.isEmpty())

			selectGroupTag = selectSubGroupTag = false;

		else {

			selectGroupTag = selectSubGroupTag = true;

			for (GraphNode graphNode : selectedNodes) {

				GraphTag groupTag = graphNode.getGroupGraphTag();

				if (groupTag != null && selectGroupTag) {

					if (groupTagId != null) {

						if (!groupTagId.equals(groupTag.getTagID())) {

							groupTagId = null;

							selectGroupTag = false;

						}

					}

					else

						groupTagId = groupTag.getTagID();

				}

				else {

					// A node without a group tag means the selection has no common group tag.
					selectGroupTag = false;

					groupTagId = null;

				}

				GraphTag subGroupTag = graphNode.getSubgroupGraphTag();

				if (subGroupTag != null && selectSubGroupTag) {

					if (subGroupTagId != null) {

						if (!subGroupTagId.equals(subGroupTag.getTagID())) {

							subGroupTagId = null;

							selectSubGroupTag = false;

						}

					}

					else

						subGroupTagId = subGroupTag.getTagID();

				}

				else {

					selectSubGroupTag = false;

					subGroupTagId = null;

				}

				// Once neither tag can still be shown, the remaining nodes cannot change the
				// result.
				if (!selectGroupTag && !selectSubGroupTag)

					break;

			}

		}

		if (groupTagId != null)

			m_groupTagBox.setSelectedItem(groupTagId);

		else

			m_groupTagBox.setSelectedIndex(-1);

		if (subGroupTagId != null)

			m_subGroupTagBox.setSelectedItem(subGroupTagId);

		else

			m_subGroupTagBox.setSelectedIndex(-1);

	}

	/**
	 * Tag types 1 and 2 both go to the group map and combo boxes, and type 3 goes to the sub-group
	 * ones. Any other type is ignored.
	 */
	private void notifyNewTagCreated(GraphTag newGraphTag) {

		String newTagId = newGraphTag.getTagID();

		if (newGraphTag.getGraphTagTypeID() == 2

				|| newGraphTag.getGraphTagTypeID() == 1) {

			m_groupTags.put(newTagId, newGraphTag);

			m_groupTagBox.addItem(newTagId);

			m_stickyGroupTagBox.addItem(newTagId);

		}

		else if (newGraphTag.getGraphTagTypeID() == 3) {

			m_subGroupTags.put(newTagId, newGraphTag);

			m_subGroupTagBox.addItem(newTagId);

			m_stickySubGroupTagBox.addItem(newTagId);

		}

	}

	/**
	 * A null newGraphTag removes the old tag without adding a replacement. The selections of both
	 * affected combo boxes are cleared afterwards.
	 */
	private void notifyTagUpdated(String oldTagId, int oldTagType,

			GraphTag newGraphTag) {

		String newTagId = newGraphTag != null ? newGraphTag.getTagID() : null;

		if (oldTagType == 2

				|| oldTagType == 1) {

			m_groupTags.remove(oldTagId);

			if (newTagId != null)

				m_groupTags.put(newTagId, newGraphTag);

			m_groupTagBox.removeItem(oldTagId);

			if (newTagId != null)

				m_groupTagBox.addItem(newTagId);

			m_groupTagBox.setSelectedIndex(-1);

			m_stickyGroupTagBox.removeItem(oldTagId);

			if (newTagId != null)

				m_stickyGroupTagBox.addItem(newTagId);

			m_stickyGroupTagBox.setSelectedIndex(-1);

		}

		else if (oldTagType == 3) {

			m_subGroupTags.remove(oldTagId);

			if (newTagId != null)

				m_subGroupTags.put(newTagId, newGraphTag);

			m_subGroupTagBox.removeItem(oldTagId);

			if (newTagId != null)

				m_subGroupTagBox.addItem(newTagId);

			m_subGroupTagBox.setSelectedIndex(-1);

			m_stickySubGroupTagBox.removeItem(oldTagId);

			if (newTagId != null)

				m_stickySubGroupTagBox.addItem(newTagId);

			m_stickySubGroupTagBox.setSelectedIndex(-1);

		}

	}

	private Vector<String> getAllTagIds(final int tagType) {
		Vector<String> result = new Vector<String>();
		// tag types 1 and 2 share the group tags, type 3 uses the sub-group tags
		switch (tagType) {
		// Any other tag type yields an empty vector.
		case 1:
		case 2:
			result.addAll(m_groupTags.keySet());
			break;
		case 3:
			result.addAll(m_subGroupTags.keySet());
		}
		return result;
	}

	public void createDynamicLink(GraphNode sourceNode, String vKey, int linkTagType) {
		createLink(sourceNode, null, vKey, linkTagType);
	}

	public void createRegularLink(GraphNode sourceNode, GraphNode destinationNode, String vKey) {

		JGoLabeledLink jgoLink = new JGoLabeledLink();

		jgoLink.setAvoidsNodes(true);
		jgoLink.setJumpsOver(true);

		// A node with no entry in m_nodeMap leaves that end of the link unattached.
		if (m_nodeMap.get(sourceNode) != null) {
			jgoLink.setFromPort(m_nodeMap.get(sourceNode).getPort());
		}
		if (m_nodeMap.get(destinationNode) != null) {
			jgoLink.setToPort(m_nodeMap.get(destinationNode).getPort());
		}

		JGoLinkLabel label = new JGoLinkLabel();
		label.setText("" + vKey);

		jgoLink.setToLabel(label);
		m_viewPane.getDocument().addObjectAtTail(jgoLink);
		// Sent to the back so the link is drawn beneath the nodes.
		m_viewPane.getDocument().sendObjectToBack(jgoLink);
	}

	private int createNewMenuTag() {
		// create a new menuTag for these nodes
		m_graph.getDataAccess().beginTransaction("new menu tag");
		GraphTag menuTag = m_graph.getDataAccess().getCustomer().newGraphTag();
		// Type 4, as opposed to types 2 and 3, which this class uses for group and sub-group tags.
		menuTag.setGraphTagTypeID(4);
		menuTag.setTagID("auto_menu_tag");
		menuTag.setDisplayName("Auto-generated menu tag");
		m_graph.getDataAccess().commit();

		// wait till this gets a wID
		waitUntilCreated(menuTag);

		// This may still be zero or negative if the wait gave up. Callers tag nodes only when it
		// is greater than zero.
		return menuTag.getID();
	}

	private void waitUntilCreated(DataObject object) {
		// poll for up to 60 seconds until the object has been assigned an ID
		int timeout = 0;
		// Checks the ID up to 60 times and sleeps one second after each miss, so a caller can
		// block for about a minute. Call this only from a worker thread, never from the event
		// thread.
		while (timeout++ < 60) {
			if (object.getObjectID() > 0) {
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				// Restores the interrupt flag and returns quietly, without the error dialog, so
				// the object may still have no ID.
				Thread.currentThread().interrupt();
				return;
			}
		}
		if (object.getObjectID() <= 0) {
			m_parent.getMainFrame().getDialogCommon()
					.errorMessage("Wait For Transaction", Messages.MSG_COMPONENT_COULD_NOT_RETRIEVE_ID_FOR_DATA_OBJECT);
			Log.error("Could not retrieve ID for gdata object");
			return;
		}
	}

	private JPanel createTagsPanel() {
		JPanel tagPanel = new JPanel(new BorderLayout());
		tagPanel.setBackground(m_viewPane.getBackground());
		tagPanel.setBorder(BorderFactory.createEtchedBorder());

		initTagComboBoxes();

		m_groupTagBox.setEnabled(false);
		// Group tags can only be chosen from the list. The sub-group box below is editable, so a
		// new ID can be typed there.
		m_groupTagBox.setEditable(false);
		m_groupTagBox.setMinimumSize(new Dimension(20, m_groupTagBox.getHeight()));

		m_subGroupTagBox.setEnabled(false);
		m_subGroupTagBox.setEditable(true);
		m_subGroupTagBox.setMinimumSize(new Dimension(20, m_subGroupTagBox.getHeight()));

		m_stickyGroupTagBox.setEnabled(false);
		m_stickyGroupTagBox.setEditable(false);

		m_stickySubGroupTagBox.setEnabled(false);
		m_stickySubGroupTagBox.setEditable(true);

		JLabel groupTagLabel = new JLabel();
		groupTagLabel.setText("Group Tag:");

		final JButton editGroupTagButton = new JButton();
		editGroupTagButton.setText("Edit");
		final ActionListener editGroupActionListener = new ActionListener() {
			private boolean inEditMode = false;

			@Override
			public void actionPerformed(final ActionEvent e) {
				// The button toggles edit mode. The first click enables the box and shows OK, and
				// the second applies the choice and leaves edit mode. Events from any other source
				// only leave edit mode, without applying anything.
				if (e.getSource() == editGroupTagButton) {
					if (inEditMode) {
						changeGroupTag();
					}
					inEditMode = !inEditMode;
				} else {
					if (inEditMode) {
						inEditMode = false;
					}
				}
				m_groupTagBox.setEnabled(inEditMode);
				editGroupTagButton.setText(inEditMode ? "OK" : "Edit");
			}
		};
		editGroupTagButton.addActionListener(editGroupActionListener);
		m_groupTagBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A cleared selection is passed to the edit listener, which treats it as a cancel.
				if (m_groupTagBox.getSelectedItem() == null) {
					editGroupActionListener.actionPerformed(e);
				}
				// Editing is offered only while the view has at least one selected object.
				editGroupTagButton
						.setEnabled(m_viewPane.getSelection() != null && m_viewPane.getSelection().getNumObjects() > 0);
			}
		});

		JLabel subGroupLabel = new JLabel();
		subGroupLabel.setText("Sub-group Tag:");

		final JButton editSubGroupTagButton = new JButton();
		editSubGroupTagButton.setText("Edit");
		final ActionListener editSubGroupActionListener = new ActionListener() {
			private boolean inEditMode = false;

			@Override
			public void actionPerformed(final ActionEvent e) {
				if (e.getSource() == editSubGroupTagButton) {
					if (inEditMode) {
						changeSubGroupTag();
					}
					inEditMode = !inEditMode;
				} else {
					if (inEditMode) {
						inEditMode = false;
					}
				}
				m_subGroupTagBox.setEnabled(inEditMode);
				editSubGroupTagButton.setText(inEditMode ? "OK" : "Edit");
			}
		};
		editSubGroupTagButton.addActionListener(editSubGroupActionListener);
		m_subGroupTagBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (m_subGroupTagBox.getSelectedItem() == null) {
					editSubGroupActionListener.actionPerformed(e);
				}
				editSubGroupTagButton
						.setEnabled(m_viewPane.getSelection() != null && m_viewPane.getSelection().getNumObjects() > 0);
			}
		});

		JCheckBox enableStickyGroupTag = new JCheckBox();
		enableStickyGroupTag.setText("Sticky group tag:");
		enableStickyGroupTag.setBackground(tagPanel.getBackground());
		enableStickyGroupTag.setSelected(false);
		enableStickyGroupTag.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!enableStickyGroupTag.isSelected()) {
					// Clearing the selection makes getSelectedItem return null, so later node
					// batches read no sticky group tag from this box.
					m_stickyGroupTagBox.setSelectedIndex(-1);
				}
				m_stickyGroupTagBox.setEnabled(enableStickyGroupTag.isSelected());
			}
		});

		JCheckBox enableStickySubGroupTag = new JCheckBox();
		enableStickySubGroupTag.setText("Sticky sub-group tag:");
		enableStickySubGroupTag.setBackground(tagPanel.getBackground());
		enableStickySubGroupTag.setSelected(false);
		enableStickySubGroupTag.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!enableStickySubGroupTag.isSelected()) {
					m_stickySubGroupTagBox.setSelectedIndex(-1);
				}
				m_stickySubGroupTagBox.setEnabled(enableStickySubGroupTag.isSelected());
			}
		});

		JPanel basicTagTypePanel = new JPanel(
				new TableLayout(new double[][] {
				/* columns */
				{ TableLayout.FILL, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 3 },
				/* rows */
				{ TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5 } }));
		basicTagTypePanel.setBackground(tagPanel.getBackground());
		// Components sit in columns 1, 3 and 5 and in rows 0 and 2. The fixed entries between them
		// serve as spacing.
		basicTagTypePanel.add(groupTagLabel, "1,0");
		basicTagTypePanel.add(m_groupTagBox, "3,0");
		basicTagTypePanel.add(editGroupTagButton, "5,0");
		basicTagTypePanel.add(subGroupLabel, "1,2");
		basicTagTypePanel.add(m_subGroupTagBox, "3,2");
		basicTagTypePanel.add(editSubGroupTagButton, "5,2");

		final JPanel advancedTagTypePanel = new JPanel(new BorderLayout());
		JPanel stickyTagsPanel = new JPanel(
				new TableLayout(new double[][] {
				/* columns */
				{ TableLayout.PREFERRED, 5, TableLayout.PREFERRED, TableLayout.FILL },
				/* rows */
				{ TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5 } }));
		stickyTagsPanel.setBackground(tagPanel.getBackground());
		stickyTagsPanel.add(enableStickyGroupTag, "0,0");
		stickyTagsPanel.add(m_stickyGroupTagBox, "2,0");
		stickyTagsPanel.add(enableStickySubGroupTag, "0,2");
		stickyTagsPanel.add(m_stickySubGroupTagBox, "2,2");
		advancedTagTypePanel.add(stickyTagsPanel, BorderLayout.CENTER);
		advancedTagTypePanel.setVisible(false);

		final LinkLabel toggleAdvanced = new LinkLabel();
		toggleAdvanced.setText("Show Advanced");
		toggleAdvanced.addActionListener(new ActionListener() {
			private boolean advancedShown = false;

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Only events with ID 1 toggle the panel.
				if (e.getID() == 1) {
					if (advancedShown) {
						advancedTagTypePanel.setVisible(false);
						toggleAdvanced.setText("Show Advanced");
					} else {
						advancedTagTypePanel.setVisible(true);
						toggleAdvanced.setText("Hide Advanced");
					}
					advancedShown = !advancedShown;
				}
			}
		});

		tagPanel.add(toggleAdvanced, BorderLayout.NORTH);
		tagPanel.add(basicTagTypePanel, BorderLayout.CENTER);
		tagPanel.add(advancedTagTypePanel, BorderLayout.SOUTH);

		return tagPanel;
	}

	private void changeGroupTag() {
		// The selected ID and the selected nodes are captured here on the calling thread before
		// the worker starts.
		final String groupTagId = (String) m_groupTagBox.getSelectedItem();
		if (groupTagId != null) {
			final List<GraphNode> nodes = getSelectedNodes();
			new Thread() {
				@Override
				public void run() {
					// A blank or whitespace-only entry clears the tags instead of assigning one.
					if (groupTagId.trim().length() > 0) {
						GraphTag newTag = getOrCreateGraphTag(groupTagId, 2);
						m_graph.getDataAccess().beginTransaction("assosiate tags");
						for (GraphNode graphNode : nodes) {
							// Group and functional tag always receive the same tag.
							graphNode.setGroupGraphTag(newTag);
							graphNode.setFunctionalGraphTag(newTag);
						}
						m_graph.getDataAccess().commit();
					} else {
						m_graph.getDataAccess().beginTransaction("clear tags");
						for (GraphNode graphNode : nodes) {
							graphNode.setGroupGraphTag(null);
							graphNode.setFunctionalGraphTag(null);
						}
						m_graph.getDataAccess().commit();
					}
				};
			}.start();
		}
	}

	private void changeSubGroupTag() {
		final String subGroupTagId = (String) m_subGroupTagBox.getSelectedItem();
		if (subGroupTagId != null) {
			final List<GraphNode> nodes = getSelectedNodes();
			new Thread() {
				@Override
				public void run() {
					if (subGroupTagId.trim().length() > 0) {
						GraphTag newTag = getOrCreateGraphTag(subGroupTagId, 3);
						m_graph.getDataAccess().beginTransaction("assosiate tags");
						for (GraphNode graphNode : nodes) {
							graphNode.setSubgroupGraphTag(newTag);
						}
						m_graph.getDataAccess().commit();
					} else {
						m_graph.getDataAccess().beginTransaction("clear tags");
						for (GraphNode graphNode : nodes) {
							graphNode.setSubgroupGraphTag(null);
						}
						m_graph.getDataAccess().commit();
					}
				};
			}.start();

		}
	}

	private void createListNodes(final int nodeCount, final int nodeHeight, final int nodeWidth,
			final boolean isVertical, final String inKey, final String outKey, final boolean isMenu) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Runs on this worker thread because creating the menu tag can block for up to
					// a minute while it waits for an ID.
					final int menuGroupId = isMenu ? createNewMenuTag() : -1;
					GraphNode prevGraphNode = null;
					// Sticky tags are read once before the loop, so every node in this batch gets
					// the same ones.
					GraphTag stickyGroupTag = getOrCreateGraphTag(
							(String) m_stickyGroupTagBox.getSelectedItem(), 2);
					GraphTag stickySubGroupTag = getOrCreateGraphTag(
							(String) m_stickySubGroupTagBox.getSelectedItem(), 3);
					for (int i = 0; i < nodeCount; i++) {
						// Each node has its own transaction, so a failure rolls back only the node
						// in progress. Nodes already committed stay in the graph.
						m_graph.getDataAccess().beginTransaction("new node");
						GraphNode graphNode = null;
						graphNode = m_graph.newGraphNode();
						graphNode.setGraph(m_graph);
						if (stickyGroupTag != null) {
							graphNode.setGroupGraphTag(stickyGroupTag);
							graphNode.setFunctionalGraphTag(stickyGroupTag);
						}
						if (stickySubGroupTag != null) {
							graphNode.setSubgroupGraphTag(stickySubGroupTag);
						}
						// The first node created in a graph with no root becomes its root.
						if (getRootNode() == null) {
							m_graph.setRootGraphNode(graphNode);
						}
						// The right-click point is made relative to the view pane and then
						// converted to document coordinates before layout.
						Point p = new Point(m_rightClickPoint.x - m_viewPane.getLocation().x,
								m_rightClickPoint.y - m_viewPane.getLocation().y);
						m_viewPane.convertViewToDoc(p);
						if (isVertical) {
							graphNode.setLayoutX(p.x);
							// Each node steps down by nodeHeight and the whole column is shifted
							// by 10. For example, nodeHeight 40 puts node 2 at p.y + 90.
							graphNode.setLayoutY((p.y + (i * nodeHeight)) + 10);
						} else {
							graphNode.setLayoutX((p.x + (i * nodeWidth)) + 10);
							graphNode.setLayoutY(p.y);
						}
						// make sure we have positive x,y positioning for the node
						if (graphNode.getLayoutX() < 0) {
							graphNode.setLayoutX(0);
						}
						if (graphNode.getLayoutY() < 0) {
							graphNode.setLayoutY(0);
						}
						if (menuGroupId > 0) {
							graphNode.setMenuGraphTagWID(menuGroupId);
						}
						m_graph.getDataAccess().commit();

						// From the second node on, each node is linked to the one before it: inKey
						// from the previous node and outKey back to it. A single node gets no
						// links.
						if (prevGraphNode != null) {
							createLink(prevGraphNode, graphNode, inKey);
							createLink(graphNode, prevGraphNode, outKey);
						}
						prevGraphNode = graphNode;
					}
				} catch (Exception e1) {
					m_graph.getDataAccess().rollback();
					Log.error(e1);
				}
			}
		}.start();
	}

	private void createGridNodes(final int horizonalNodeCount, final int verticalNodeCount, int nodeHeight,
			int nodeWidth, final String upKey, final String downKey, final String rightKey, final String leftKey,
			boolean isMenu) {
		new Thread() {
			@Override
			public void run() {
				try {
					final int menuGroupId = isMenu ? createNewMenuTag() : -1;
					// Indexed as [column][row]: i runs along x and j runs along y.
					GraphNode[][] nodeGrid = new GraphNode[horizonalNodeCount][verticalNodeCount];
					Point topLeft = new Point(m_rightClickPoint.x - m_viewPane.getLocation().x,
							m_rightClickPoint.y - m_viewPane.getLocation().y);
					m_viewPane.convertViewToDoc(topLeft);
					int nodeX = topLeft.x;
					int nodeY = topLeft.y;
					int i, j;

					GraphTag stickyGroupTag = getOrCreateGraphTag(
							(String) m_stickyGroupTagBox.getSelectedItem(), 2);
					GraphTag stickySubGroupTag = getOrCreateGraphTag(
							(String) m_stickySubGroupTagBox.getSelectedItem(), 3);

					for (i = 0; i < horizonalNodeCount; i++) {
						nodeY = topLeft.y;
						for (j = 0; j < verticalNodeCount; j++) {
							m_graph.getDataAccess().beginTransaction("new node");
							GraphNode graphNode = m_graph.newGraphNode();
							// Negative coordinates are clamped to 0.
							graphNode.setLayoutX(nodeX > 0 ? nodeX : 0);
							graphNode.setLayoutY(nodeY > 0 ? nodeY : 0);
							if (stickyGroupTag != null) {
								graphNode.setGroupGraphTag(stickyGroupTag);
								graphNode.setFunctionalGraphTag(stickyGroupTag);
							}
							if (stickySubGroupTag != null) {
								graphNode.setSubgroupGraphTag(stickySubGroupTag);
							}
							if (menuGroupId > 0) {
								graphNode.setMenuGraphTagWID(menuGroupId);
							}
							m_graph.getDataAccess().commit();
							nodeGrid[i][j] = graphNode;
							nodeY += (nodeHeight + 10);
						}
						// Columns are nodeWidth + 10 apart. For example, width 60 places them at
						// x, x+70 and x+140.
						nodeX += (nodeWidth + 10);
					}

					// Linking starts only after every node is committed, so a failure while nodes
					// are being created leaves the created ones unlinked.
					for (i = 0; i < horizonalNodeCount; i++) {
						for (j = 0; j < verticalNodeCount; j++) {
							GraphNode currentNode = nodeGrid[i][j];
							// Each node is linked both ways to its right and lower neighbours. A 3
							// by 2 grid has 7 neighbour pairs and so 14 links.
							if (i < (horizonalNodeCount - 1)) {
								GraphNode rightNode = nodeGrid[i + 1][j];
								createLink(currentNode, rightNode, rightKey);
								createLink(rightNode, currentNode, leftKey);
							}
							if (j < (verticalNodeCount - 1)) {
								GraphNode bottomNode = nodeGrid[i][j + 1];
								createLink(currentNode, bottomNode, downKey);
								createLink(bottomNode, currentNode, upKey);
							}
						}
					}
				} catch (Exception e1) {
					m_graph.getDataAccess().rollback();
					Log.error("Unable to create node grid", e1);
				}
			}
		}.start();
	}

    /**
     * A null node, or one with no view node in m_nodeMap, leaves the selection unchanged.
     * Otherwise any multi-selection is cleared so this single node is the selection.
     */
    public void setSelectedNode( GraphNode graphNode ) {
        Node node = m_nodeMap.get( graphNode );
        Point p = getLocation();
        p.x += getWidth();
        if( graphNode != null && node != null ) {
            m_viewPane.selectObject( node );
            m_viewPane.scrollRectToVisible( node.getBoundingRect() );
            m_selectedNode = graphNode;
            if( m_selectedNodes != null ) {
                m_selectedNodes.clear();
            }
        }
    }

    public Vector<String> getVirtualKeys() {
        return virtualKeys;
    }

    void createLink( GraphNode source, GraphNode destination,
            String key ) {
        createLink( source, destination, key, 0 );
    }

    /**
     * The link registers this viewer as its listener and is tracked inside the same transaction
     * that creates it. The package-level overload passes tag type 0.
     */
    private void createLink( GraphNode source, GraphNode destination,
            String key, int tagType ) {
        m_graph.getDataAccess().beginTransaction( "new link" );
        GraphLink newLink = source.newGraphLink();
        newLink.setSourceGraphNode( source );
        newLink.setDestinationGraphNode( destination );
        newLink.setKeyVirtualID( key );
        newLink.setGraphTagTypeWID( tagType );
        newLink.addListener( this );
        PhoneScoutUtils.trackLink( newLink );
        m_graph.getDataAccess().commit();
    }

    /**
     * The link is deleted and untracked inside one transaction.
     */
    public void removeLink( GraphLink link ) {
        m_graph.getDataAccess().beginTransaction( "Remove link" );
        link.delete();
        PhoneScoutUtils.untrackLink( link );
        m_graph.getDataAccess().commit();
    }

    /**
     * Each frame is written as "<frame database ID>.jpg" in savePath. If there are no ordered
     * frames, nothing is written.
     */
    private void saveNodeMedia( String savePath, GraphNode node, MainFrame mainFrame ) {
        GraphMediaFrame[] nodeFrames = PhoneScoutUtils.getOrderedFrames( PhoneScoutUtils.getMedia( node ) );
        if( nodeFrames != null ) {
            for( int i = 0; i < nodeFrames.length; i++ ) {
                BufferedImage image = ImageCache.loadImage( nodeFrames[i].getFilePath(), node.getDataAccess() ).getBufferedImage();
                saveBufferedImage( image, String.valueOf( nodeFrames[i].getID() ), savePath, mainFrame );
            }
        }
    }

    private void saveBufferedImage( BufferedImage image, String name, String directory, MainFrame mainFrame ) {
        String fileFormat = "jpg";
        File file = new File( directory + File.separator + name + "." + fileFormat );
        int response;
        // An existing file asks for confirmation on its own. Declining skips only this image.
        if( file.exists() ) {
            response = JOptionPane.showConfirmDialog( mainFrame, "Overwrite existing file?", "Confirm Overwrite", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE );
            if( response != JOptionPane.OK_OPTION ) {
                return;
            }
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream( file );
            // ImageIO.write returns false when no writer accepts the image in this format. No
            // exception is thrown in that case, so the error is reported here.
            if( !ImageIO.write( image, fileFormat, outputStream ) ) {
                JOptionPane.showMessageDialog( mainFrame, "Error writing file" + file.getAbsolutePath(), "Export Node Frame", JOptionPane.ERROR_MESSAGE );
            }
        } catch( Exception e ) {
            Log.error( "Unable to write file: \"" + file.getAbsolutePath() + "\": " + e.getMessage(), e );
            JOptionPane.showMessageDialog( mainFrame, "Unable to write file: " + file.getAbsolutePath(), "Export Node Frame", JOptionPane.ERROR_MESSAGE );
        } finally {
            // A failure to close is only logged and not shown to the user.
            try {
                if( outputStream != null ) {
                    outputStream.close();
                }
            } catch( IOException ex ) {
                Log.error( "Unable to close stream for file: \"" + file.getAbsolutePath() + "\": " + ex.getMessage(), ex );
            }
        }
    }

    /**
     * Runs on a new thread, so the caller returns before any data changes. The split takes four
     * separate transactions, each committed on its own: delete the frames from the old node,
     * create the node, add its media, then add the frames. The catch rolls back both data
     * accesses, which reverts only a transaction still open when the exception was thrown.
     */
    private void splitFramesIntoNewNode( final GraphNode oldNode, final int startFrameIndex ) {
        new Thread() {
            @Override
            public void run() {
                GraphMedia media = PhoneScoutUtils.getMedia( oldNode );
                GraphMediaFrame[] nodeFrames = PhoneScoutUtils.getOrderedFrames( media );
                GraphTag stickyGroupTag = getOrCreateGraphTag( ( String ) m_stickyGroupTagBox.getSelectedItem(), 2 );
                GraphTag stickySubGroupTag = getOrCreateGraphTag( ( String ) m_stickySubGroupTagBox.getSelectedItem(), 3 );
                // If startFrameIndex is at or past the last frame, nothing is split. The sticky
                // tags above are still looked up or created before this check.
                if( startFrameIndex < nodeFrames.length ) {
                    try {
                        oldNode.getDataAccess().beginTransaction( "delete frames" );
                        for( int i = startFrameIndex; i < nodeFrames.length; i++ ) {
                            nodeFrames[i].delete();
                        }
                        oldNode.getDataAccess().commit();

                        m_graph.getDataAccess().beginTransaction( "new node" );
                        GraphNode newNode = m_graph.newGraphNode();
                        newNode.setLayoutX( oldNode.getLayoutX() );
                        // The new node is placed at the same x, 160 below the old node.
                        newNode.setLayoutY( oldNode.getLayoutY() + 150 + 10 );

                        if( stickyGroupTag != null ) {
                            newNode.setGroupGraphTag( stickyGroupTag );
                            // The sticky group tag is set as both the group tag and the functional
                            // tag.
                            newNode.setFunctionalGraphTag( stickyGroupTag );
                        }
                        if( stickySubGroupTag != null ) {
                            newNode.setSubgroupGraphTag( stickySubGroupTag );
                        }
                        m_graph.getDataAccess().commit();

                        newNode.getDataAccess().beginTransaction( "add media" );
                        GraphMedia newMedia = newNode.newGraphMedia();
                        newMedia.setGraphMediaTypeID( "animation" );
                        newMedia.setGraphNode( newNode );
                        newMedia.setLcdIndex( media.getLcdIndex() );
                        GraphMediaAnimation newAnimation = newNode.newGraphMediaAnimation();
                        newAnimation.setGraphMedia( newMedia );
                        // The loop count comes from the animation of the first ordered frame of
                        // the old node.
                        newAnimation.setLoopCount( nodeFrames[0].getGraphMediaAnimation().getLoopCount() );
                        newNode.getDataAccess().commit();

                        newNode.getDataAccess().beginTransaction( "add frames" );
                        for( int i = startFrameIndex; i < nodeFrames.length; i++ ) {
                            GraphMediaFrame newFrame = newNode.newGraphMediaFrame();
                            newFrame.setGraphMediaAnimation( newAnimation );
                            newFrame.setFilePath( nodeFrames[i].getFilePath() );
                            newFrame.setChecksum( nodeFrames[i].getChecksum() );
                            // Frame order is renumbered from zero. For example, with 5 frames and
                            // startFrameIndex 3, old frames 3 and 4 become frames 0 and 1 of the
                            // new node.
                            newFrame.setFrameOrder( i - startFrameIndex );
                            newFrame.setSleepTime( nodeFrames[i].getSleepTime() );
                        }
                        newNode.getDataAccess().commit();

                    } catch( Exception e ) {
                        Log.error( e );
                        m_graph.getDataAccess().rollback();
                        oldNode.getDataAccess().rollback();
                    }
                }
            }
        }.start();
    }

    private GraphTag createTag( String id, String displayName, int tagType ) {
        m_graph.getDataAccess().beginTransaction( "create tag" );
        GraphTag graphTag = m_graph.getDataAccess().getCustomer().newGraphTag();
        graphTag.setTagID( id );
        graphTag.setDisplayName( displayName );
        graphTag.setGraphTagTypeID( tagType );
        m_graph.getDataAccess().commit();
        // Listeners are told about the tag only after the commit and waitUntilCreated have
        // returned.
        waitUntilCreated( graphTag );
        notifyNewTagCreated( graphTag );
        return graphTag;
    }

    /**
     * Type 2 maps to the group tags and type 3 to the subgroup tags. Any other type, or a null id,
     * gives null.
     */
    private GraphTag getGraphTag( String tagId, int tagType ) {
        if( tagId != null ) {
            if( tagType == 2 ) {
                return m_groupTags.get( tagId );
            } else if( tagType == 3 ) {
                return m_subGroupTags.get( tagId );
            }
        }
        return null;
    }

    /**
     * A null or blank-only id gives null and creates nothing. Otherwise the untrimmed id is used
     * for both the lookup and the new tag's display name.
     */
    private GraphTag getOrCreateGraphTag( String tagId, int tagType ) {
        GraphTag result = null;

        if( tagId != null && tagId.trim().length() > 0 ) {
            result = getGraphTag( tagId, tagType );
            if( result == null ) {
                result = createTag( tagId, tagId, tagType );
            }
        }
        return result;
    }

    /**
     * Walks up the parent graphs and returns the first root node found. A TUTORIAL graph's own
     * root is still checked, but the walk never goes above it. Returns null if no graph in the
     * chain has a root.
     */
    private GraphNode getRootNode() {
        Graph currentGraph = m_graph;
        while( currentGraph != null ) {
            if( currentGraph.getRootGraphNode() != null ) {
                return currentGraph.getRootGraphNode();
            }
            if( "TUTORIAL".equals( currentGraph.getGraphTypeID() ) ) {
                currentGraph = null;
            } else {
                currentGraph = currentGraph.getParentGraph();
            }
        }
        return null;
    }

    /**
     * Uses the same parent walk and TUTORIAL boundary as getRootNode. Graphs are compared by
     * identity, and enteredNode must not be null.
     */
    private boolean isNodeInGraph( GraphNode enteredNode ) {
        Graph currentGraph = m_graph;
        while( currentGraph != null ) {
            if( enteredNode.getGraph() == currentGraph ) {
                return true;
            }
            if( "TUTORIAL".equals( currentGraph.getGraphTypeID() ) ) {
                currentGraph = null;
            } else {
                currentGraph = currentGraph.getParentGraph();
            }
        }
        return false;
    }

    /**
     * A non-modal dialog for editing the tags of one type, either group (2) or subgroup (3).
     */
    private class TagEditorDialog extends DialogBase {

        private final int m_tagType;
        private final DefaultListModel m_listModel;
        private final List<String> m_tagIdsToRemove = new ArrayList<String>( 10 );

        public TagEditorDialog( Point p, int tagType ) {
            super( m_parent.getMainFrame(), "Graph " + getTagTypeName( tagType ) + " Tags Editor", false );
            m_tagType = tagType;
            m_listModel = new DefaultListModel();
            for( String tagId : getAllTagIds( tagType ) ) {
                m_listModel.addElement( tagId );
            }
            //Create the list and put it in a scroll pane.
            final JList tagList = new JList( m_listModel );
            tagList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

            final JTextField tagIdField = new JTextField();
            tagIdField.setColumns( 8 );
            tagIdField.setEnabled( false );
            final JTextField tagNameField = new JTextField();
            tagNameField.setColumns( 16 );
            tagNameField.setEnabled( false );
            final JLabel captionLabel = new JLabel();
            captionLabel.setText( "Select a tag to edit" );

            final JButton saveChangesButton = new JButton( "Save Changes" );
            saveChangesButton.setEnabled( false );
            final JButton removeTagButton = new JButton( "Remove Tag" );
            removeTagButton.setEnabled( false );
            final JButton okButton = new JButton( "OK" );
            JButton cancelButton = new JButton( Messages.MSG_COMPONENT_CANEL );

            okButton.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    processRemovedTags();
                    closeDialog();
                }
            } );
            cancelButton.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    closeDialog();
                }
            } );
            removeTagButton.addActionListener( new ActionListener() {

                @Override
                public void actionPerformed( ActionEvent e ) {
                    if( tagList.getSelectedValue() != null ) {
                        // The value is recorded for deletion before its row is removed, while the
                        // selected index still points at it.
                        m_tagIdsToRemove.add( ( String ) tagList.getSelectedValue() );
                        m_listModel.remove( tagList.getSelectedIndex() );
                    }
                    // Clearing the selection fires the selection listener, which disables the
                    // fields and buttons and empties the text fields.
                    tagList.clearSelection();
                }
            } );
            saveChangesButton.addActionListener( new ActionListener() {

                @Override
                public void actionPerformed( ActionEvent e ) {
                    if( tagList.getSelectedValue() != null ) {
                        // The old id is read from the list selection before the next line
                        // overwrites that entry. Swapping the two lines would pass the new id as
                        // the old one.
                        updateTag( ( String ) tagList.getSelectedValue(), tagIdField.getText(), tagNameField.getText() );
                        m_listModel.set( tagList.getSelectedIndex(), tagIdField.getText() );
                    }
                    tagList.clearSelection();
                }
            } );
            tagList.addListSelectionListener( new ListSelectionListener() {

                @Override
                public void valueChanged( ListSelectionEvent e ) {
                    if( tagList.getSelectedIndex() >= 0 ) {
                        tagIdField.setEnabled( true );
                        tagNameField.setEnabled( true );
                        removeTagButton.setEnabled( true );
                        saveChangesButton.setEnabled( true );
                        displayTag( ( String ) tagList.getSelectedValue(), captionLabel, tagIdField, tagNameField );
                    } else {
                        tagIdField.setEnabled( false );
                        tagNameField.setEnabled( false );
                        removeTagButton.setEnabled( false );
                        saveChangesButton.setEnabled( false );
                        tagIdField.setText( "" );
                        tagNameField.setText( "" );
                        captionLabel.setText( "Select a tag to edit" );
                    }
                }
            } );
            JPanel tagDetailsPanel = new JPanel( new TableLayout( new double[][] {
                { TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 5 },
                { TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5 } } ) );
            tagDetailsPanel.add( captionLabel, "0,0" );
            tagDetailsPanel.add( new JLabel( Messages.MSG_COMPONENT_TAG_ID ), "0,2" );
            tagDetailsPanel.add( tagIdField, "2,2" );
            tagDetailsPanel.add( new JLabel( Messages.MSG_COMPONENT_TAG_DISPLAY_NAME ), "0,4" );
            tagDetailsPanel.add( tagNameField, "2,4" );
            tagDetailsPanel.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );

            JScrollPane listScroller = new JScrollPane( tagList );
            listScroller.setPreferredSize( new Dimension( 150, 200 ) );
            listScroller.setBorder( BorderFactory.createBevelBorder( BevelBorder.LOWERED ) );

            JPanel tagButtonsPanel = new JPanel( new BorderLayout() );
            tagButtonsPanel.add( removeTagButton, BorderLayout.WEST );
            tagButtonsPanel.add( new JPanel(), BorderLayout.CENTER );
            tagButtonsPanel.add( saveChangesButton, BorderLayout.EAST );
            tagButtonsPanel.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );

            JPanel tagPanel = new JPanel( new BorderLayout() );
            tagPanel.add( tagDetailsPanel, BorderLayout.CENTER );
            tagPanel.add( tagButtonsPanel, BorderLayout.SOUTH );
            tagPanel.setBorder( BorderFactory.createTitledBorder( Messages.MSG_COMPONENT_TAG_DETAILS ) );

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout( new BorderLayout() );
            buttonPanel.add( okButton, BorderLayout.EAST );
            buttonPanel.add( cancelButton, BorderLayout.WEST );
            buttonPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

            JPanel mainPanel = new JPanel( new BorderLayout() );
            mainPanel.add( listScroller, BorderLayout.WEST );
            mainPanel.add( tagPanel, BorderLayout.CENTER );
            mainPanel.add( buttonPanel, BorderLayout.SOUTH );

            add( mainPanel );

            validate();
            pack();
            // Width is only valid after pack(). This moves the caller's Point so the dialog's
            // right edge sits at the original p.x.
            p.x -= getWidth();
            setLocation( p );
            setVisible( true );
        }

        /**
         * Pending removals are applied only here, on OK, in one transaction on a background
         * thread. Ids with no matching tag of this dialog's type are skipped. A null tag in the
         * notification marks a removal.
         */
        private void processRemovedTags() {
            new Thread() {
                @Override
                public void run() {
                    m_graph.getDataAccess().beginTransaction( Messages.MSG_COMPONENT_UPATE_TAG );
                    for( String tagIdToRemove : m_tagIdsToRemove ) {
                        GraphTag tagToRemove = getGraphTag( tagIdToRemove, m_tagType );
                        if( tagToRemove != null ) {
                            tagToRemove.delete();
                            notifyTagUpdated( tagIdToRemove, tagToRemove.getGraphTagTypeID(), null );
                        }
                    }
                    m_graph.getDataAccess().commit();
                }
            }.start();
        }

        /**
         * Drops the outer m_tagEditor reference to this dialog after disposing it.
         */
        private void closeDialog() {
            setVisible( false );
            dispose();
            m_tagEditor = null;
        }

        private void displayTag( String tagId, JLabel captionLabel, JTextField tagIdField, JTextField tagNameField ) {
            GraphTag tag = getGraphTag( tagId, m_tagType );
            if( tag != null ) {
                captionLabel.setText( "Tag database ID: " + tag.getID() );
                tagIdField.setText( tag.getTagID() );
                tagNameField.setText( tag.getDisplayName() );
            }
        }

        /**
         * The tag is looked up on the calling thread by its old id. Only the write and the
         * notification run in the background, and the notification carries both the old id and the
         * updated tag. Save Changes applies at once, so Cancel does not undo it.
         */
        private void updateTag( final String oldTagId, final String newTagId, final String newTagName ) {
            final GraphTag tag = getGraphTag( oldTagId, m_tagType );
            if( tag != null ) {
                new Thread() {
                    @Override
                    public void run() {
                        m_graph.getDataAccess().beginTransaction( "Upate tag" );
                        tag.setTagID( newTagId );
                        tag.setDisplayName( newTagName );
                        m_graph.getDataAccess().commit();
                        notifyTagUpdated( oldTagId, tag.getGraphTagTypeID(), tag );
                    }
                }.start();
            }
        }
    }

    /**
     * Creates regular or dynamic links from the given source nodes.
     */
    private class CreateLinkDialog extends DialogBase implements ActionListener, MouseListener {

        private static final String MENU_ITEM_GROUP_LINK = "Group";

        private static final String MENU_ITEM_SUBGROUP_LINK = "Sub-Group";

        private final JPanel m_regularLinkPanel;
        private final JPanel m_dynamicLinkPanel;
        private final JRadioButton m_regularLink;
        private final JRadioButton m_dynamicLink;

        private JButton m_ok;
        private JButton m_cancel;

        private final JComboBox m_dynamicLinkType;

        private IntegerTextField m_nodeEntry;

        /**
         * Number of key combo boxes shown. It also serves as the initial capacity of m_keyEntry.
         */
        private int m_numKeys = 12;

        private Vector<JComboBox> m_keyEntry = new Vector<JComboBox>(m_numKeys);

        private List<GraphNode> m_sourceNodes;

        /**
         * selectedNodes becomes the source list used when OK is pressed.
         */
        public CreateLinkDialog(Point p, List<GraphNode> selectedNodes) {

            super(GraphViewer.this.m_parent.getMainFrame(), "Link Creation Editor", false);

            setLayout(new VerticalFlowLayout());

            m_sourceNodes = selectedNodes;

            m_nodeEntry = new IntegerTextField(0);
            m_nodeEntry.setColumns(6);

            ButtonGroup buttonGroup = new ButtonGroup();
            m_regularLink = new JRadioButton("Regular Link");
            m_dynamicLink = new JRadioButton("Dynamic Link");
            m_regularLink.addActionListener(this);
            m_dynamicLink.addActionListener(this);
            buttonGroup.add(m_regularLink);
            buttonGroup.add(m_dynamicLink);

            m_regularLink.setSelected(true);

            JPanel linkTypePanel = new JPanel();
            linkTypePanel.setLayout(new VerticalFlowLayout());
            linkTypePanel.add(m_regularLink);
            linkTypePanel.add(m_dynamicLink);
            linkTypePanel.setBorder(BorderFactory.createTitledBorder("Link Type"));

            JPanel destPanel = new JPanel();
            destPanel.setLayout(new VerticalFlowLayout());
            destPanel.add(m_nodeEntry);
            destPanel.setBorder(BorderFactory.createTitledBorder("Destination"));

            JPanel entryPanel = new JPanel();
            entryPanel.setLayout(new VerticalFlowLayout());
            for (int i = 0; i < m_numKeys; i++) {
                JComboBox entry = new JComboBox(virtualKeys);
                AutoCompletion.enable(entry);
                entryPanel.add(entry);
                m_keyEntry.add(entry);
            }
            entryPanel.setBorder(BorderFactory.createTitledBorder("VKeys:"));

            m_regularLinkPanel = new JPanel();
            m_regularLinkPanel.setLayout(new VerticalFlowLayout());
            m_regularLinkPanel.add(destPanel);
            m_regularLinkPanel.setBorder(BorderFactory.createTitledBorder("Regular Link Properties"));
            m_regularLinkPanel.setVisible(true);

            m_dynamicLinkType = new JComboBox();
            m_dynamicLinkType.addItem(MENU_ITEM_GROUP_LINK);
            m_dynamicLinkType.addItem(MENU_ITEM_SUBGROUP_LINK);
            m_dynamicLinkType.setEditable(false);

            JPanel dynamicLinkTypePanel = new JPanel();
            dynamicLinkTypePanel.setLayout(new VerticalFlowLayout());
            dynamicLinkTypePanel.add(m_dynamicLinkType);
            dynamicLinkTypePanel.setBorder(BorderFactory.createTitledBorder("Dynamic Link Type"));

            m_dynamicLinkPanel = new JPanel();
            m_dynamicLinkPanel.setLayout(new VerticalFlowLayout());
            m_dynamicLinkPanel.add(dynamicLinkTypePanel);
            m_dynamicLinkPanel.setBorder(BorderFactory.createTitledBorder("Dynamic Link Properties"));
            m_dynamicLinkPanel.setVisible(false);

            m_ok = new JButton(Messages.MSG_COMPONENT_OK_12);
            m_ok.addActionListener(this);
            m_cancel = new JButton(Messages.MSG_COMPONENT_CANCEL_42);
            m_cancel.addActionListener(this);

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BorderLayout());
            buttonPanel.add(m_ok, BorderLayout.WEST);
            buttonPanel.add(m_cancel, BorderLayout.EAST);

            setLayout(new VerticalFlowLayout());
            add(linkTypePanel);
            add(m_dynamicLinkPanel);
            add(m_regularLinkPanel);
            add(entryPanel);
            add(buttonPanel);
            getRootPane().setDefaultButton(m_ok);

            doLayout();
            validate();
            pack();

            // The dialog is shifted left by its own width so its right edge sits at the requested
            // point. For example, p.x = 800 and a packed width of 300 place it at x = 500. This
            // must run after pack(), because the width is not final until then. The caller's Point
            // is changed in place.
            p.x = p.x - getWidth();
            setLocation(p);

            setVisible(true);

        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // Handles every button and radio button, telling them apart by event source.
            if (e.getSource() == m_cancel) {
                setVisible(false);
                dispose();
            } else if (e.getSource() == m_regularLink) {
                m_regularLinkPanel.setVisible(true);
                m_dynamicLinkPanel.setVisible(false);
                pack();
            } else if (e.getSource() == m_dynamicLink) {
                m_regularLinkPanel.setVisible(false);
                m_dynamicLinkPanel.setVisible(true);
                pack();
            } else if (e.getSource() == m_ok) {
                // Stays null for dynamic links, so the duplicate check below compares existing
                // links against a null destination.
                GraphNode destinationNode = null;
                int nodeId = 0;
                if (m_regularLink.isSelected()) {

                    String errorMsg = null;

                    try {
                        // If parsing fails, nodeId stays 0 and the lookup still runs with it. The
                        // user sees an error only if that lookup finds no node.
                        nodeId = Integer.parseInt(m_nodeEntry.getText());
                    } catch (NumberFormatException ex) {
                        Log.error(ex);
                        // We will handle this below by notifying the user
                    }

                    // Matches by ID across the data access layer, so a node found there may still
                    // belong to another graph. The next check rejects it in that case.
                    destinationNode = (GraphNode) (m_graph.getDataAccess().findObject(GraphNode.class, nodeId));
                    if (destinationNode != null && !GraphViewer.this.isGraphOfInterest(destinationNode.getGraph())) {
                        destinationNode = null;
                    }
                    if (destinationNode == null) {
                        errorMsg = "Could not find destination node";
                    }

                    if (errorMsg != null) {
                        final String finalErrorMsg = errorMsg;
                        // The message is shown after the current event finishes. Returning here
                        // skips dispose(), so the dialog stays open for correction.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(CreateLinkDialog.this, finalErrorMsg);
                            }
                        });
                        return;
                    }
                }

                // Stays -1 for regular links. Dynamic links use 2 for Group and 3 for Sub-Group.
                int linkTagType = -1;

                if (m_dynamicLink.isSelected()) {
                    // The combo box is not editable and holds only the two constants, so the else
                    // branch is reached only if another item is added there.
                    if (m_dynamicLinkType.getSelectedItem().equals(MENU_ITEM_GROUP_LINK)) {
                        linkTagType = 2;
                    } else if (m_dynamicLinkType.getSelectedItem().equals(MENU_ITEM_SUBGROUP_LINK)) {
                        linkTagType = 3;
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(CreateLinkDialog.this, "Invalid dynamic link type: " + m_dynamicLinkType.getSelectedItem());
                            }
                        });
                        return;
                    }
                }

                // Every non-blank key entry is combined with every source node. For example, 3
                // sources and 2 filled keys give up to 6 new links.
                for (JComboBox keyField : m_keyEntry) {
                    String keyVirtualID = String.valueOf(keyField.getSelectedItem());

                    if (keyVirtualID != null && !keyVirtualID.equals("")) {

                        for (GraphNode sourceNode : m_sourceNodes) {

                            // A link counts as existing only if it has the same destination object
                            // (identity, not equality) and the same virtual key. Matching links
                            // are skipped rather than duplicated.
                            boolean linkExists = false;
                            for (GraphLink existingLink : PhoneScoutUtils.getSourceGraphLinks(sourceNode)) {
                                if (existingLink.getDestinationGraphNode() == destinationNode && existingLink.getKeyVirtualID().equals(keyVirtualID)) {
                                    linkExists = true;
                                }
                            }

                            if (!linkExists) {

                                if (m_regularLink.isSelected()) {
                                    createRegularLink(sourceNode, destinationNode, keyVirtualID);
                                } else if (m_dynamicLink.isSelected()) {
                                    createDynamicLink(sourceNode, keyVirtualID, linkTagType);
                                }
                            }
                        }
                    }
                }

                setVisible(false);
                dispose();
            }
        }

        /**
         * Only fills the text field. The ID is parsed and checked when OK is pressed.
         */
        public void setDestinationNodeID(int nodeID) {
            m_nodeEntry.setText("" + nodeID);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

    }

    /**
     * Adds one labeled link per source node, all going to a single destination under one virtual
     * key. The links go straight into the view document instead of through createRegularLink.
     */
    private class DistributeLinkDialog extends DialogBase implements ActionListener, MouseListener {

        private JButton m_ok;
        private JButton m_cancel;

        private JRadioButton m_allExceptRoot;
        private JRadioButton m_selectedNodes;

        private JRadioButton m_useRoot;
        private JRadioButton m_useSelected;
        private JRadioButton m_enterNodeID;

        private IntegerTextField m_nodeEntry;

        private JComboBox m_keyEntry;

        public DistributeLinkDialog(Point p) {
            super(GraphViewer.this.m_parent.getMainFrame(), Messages.MSG_COMPONENT_LINK_DISTRIBUTION_EDITOR, false);

            // Build source panel

            ButtonGroup sourceGroup = new ButtonGroup();
            m_allExceptRoot = new JRadioButton(Messages.MSG_COMPONENT_ALL_EXCEPT_ROOT);
            m_selectedNodes = new JRadioButton("Selected nodes");
            sourceGroup.add(m_allExceptRoot);
            sourceGroup.add(m_selectedNodes);

            m_selectedNodes.setSelected(true);

            // Build destination panel

            ButtonGroup destGroup = new ButtonGroup();
            m_useRoot = new JRadioButton("Root node");
            m_useSelected = new JRadioButton("Selected node");
            m_enterNodeID = new JRadioButton("Node ID: ");
            destGroup.add(m_useRoot);
            destGroup.add(m_useSelected);
            destGroup.add(m_enterNodeID);

            m_useRoot.setSelected(true);
            
            m_nodeEntry = new IntegerTextField(0);
            m_nodeEntry.setColumns(6);
            m_nodeEntry.addKeyListener(new KeyListener() {
                @Override
                public void keyTyped(KeyEvent e) {
                }

                @Override
                public void keyPressed(KeyEvent e) {
                    // Typing in the ID field selects the "Node ID" option, so the typed value is
                    // the one used.
                    m_enterNodeID.setSelected(true);
                }

                @Override
                public void keyReleased(KeyEvent e) {
                }
            });

            JPanel sourcePanel = new JPanel();
            sourcePanel.setLayout(new VerticalFlowLayout());
            sourcePanel.add(m_allExceptRoot);
            sourcePanel.add(m_selectedNodes);
            sourcePanel.setBorder(BorderFactory.createTitledBorder("Source"));
            
            JPanel entryPanel = new JPanel();
            entryPanel.setLayout(new BorderLayout());
            entryPanel.add(m_enterNodeID, BorderLayout.WEST);
            entryPanel.add(m_nodeEntry, BorderLayout.EAST);

            JPanel destPanel = new JPanel();
            destPanel.setLayout(new VerticalFlowLayout());
            destPanel.add(m_useRoot);
            destPanel.add(m_useSelected);
            destPanel.add(entryPanel);
            destPanel.setBorder(BorderFactory.createTitledBorder("Destination"));

            // Build VirtualKey selection panel
            JLabel keyLabel = new JLabel("VKey: ");

            m_keyEntry = new JComboBox(virtualKeys);
            AutoCompletion.enable(m_keyEntry);
            
            JPanel keyPanel = new JPanel();
            keyPanel.setLayout(new BorderLayout());
            keyPanel.add(keyLabel, BorderLayout.WEST);
            keyPanel.add(m_keyEntry, BorderLayout.EAST);

            // Build ok and cancel buttons
            m_ok = new JButton(Messages.MSG_COMPONENT_OK_11);
            m_ok.addActionListener(this);
            m_cancel = new JButton(Messages.MSG_COMPONENT_CANCEL_41);
            m_cancel.addActionListener(this);

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BorderLayout());
            buttonPanel.add(m_ok, BorderLayout.WEST);
            buttonPanel.add(m_cancel, BorderLayout.EAST);

            // Add the panels to the dialog

            setLayout(new VerticalFlowLayout());
            add(sourcePanel);
            add(destPanel);
            add(keyPanel);
            add(buttonPanel);
            // Pressing Enter in this dialog triggers Cancel, not OK.
            getRootPane().setDefaultButton(m_cancel);

            doLayout();
            validate();
            pack();
            
            p.x = p.x - getWidth();
            
            setLocation(p);

            setVisible(true);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            if (e.getSource() == m_cancel) {
                setVisible(false);
                dispose();
            } else if (e.getSource() == m_ok) {
                String errorMsg = null;

                // m_useSelected uses the selected node as the destination,
                // m_selectedNodes uses the selected nodes as the sources.
                
                Set<GraphNode> selectedNodes = new HashSet<GraphNode>();
                // The view selection is read when OK is pressed, not when the dialog opens. It is
                // read only if a source or destination option depends on it.
                if (m_useSelected.isSelected() || m_selectedNodes.isSelected()) {
                    JGoSelection selection = m_viewPane.getSelection();
                    // Iteration stops at the first position that has no object.
                    for (JGoListPosition listPos = selection.getFirstObjectPos(); selection.getObjectAtPos(listPos) != null; listPos = selection.getNextObjectPos(listPos)) {
                        JGoObject jgoObject = selection.getObjectAtPos(listPos);
                        // Only view nodes count; selected links and labels are ignored. The set
                        // removes duplicates.
                        if (jgoObject instanceof Node) {
                            selectedNodes.add(((Node)jgoObject).getGraphNode());
                        }
                    }
                }

                // Attempt to find the node the user entered.
                GraphNode enteredNode = null;
                int nodeId = 0;
                if (m_enterNodeID.isSelected()) {
                    try {
                        nodeId = Integer.parseInt(m_nodeEntry.getText());
                    } catch (NumberFormatException ex) {
                        Log.error(ex);
                        // We will handle this below by notifying the user
                    }
                    enteredNode = (GraphNode) (m_graph.getDataAccess().findObject(GraphNode.class, nodeId));
                    // Rejects IDs that resolve to a node outside this graph.
                    if (enteredNode != null && !isNodeInGraph(enteredNode)) {
                        enteredNode = null;
                    }
                }

                Set<GraphNode> sourceNodes = null;
                if (m_selectedNodes.isSelected()) {
                    sourceNodes = selectedNodes;
                } else if (m_allExceptRoot.isSelected()) {
                    sourceNodes = new HashSet<GraphNode>();
                    // All nodes except the root. If there is no root, nothing is removed.
                    sourceNodes.addAll(Arrays.asList(m_graph.getGraphNodes()));
                    sourceNodes.remove(getRootNode());
                }

                GraphNode destinationNode = null;
                if (m_useRoot.isSelected()) {
                    destinationNode = getRootNode();
                } else if (m_useSelected.isSelected() && selectedNodes.size() == 1) {
                    destinationNode = (GraphNode) selectedNodes.toArray()[0];
                } else if (m_enterNodeID.isSelected()) {
                    destinationNode = enteredNode;
                }

                // Validate user input before creating the links.
                String keyVirtualID = String.valueOf(m_keyEntry.getSelectedItem());
                // Checks run in order, and only the first failure is reported. Nothing is created
                // unless all of them pass.
                if (keyVirtualID == null || keyVirtualID.equals("")) {
                    errorMsg = Messages.MSG_COMPONENT_PLEASE_ENTER_A_VIRTUAL_KEY;
                } else if (m_useSelected.isSelected() && m_selectedNodes.isSelected()) {
                    errorMsg = "Both source and destination cannot use current node selection";
                } else if (m_selectedNodes.isSelected() && selectedNodes.size() == 0) {
                    errorMsg = "No nodes are selected";
                } else if (m_useSelected.isSelected() && selectedNodes.size() != 1) {
                    errorMsg = "Only one node may be selected as the destination";
                } else if (m_enterNodeID.isSelected() && enteredNode == null) {
                    errorMsg = "Could not find node in this graph with ID [" + nodeId + "]; please enter a valid node ID";
                } else if (sourceNodes == null || sourceNodes.size() == 0) {
                    errorMsg = "Could not find any source nodes";
                } else if (destinationNode == null) {
                    errorMsg = "Could not find destination node";
                }

                if (errorMsg != null) {
                    final String finalErrorMsg = errorMsg;
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(DistributeLinkDialog.this, finalErrorMsg);
                        }
                    });
                    return;
                }
                
                // The same identity-plus-key duplicate check as in CreateLinkDialog applies to
                // each source.
                for (GraphNode node : sourceNodes) {

                    boolean linkExists = false;
                    for (GraphLink existingLink : PhoneScoutUtils.getSourceGraphLinks(node)) {
                        if (existingLink.getDestinationGraphNode() == destinationNode && existingLink.getKeyVirtualID().equals(keyVirtualID)) {
                            linkExists = true;
                        }
                    }

                    if (!linkExists) {
                        JGoLabeledLink jgoLink = new JGoLabeledLink();
                        jgoLink = new JGoLabeledLink();

                        jgoLink.setAvoidsNodes(true);
                        jgoLink.setJumpsOver(true);

                        // An end is attached only when that node has a view. Otherwise the link is
                        // added with that end unset.
                        if (m_nodeMap.get(node) != null) {
                            jgoLink.setFromPort(m_nodeMap.get(node).getPort());
                        }
                        if (m_nodeMap.get(destinationNode) != null) {
                            jgoLink.setToPort(m_nodeMap.get(destinationNode).getPort());
                        }

                        JGoLinkLabel label = new JGoLinkLabel();
                        label.setText("" + keyVirtualID);
                        jgoLink.setToLabel(label);
                        // Added first, then sent to the back so nodes are drawn over the links.
                        m_viewPane.getDocument().addObjectAtTail(jgoLink);
                        m_viewPane.getDocument().sendObjectToBack(jgoLink);

                    }
                }

                setVisible(false);
                dispose();
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

    }

    /**
     * Collects a node count, orientation, enter and exit keys and a menu group flag, then hands
     * them to createListNodes. The dialog is disposed on OK or Cancel, but stays open when the
     * count is rejected.
     */
    private class CreateListNodesDialog extends DialogBase implements ActionListener,MouseListener
    {
        private final IntegerTextField m_nodeCount;
        private final JRadioButton m_orientationVertical,m_orientationHorizontal;
        private final JComboBox m_inKey,m_outKey;
        private final JCheckBox m_isMenu;
        private final JButton m_ok,m_cancel;
        
        public CreateListNodesDialog(Point p)
        {
            super(m_parent.getMainFrame(), Messages.MSG_COMPONENT_CREATE_NODE_LIST, false);
            
            JPanel            nodeCountPanel;
            JPanel            orientationSelectorPanel;
            JPanel            inKeyPanel;
            JPanel            outKeyPanel;
            JPanel            buttonPanel;
            JPanel            isMenuPanel;
            ButtonGroup       orientationGroup;

            nodeCountPanel = new JPanel();
            m_nodeCount = new IntegerTextField(0);
            m_nodeCount.setColumns(6);
            nodeCountPanel.setLayout(new VerticalFlowLayout());
            nodeCountPanel.add(m_nodeCount);
            nodeCountPanel.setBorder(BorderFactory.createTitledBorder("Number of nodes"));
            
            orientationSelectorPanel = new JPanel();
            m_orientationVertical = new JRadioButton("Vertical");
            m_orientationHorizontal = new JRadioButton("Horizontal");
            orientationGroup = new ButtonGroup();
            orientationGroup.add(m_orientationVertical);
            orientationGroup.add(m_orientationHorizontal);
            // Vertical starts selected, so createListNodes receives true for orientation unless
            // Horizontal is picked.
            m_orientationVertical.setSelected(true);
            orientationSelectorPanel.add(m_orientationVertical);
            orientationSelectorPanel.add(m_orientationHorizontal);
            orientationSelectorPanel.setBorder(BorderFactory.createTitledBorder("Node orientation"));
            
            inKeyPanel = new JPanel();
            inKeyPanel.setLayout(new VerticalFlowLayout());
            // JComboBox built from a Vector uses that Vector as its model data, so the in, out and
            // grid key boxes all read the same virtualKeys list. It must be filled before any of
            // these dialogs is built.
            m_inKey=new JComboBox(virtualKeys);
            AutoCompletion.enable(m_inKey);
            inKeyPanel.add(m_inKey);
            inKeyPanel.setBorder(BorderFactory.createTitledBorder("Key to enter node"));
            
            outKeyPanel = new JPanel();
            outKeyPanel.setLayout(new VerticalFlowLayout());
            m_outKey=new JComboBox(virtualKeys);
            AutoCompletion.enable(m_outKey);
            outKeyPanel.add(m_outKey);
            outKeyPanel.setBorder(BorderFactory.createTitledBorder("Key to exit node"));
            
            isMenuPanel = new JPanel();
            isMenuPanel.setLayout(new VerticalFlowLayout());
            m_isMenu = new JCheckBox();
            m_isMenu.setText("Create menu group");
            m_isMenu.setSelected(false);
            isMenuPanel.add(m_isMenu);
            isMenuPanel.setBorder(BorderFactory.createTitledBorder("Menu group"));
            
            m_ok = new JButton(Messages.MSG_COMPONENT_OK_13);
            m_ok.addActionListener(this);
            
            m_cancel = new JButton(Messages.MSG_COMPONENT_CANCEL_43);
            m_cancel.addActionListener(this);
            
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new java.awt.BorderLayout());
            buttonPanel.add(m_ok, java.awt.BorderLayout.WEST);
            buttonPanel.add(m_cancel, java.awt.BorderLayout.EAST);
            
            setLayout(new VerticalFlowLayout());
            add(nodeCountPanel);
            add(orientationSelectorPanel);
            add(inKeyPanel);
            add(outKeyPanel);
            add(isMenuPanel);
            add(buttonPanel);
            // Pressing Enter anywhere in the dialog triggers OK.
            getRootPane().setDefaultButton(m_ok);
            doLayout();
            validate();
            pack();
            // Shifts the dialog left by its own width, so its right edge lands on the requested
            // point. For example, p.x = 800 with a packed width of 300 places the left edge at
            // 500. This must follow pack(), because getWidth() only reports the real size after
            // pack.
            p.x -= getWidth();
            setLocation(p);
            setVisible(true);
        }

        public void actionPerformed(ActionEvent e)
        {
            // Cancel closes the dialog without creating any nodes.
            if(e.getSource()==m_cancel)
            {
                setVisible(false);
                dispose();
            }
            else if(e.getSource()==m_ok)
            {
                final int nodeCount;
                
                nodeCount=Integer.parseInt(m_nodeCount.getText());
                
                // Zero and negative counts are rejected before any node is created.
                if(nodeCount<=0)
                {
                    // The error box is queued with invokeLater, so it opens after this action
                    // event finishes. Returning here skips dispose(), which keeps the dialog open
                    // so the count can be corrected.
                    SwingUtilities.invokeLater
                    (
                        new Runnable()
                        {
                            public void run()
                            {
                                JOptionPane.showMessageDialog(CreateListNodesDialog.this, Messages.MSG_COMPONENT_INVALID_NUMBER_OF_VERTICAL_NODES);
                            }
                        }
                    );
                    
                    return;
                }
                
                // The 150 x 150 size is used when the graph has no device or the device has no
                // type. Otherwise the device's LCD image size replaces both values.
                int imageHeight = 150;
                int imageWidth = 150;
                
                // The device and its device type must both be non-null before the LCD size is
                // looked up.
                if (m_graph.getDevice() != null && m_graph.getDevice().getDeviceType() != null) {
                    Dimension screenSize = DeviceImageUtils.getLcdImageSize(m_graph.getDevice());
                    imageHeight = screenSize.height;
                    imageWidth = screenSize.width;
                }
                
                // String.valueOf turns a null selection into the text "null" rather than throwing,
                // so an empty key box still reaches createListNodes as a string.
                createListNodes(nodeCount, imageHeight, imageWidth, m_orientationVertical.isSelected(), String.valueOf(m_inKey.getSelectedItem()), String.valueOf(m_outKey.getSelectedItem()), m_isMenu.isSelected());
                setVisible(false);
                dispose();
            }
        }
        
        public void mouseClicked(MouseEvent e){}

        public void mouseEntered(MouseEvent e){}

        public void mouseExited(MouseEvent e){}

        public void mousePressed(MouseEvent e){}

        public void mouseReleased(MouseEvent e){}
    }

    /**
     * Collects row and column counts, four navigation keys and a menu group flag, then hands them
     * to createGridNodes. The dialog stays open when either count is rejected.
     */
    private class CreateNodeGridDialog extends DialogBase implements ActionListener,MouseListener
    {
        private final IntegerTextField m_verticalNodeCount;
        private final IntegerTextField m_horizontalNodeCount;
        private final JComboBox m_upKey,m_downKey,m_leftKey,m_rightKey;
        private final JCheckBox m_isMenu;
        private final JButton m_ok,m_cancel;
        
        public CreateNodeGridDialog(Point p)
        {
            super(m_parent.getMainFrame(), Messages.MSG_COMPONENT_CREATE_NODE_GRID, false);
            
            JPanel verticalNodeCountPanel;
            JPanel horizontalNodeCountPanel;
            JPanel downKeyPanel;
            JPanel upKeyPanel;
            JPanel rightKeyPanel;
            JPanel leftKeyPanel;
            JPanel keysPanel;
            JPanel buttonPanel;
            JPanel isMenuPanel;
            
            verticalNodeCountPanel = new JPanel();
            horizontalNodeCountPanel = new JPanel();
            m_verticalNodeCount = new IntegerTextField(0);
            m_verticalNodeCount.setColumns(6);
            m_horizontalNodeCount = new IntegerTextField(0);
            m_horizontalNodeCount.setColumns(6);
            verticalNodeCountPanel.setLayout(new VerticalFlowLayout());
            horizontalNodeCountPanel.setLayout(new VerticalFlowLayout());
            verticalNodeCountPanel.add(m_verticalNodeCount);
            verticalNodeCountPanel.setBorder(BorderFactory.createTitledBorder("Number of vertical nodes"));
            horizontalNodeCountPanel.add(m_horizontalNodeCount);
            horizontalNodeCountPanel.setBorder(BorderFactory.createTitledBorder("Number of horizontal nodes"));
            
            upKeyPanel = new JPanel();
            upKeyPanel.setLayout(new VerticalFlowLayout());
            m_upKey=new JComboBox(virtualKeys);
            AutoCompletion.enable(m_upKey);
            upKeyPanel.add(m_upKey);
            upKeyPanel.setBorder(BorderFactory.createTitledBorder(Messages.MSG_COMPONENT_UP_KEY));
            
            downKeyPanel = new JPanel();
            downKeyPanel.setLayout(new VerticalFlowLayout());
            m_downKey=new JComboBox(virtualKeys);
            AutoCompletion.enable(m_downKey);
            downKeyPanel.add(m_downKey);
            downKeyPanel.setBorder(BorderFactory.createTitledBorder(Messages.MSG_COMPONENT_DOWN_KEY));
            
            rightKeyPanel = new JPanel();
            rightKeyPanel.setLayout(new VerticalFlowLayout());
            m_rightKey=new JComboBox(virtualKeys);
            AutoCompletion.enable(m_rightKey);
            rightKeyPanel.add(m_rightKey);
            rightKeyPanel.setBorder(BorderFactory.createTitledBorder(Messages.MSG_COMPONENT_RIGHT_KEY));
            
            leftKeyPanel = new JPanel();
            leftKeyPanel.setLayout(new VerticalFlowLayout());
            m_leftKey=new JComboBox(virtualKeys);
            AutoCompletion.enable(m_leftKey);
            leftKeyPanel.add(m_leftKey);
            leftKeyPanel.setBorder(BorderFactory.createTitledBorder(Messages.MSG_COMPONENT_LEFT_KEY));
            
            keysPanel = new JPanel(new java.awt.BorderLayout());
            keysPanel.add(upKeyPanel, java.awt.BorderLayout.NORTH);
            keysPanel.add(downKeyPanel, java.awt.BorderLayout.SOUTH);
            keysPanel.add(rightKeyPanel, java.awt.BorderLayout.EAST);
            keysPanel.add(leftKeyPanel, java.awt.BorderLayout.WEST);
            
            // keysPanel has not been laid out yet at this point, so getSize() reports its current
            // size rather than its packed size.
            upKeyPanel.setMaximumSize(new Dimension(keysPanel.getSize().width/2, upKeyPanel.getSize().height));
            downKeyPanel.setMaximumSize(new Dimension(keysPanel.getSize().width/2, downKeyPanel.getSize().height));
            
            keysPanel.setBorder(BorderFactory.createTitledBorder("Navigation keys"));
            
            isMenuPanel = new JPanel();
            isMenuPanel.setLayout(new VerticalFlowLayout());
            m_isMenu = new JCheckBox();
            m_isMenu.setText("Create menu group");
            m_isMenu.setSelected(false);
            isMenuPanel.add(m_isMenu);
            isMenuPanel.setBorder(BorderFactory.createTitledBorder("Menu group"));
            
            m_ok = new JButton(Messages.MSG_COMPONENT_OK_14);
            m_ok.addActionListener(this);
            
            m_cancel = new JButton(Messages.MSG_COMPONENT_CANCEL_44);
            m_cancel.addActionListener(this);
            
            
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new java.awt.BorderLayout());
            buttonPanel.add(m_ok, java.awt.BorderLayout.WEST);
            buttonPanel.add(m_cancel, java.awt.BorderLayout.EAST);
            
            setLayout(new VerticalFlowLayout());
            add(verticalNodeCountPanel);
            add(horizontalNodeCountPanel);
            add(keysPanel);
            add(isMenuPanel);
            add(buttonPanel);
            getRootPane().setDefaultButton(m_ok);
            doLayout();
            validate();
            pack();
            // Same placement as the list dialog: the right edge lands on p.x, which relies on
            // pack() having already sized the dialog.
            p.x -= getWidth();
            setLocation(p);
            setVisible(true);
        }

        public void actionPerformed(ActionEvent e)
        {
            if(e.getSource()==m_cancel)
            {
                setVisible(false);
                dispose();
            }
            else if(e.getSource()==m_ok)
            {
                final int horizontalNodes;
                final int verticalNodes;
                int imageHeight;
                int imageWidth;
                
                
                horizontalNodes=Integer.parseInt(m_horizontalNodeCount.getText());
                verticalNodes=Integer.parseInt(m_verticalNodeCount.getText());
                
                // Horizontal is checked before vertical, and each failure returns at once, so only
                // one error message shows per OK press.
                if(horizontalNodes<=0)
                {
                    SwingUtilities.invokeLater
                    (
                        new Runnable()
                        {
                            public void run()
                            {
                                JOptionPane.showMessageDialog(CreateNodeGridDialog.this, Messages.MSG_COMPONENT_INVALID_NUMBER_OF_HORIZONTAL_NODES);
                            }
                        }
                    );
                    
                    return;
                }
                
                if(verticalNodes<=0)
                {
                    SwingUtilities.invokeLater
                    (
                        new Runnable()
                        {
                            public void run()
                            {
                                JOptionPane.showMessageDialog(CreateNodeGridDialog.this, Messages.MSG_COMPONENT_INVALID_NUMBER_OF_VERTICAL_NODES_2);
                            }
                        }
                    );
                    
                    return;
                }
                
                // Same defaults and device override as in the list dialog.
                imageHeight = 150;
                imageWidth = 150;
                
                if (m_graph.getDevice() != null && m_graph.getDevice().getDeviceType() != null) {
                    Dimension screenSize = DeviceImageUtils.getLcdImageSize(m_graph.getDevice());
                    imageHeight = screenSize.height;
                    imageWidth = screenSize.width;
                }
                
                // The keys are passed in the order up, down, right, left, which differs from the
                // order the fields are declared; keep this order in step with the createGridNodes
                // parameters.
                createGridNodes(horizontalNodes, verticalNodes, imageHeight, imageWidth, String.valueOf(m_upKey.getSelectedItem()), String.valueOf(m_downKey.getSelectedItem()),String.valueOf(m_rightKey.getSelectedItem()), String.valueOf(m_leftKey.getSelectedItem()), m_isMenu.isSelected());
                setVisible(false);
                dispose();
            }
        }
        
        public void mouseClicked(MouseEvent e){}

        public void mouseEntered(MouseEvent e){}

        public void mouseExited(MouseEvent e){}

        public void mousePressed(MouseEvent e){}

        public void mouseReleased(MouseEvent e){}

    }

    /**
     * Directory chooser that saves the media of every selected node. Showing it is done through
     * setVisible(true); setVisible(false) does nothing.
     */
    private class SaveNodeImageDialog extends JFileChooser
    {
        private final MainFrame p_mainFrame;
        private SaveNodeImageDialog(MainFrame p_mainFrame)
        {
            this.p_mainFrame=p_mainFrame;
            
            setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            setMultiSelectionEnabled(false);
            setAcceptAllFileFilterUsed(true);
        }

        /**
         * Showing this chooser opens a save dialog that blocks until it is closed. Only an
         * approved choice does any work, and a cancelled chooser leaves without a message.
         */
        @Override
        public void setVisible(boolean p_bVisible)
        {
            try    {
                    if (p_bVisible && showSaveDialog(p_mainFrame) == JFileChooser.APPROVE_OPTION) {
                        final File directoryToSave;

                        directoryToSave = this.getSelectedFile();

                        // The error message appears only when the approved choice is not an
                        // existing directory.
                        if (directoryToSave != null && directoryToSave.isDirectory()) {
                            final JGoSelection selection;
                            JGoListPosition listPos;
                            JGoObject o;

                            selection = m_viewPane.getSelection();
                            listPos = selection.getFirstObjectPos();
                            // Walks the view's selection through JGo list positions;
                            // getNextObjectPos returns null after the last object, which ends the
                            // loop.
                            while (listPos != null) {
                                o = selection.getObjectAtPos(listPos);

                                // Only Node objects carry graph node media. Links and other
                                // selected JGo objects are skipped.
                                if (o instanceof Node) {
                                    saveNodeMedia(directoryToSave.getAbsolutePath(), ((Node) o).getGraphNode(), p_mainFrame);
                            }

                            listPos = selection.getNextObjectPos(listPos);
                        }
                    } else {
                        JOptionPane.showMessageDialog(p_mainFrame, Messages.MSG_COMPONENT_INVALID_FOLDER_SELECTED, "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            } catch (Exception e) {
                Log.error("Unable to export current node image: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Dialog that edits a graph object (a link or a node), with its media frames,
     * touchscreen regions and buttons.
     * Edits either a link or a node, never both. Each public constructor passes null for the half
     * it does not use.
     */
    private class GraphObjectDialog extends DialogBase implements ActionListener,MouseListener, IPhoneMouseEvent
    {
        /**
         * The link or node this dialog edits. Frame deletions on OK run in its transaction.
         */
        private DataObject m_dataObject;
        private JTextField m_textField;
        private JComboBox m_keyEntry;
        private JButton m_goToSource;
        private JButton m_goToDestination;
        private JButton m_deleteObject;
        private JButton m_deleteFrame;
        private JButton m_splitFrames;
        private JButton m_ok;
        private JButton m_cancel;
        private JCheckBox m_isFlipClosed;
        private GraphLink m_link;
        private JGoLabeledLink m_jgoLink;
        private GraphNode m_graphNode;
        private Node m_node;
        private List<GraphMediaFrame> m_frames;
        /**
         * Frames marked for deletion. They are a subset of m_frames and are only removed from
         * storage on OK.
         */
        private List<GraphMediaFrame> m_deletedFrames;
        private JLabel m_touchLinkLabel;
        private PhoneSnapshot m_touchLinkImage;
        private JPanel m_touchLinksPanel;
        private JLabel m_dragLabel;
        private BufferedImage m_image;
        /**
         * An index into m_frames that also counts deleted frames.
         */
        private int m_currentFrame;
        private JLabel m_tagLabel;
        private JLabel m_objectLabel;
        private JLabel m_mediaLabel;
        private JLabel m_animationLabel;
        private JLabel m_frameLabel;
        private JLabel m_checksumLabel1;
        private JTextField m_checksumLabel2;

        /**
         * Node form: the link and its JGo link are null.
         */
        public GraphObjectDialog(GraphNode graphNode, Node node, Point p)
        {
            this(null, null, graphNode, node, p);
        }

        /**
         * Link form: the graph node and its view node are null.
         */
        public GraphObjectDialog(GraphLink link, JGoLabeledLink jgoLink, Point p)
        {
            this(link, jgoLink, null, null, p);
        }

        private GraphObjectDialog(GraphLink link, JGoLabeledLink jgoLink, GraphNode graphNode, Node node, Point p)
		{
			// Builds and shows the editor. When link is non-null it is edited and graphNode is
			// only used for the node-only parts; with both null a RuntimeException is thrown. The
			// dialog is non-modal and opens with its right edge at p.x.
			super(m_parent.getMainFrame(),"Editor",false);

			m_link = link;
			m_jgoLink = jgoLink;
			m_graphNode = graphNode;
			m_node = node;
			// Frames removed in the dialog are collected here, apart from m_frames.
			m_deletedFrames = new ArrayList<GraphMediaFrame>();

			JSplitPane mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			JSplitPane topSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			topSplit.setDividerSize(0);

			JPanel leftPanel = new JPanel();
			leftPanel.setLayout(new VerticalFlowLayout());
			topSplit.setLeftComponent(leftPanel);

			GraphMedia media = null;

			if (link!=null)
			{
				m_dataObject = link;
				media = PhoneScoutUtils.getMedia(m_link);
				// Copied into an ArrayList because the list from Arrays.asList is fixed-size and
				// would throw on remove.
				m_frames = new ArrayList<GraphMediaFrame>(Arrays.asList(PhoneScoutUtils.getOrderedFrames(media)));

				if (PhoneScoutUtils.isTouchScreenLink(link.getKeyVirtualID()))
				{
					JPanel rightPanel = new JPanel();
					rightPanel.setLayout(new VerticalFlowLayout());
					topSplit.setRightComponent(rightPanel);
					
					m_touchLinkLabel = new JLabel(Messages.MSG_COMPONENT_TOUCHSCREEN_LINK_REGION);
					
					if (PhoneScoutUtils.isTouchScreenDragLink(link.getKeyVirtualID()))
					{
						m_dragLabel = new JLabel(Messages.MSG_COMPONENT_DRAG+PhoneScoutUtils.getTouchScreenDragDirection(link.getKeyVirtualID())); 
					}
					else
					{
						m_dragLabel = new JLabel(Messages.MSG_COMPONENT_DRAG_NONE); 
					}

					Device device = m_graph.getDevice();
					DeviceIF deviceIF = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(device);

					Rectangle rect = PhoneScoutUtils.getTouchScreenRegion(link.getKeyVirtualID());
					GraphMediaFrame[] frames = PhoneScoutUtils.getOrderedFrames(PhoneScoutUtils.getMedia(link.getSourceGraphNode()));
					// The region is drawn over the last ordered frame of the source node, so that
					// node's media must have at least one frame or this index is -1.
					BufferedImage image = ImageCache.loadImage(frames[frames.length-1].getFilePath(), m_dataObject.getDataAccess()).getBufferedImage();

					Graphics g = image.getGraphics();

					// A self-loop (destination equals source) is marked magenta, a link to another
					// node green.
					if (link.getDestinationGraphNode()==link.getSourceGraphNode())
						g.setColor(Color.MAGENTA);
					else
						g.setColor(Color.GREEN);

					// Regions under 10 px in a dimension are widened to 10 px around the same
					// centre and marked with an 11 px dot. Example: x=20, width=4 gives x=17,
					// width=10, centre still 22.
					if (rect.height<10 || rect.width < 10)
					{

						if (rect.width<10)
						{
							rect.x -= (5-rect.width/2);
							rect.width=10;
						}

						if (rect.height<10)
						{
							rect.y -= (5-rect.height/2);
							rect.height=10;
						}

						g.fillOval(rect.x+(rect.width/2)-5,rect.y+(rect.height/2)-5,11,11);
					}
					else
					{
						g.drawRect(rect.x,rect.y,rect.width,rect.height);
					}

					// Pixels are copied row-major as [y][x]; getRGB takes (x, y), hence (j, i).
					int[][] imageData = new int[image.getHeight()][image.getWidth()];

					for (int i=0;i<image.getHeight();i++)
					{
						for (int j=0;j<image.getWidth();j++)
						{
							imageData[i][j] = image.getRGB(j,i);
						}
					}

					m_touchLinkImage = new PhoneSnapshot(deviceIF,imageData,image.getWidth(),image.getHeight(),true,rect,this);

					rightPanel.add(m_touchLinkLabel);
					rightPanel.add(m_dragLabel);
					JPanel imagePanel = new JPanel();
					imagePanel.setLayout(new XYLayout());
					imagePanel.add(m_touchLinkImage,new XYConstraints(0,0,m_touchLinkImage.getImageWidth(),m_touchLinkImage.getImageHeight()));
					m_touchLinkImage.setVisible(true);
					m_touchLinkImage.setAlignmentX(JPanel.CENTER_ALIGNMENT);

					rightPanel.add(imagePanel);
				}
			}
			else if (graphNode != null)
			{
				m_dataObject = graphNode;
				media = PhoneScoutUtils.getMedia(m_graphNode);
				m_frames = new ArrayList<GraphMediaFrame>(Arrays.asList(PhoneScoutUtils.getOrderedFrames(media)));

				if (media != null)
				{
					m_isFlipClosed = new JCheckBox();
					m_isFlipClosed.setText(Messages.MSG_COMPONENT_FILP_CLOSED);
					// The box is ticked only when the media's LCD index is 2.
					m_isFlipClosed.setSelected(media.getLcdIndex()==2);	
					leftPanel.add(m_isFlipClosed);
				}
			}
			else
				throw new RuntimeException(Messages.MSG_COMPONENT_INVALID_INPUTS_TO_GRAPHOBJECTEDITOR_BOTH_DATA_OBJECTS_ARE_NULL);

			if (graphNode != null && graphNode.getFunctionalGraphTag()!=null)
			{
				m_tagLabel = new JLabel(Messages.MSG_COMPONENT_TAG+graphNode.getFunctionalGraphTag().getTagID());
				leftPanel.add(m_tagLabel);
			}

			if (m_frames.size()>0)
			{
				// The dialog starts on the last ordered frame, the same one the touch regions are
				// drawn on.
				m_currentFrame = m_frames.size()-1;

				m_mediaLabel = new JLabel(Messages.MSG_COMPONENT_MEDIA+media.getID());
				m_animationLabel = new JLabel(Messages.MSG_COMPONENT_ANIMATION+m_frames.get(m_currentFrame).getGraphMediaAnimationID()); 
				m_frameLabel = new JLabel(Messages.MSG_COMPONENT_FRAME+m_frames.get(m_currentFrame).getID());
				// Set once here; the label shows the frame index picked above.
				m_checksumLabel1 = new JLabel("checksum (frame "+m_currentFrame+"):");
				m_checksumLabel2 = new JTextField(""+m_frames.get(m_currentFrame).getChecksum());
				m_checksumLabel2.setEditable(false);
				m_checksumLabel2.setBorder(null);

				leftPanel.add(m_checksumLabel1);
				leftPanel.add(m_checksumLabel2);

				m_image = ImageCache.loadImage(m_frames.get(m_currentFrame).getFilePath(), m_dataObject.getDataAccess()).getBufferedImage();
				JPanel imagePanel =	new JPanel()
				{
					@Override
					public void paint(Graphics g)
					{
						g.drawImage(m_image,0,0,m_image.getWidth(),m_image.getHeight(),null);
					}
				};
				imagePanel.setPreferredSize(new Dimension(m_image.getWidth(),m_image.getHeight()));
				imagePanel.addMouseListener(this);
				imagePanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
				leftPanel.add(imagePanel);

				leftPanel.add(m_frameLabel);
				leftPanel.add(m_animationLabel);
				leftPanel.add(m_mediaLabel);				
			}

			if (m_graphNode != null)
			{
				m_graph.getDevice();
				boolean hasTSLinks=false;

				// Only checks whether any outgoing touchscreen link exists; the loop below draws
				// all of them.
				for (GraphLink testLink:PhoneScoutUtils.getSourceGraphLinks(m_graphNode))
				{
					if (PhoneScoutUtils.isTouchScreenLink(testLink.getKeyVirtualID()))
					{
						hasTSLinks=true;
						break;
					}
				}

				if (hasTSLinks)
				{
					JPanel rightPanel = new JPanel();
					rightPanel.setLayout(new VerticalFlowLayout());
					topSplit.setRightComponent(rightPanel);

					m_touchLinkLabel = new JLabel(Messages.MSG_COMPONENT_TOUCHSCREEN_LINK_REGION_2); 
					JLabel spacer = new JLabel(" ");
					m_dragLabel = new JLabel(Messages.MSG_COMPONENT_CLICK_ON_A_REGION_TO_FOLLOW_THE_LINK); 

					// Uses the node's last frame, so reaching here needs m_frames to be non-empty.
					BufferedImage image = ImageCache.loadImage(m_frames.get(m_frames.size()-1).getFilePath(), m_dataObject.getDataAccess()).getBufferedImage();

					Graphics g = image.getGraphics();

					for (GraphLink testLink:PhoneScoutUtils.getSourceGraphLinks(m_graphNode))
					{
						if (PhoneScoutUtils.isTouchScreenLink(testLink.getKeyVirtualID()))
						{
							// Same colour rule as for a single link: magenta when the link returns
							// to this node.
							if (testLink.getDestinationGraphNode() == m_graphNode)
							{
								g.setColor(Color.MAGENTA);
							}
							else
							{
								g.setColor(Color.GREEN);
							}
							
							// Small regions get the same 10 px widening and 11 px dot as in the
							// single-link view.
							Rectangle rect = PhoneScoutUtils.getTouchScreenRegion(testLink.getKeyVirtualID());

							if (rect.height<10 || rect.width < 10)
							{
								if (rect.width<10)
								{
									rect.x -= (5-rect.width/2);
									rect.width=10;
								}

								if (rect.height<10)
								{
									rect.y -= (5-rect.height/2);
									rect.height=10;
								}

								g.fillOval(rect.x+(rect.width/2)-5,rect.y+(rect.height/2)-5,11,11);
							}
							else
							{
								g.drawRect(rect.x,rect.y,rect.width,rect.height);
							}
						}
					}
					
					rightPanel.add(m_touchLinkLabel);
					rightPanel.add(spacer);
					rightPanel.add(m_dragLabel);


					// Clicks on this panel reach the dialog's MouseListener, which follows the
					// clicked region's link.
					m_touchLinksPanel = new JPanel()
					{
						@Override
						public void paint(Graphics g)
						{
							g.drawImage(image,0,0,image.getWidth(),image.getHeight(),null);
						}
					};
					m_touchLinksPanel.addMouseListener(this);
					m_touchLinksPanel.setPreferredSize(new Dimension(image.getWidth(),image.getHeight()));
					m_touchLinksPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
					
					rightPanel.add(m_touchLinksPanel);
				}
			}

			m_objectLabel = new JLabel(Messages.MSG_COMPONENT_OBJECT+m_dataObject.getObjectID());
			leftPanel.add(m_objectLabel);

			if (m_graphNode!=null)
			{
				m_textField = new IntegerTextField();

				// The loop count is shown only when the current frame has an animation; otherwise
				// the field stays empty.
				if (m_frames.size()>0 && m_frames.get(m_currentFrame).getGraphMediaAnimation() != null)
				{
					m_textField.setText(""+m_frames.get(m_currentFrame).getGraphMediaAnimation().getLoopCount());
				}
				else
				{
					m_textField.setText("");
				}

				leftPanel.add(m_textField);
			}

			// Delete needs at least one frame and split at least two.
			if (m_frames.size()>0)
			{
				m_deleteFrame = new JButton(Messages.MSG_COMPONENT_DELETE_FRAME); 
				m_deleteFrame.addActionListener(this);
				m_deleteFrame.setHorizontalAlignment(JButton.CENTER);
				leftPanel.add(m_deleteFrame);
			}

			if (m_frames.size()>1)
			{
				m_splitFrames = new JButton(Messages.MSG_COMPONENT_SPLIT_FRAMES); 
				m_splitFrames.addActionListener(this);
				m_splitFrames.setHorizontalAlignment(JButton.CENTER);
				leftPanel.add(m_splitFrames);
			}

			if (m_link!=null)
			{
				m_goToSource = new JButton(Messages.MSG_COMPONENT_GO_TO_SOURCE); 
				m_goToDestination = new JButton(Messages.MSG_COMPONENT_GO_TO_DESTINATION); 
				m_goToSource.addActionListener(this);
				m_goToDestination.addActionListener(this);
				// Offers the outer viewer's virtual key list, with the link's current key
				// preselected.
				m_keyEntry =new JComboBox(virtualKeys);
				AutoCompletion.enable(m_keyEntry);
				m_keyEntry.setSelectedItem(m_link.getKeyVirtualID());
				leftPanel.add(m_goToSource);
				leftPanel.add(m_goToDestination);
				leftPanel.add(m_keyEntry);
			}

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new BorderLayout());
			m_deleteObject = new JButton(Messages.MSG_COMPONENT_DELETE_OBJECT); 
			m_deleteObject.addActionListener(this);
			buttonPanel.add(m_deleteObject,BorderLayout.WEST);
			m_ok = new JButton(Messages.MSG_COMPONENT_OK_15); 
			m_ok.addActionListener(this);
			m_cancel = new JButton(Messages.MSG_COMPONENT_CANCEL_45); 
			m_cancel.addActionListener(this);
			buttonPanel.add(m_ok,BorderLayout.EAST);
			buttonPanel.add(m_cancel,BorderLayout.CENTER);
			buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

			mainSplit.setTopComponent(topSplit);
			mainSplit.setBottomComponent(buttonPanel);

			add(mainSplit);

			// pack() must run before the width is read below, or getWidth() would not give the
			// laid-out size.
			doLayout();
			validate();
			pack();

			// Moves p left by the dialog width, so the caller's Point is changed too.
			p.x-=getWidth();

			setLocation(p);
			setVisible(true);
			
			// For a link Enter confirms and focus goes to the key box. For a node Enter cancels.
			if (m_link!=null)
			{
				getRootPane().setDefaultButton(m_ok);
				m_keyEntry.requestFocus();
			}
			else
			{
				getRootPane().setDefaultButton(m_cancel);
			}
		}

		/**
		 * One handler serves every button, branching on the event source.
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if(e.getSource() == m_goToSource)
			{
				if(m_link != null)
				{
					GraphNode graphNode = m_link.getSourceGraphNode();
					Node node = m_nodeMap.get(graphNode);
					
					// The location is read before dispose so the next dialog opens just to the
					// right of this one.
					Point p = this.getLocation();
					p.x += this.getWidth();
					
					if(graphNode != null && node != null)
					{
						// The old dialog is disposed before its replacement is stored in
						// m_objectEditor, so at most one editor stays referenced.
						this.dispose();
						
						m_viewPane.selectObject(node);
						m_viewPane.scrollRectToVisible(node.getBoundingRect());
			
						m_objectEditor = new GraphObjectDialog(graphNode, node, p);	
					}
				}
			}
			else if(e.getSource() == m_goToDestination)
			{
				if(m_link != null)
				{
					GraphNode graphNode = m_link.getDestinationGraphNode();
					Node node = m_nodeMap.get(graphNode);
					
					Point p = this.getLocation();
					p.x += this.getWidth();
					
					if(graphNode != null && node != null)
					{
						this.dispose();
						
						m_viewPane.selectObject(node);
						m_viewPane.scrollRectToVisible(node.getBoundingRect());
						
						m_objectEditor = new GraphObjectDialog(graphNode, node, p);
					}
				}
			}
			else if(e.getSource() == m_deleteObject)
			{
				String objectName = (m_link != null) ? "link" : "node";
				
				int option = JOptionPane.showConfirmDialog(this, Messages.MSG_COMPONENT_ARE_YOU_SURE_YOU_WANT_TO_DELETE_THIS + objectName + "?", "Graph Object Deletion",JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
				// Answering No leaves the object untouched.
				if(option == JOptionPane.NO_OPTION) return;
				
				if(m_link != null)
				{
					try
					{
						m_link.getDataAccess().beginTransaction("delete graph link");
						
						ListModel model = m_alertsList.getModel();
						// A set keeps each alert only once before removeAlerts takes them out of
						// the list.
						Collection<GraphAlert> toRemove = new HashSet<GraphAlert>();
						for(int i = 0; i < model.getSize(); i++)
						{
							if(model.getElementAt(i) instanceof GraphAlert)
							{
								GraphAlert alert = (GraphAlert) model.getElementAt(i);
								// Alerts are matched by the object's simple class name and ID.
								// They are deleted in the same transaction as the object, so a
								// rollback also undoes them.
								if(alert.getDataObjectType().equals(m_link.getClass().getSimpleName()) &&
								   alert.getDataObjectID() == m_link.getID())
								{
									toRemove.add(alert);
									alert.delete();
								}
							}
						}
						removeAlerts(toRemove);
						
						m_link.delete();
						m_link.getDataAccess().commit();
					}
					catch(Exception ex)
					{
						Log.error(ex);
						m_link.getDataAccess().rollback();
					}
					
					// If the link selection dialog is currently visible, remove this link from its list
					if(m_linkSelector != null &&
					   m_linkSelector.isVisible())
					{
						m_linkSelector.removeLink(m_link);
					}
					
					this.dispose();
					m_objectEditor = null;
				}
				else if(m_graphNode != null)
				{
					try
					{
						m_graphNode.getDataAccess().beginTransaction(Messages.MSG_COMPONENT_DELETE_GRAPH_NODE);
						
						ListModel model = m_alertsList.getModel();
						Collection<GraphAlert> toRemove = new HashSet<GraphAlert>();
						for(int i = 0; i < model.getSize(); i++)
						{
							if(model.getElementAt(i) instanceof GraphAlert)
							{
								GraphAlert alert = (GraphAlert) model.getElementAt(i);
								if(alert.getDataObjectType().equals(m_graphNode.getClass().getSimpleName()) &&
								   alert.getDataObjectID() == m_graphNode.getID())
								{
									toRemove.add(alert);
									alert.delete();
								}
							}
						}
						removeAlerts(toRemove);
						
						m_graphNode.delete();
						m_graphNode.getDataAccess().commit();
					}
					catch(Exception ex)
					{
						Log.error(ex);
						m_graphNode.getDataAccess().rollback();
					}
					
					this.dispose();
					m_objectEditor = null;
				}
			}
			else if(e.getSource() == m_cancel)
			{
				this.dispose();
				m_objectEditor = null;
			}
			else if(e.getSource() == m_deleteFrame)
			{	
				// A node must keep at least one frame that is not deleted. With 3 frames and 2
				// already marked, the delete is refused. A link's last frame can still be deleted.
				if(m_frames.size() - m_deletedFrames.size() <= 1 && m_graphNode != null)
				{
					SwingUtilities.invokeLater(
						new Runnable()
						{
							@Override
							public void run()
							{
								JOptionPane.showMessageDialog(GraphObjectDialog.this,"Cannot delete the last remaining frame for a node");
							}
						});
					return;
				}
				
				// Deletion is only recorded here. The frame stays in m_frames until OK is pressed,
				// and Cancel discards the marks.
				m_deletedFrames.add(m_frames.get(m_currentFrame));
				showPreviousFrame();
				
				// This compares an index with a count of remaining frames. With 4 frames and frame
				// 0 deleted, the previous step wraps to index 3. Since 3 equals 4-1, the view
				// moves forward to index 1 instead.
				if(m_currentFrame == m_frames.size() - m_deletedFrames.size())
				{
					showNextFrame();
				}
			}
			else if(e.getSource() == m_splitFrames)
			{
				// Create a new node for all frames occurring after this one
				if(m_currentFrame < m_frames.size() - 1)
				{
					// The frames after the current one move to a new node. The dialog closes only
					// when at least one frame follows the current one.
					splitFramesIntoNewNode(m_graphNode, m_currentFrame + 1);
					
					// Get rid of this dialog box
					this.dispose();
					m_objectEditor = null;
				}
			}
			else if(e.getSource() == m_ok)
			{
				// Commit changes to link
				if(m_link != null)
				{
					try
					{
						m_link.getDataAccess().beginTransaction("modify graph link");
						
						// A changed key is stored exactly as chosen and the touch selection is
						// ignored. Only an unchanged touch key is rebuilt from the selected
						// rectangle.
						if(!m_keyEntry.getSelectedItem().equals(m_link.getKeyVirtualID()))
						{
							m_link.setKeyVirtualID(String.valueOf(m_keyEntry.getSelectedItem()));
						}
						else if(PhoneScoutUtils.isTouchScreenLink(m_link.getKeyVirtualID()))
						{
							Rectangle rect = m_touchLinkImage.getSelection();

							if(PhoneScoutUtils.isTouchScreenDragLink(m_link.getKeyVirtualID()))
							{
								// Same corner format as a touch key, with the existing drag
								// direction appended as a fifth field.
								m_link.setKeyVirtualID("Drag:" + rect.x + "," + rect.y + "," + (rect.x + rect.width) + "," + (rect.y + rect.height) + "," + PhoneScoutUtils.getTouchScreenDragDirection(m_link.getKeyVirtualID()));
							}
							else
							{
								// The key stores corners, not a size. A rectangle at x=10, y=20
								// that is 30 wide and 40 high gives "Touch:10,20,40,60".
								m_link.setKeyVirtualID("Touch:" + rect.x + "," + rect.y + "," + (rect.x + rect.width) + "," + (rect.y + rect.height));
							}
						}
						
						((JGoLinkLabel)m_jgoLink.getToLabel()).setText("" + m_link.getKeyVirtualID());
						
						m_link.getDataAccess().commit();
					}
					catch(Exception ex)
					{
						Log.error(ex);
						m_link.getDataAccess().rollback();
					}
				}
				
				// Commit changes to node
				if(m_graphNode != null)
				{
					try
					{
						m_graphNode.getDataAccess().beginTransaction("modify graph node");
					
						// Guards the index before reading the animation. Text that is not a number
						// makes parseInt throw, which rolls the node transaction back.
						if(m_frames.size() >= m_currentFrame + 1 && m_frames.get(m_currentFrame).getGraphMediaAnimation() != null)
						{
							m_frames.get(m_currentFrame).getGraphMediaAnimation().setLoopCount(Integer.parseInt(m_textField.getText()));
						}
						
						m_graphNode.getDataAccess().commit();
					}
					catch(Exception ex)
					{
						Log.error(ex);
						m_graphNode.getDataAccess().rollback();
					}
					
					// Reload the image of this node
					if(m_nodeMap.get(m_graphNode) != null)
					{
						// The node's image is reloaded after the commit so the view shows the
						// saved frames.
						m_nodeMap.get(m_graphNode).loadImage();
					}
					
			        GraphMedia media = PhoneScoutUtils.getMedia(m_graphNode);
			        if(media != null && m_isFlipClosed != null)
			        {
			        	// This runs in its own transaction outside the try block, after the node
			        	// commit. Checked stores 2 and unchecked stores 1.
			        	m_graphNode.getDataAccess().beginTransaction("modify graph media");
			        	media.setLcdIndex(m_isFlipClosed.isSelected() ? 2 : 1);
			        	m_graphNode.getDataAccess().commit();
			        }
				}						
				
				// Pending frame deletions are applied for both links and nodes, through whichever
				// object the dialog edits.
				try
				{
					// Delete the frames marked for deletion and renumber the frames following them
					m_dataObject.getDataAccess().beginTransaction("delete frames");
					for(int i = 0; i < m_frames.size(); i++)
					{
						GraphMediaFrame frame = m_frames.get(i);
						
						if(m_deletedFrames.contains(frame))
						{
							GraphMediaAnimation animation = frame.getGraphMediaAnimation();
							
							// Frames after a deleted one in the same animation move down by one,
							// as long as their order keeps rising. For example, orders 0,1,2,3
							// with order 1 deleted become 0,1,2. lastIndex holds each frame's
							// order before it is decremented.
							int lastIndex = frame.getFrameOrder();
							int offset = 1;
							while(i+offset < m_frames.size() &&
							      m_frames.get(i+offset).getGraphMediaAnimation() == animation &&
							      m_frames.get(i+offset).getFrameOrder() > lastIndex)
							{
								lastIndex = m_frames.get(i+offset).getFrameOrder();
								m_frames.get(i+offset).setFrameOrder(lastIndex - 1);
								offset++;
							}
							deleteFrameImage(m_graphNode, m_link, frame);
							frame.delete();
						}
					}
					m_dataObject.getDataAccess().commit();
				}
				catch(Exception ex)
				{
					Log.error(ex);
					m_dataObject.getDataAccess().rollback();
				}
				
				this.dispose();
				m_objectEditor = null;
			}
		}

		public void showNextFrame()
		{
			// Show the next non-deleted frame
			m_currentFrame++;
			if(m_currentFrame >= m_frames.size()) m_currentFrame = 0;
			
			// The size check stops the loop from cycling forever once every frame is marked
			// deleted.
			while(m_deletedFrames.size() != m_frames.size() && m_deletedFrames.contains(m_frames.get(m_currentFrame)))
			{
				m_currentFrame++;
				if(m_currentFrame >= m_frames.size()) m_currentFrame = 0;
			}
			
			displayImage();
		}

		public void showPreviousFrame()
		{
			// Show the previous non-deleted frame
			m_currentFrame--;
			if(m_currentFrame < 0) m_currentFrame = m_frames.size() - 1;
			
			while(m_deletedFrames.size() < m_frames.size() && m_deletedFrames.contains(m_frames.get(m_currentFrame)))
			{
				m_currentFrame--;
				if(m_currentFrame < 0) m_currentFrame = m_frames.size() - 1;
			}
			
			displayImage();
		}

		public void displayImage()
		{
			// Calculate the frame number without counting deleted frames
			int frameNumber = m_currentFrame;
			// This is the frame's position among frames that are not deleted. At index 3 with one
			// earlier frame deleted, it shows frame 2.
			for(int i = 0; i < m_currentFrame; i++)
			{
				if(m_deletedFrames.contains(m_frames.get(i)))
				{
					frameNumber--;
				}
			}
			
			m_image = ImageCache.loadImage(m_frames.get(m_currentFrame).getFilePath(), m_dataObject.getDataAccess()).getBufferedImage();
			m_animationLabel.setText("animation: " + m_frames.get(m_currentFrame).getGraphMediaAnimationID());
			m_frameLabel.setText("frame: " + m_frames.get(m_currentFrame).getID());
			m_checksumLabel1.setText("checksum (frame " + frameNumber + "):");
			m_checksumLabel2.setText(m_frames.get(m_currentFrame).getChecksum());
			
			if(m_graphNode != null)
			{
				if(m_frames.get(m_currentFrame).getGraphMediaAnimation() != null)
				{
					m_textField.setText("" + m_frames.get(m_currentFrame).getGraphMediaAnimation().getLoopCount());
				}
				else
				{
					m_textField.setText("");
				}
			}
			
			if(m_splitFrames != null)
			{
				// Only enable the split frames button if there are remaining frames
				if(m_currentFrame == m_frames.size() - 1)
				{
					m_splitFrames.setEnabled(false);
				}
				else
				{
					m_splitFrames.setEnabled(true);
				}
			}
			
			repaint();
		}

		/**
		 * Handles clicks on the touch links panel (popup menu or following a link) and
		 * frame navigation clicks elsewhere.
		 * 
		 * @param e	Contains mouse information (such as source and which button is pressed)
		 */
		@Override
		public void mouseClicked(MouseEvent e)
		{
			if(e.getSource() == m_touchLinksPanel)
			{
				Point p = e.getPoint();
				
				for(final GraphLink link : PhoneScoutUtils.getSourceGraphLinks(m_graphNode))
				{
					Rectangle bounds = PhoneScoutUtils.getTouchScreenRegion(link.getKeyVirtualID());
					// Touch regions smaller than 10 pixels grow to 10 and stay roughly centred.
					// For a width of 4, x moves left by 3, so the region covers x-3 to x+7.
					if(bounds.width < 10)
					{
						bounds.x -= 5 - (bounds.width / 2);
						bounds.width = 10;
					}
					if(bounds.height < 10)
					{
						bounds.y -= 5 - (bounds.height / 2);
						bounds.height = 10;
					}
					// An outcode of 0 means the click point lies inside the region.
					if(bounds.outcode(p) == 0)
					{
						// Bring up the popup menu if the user hit the right mouse button
						if(e.getButton() == MouseEvent.BUTTON3)
						{
							JPopupMenu menu = new JPopupMenu();
							JMenuItem deleteLink = new JMenuItem(Messages.MSG_COMPONENT_DELETE_LINK);
							
							deleteLink.addActionListener(
								new ActionListener()
								{
									@Override
									public void actionPerformed(ActionEvent e)
									{
										try
										{
											link.getDataAccess().beginTransaction("delete link");
											link.delete();
											link.getDataAccess().commit();
										}
										catch(Exception ex)
										{
											ex.printStackTrace();
											link.getDataAccess().rollback();
										}
										
										Point p = GraphObjectDialog.this.getLocation();
										p.x += GraphObjectDialog.this.getWidth();
										
										GraphObjectDialog.this.dispose();
										m_objectEditor = new GraphObjectDialog(m_graphNode, m_node, p);
									}
								});

							JMenuItem followLink = new JMenuItem(Messages.MSG_COMPONENT_EDIT_LINK_2);
							
							followLink.addActionListener(
								new ActionListener()
								{
									@Override
									public void actionPerformed(ActionEvent e)
									{
										// Find the link JGo object for the link that we want to edit
										JGoLabeledLink foundLink = null;
										// The view link is found by walking the source node's port
										// and mapping each link back through m_linkMap. The match
										// is by identity.
										Node n = m_nodeMap.get(link.getSourceGraphNode());
										for(JGoListPosition listPos = n.getPort().getFirstLinkPos(); listPos != null; listPos = n.getPort().getNextLinkPos(listPos))
										{
											JGoLink jgoLink = n.getPort().getLinkAtPos(listPos);
											if(m_linkMap.get(jgoLink) == link)
											{
												foundLink = (JGoLabeledLink) jgoLink;
												break;
											}
										}
										
										Point p = GraphObjectDialog.this.getLocation();
										p.x += GraphObjectDialog.this.getWidth();
										if(link != null && foundLink != null)
										{
											GraphObjectDialog.this.dispose();
											m_objectEditor = new GraphObjectDialog(link, foundLink, p);
										}
									}
								});
							
							menu.add(deleteLink);
							menu.addSeparator();
							menu.add(followLink);
	
							menu.show(m_touchLinksPanel, p.x, p.y);
						}
						// Follow the link that the position was over
						else if(link.getDestinationGraphNode() != m_graphNode)
						{
							GraphNode graphNode = link.getDestinationGraphNode();
							Node node = m_nodeMap.get(graphNode);
							
							p = this.getLocation();
							p.x += this.getWidth();
							
							if(graphNode != null && node != null)
							{
								GraphObjectDialog.this.dispose();
								
								m_viewPane.selectObject(node);
								m_viewPane.scrollRectToVisible(node.getBoundingRect());
								
								m_objectEditor = new GraphObjectDialog(graphNode, node, p);
							}
						}
						
						// Only the first link whose region contains the point is handled, so where
						// regions overlap the earlier link in the list wins.
						return;
					}
				}
					
			}
			else if(e.getButton() == MouseEvent.BUTTON1)
			{
				showNextFrame();
			}
			else if(e.getButton() == MouseEvent.BUTTON2 || e.getButton() == MouseEvent.BUTTON3)
			{
				showPreviousFrame();
			}
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
			// not implemented
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			// not implemented
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			// not implemented
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			// not implemented
		}

		public void eventHoverColor(int rgb)
		{
			// not implemented
		}

		public void eventSetColor(int rgb)
		{
			// not implemented
		}

		public void eventSetVisibleRegion(Rectangle visibleRegion)
		{
			// Update the link
			String oldLink = String.valueOf(m_keyEntry.getSelectedItem());
			// Only keys with a single colon are rewritten. The first four fields become the
			// region's corners and any later fields, such as a drag direction, are kept. For
			// example, "Touch:1,2,3,4" with a region at x=5, y=6, 10 wide and 20 high becomes
			// "Touch:5,6,15,26".
			String[] split1 = oldLink.split(":");
			if(split1.length == 2)
			{
				String[] split2 = split1[1].split(",");
				if(split2.length >= 4)
				{
					split2[0] = "" + visibleRegion.x;
					split2[1] = "" + visibleRegion.y;
					split2[2] = "" + (visibleRegion.x + visibleRegion.width);
					split2[3] = "" + (visibleRegion.y + visibleRegion.height);
					
					m_keyEntry.setSelectedItem(split1[0] + ":" + StringUtils.join(split2, ","));
				}
			}
		}
    }

private class MergeDialog extends DialogBase implements ActionListener, MouseListener {
		
		private JButton m_ok, m_cancel;
		
		private GraphNode m_nodeToMerge;
		private IntegerTextField m_nodeEntry;
		
		public MergeDialog(GraphNode node, Point p) {
			super(
					m_parent.getMainFrame(),
					"Node Merge Editor",
					false
				);
			
			m_nodeToMerge = node;
			m_nodeEntry = new IntegerTextField(0);
			m_nodeEntry.setColumns(6);
			
			JPanel entryPanel = new JPanel();
			entryPanel.add(new JLabel("Merge node " + node.getID() + " to: "));
			entryPanel.add(m_nodeEntry);
			entryPanel.setBorder(BorderFactory.createTitledBorder("Node"));
			
			m_ok = new JButton(Messages.MSG_COMPONENT_OK_16);
			m_ok.addActionListener(this);
			m_cancel = new JButton(Messages.MSG_COMPONENT_CANCEL_46);
			m_cancel.addActionListener(this);

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new BorderLayout());
			buttonPanel.add(m_ok, BorderLayout.WEST);
			buttonPanel.add(m_cancel, BorderLayout.EAST);
			
			setLayout(new VerticalFlowLayout());
			add(entryPanel);
			add(buttonPanel);
			
			// Cancel is the default button, so pressing Enter closes the dialog without merging.
			getRootPane().setDefaultButton(m_cancel);

			doLayout();
			validate();
			pack();

			// This shifts the caller's Point in place so the dialog's right edge sits at the given
			// x.
			p.x -= getWidth();
			
			setLocation(p);
			
			setVisible(true);

		}
		
		public void setNodeID(int id) {
			m_nodeEntry.setText("" + id);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == m_cancel) {
				setVisible(false);
				dispose();
			} else if (e.getSource() == m_ok) {
				
				String errorMsg = null;
				
				int nodeId = 0;
				
				try {
					// An unparsable entry is logged and leaves nodeId at 0. The lookup still runs
					// with that value.
					nodeId = Integer.parseInt(m_nodeEntry.getText());
				}
				catch (NumberFormatException ex) {
					Log.error(ex);
				}
				
				GraphNode enteredNode = (GraphNode) m_graph.getDataAccess().findObject(GraphNode.class, nodeId);
				if (enteredNode != null) {
					// A node that belongs to another graph is treated as not found.
					if (!isGraphOfInterest(enteredNode.getGraph())) {
						enteredNode = null;
					}
				}
				
				if (enteredNode == null) {
					errorMsg = "Could not find node in this graph with ID entered";
				}
				
				// This check runs after the null check, so its message replaces the earlier one
				// when both apply.
				if (enteredNode == m_nodeToMerge) {
					errorMsg = "Please enter a different node to merge";
				}
				
				if (errorMsg != null) {
					final String finalErrorMsg = errorMsg;
					// The message is shown later on the event thread. The dialog stays open so the
					// user can correct the entry.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(MergeDialog.this, finalErrorMsg);
						}
					});
					return;
				}
				
				// Redirect incoming links of the merged node to the entered node
				{
					// The links are copied into a new set first, so link changes made while this
					// loop runs don't disturb the iteration.
					Set<GraphLink> toCopy = new HashSet<GraphLink>(PhoneScoutUtils.getDestinationGraphLinks(m_nodeToMerge));
					for (GraphLink link : toCopy) {
						
						boolean linkExists = false;
						
						for (GraphLink testLink : PhoneScoutUtils.getDestinationGraphLinks(enteredNode)) {
							
							if (testLink.getKeyVirtualID() != null && link.getKeyVirtualID() != null) {
								// A link counts as already present when it comes from the same
								// source node and either has the same key or both links are
								// timeout links. Links with a null key never match, so they are
								// always copied.
								if (testLink.getKeyVirtualID().equals(link.getKeyVirtualID()) || (PhoneScoutUtils.isTimeoutLink(testLink.getKeyVirtualID()) && PhoneScoutUtils.isTimeoutLink(link.getKeyVirtualID()))) {
									if (testLink.getSourceGraphNode() == link.getSourceGraphNode()) {
										linkExists = true;
									}
								}
							}
						}
						
						// A link is redirected only when both of its endpoints have a view node in
						// m_nodeMap. Otherwise it is skipped.
						if (!linkExists && m_nodeMap.get(link.getSourceGraphNode()) != null && m_nodeMap.get(enteredNode) != null) {
							
							JGoLabeledLink jgoLink = new JGoLabeledLink();
							jgoLink.setAvoidsNodes(true);
							jgoLink.setJumpsOver(true);
							
							jgoLink.setFromPort(m_nodeMap.get(link.getSourceGraphNode()).getPort());
							jgoLink.setToPort(m_nodeMap.get(enteredNode).getPort());
							
							JGoLinkLabel label = new JGoLinkLabel();
							label.setText("" + link.getKeyVirtualID());
							jgoLink.setToLabel(label);
							
							m_viewPane.getDocument().addObjectAtTail(jgoLink);
							m_viewPane.getDocument().sendObjectToBack(jgoLink);
							
							// newLink is non-null only if adding jgoLink to the document has put
							// an entry for it in m_linkMap. Otherwise the media stay on the old
							// link.
							GraphLink newLink = m_linkMap.get(jgoLink);
							if (newLink != null) {
								
								try {
									// Each link's media move in their own transaction. If one move
									// fails, it is rolled back and logged, and the merge carries
									// on.
									newLink.getDataAccess().beginTransaction("move link media");
									
									for (GraphMedia media : link.getGraphMedias()) {
										media.setGraphLink(newLink);
									}
									
									newLink.getDataAccess().commit();
								}
								catch (Exception ex) {
									Log.error(ex);
									newLink.getDataAccess().rollback();
								}
							}
						}
					}
				}
				
				// Redirect outgoing links of the merged node to start at the entered node
				{
					Set<GraphLink> toCopy = new HashSet<GraphLink>(PhoneScoutUtils.getSourceGraphLinks(m_nodeToMerge));
					for (GraphLink link : toCopy) {
						
						boolean linkExists = false;
						
						for (GraphLink testLink : PhoneScoutUtils.getSourceGraphLinks(enteredNode)) {
							
							if (testLink.getKeyVirtualID() != null && link.getKeyVirtualID() != null) {
								// Same duplicate rule as for incoming links, but it compares
								// destination nodes instead of source nodes.
								if (testLink.getKeyVirtualID().equals(link.getKeyVirtualID()) || (PhoneScoutUtils.isTimeoutLink(testLink.getKeyVirtualID()) && PhoneScoutUtils.isTimeoutLink(link.getKeyVirtualID()))) {
									if (testLink.getDestinationGraphNode() == link.getDestinationGraphNode()) {
										linkExists = true;
									}
								}
							}
						}
						
						if (!linkExists && m_nodeMap.get(link.getDestinationGraphNode()) != null && m_nodeMap.get(enteredNode) != null) {
							
							JGoLabeledLink jgoLink = new JGoLabeledLink();
							jgoLink.setAvoidsNodes(true);
							jgoLink.setJumpsOver(true);
							
							// The entered node becomes the start of the copied link, and the
							// original destination stays the end.
							jgoLink.setFromPort(m_nodeMap.get(enteredNode).getPort());
							jgoLink.setToPort(m_nodeMap.get(link.getDestinationGraphNode()).getPort());
							
							JGoLinkLabel label = new JGoLinkLabel();
							label.setText("" + link.getKeyVirtualID());
							jgoLink.setToLabel(label);
							
							m_viewPane.getDocument().addObjectAtTail(jgoLink);
							m_viewPane.getDocument().sendObjectToBack(jgoLink);
							
							GraphLink newLink = m_linkMap.get(jgoLink);
							if (newLink != null) {
								
								try {
									newLink.getDataAccess().beginTransaction("move link media");
									
									for (GraphMedia media : link.getGraphMedias()) {
										media.setGraphLink(newLink);
									}
									
									newLink.getDataAccess().commit();
								}
								catch (Exception ex) {
									Log.error(ex);
									newLink.getDataAccess().rollback();
								}
							}
						}
					}
				}
				
				Node node = m_nodeMap.get(m_nodeToMerge);
				
				// The merged node's view is removed only after its links have been redirected to
				// the entered node.
				m_viewPane.getDocument().removeObject(node);
				
				// If the merged node was the root, the entered node becomes the root. The change
				// is committed on its own, and on failure it is rolled back and logged.
				if (getRootNode() != null && getRootNode().getID() == m_nodeToMerge.getObjectID()) {
					
					Graph graph = getRootNode().getGraph();
					
					try {
						graph.getDataAccess().beginTransaction("set root node");
						graph.setRootGraphNode(enteredNode);
						graph.getDataAccess().commit();
					}
					catch (Exception ex) {
						graph.getDataAccess().rollback();
						Log.error(ex);
					}
				}
				
				m_viewPane.selectObject(m_nodeMap.get(enteredNode));
				
				setVisible(false);
				dispose();
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {

		}

		@Override
		public void mouseEntered(MouseEvent e) {

		}

		@Override
		public void mouseExited(MouseEvent e) {

		}

		@Override
		public void mousePressed(MouseEvent e) {

		}

		@Override
		public void mouseReleased(MouseEvent e) {

		}
		
	}

	private class ImportLinks extends DialogBase implements ActionListener {
		
		private JButton m_ok, m_cancel;
		
		private List<GraphNode> m_targetNodes;
		private IntegerTextField m_sourceNodeEntry;
		
		public ImportLinks(List<GraphNode> nodes, Point p) {
			super(
					m_parent.getMainFrame(),
					"Import Links",
					false
				);
			
			// The caller's list is copied, so later changes to it don't change which nodes receive
			// links.
			m_targetNodes = new ArrayList<GraphNode>(nodes.size());
			m_targetNodes.addAll(nodes);
			
			m_sourceNodeEntry = new IntegerTextField(0);
			m_sourceNodeEntry.setColumns(6);
			
			JPanel entryPanel = new JPanel();
			entryPanel.add(new JLabel("Import links to " + m_targetNodes.size() + " nodes from node: "));
			entryPanel.add(m_sourceNodeEntry);
			entryPanel.setBorder(BorderFactory.createTitledBorder("Node"));
			
			m_ok = new JButton(Messages.MSG_COMPONENT_OK_17);
			m_ok.addActionListener(this);
			m_cancel = new JButton(Messages.MSG_COMPONENT_CANCEL_47);
			m_cancel.addActionListener(this);

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new BorderLayout());
			buttonPanel.add(m_ok, BorderLayout.WEST);
			buttonPanel.add(m_cancel, BorderLayout.EAST);
			
			setLayout(new VerticalFlowLayout());
			add(entryPanel);
			add(buttonPanel);
			
			getRootPane().setDefaultButton(m_cancel);

			doLayout();
			validate();
			pack();

			p.x -= getWidth();
			
			setLocation(p);
			
			setVisible(true);

		}
		
		public void setNodeID(int id) {
			m_sourceNodeEntry.setText("" + id);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == m_cancel) {
				setVisible(false);
				dispose();
			} else if (e.getSource() == m_ok) {
				
				String errorMsg = null;
				
				int nodeId = 0;
				
				try {
					nodeId = Integer.parseInt(m_sourceNodeEntry.getText());
				}
				catch (NumberFormatException ex) {
					Log.error(ex);
				}
				
				GraphNode enteredNode = (GraphNode) m_graph.getDataAccess().findObject(GraphNode.class, nodeId);
				if (enteredNode != null) {
					if (!isGraphOfInterest(enteredNode.getGraph())) {
						enteredNode = null;
					}
				}
				
				if (enteredNode == null) {
					errorMsg = "Could not find node in this graph with ID entered";
				}
				
				// This check runs after the null check, so its message replaces the earlier one
				// when both apply.
				if (m_targetNodes.contains(enteredNode)) {
					errorMsg = "Unable to import nodes from the same node";
				}
				
				if (errorMsg != null) {
					final String finalErrorMsg = errorMsg;
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(ImportLinks.this, finalErrorMsg);
						}
					});
					return;
				}
				
				final GraphNode sourceNode = enteredNode;
				
				// Copy the source node's outgoing links to every target node that lacks a link with the same key
				Thread t = new Thread() {
					@Override
					public void run() {
						for (GraphNode targetNode : m_targetNodes) {
							
							// The source links are read again for each target node.
							Set<GraphLink> linksToImport = PhoneScoutUtils.getSourceGraphLinks(sourceNode);
							
							for (GraphLink link : linksToImport) {
								
								boolean linkExists = false;
								
								// The target's links are read again for each candidate, so links
								// created earlier in this run count as existing.
								Set<GraphLink> existingLinks = PhoneScoutUtils.getSourceGraphLinks(targetNode);
								for (GraphLink existingLink : existingLinks) {
									// Only the key is compared here, so a target link with the
									// same key blocks the import whatever its destination.
									if (existingLink.getKeyVirtualID().equals(link.getKeyVirtualID())) {
										linkExists = true;
										break;
									}
								}
								
								if (!linkExists) {
									createLink(targetNode, link.getDestinationGraphNode(), link.getKeyVirtualID(), link.getGraphTagTypeWID());
								}
							}
						}
					}
				};
				t.start();
				
				setVisible(false);
				dispose();
			}
		}
		
	}

    /**
     * This is a dialog that associates an image with a graph node. The image either comes from the
     * device (a PhoneScout video capture or a snapshot of the visible screen) or is uploaded from
     * a JPEG or PNG file.
     */
    private class AssociateMediaDialog extends DialogBase implements ActionListener, MouseListener {
        private JButton m_ok;
        private JButton m_cancel;
        private JRadioButton m_uploadMedia;
        private JRadioButton m_captureFromDevice;
        
        private JPanel m_uploadPanel;
        private JPanel m_capturePanel;
        private JPanel m_previewPanel;
        
        
        
        private BufferedImage m_image;
        private String m_imageType;
        
        private JButton m_startCapture;
        private JButton m_stopCapture;
        private JButton m_takeSnapshot;
        
        private DeviceIF m_deviceIF;
        private Node m_node;

        
        
        private JPanel m_buttonPanel;
        
        private boolean m_didCaptureVideo = false;
        
        
        
        public AssociateMediaDialog(Node n, Point p) {
            super(m_parent.getMainFrame(), "Media Association Editor", false);
            
            m_node = n;
            
            ButtonGroup sourceGroup = new ButtonGroup();
            
            m_uploadMedia = new JRadioButton("Upload Media");
            m_captureFromDevice = new JRadioButton("Capture From Device");
            
            sourceGroup.add(m_uploadMedia);
            sourceGroup.add(m_captureFromDevice);
            
            m_uploadMedia.addActionListener(this);
            m_captureFromDevice.addActionListener(this);
            
            m_deviceIF = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice());
            
            // Device capture is offered only while this console holds the device as locked
            // primary.
            m_captureFromDevice.setEnabled(m_deviceIF.getIsLockedPrimary());
            
            JPanel sourcePanel = new JPanel();
            
            sourcePanel.setLayout(new VerticalFlowLayout());
            
            sourcePanel.add(m_captureFromDevice);
            sourcePanel.add(m_uploadMedia);
            
            sourcePanel.setBorder(BorderFactory.createTitledBorder("Source"));
            
            m_capturePanel = new JPanel(new VerticalFlowLayout());
            
            m_startCapture = new JButton("Start Capture");
            m_stopCapture = new JButton("Stop Capture");
            m_takeSnapshot = new JButton("Take Snapshot");
            
            // Start Capture stays disabled while PhoneScout is already enabled on the device. The
            // same rule is reapplied after a snapshot.
            m_startCapture.setEnabled(!m_deviceIF.getIsPhoneScoutEnabled());
            m_stopCapture.setEnabled(false);
            m_takeSnapshot.setEnabled(true);
            
            m_startCapture.addActionListener(this);
            m_stopCapture.addActionListener(this);
            m_takeSnapshot.addActionListener(this);
            
            m_capturePanel.add(m_startCapture);
            m_capturePanel.add(m_stopCapture);
            m_capturePanel.add(m_takeSnapshot);
            Dimension screenSize = DeviceImageUtils.getLcdImageSize(m_graph.getDevice());
            final int imageHeight = screenSize.height;
            final int imageWidth = screenSize.width;
            JPanel imagePanel = new JPanel() {
                @Override
                public void paint(Graphics g) {
                    // Centers m_image in the LCD-sized area without scaling. For example, a
                    // 200x300 image in a 240x320 area is drawn at (20,10). m_image must be
                    // non-null here; the preview panel is only added after one of the capture,
                    // snapshot or upload paths assigns it.
                    g.drawImage(m_image, (imageWidth - m_image.getWidth()) / 2, (imageHeight - m_image.getHeight()) / 2,
                            m_image.getWidth(), m_image.getHeight(), null);
                }
            };
            imagePanel.setBackground(Color.BLACK);

            m_previewPanel = new JPanel(new XYLayout());
            m_previewPanel.add(imagePanel, new XYConstraints(0, 0, imageWidth, imageHeight));
            
            m_ok = new JButton(Messages.MSG_COMPONENT_OK_18);
            m_ok.addActionListener(this);
            m_cancel = new JButton(Messages.MSG_COMPONENT_CANCEL_48);
            m_cancel.addActionListener(this);
            
            m_buttonPanel = new JPanel(new BorderLayout());
            m_buttonPanel.add(m_ok, BorderLayout.WEST);
            m_buttonPanel.add(m_cancel, BorderLayout.EAST);
            
            // Odd rows and columns are 5-pixel gaps. Content goes in column 1: row 1 holds the
            // source choice, row 3 the capture, upload or preview panel, and row 5 the OK/Cancel
            // buttons.
            double[][] size = {{5, TableLayout.FILL, 5},
                               {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5}};
            
            
            setLayout(new TableLayout(size));
            
            add(sourcePanel, "1,1");
            
            // Enter triggers Cancel, so the default key never associates media.
            this.getRootPane().setDefaultButton(m_cancel);
            
            // setSelected does not fire action listeners, so the handler is called directly to
            // place the initial content row. Capture is preferred whenever the device allows it.
            if(m_captureFromDevice.isEnabled()) {
                m_captureFromDevice.setSelected(true);
                ActionEvent evt = new ActionEvent(m_captureFromDevice, 0, "");
                actionPerformed(evt);
            }
            else {
                m_uploadMedia.setSelected(true);
                ActionEvent evt = new ActionEvent(m_uploadMedia, 0, "");
                actionPerformed(evt);
            }
            
            doLayout();
            validate();
            pack();

            // The dialog is centered on p, which must come after pack so the size is known. For
            // example, a 400x300 dialog at p=(500,400) is placed at (300,250). The caller's Point
            // is modified in place.
            p.x -= this.getWidth() / 2;
            p.y -= this.getHeight() / 2;

            this.setLocation(p);
            
            setVisible(true);
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == m_cancel) {
                GraphNode graphNode = m_node.getGraphNode();
                // Existing media is deleted only when the last action in this dialog was Stop
                // Capture. A later snapshot or upload clears the flag, so Cancel then leaves the
                // node's media untouched.
                if(graphNode.getGraphMedias().length != 0 && m_didCaptureVideo) {
                    for(GraphMedia media : graphNode.getGraphMedias()) {
                        media.delete();
                    }
                }
                
                setVisible(false);
                dispose();
            }
            else if(e.getSource() == m_startCapture) {
                m_startCapture.setEnabled(false);
                m_stopCapture.setEnabled(true);
                m_takeSnapshot.setEnabled(false);
                
                try {
                    // Old media on the node is removed in one transaction before capture starts.
                    // If that fails, the transaction is rolled back and logged, and the capture
                    // request is still sent.
                    m_graph.getDataAccess().beginTransaction("delete old media");
                    for(GraphMedia media : m_node.getGraphNode().getGraphMedias()) {
                        media.delete();
                    }
                    m_graph.getDataAccess().commit();
                }
                catch (Exception e1) {
                    Log.error(e1);
                    m_graph.getDataAccess().rollback();
                }
                
                PhoneScoutStart start = new PhoneScoutStart();
                start.setDeviceID(m_graph.getDeviceID());
                start.setGraphID(m_graph.getID());
                start.setNodeID(m_node.getGraphNode().getObjectID());
                start.setIsVideoMode(true);
                
                start.send(m_deviceIF);
            }
            else if(e.getSource() == m_stopCapture) {
                // This flag makes OK skip takeSnapshot and makes Cancel delete the node's media.
                m_didCaptureVideo = true;
                
                m_startCapture.setEnabled(true);
                m_stopCapture.setEnabled(false);
                m_takeSnapshot.setEnabled(true);
                
                PhoneScoutStop stop = new PhoneScoutStop();
                stop.setDeviceID(m_graph.getDeviceID());
                stop.setGraphID(m_graph.getID());
                
                stop.send(m_deviceIF);
                
                // The preview shows the device's currently visible image, recorded as jpg.
                m_image = m_deviceIF.getImageManager().getVisibleImage().getBufferedImage();
                m_imageType = "jpg";
                
                Set<GraphNode> nodes = new HashSet<GraphNode>();
                
                nodes.add(m_node.getGraphNode());
                
                // Reloads this node synchronously, so its media list matches the stored state
                // before Cancel or OK reads it.
                GraphLoadManager.getGraphLoadManager(m_graph.getDataAccess()).reloadGraphNodesSync(nodes, true);
                
                // Container.remove does nothing if the panel is not present, so these swaps are
                // safe in any state.
                remove(m_capturePanel);
                add(m_previewPanel, "1,3");
                add(m_buttonPanel, "1,5");
            }
            else if(e.getSource() == m_takeSnapshot) {
                m_didCaptureVideo = false;
                
                m_startCapture.setEnabled(!m_deviceIF.getIsPhoneScoutEnabled());
                m_stopCapture.setEnabled(false);
                m_takeSnapshot.setEnabled(true);
                
                m_image = m_deviceIF.getImageManager().getVisibleImage().getBufferedImage();
                m_imageType = "jpg";
                
                remove(m_capturePanel);
                add(m_previewPanel, "1,3");
                add(m_buttonPanel, "1,5");
            }
            else if(e.getSource() == m_uploadMedia) {
                // The file chooser panel is built once and reused. On later selections it is
                // removed first and then re-added below.
                if (m_uploadPanel == null) {
                    m_uploadPanel = new JPanel();
    
                    JFileChooser fileChooser = new JFileChooser() {
                        
                        @Override
                        public void approveSelection() {
                            File file = this.getSelectedFile();
                            // A selected name with no dot is rejected. Returning without calling
                            // super keeps the chooser open for another pick.
                            int dotPlace = file.getAbsolutePath().lastIndexOf('.');
                            if (dotPlace < 0) {
                                m_parent.getMainFrame().getDialogCommon().errorMessage("Associate Media",
                                        "Invalid extension for selected file");
                                Log.error("Invalid extension for selected file");
                                return;
                            }
                            
                            try {
                                m_image = ImageIO.read(file);
                                m_imageType = file.getAbsolutePath().substring(dotPlace+1);
                                // Only the exact lowercase extension "jpeg" is mapped to
                                // MSG_COMPONENT_JPG. Other extensions are kept as typed, since the
                                // comparison is case-sensitive.
                                if(m_imageType.equals("jpeg")) {
                                    m_imageType = Messages.MSG_COMPONENT_JPG;
                                }
                            }
                            catch (IOException e) {
                                Log.error(e);
                                return;
                            }
                            
                            // An image exactly matching either the open or the closed LCD size is
                            // kept as read.
                            Dimension screenSize = DeviceImageUtils.getLcdImageSize(m_deviceIF.getDevice());
                            Dimension screenSizeClosed = DeviceImageUtils.getLcdImageSizeClosed(m_deviceIF.getDevice());
                            
                            int openW = screenSize.width;
                            int openH = screenSize.height;
                            
                            int closedW = screenSizeClosed.width;
                            int closedH = screenSizeClosed.height;
                            
                            // images matching neither screen size are centered on a black canvas of the open size
                            if((m_image.getWidth() != openW ||
                                m_image.getHeight() != openH) &&
                               (m_image.getWidth() != closedW ||
                                m_image.getHeight() != closedH)) {
                                
                                BufferedImage imageToResize = m_image;
                                
                                m_image = new BufferedImage(openW, openH, BufferedImage.TYPE_INT_RGB);
                                // The new canvas is TYPE_INT_RGB with no alpha channel, so even a
                                // PNG upload is recorded as jpg.
                                m_imageType = "jpg";
                                
                                // Negative offsets crop instead of pad. With an open size of
                                // 240x320, a 200x300 image gives offsets (20,10) and is padded; a
                                // 300x400 image gives (-30,-40), so the canvas copies source
                                // pixels from (30,40) onward. Integer division truncates toward
                                // zero, so an odd difference leaves the extra pixel on the right
                                // or bottom.
                                int xdiff = (openW - imageToResize.getWidth()) / 2;
                                int ydiff = (openH - imageToResize.getHeight()) / 2;
                                
                                for(int y = 0; y < openH; y++) {
                                    for(int x = 0; x < openW; x++) {
                                        if(x >= xdiff &&
                                           y >= ydiff &&
                                           x < imageToResize.getWidth() + xdiff &&
                                           y < imageToResize.getHeight() + ydiff) {
                                            
                                            m_image.setRGB(x, y, imageToResize.getRGB(x - xdiff, y - ydiff));
                                        }
                                        else {
                                            // Pixels outside the copied image are set to 0, which
                                            // is black.
                                            m_image.setRGB(x, y, 0);
                                        }
                                    }
                                }
                            }
                            
                            // The chooser is swapped for the preview and buttons.
                            // super.approveSelection is never called, so the chooser does not
                            // close itself.
                            AssociateMediaDialog.this.remove(m_uploadPanel);
                            AssociateMediaDialog.this.add(m_previewPanel, "1,3");
                            AssociateMediaDialog.this.add(m_buttonPanel, "1,5");
                            
                            // An upload supersedes any earlier video capture, so OK stores this
                            // image and Cancel keeps existing media.
                            m_didCaptureVideo = false;
                            
                            AssociateMediaDialog.this.validate();
                            AssociateMediaDialog.this.repaint();
                        }
                        
                        @Override
                        public void cancelSelection() {
                            // Cancelling the chooser closes the whole dialog, using the same media
                            // rule as the Cancel button.
                            GraphNode graphNode = m_node.getGraphNode();
                            if(graphNode.getGraphMedias().length != 0 && m_didCaptureVideo) {
                                for(GraphMedia media : graphNode.getGraphMedias()) {
                                    media.delete();
                                }
                            }
                            
                            AssociateMediaDialog.this.setVisible(false);
                            AssociateMediaDialog.this.dispose();
                        }
                    };
                    
                    // Only JPEG and PNG files can be chosen. The all-files filter is removed and
                    // JPEG is preselected.
                    FileFilter jpegFilter = new SimpleFileFilter(new String[] { "jpg", "jpeg" }, "JPEG (*.jpg, *.jpeg)");
                    FileFilter pngFilter = new SimpleFileFilter(new String[] { "png" }, "PNG (*.png)");
    
                    fileChooser.addChoosableFileFilter(jpegFilter);
                    fileChooser.addChoosableFileFilter(pngFilter);
                    fileChooser.setAcceptAllFileFilterUsed(false);
                    fileChooser.setFileFilter(jpegFilter);
    
                    m_uploadPanel.add(fileChooser);
                    
                }
                else {
                    remove(m_uploadPanel);
                }
                
                remove(m_previewPanel);
                remove(m_capturePanel);
                remove(m_buttonPanel);
                
                
                add(m_uploadPanel, "1,3");
            }
            else if(e.getSource() == m_captureFromDevice) {
                remove(m_previewPanel);
                remove(m_capturePanel);
                remove(m_buttonPanel);
                
                if (m_uploadPanel != null) {
                    remove(m_uploadPanel);
                }
                
                add(m_capturePanel, "1,3");
            }
            else if (e.getSource() == m_ok) {
                String errorMsg = null;
                GraphNode graphNode = m_node.getGraphNode();
                
                if (errorMsg != null) {
                    final String finalErrorMsg = errorMsg;
                    SwingUtilities.invokeLater(new Runnable() {
    
                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(AssociateMediaDialog.this, finalErrorMsg);
                        }
                    });
                    return;
                }
                
                // After a video capture nothing more is passed on here. For a snapshot or upload,
                // the previewed image and its type go to takeSnapshot. OK only appears together
                // with the preview, so m_image is set by then.
                if(!m_didCaptureVideo) {
                    final BufferedImage image = m_image;
                    final String imageType = m_imageType;
                    new Thread() {
                        @Override
                        public void run() {
                            takeSnapshot(graphNode, m_deviceIF, image, imageType);
                        }
                    }.start();
                }
                
                setVisible(false);
                dispose();
            }
            
            // Every action ends with a relayout and pack, so the dialog resizes to fit whichever
            // content row is now shown.
            doLayout();
            validate();
            repaint();
            pack();
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }
    }

	/** Dialog which lists timeout links. */
	private class TimeoutDialog extends DialogBase implements ActionListener, MouseListener, ListSelectionListener
	{
		/** OK button */
		private JButton m_ok;

		/** List of links */
		private JList m_linkList;

		/**
		 * Backs the JList; addLink and deleteLink edit it and then push it back with setListData.
		 */
		private Vector<JGoLabeledLink> m_listData;
		
		/**
		 * Constructor
		 * @param node null if we are looking for all links.
		 */
		public TimeoutDialog( Node node, Point p )
		{
			super( m_parent.getMainFrame(), "Timeout Links", false );

			// A set, so a link reached from both of its end nodes is listed only once.
			HashSet<JGoLabeledLink> links = new HashSet<JGoLabeledLink>();

			// If a node was specified, get its links
			if ( node != null )
			{
				for ( JGoListPosition listPos = node.getPort().getFirstLinkPos(); listPos != null; listPos = node.getPort().getNextLinkPos( listPos ) )
				{
					JGoLink link = node.getPort().getLinkAtPos( listPos );
					if ( link instanceof JGoLabeledLink )
					{
						JGoLabeledLink labeledLink = (JGoLabeledLink)link;
						String str = ((JGoLinkLabel)labeledLink.getToLabel()).getText();
						// A link counts as a timeout link only when its to-label text starts with
						// "Timeout".
						if ( str.startsWith( "Timeout" ) )
							links.add( labeledLink );
					}
				}
			}
			// Otherwise, get ALL link map links.
			else
			{
				// With no node given, collects timeout links graph by graph, stopping after a
				// TUTORIAL graph or the top graph.
				Graph currentGraph = m_graph;

				// Walk up the parent graphs until a tutorial graph or the top is reached.
				while ( currentGraph != null ) 
				{
					for( GraphNode graphNode : currentGraph.getGraphNodes() )
					{
						Node n = m_nodeMap.get( graphNode );
						if ( n != null )
						{
							for ( JGoListPosition listPos = n.getPort().getFirstLinkPos(); listPos != null; listPos = n.getPort().getNextLinkPos( listPos ) )
							{
								JGoLink link = n.getPort().getLinkAtPos( listPos );
								if ( link instanceof JGoLabeledLink )
								{
									JGoLabeledLink labeledLink = (JGoLabeledLink)link;
									String str = ((JGoLinkLabel)labeledLink.getToLabel()).getText();
									if ( str.startsWith( "Timeout" ) )
										links.add( labeledLink );
								}
							}
						}
					}
					
					// A TUTORIAL graph ends the walk, so its parent graphs are never visited.
					if ( "TUTORIAL".equals( currentGraph.getGraphTypeID() ) )
					{
						currentGraph = null;
					}
					// Go to the parent graph.
					else
					{
						currentGraph = currentGraph.getParentGraph();
					}
				}
			}
					
			// The list order follows the HashSet's iteration order, not the graph order.
			m_listData = new Vector<JGoLabeledLink>( links );
			m_linkList = new JList( m_listData );
			m_linkList.setCellRenderer( new ListCellRenderer() 
			{
				// Builds a new label for each cell.
				public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
				{
					// Values that are not JGoLabeledLink fall back to their toString text.
					JLabel label = new JLabel( value.toString() );
					if ( value instanceof JGoLabeledLink )
					{
						JGoLabeledLink link = (JGoLabeledLink)value;
						// Assumes both ends of the link belong to Node objects; the text reads
						// "source to destination (label)".
						label.setText( ((Node)link.getFromPort().getParentNode()).getGraphNode().getObjectID() + " to " + 
								((Node)link.getToPort().getParentNode()).getGraphNode().getObjectID() + " (" +
								((JGoLinkLabel)link.getToLabel()).getText() + ")" );

						setBackground( isSelected ? Color.red : Color.white); 
						setForeground( isSelected ? Color.white : Color.black); 
						label.setBorder( cellHasFocus ? BorderFactory.createLineBorder( Color.BLACK ) : BorderFactory.createEmptyBorder() ); 
					}
					return label;
				}
			});

			m_linkList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			m_linkList.addListSelectionListener( this );
			m_linkList.setSize( this.getWidth(), this.getHeight() );

			JPanel mainPanel = new JPanel();
			mainPanel.add( m_linkList );

			// An empty list gets a label so the dialog does not open blank.
			if ( m_listData.size() == 0 )
				mainPanel.add( new JLabel( "No timeout links found." ) );

			// Ok button
			m_ok = new JButton( Messages.MSG_COMPONENT_OK_19 );
			m_ok.addActionListener( this );
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout( new BorderLayout() );
			buttonPanel.add( m_ok, BorderLayout.CENTER );

			m_linkList.addMouseListener( this );


			// Assemble dialog.
			setLayout( new VerticalFlowLayout() );
			add( mainPanel );
			add( buttonPanel );
			this.getRootPane().setDefaultButton( m_ok );
			this.doLayout();
			this.validate();
			this.pack();

			// Shifts the dialog left by its own width so its right edge lands at p; this changes
			// the caller's Point.
			p.x -= this.getWidth();
			this.setLocation( p );
			this.setVisible(true);
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			if ( e.getSource() == m_ok )
			{
				setVisible( false );
				dispose();
			}
		}

		public void mouseClicked(MouseEvent e) 
		{
			if ( e.getSource() == m_linkList )
			{
				// The event is not read, so null is passed; a click on the already-selected row
				// still reopens the editor.
				valueChanged( null );
				m_linkList.requestFocus();
			}
		}

		/** (non-Javadoc)
		 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
		 */
		public void mouseEntered(MouseEvent e) 
		{
			// NOP
		}

		/** (non-Javadoc)
		 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
		 */
		public void mouseExited(MouseEvent e) 
		{
			// NOP
		}

		/** (non-Javadoc)
		 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
		 */
		public void mousePressed(MouseEvent e) 
		{
			// NOP
		}

		/** (non-Javadoc)
		 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
		 */
		public void mouseReleased(MouseEvent e) 
		{
			// NOP
		}


		/**
		 * Opens the object editor for the selected link, closing any editor already open so only
		 * one exists.
		 */
		public void valueChanged(ListSelectionEvent e)
		{
			int index = m_linkList.getSelectedIndex();
			if( index >= 0 )
			{
				JGoLabeledLink link = (JGoLabeledLink)m_linkList.getModel().getElementAt( index );

				if ( m_objectEditor != null)
					m_objectEditor.dispose();

				// Links with no model entry or whose model object is deleted are not selected or
				// edited.
				if ( link != null && m_linkMap.get( link ) != null && !m_linkMap.get( link ).isDeletedObject() )
				{
					m_viewPane.selectObject( link );
					m_objectEditor = new GraphObjectDialog( m_linkMap.get( link ), link, getLocation() );
				}
			}
		}

		/**
		 * Add the link to the list
		 * @param link
		 */
		public void addLink( JGoLabeledLink link ) 
		{
			// The contains check keeps each link in the list at most once.
			if ( !m_listData.contains( link ) )
			{
				m_listData.add( link );
				m_linkList.setListData( m_listData );
				m_linkList.repaint();
			}
		}


		/**
		 * delete the link from the list
		 * @param link
		 */
		public void deleteLink( JGoLabeledLink link )
		{
			if ( m_listData.contains( link ) )
			{
				m_listData.remove( link );
				m_linkList.setListData( m_listData );
				m_linkList.repaint();
			}
		}
	}

	/**
	 * Lists the dynamic links of one node as checkboxes; checked links can be removed together.
	 */
	private class DynamicLinksDialog extends DialogBase implements ActionListener {
		/** OK button */
		private JButton m_ok;
		/** Remove button */
		private JButton m_remove;
		
		private List<GraphLink> m_links;
			
		private List<GraphLink> m_removed_links;
			
		private List<JCheckBox> m_linkBoxes = new LinkedList<JCheckBox>();
		
		public DynamicLinksDialog(Node node, Point p) {
			super(m_parent.getMainFrame(), "Dynamic Links", false);
		
			
			m_ok = new JButton(Messages.MSG_COMPONENT_OK_20);
			m_ok.addActionListener(this);
			m_remove = new JButton("Remove selected");
			m_remove.addActionListener(this);
			m_remove.setEnabled(false);
			
			// node must not be null here, unlike in TimeoutDialog.
			m_links = getDynamicLinks(node.getGraphNode());
			// Holds the links currently checked; each checkbox adds or removes its own link, so
			// the order follows the clicks.
			m_removed_links = new ArrayList<GraphLink>(m_links.size());
			JPanel linksPanel = new JPanel();
			linksPanel.setLayout( new VerticalFlowLayout() );
			linksPanel.setBorder(BorderFactory.createTitledBorder("Dynamic links"));
			for (final GraphLink link : m_links){
				// Final copy captured by the checkbox listener below.
				final GraphLink linkReference = link;
				final String linkType = getTagTypeName( link.getGraphTagTypeWID() );
				String caption = link.getID()+" - "+linkType+" - "+link.getKeyVirtualID();
				final JCheckBox currentBox = new JCheckBox(caption);
				currentBox.setSelected(false);
				currentBox.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (currentBox.isSelected()){
							m_removed_links.add(linkReference);
						}
						else{
							m_removed_links.remove(linkReference);
						}
						// Remove is enabled only while at least one box is checked.
						m_remove.setEnabled(!m_removed_links.isEmpty());
					}
				} );
				m_linkBoxes .add( currentBox );
				linksPanel.add(currentBox);
			}
			if (m_links.size() == 0){
				linksPanel.add(new JLabel(Messages.MSG_COMPONENT_NO_DYNAMIC_LINKS_FOUND));
				m_remove.setEnabled(false);
			}

			JPanel buttonsPanel = new JPanel(new BorderLayout());
			buttonsPanel.add(m_ok, BorderLayout.EAST);
			buttonsPanel.add( new JPanel(), BorderLayout.CENTER );
			buttonsPanel.add(m_remove, BorderLayout.WEST);
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout( new BorderLayout() );
			buttonPanel.add( buttonsPanel, BorderLayout.CENTER );

			setLayout( new VerticalFlowLayout() );
			add( linksPanel );
			add( buttonPanel );
			
			getRootPane().setDefaultButton( m_ok );
			
			setResizable(false);
			
			this.doLayout();
			this.validate();
			this.pack();

			p.x -= this.getWidth();
			this.setLocation( p );
			this.setVisible(true);
				
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			if ( e.getSource() == m_ok )
			{
				setVisible( false );
				dispose();
			} else if (e.getSource() == m_remove){
				if (!m_removed_links.isEmpty()){
					// Removal runs on a new thread so the dialog closes without waiting; the
					// checked list is not changed after this point.
					new Thread()
					{
						public void run()
						{
							for (GraphLink link : m_removed_links){
								removeLink(link);
							}
						}
					}.start();
				}
				setVisible( false );
				dispose(); 
			}
		}
	}

	/**
	 * Looks up a node or link by object ID and, when it is found, selects it, scrolls to it and
	 * opens its editor.
	 */
	private class FindObjectDialog extends DialogBase implements ActionListener
	{
		/**
		 * Searches for a link or a node based on the number.
		 */

		private JButton m_go;
		private JComboBox m_listBox;
		private JTextField m_objectId;
		
		public FindObjectDialog( Point p )
		{
			super( m_parent.getMainFrame(), "Find Object", false );

			m_listBox = new JComboBox( new String[] {"Node", "Link"} );
			m_objectId = new JTextField( 20 );
			
			m_go = new JButton( "Go" );
			m_go.addActionListener(this);

			setLayout( new VerticalFlowLayout() );
			add( m_listBox );
			
			JPanel idPanel = new JPanel( new HorizontalLayout() );
			idPanel.add( new JLabel( "Object ID: " ) );
			idPanel.add( m_objectId );
			add( idPanel );
			add( m_go );
			
			getRootPane().setDefaultButton( m_go );

			this.doLayout();
			this.validate();
			this.pack();

			p.x -= this.getWidth();
			this.setLocation( p );
			this.setVisible(true);
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			if ( e.getSource() == m_go )
			{
				JGoObject foundObject = null;
				
				// Clean up the text field.
				int objectId = 0;
				try
				{
					// Text that is not an integer is logged and searched as ID 0.
					objectId = Integer.parseInt( m_objectId.getText() );
				}
				catch ( NumberFormatException ex )
				{
					Log.error( ex );
				}
				// Writes the parsed value back, so bad input shows as 0.
				m_objectId.setText( "" + objectId );
				
				
				// These strings must match the combo items created in the constructor.
				if ( m_listBox.getSelectedItem().equals( "Link" )  )
				{
					GraphLink link = (GraphLink)m_graph.getDataAccess().findObject( GraphLink.class, objectId );
	
					if ( link != null )
					{
						Node src = m_nodeMap.get( link.getSourceGraphNode() );
						Node dst = m_nodeMap.get( link.getDestinationGraphNode() );
						
						if ( src != null && dst != null )
						{
							for ( JGoListPosition listPos = src.getPort().getFirstLinkPos(); listPos != null; listPos = src.getPort().getNextLinkPos( listPos ) )
		    				{
								// Compares model links by identity; the first drawn link from the
								// source port that maps to the found link is used.
								if ( m_linkMap.get( src.getPort().getLinkAtPos( listPos ) ) == link )
								{
									foundObject = (JGoObject)src.getPort().getLinkAtPos( listPos );
									break;
								}
							}
						}
					}
				
				}
				else if ( m_listBox.getSelectedItem().equals( "Node" )  )
				{
					GraphNode node = (GraphNode)m_graph.getDataAccess().findObject( GraphNode.class, objectId );
					
					// A missing node gives a null key, and HashMap returns null for it, so nothing
					// is selected.
					foundObject = m_nodeMap.get( node );
				}
				
				
				// Select the link/node.
				if ( foundObject != null )
				{
					m_viewPane.selectObject( foundObject );
					m_viewPane.scrollRectToVisible( foundObject.getBoundingRect() );


					if ( m_objectEditor != null)
						m_objectEditor.dispose();


					if ( foundObject instanceof JGoLabeledLink )
						m_objectEditor = new GraphObjectDialog( m_linkMap.get( (JGoLabeledLink)foundObject ), (JGoLabeledLink)foundObject, m_viewPane.getLocationOnScreen() );
					else if ( foundObject instanceof Node )
						m_objectEditor = new GraphObjectDialog( ((Node)foundObject).getGraphNode(), (Node) foundObject, m_viewPane.getLocationOnScreen() );
					
					// The dialog stays open when nothing is found, so the ID can be edited and
					// tried again.
					setVisible( false );
					dispose();  
				}
			}
		}
	}

	/**
	 * A dialog window that lists all the links that exist between two ports.
	 */
	private class SelectLinkDialog extends DialogBase implements ActionListener
	{
		private Map<JButton, JGoLabeledLink> m_buttons = new HashMap<JButton, JGoLabeledLink>();
		private JPanel m_panel = new JPanel();

		public SelectLinkDialog( GraphNode source, GraphNode dest, Point p )
		{
			super( m_parent.getMainFrame(), "Select Link", false );

			Node nodeSrc = m_nodeMap.get( source );
			Node nodeDst = m_nodeMap.get( dest );

			if ( nodeSrc != null && nodeDst != null )
				init( nodeSrc.getPort(), nodeDst.getPort(), p );
		}


		public SelectLinkDialog( JGoLabeledLink link, Point clickPoint )
		{
			super( m_parent.getMainFrame(), "Select Link", false );

			init( link.getFromPort(), link.getToPort(), clickPoint );
		}

		/**
		 * Adds one button per distinct model link between the two ports, in either direction.
		 */
		private void init( JGoPort srcPort, JGoPort dstPort, Point p )
		{
			m_panel.setLayout( new VerticalFlowLayout() );

			// Find all links from source to destination.
			Set<Integer> objectIDs = new HashSet<Integer>();
		    for ( JGoListPosition listPos = srcPort.getFirstLinkPos(); listPos != null; listPos = srcPort.getNextLinkPos( listPos ) )
		    {
		    	JGoLink jgoLink = srcPort.getLinkAtPos( listPos );
		    	GraphLink link = m_linkMap.get( jgoLink );
		    	
		    	// Only links that end at dstPort and have a model entry are listed.
		    	if ( jgoLink.getToPort() == dstPort && link != null && !objectIDs.contains( link.getObjectID() ) )
	    		{
					String linkString = "   " + link.getKeyVirtualID() + " (" + link.getObjectID() + ") >>";
					
					JButton button = new JButton( linkString );
					m_buttons.put( button, (JGoLabeledLink)jgoLink );
					m_panel.add( button );
					button.addActionListener( this );
					objectIDs.add( link.getObjectID() );
	    		}
		    }
		    
		    // Find all links from destination to source.
		    for ( JGoListPosition listPos = dstPort.getFirstLinkPos(); listPos != null; listPos = dstPort.getNextLinkPos( listPos ) )
		    {
		    	JGoLink jgoLink = dstPort.getLinkAtPos( listPos );
		    	GraphLink link = m_linkMap.get( jgoLink );
		    	if ( jgoLink.getToPort() == srcPort && link != null && !objectIDs.contains( link.getObjectID() ) )
	    		{
		    		String linkString = "<< " + link.getKeyVirtualID() + " (" + link.getObjectID() + ")";

					JButton button = new JButton( linkString );
					m_buttons.put( button, (JGoLabeledLink)jgoLink );
					m_panel.add( button );
					button.addActionListener( this );
					objectIDs.add( link.getObjectID() );
	    		}
		    }
		    
		    // If only one link exists, don't show a dialog, just show the editor.
		    if ( m_buttons.size() == 1 )
		    {
				JGoLabeledLink link = m_buttons.values().iterator().next();
				GraphLink graphLink = m_linkMap.get( link );

				// Show the link in question.
				if ( link != null && graphLink != null )
				{
					if ( m_objectEditor != null)
						m_objectEditor.dispose();

					m_objectEditor = new GraphObjectDialog( graphLink, link, p );
				}
				
				dispose();
		    }
		    else
		    {
				add( m_panel );
				
				this.doLayout();
				this.validate();
				this.pack();
	
				p.x -= this.getWidth();
				this.setLocation( p );
				this.setVisible(true);
		    }
		}
		

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			if ( m_buttons.containsKey( e.getSource() ))
			{
				JGoLabeledLink link = m_buttons.get( e.getSource() );
				GraphLink graphLink = m_linkMap.get( link );

				// Show the link in question.
				if ( link != null && graphLink != null )
				{
					if ( m_objectEditor != null)
						m_objectEditor.dispose();

					m_objectEditor = new GraphObjectDialog( graphLink, link, getLocation() );
				}
			}
		}


		public void removeLink(GraphLink link)
		{
			// Iterates over a copy of the keys so that buttons can be removed from m_buttons
			// inside the loop.
			for ( JButton button : m_buttons.keySet().toArray( new JButton[0] ))
			{
				JGoLabeledLink jgoLink = m_buttons.get( button );
				// Also drops buttons whose drawn link no longer has a model entry.
				if ( jgoLink == null || m_linkMap.get( jgoLink ) == null ||  
					m_linkMap.get( jgoLink ).getObjectID() == link.getObjectID() )
				{
					m_buttons.remove( button );
					m_panel.remove( button );
				}
			}
			
			// Removing and re-adding the panel, then packing, resizes the dialog to the buttons
			// that remain.
			remove( m_panel );
			add( m_panel );
	
			doLayout();
			
			pack();
			
			validate();
			repaint();
		}
	}

}
