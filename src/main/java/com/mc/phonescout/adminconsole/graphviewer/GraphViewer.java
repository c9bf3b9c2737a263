package com.mc.phonescout.adminconsole.graphviewer;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapperManager;
import com.mc.common.Config;
import com.mc.common.Log;
import com.mc.common.phonescout.GraphListener;
import com.mc.net.callback.INetMessageEvent;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.GraphTag;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoOverview;
import com.nwoods.jgo.JGoView;
import com.nwoods.jgo.JGoViewListener;
import java.awt.AWTEvent;
import java.awt.Point;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.ProgressMonitor;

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
    int							m_ignoreDocumentChanges = 0;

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

    private Vector<String> virtualKeys = null;
    
	/**
	 * Read once, when the viewer is built. Lazy image loading is on only when the setting is
	 * exactly 1, and it defaults to off.
	 */
	private boolean m_lazyLoadImages = Config.get("phonescout.lazyLoadImages", 0) == 1;
	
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

}
