/*
 * Plays a phone session back from a graph of screen nodes, without a device. Key, mask, keyboard,
 * touch and flip input becomes a virtual key string, which followLink(String) matches against
 * links from the current node, then against common links. The chosen link's destination goes
 * through changeCurrentState. That step keeps a history stack and a last node per menu, arms any
 * timeout link and renders the node's media. Single frames are shown at once; animations play on a
 * background thread that queues later media and callbacks. Rendered images and the active key set
 * go to the registered PhoneImage views, and getInstance keeps one manager per panel id.
 */
package com.mc.phonescout.adminconsole.graphviewer;

import com.mc.classic.ui.components.phone.PhoneImage;
import com.mc.common.Log;
import com.mc.common.cache.ImageCache;
import com.mc.common.device_bridge.Orientation;
import com.mc.common.ensemble.FlipStateListener;
import com.mc.common.ensemble.ImageWrapper;
import com.mc.common.ensemble.KeyManager;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.phonescout.Defines;
import com.mc.common.resource.Messages;
import com.mc.netobjects.KeyPattern;
import com.mc.netobjects.PressKeys;
import com.mc.netobjects.SetKeyPattern;
import com.mc.obmodel.Device;
import com.mc.obmodel.DeviceType;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphCommonLink;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaAnimation;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.KeyDeviceMap;
import com.mc.obmodel.KeyDevicePattern;
import com.mc.obmodel.KeyDeviceTypeMap;
import com.mc.phonescout.PhoneScoutEditor;
import com.mc.phonescout.common.DragArea;
import com.mc.phonescout.common.helpers.TouchAreaHelper;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.UIDefines;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Implements the KeyManager input calls by following graph links rather than sending events to a
 * device; several key-down, release, right-touch and swipe methods have empty bodies, so only the
 * calls that follow links change state.
 */
public class VirtualPlaybackManager implements KeyManager, PhoneScoutStateManager,
                                               PhoneScoutLinkManager, FlipStateListener {
	
	private static final String KEY_POWER = "Power";
	private static final String KEY_POWER_CLOSED = "PowerClosed";
	private static final String KEY_END = "End";
	private static final String KEY_END_CLOSED = "EndClosed";

	/**
	 * Badge drawn in the top-left corner of each rendered image while the current node is an
	 * endpoint; loaded once in the static initializer and left null if the read fails.
	 */
	private static BufferedImage IMG_ENDPOINT = null;
	 
	/**
	 * Virtual key ids that make a visual mask count as a power/end key in the table built by the
	 * constructor.
	 */
	private String[] POWER_KEYS = new String[]{KEY_POWER, KEY_POWER_CLOSED, KEY_END, KEY_END_CLOSED};
	
	/**
	 * Managers keyed by panel id; the constructor adds itself here, so getInstance returns the
	 * same manager for a panel on later calls.
	 */
	private static Map<String, VirtualPlaybackManager> s_instances;
	
	/**
	 * Wraps a direct link so the selection dialog in followLink(String) lists it by destination
	 * node id, marked when it is tutorial-only.
	 */
	private static class GraphLinkWrapper {
		
		private GraphLink m_link; 
		
		public GraphLinkWrapper(GraphLink link) {
			m_link = link;
		}
		
		@Override
		public String toString() {
			return "Node " + m_link.getDestinationGraphNodeID() + (m_link.getIsTutorialOnly() ? " [tutorial-only]" : "");
		}
		
		public GraphLink getGraphLink() {
			return m_link;
		}
	}
	
	/**
	 * Wraps a common link so the common-link selection dialog lists it by destination node id.
	 */
	private static class CommonGraphLinkWrapper {
		
		private GraphCommonLink m_link;
		
		public CommonGraphLinkWrapper(GraphCommonLink link) {
			m_link = link;
		}
		
		@Override
		public String toString() {
			return "Node " + m_link.getDestinationGraphNodeID();
		}
		
		public GraphCommonLink getGraphCommonLink() {
			return m_link;
		}
	}

	/**
	 * Views that receive rendered images and the active key set; a set, so adding the same view
	 * twice has no effect.
	 */
	private Set<PhoneImage> m_controlledPhoneImages = new HashSet<PhoneImage>();
	private Vector<PhoneScoutStateListener> m_stateListeners = new Vector<PhoneScoutStateListener>();
	private Vector<PhoneScoutLinkListener> m_linkListeners = new Vector<PhoneScoutLinkListener>();
	private GraphNode m_currentState;
	private BufferedImage m_currentImage;
	private Graph m_graph;
	private Device m_device;
	/**
	 * Pending work for the rendering thread: GraphMedia to animate next and Runnable callbacks, in
	 * arrival order. Concurrent because renderMedia adds from the caller's thread while the
	 * rendering thread polls.
	 */
	private Queue m_queuedEvents = new ConcurrentLinkedQueue();
	/**
	 * The live animation thread; the thread compares itself with this field and stops once it has
	 * been replaced or cleared.
	 */
	private Thread m_renderingThread;
	/**
	 * Timer armed by the current node's timeout link; when it fires it follows the link only if it
	 * is still this field.
	 */
	private Thread m_timeoutThread;
	private MainFrame m_mainFrame;
	/**
	 * Start and latest points of the pending touch gesture, set by sendTouchDown and cleared when
	 * sendTouchUp builds the key.
	 */
	private Point m_firstTouchPoint = null;
	private Point m_lastTouchPoint = null;
	/**
	 * Current flip state; updated from the media's LCD index on each state change and from
	 * handleFlipState.
	 */
	private boolean m_isFlipClosed = false;
	
	/**
	 * Last image pushed to the views; sendTouchUp reads its width to map coordinates when the
	 * image is rotated.
	 */
	private BufferedImage m_lastImage = null;
	
	/**
	 * Previously current nodes, pushed on each move with a fixed destination and popped by
	 * popNodes for tag-based back links.
	 */
	private Stack<GraphNode> m_stateStack = new Stack<GraphNode>();
	/**
	 * Last node shown for each menu tag id, so entering a menu again resumes where it was left.
	 */
	private Map<Integer, GraphNode> m_menuState = new HashMap<Integer, GraphNode>();
	
	private KeyDeviceMap[] m_keyDeviceMap;
	private KeyDeviceTypeMap[] m_keyDeviceTypeMap;
	/**
	 * Per visual mask index: true when any virtual key bound to that mask is one of POWER_KEYS.
	 */
	private HashMap<Integer, Boolean> m_maskMapsToPowerEnd;
	
	/**
	 * Device-type key patterns, copied by the constructor into the KeyPattern array below in the
	 * same order.
	 */
	private KeyDevicePattern[] m_keyDevicePattern;
	private KeyPattern[] m_keyPattern;
	
	/**
	 * Fast-key virtual ids from the device type; m_hasRepeats becomes true when the first one is
	 * non-empty.
	 */
	private String m_fastChar1;
	private String m_fastChar2;
	private boolean m_hasRepeats;
	
	private Set<FlipStateListener> m_flipStateListeners = new HashSet<FlipStateListener>();
	
	/**
	 * Panel id this manager serves; images are delivered only while the editor shows this panel.
	 */
	private String m_selectedPanel;

	static {
		IMG_ENDPOINT = null;
		try {
			// Read once per class load; a failed read is logged and leaves the badge null.
			IMG_ENDPOINT = ImageIO.read(UIDefines.IMG_DROP_BLUE24);
		} catch (IOException e) {
			Log.error("Unable to load endpoint node image: " + UIDefines.IMG_DROP_BLUE24,e);
		}
		
		s_instances = new HashMap<String, VirtualPlaybackManager>();
	}
	
	/**
	 * Private so that managers are made only through getInstance. Starts at the default node, then
	 * derives the power/end mask table and key patterns from the device type; s_instances must
	 * already exist, which the static initializer ensures.
	 */
	private VirtualPlaybackManager(String panelId, Graph graph, MainFrame mainFrame) {
		
		// Registered first, under the panel id passed in.
		s_instances.put(panelId, this);
		m_hasRepeats = false;
		m_maskMapsToPowerEnd = new HashMap<Integer, Boolean>();
		m_mainFrame = mainFrame;
		m_graph = graph;
		m_device = m_graph.getDevice();
		m_selectedPanel = panelId;
		// The graph root, or the first node if there is no root; null for a graph with no nodes.
		m_currentState = getDefaultState();
		
		DeviceType deviceType = m_device.getDeviceType();
		m_keyDeviceMap = m_device.getKeyDeviceMaps();
		m_keyDeviceTypeMap =  deviceType.getKeyDeviceTypeMaps();
		
		// Groups virtual key ids by visual mask, since several keys can share one mask; e.g. two
		// type maps on mask 7 with ids End and Menu give the list [End, Menu] for 7.
		HashMap<Integer, ArrayList<String>> maskToVKeyMap = new HashMap<Integer, ArrayList<String>>();
		for (int i = 0; i < m_keyDeviceTypeMap.length; i ++) {
			int maskIndex = m_keyDeviceTypeMap[i].getVisualMaskIndex();
			
			ArrayList<String> values = maskToVKeyMap.get(maskIndex);
			if (values == null) {
				values = new ArrayList<String>();
				maskToVKeyMap.put(maskIndex, values);
			}
			values.add(m_keyDeviceTypeMap[i].getKeyVirtualID());
		}

		
		// A mask is flagged when any of its keys is in POWER_KEYS; for [End, Menu] the loop hits
		// End and stores true, while a mask with only [Menu] stores false.
		Iterator<Integer> maskItr = maskToVKeyMap.keySet().iterator();
		while (maskItr.hasNext()) {
			boolean found = false;
			int maskIndex = maskItr.next();
			
			ArrayList<String> values = maskToVKeyMap.get(maskIndex);
			for (int i = 0; i < POWER_KEYS.length; i++) {
				if (values.contains(POWER_KEYS[i])) {
					found = true;
					break;
				}
			}
			
			
			m_maskMapsToPowerEnd.put(maskIndex, found);
		}

		m_keyDevicePattern = deviceType.getKeyDevicePatterns();
		// Each pattern's mode, virtual key and pattern text are set on a KeyPattern taken from
		// setKeyPattern; the array is read back after the loop.
		SetKeyPattern setKeyPattern = new SetKeyPattern();
		for (int iPattern = 0; iPattern < m_keyDevicePattern.length; iPattern++) {
			KeyPattern currPattern = setKeyPattern.growKeyPattern();
			
			currPattern.setKeyModeID(m_keyDevicePattern[iPattern].getKeyModeID());
			currPattern.setKeyVirtualID(m_keyDevicePattern[iPattern].getKeyVirtualID());
			currPattern.setPattern(m_keyDevicePattern[iPattern].getPattern());
		}
		m_keyPattern = setKeyPattern.getKeyPattern();
		
		m_fastChar1 = deviceType.getFast1KeyVirtualID();
		m_fastChar2 = deviceType.getFast2KeyVirtualID();
		// A null or empty first fast key leaves m_hasRepeats false; the second fast key is not
		// consulted.
		if (m_fastChar1 != null && m_fastChar1.length() > 0) {
			m_hasRepeats = true;
		}
	}
	
	/**
	 * Registers a view for images and active keys; a view already present is ignored.
	 */
	public void addControlledPhoneImage(PhoneImage phoneImage) {
		
		if (!m_controlledPhoneImages.contains(phoneImage)) {
			m_controlledPhoneImages.add(phoneImage);
		}
	}
	
	/**
	 * Adds the PhoneScout state listener.
	 * 
	 * @param l The listener.
	 */
	public void addPhoneScoutStateListener(PhoneScoutStateListener l) {
		// Listeners are kept in registration order, and one already present is not added again, so
		// it is notified once per event.
		if (!m_stateListeners.contains(l)) {
			m_stateListeners.add(l);
		}
	}
	
	/**
	 * Adds the PhoneScout link listener.
	 * 
	 * @param l The listener.
	 */
	public void addPhoneScoutLinkListener(PhoneScoutLinkListener l) {
		if (!m_linkListeners.contains(l)) {
			m_linkListeners.add(l);
		}
	}
	
	public void removeControlledPhoneImage(PhoneImage phoneImage) {

		m_controlledPhoneImages.remove(phoneImage);
	}
	
	public void removePhoneScoutStateListener(PhoneScoutStateListener l) {
		m_stateListeners.remove(l);
	}
	
	public void removePhoneScoutLinkListener(PhoneScoutLinkListener l) {
		m_linkListeners.remove(l);
	}
	
	/**
	 * Returns the last frame of the current node's media, loaded through the image cache. The
	 * closed-flip media is chosen only when the device has two displays and the flip is closed.
	 * Returns null when there is no current node, media or frame.
	 */
	public ImageWrapper getVisibleImage() {
		
		boolean flipClosed = m_device.getIsDualDisplay() && m_isFlipClosed;
		
		ImageWrapper imageWrapper = null;
		if ((m_currentState != null) && (PhoneScoutUtils.getMedia(m_currentState, flipClosed) != null)) {
			
			GraphMediaFrame frame = PhoneScoutUtils.getLastFrame(PhoneScoutUtils.getMedia(m_currentState, flipClosed));
			if (frame != null) {
				imageWrapper = ImageCache.loadImage(frame.getFilePath(), m_graph.getDataAccess());
			}
		}
		
		return imageWrapper;
	}

	/**
	 * Returns the virtual key id of the first device-type map entry with this mask index, or null
	 * when no entry has it; the orientation is not consulted.
	 */
	public String maskToVKey(int maskIndex, Orientation orientation)
	{
		String vkey_id = null;
		for (int iMask = 0; iMask < m_keyDeviceTypeMap.length; iMask++)
        {
			if (m_keyDeviceTypeMap[iMask].getVisualMaskIndex() == maskIndex)
            {
				vkey_id = m_keyDeviceTypeMap[iMask].getKeyVirtualID();
				break;
            }
        }
		return (vkey_id);
	}
	
	
	/**
	 * UI variant; returns the same result as maskToVKey.
	 */
	public String maskToVkeyForUI(int maskIndex, Orientation orientation)
	{
		return maskToVKey(maskIndex, orientation);
	}
	
	
	/**
	 * Collects the virtual keys that lead somewhere from the current node: its own outgoing links,
	 * GRAPH-scoped common links of the node's graph and GLOBAL-scoped common links of m_graph.
	 * Empty when there is no current node.
	 */
	public Set<String> getActiveKeys() {
		
		Set<String> result = new HashSet<String>();
		if (m_currentState != null) {
			
		    for (GraphLink currentLink : PhoneScoutUtils.getSourceGraphLinks(m_currentState)) {
		        if (currentLink.getKeyVirtualID() != null) {
		            result.add(currentLink.getKeyVirtualID());
		        }
		    }
		    
		    // Reads the common links of the current node's own graph; GLOBAL ones are read from
		    // m_graph in the next loop.
		    for (GraphCommonLink commonLink : PhoneScoutUtils.getCommonGraphLinks(m_currentState.getGraph())) {
				String virtualKey = commonLink.getKeyVirtualID();
				if (virtualKey != null && "GRAPH".equals(commonLink.getLinkScope())) {
					result.add(virtualKey);
				}
			}
			
			for (GraphCommonLink commonLink : PhoneScoutUtils.getCommonGraphLinks(m_graph)) {
				String virtualKey = commonLink.getKeyVirtualID();
				if (virtualKey != null && "GLOBAL".equals(commonLink.getLinkScope())) {
					result.add(virtualKey);
				}
			}
	    }
		
		return result;
	}
	
	/**
	 * Resolves a virtual key string to a link from the current node and follows it. Tiers are
	 * tried in order, each only when the ones before found nothing: direct links, GRAPH common
	 * links, GLOBAL common links, then Open/Closed variants for non-touch keys. One direct or
	 * common match is followed at once, several prompt the user, and none does nothing.
	 */
	private void followLink(String vkeyCode) {
		
		List<CommonGraphLinkWrapper> commonLinks = new ArrayList<CommonGraphLinkWrapper>();
		List<GraphLinkWrapper> links = new ArrayList<GraphLinkWrapper>();
		
		if (m_currentState != null) {
			
		    // For touch and drag keys this is the region parsed from the key; its location is
		    // tested against each touch link's bounds.
		    Rectangle touch = null;
		    String direction = null;
		    if (PhoneScoutUtils.isTouchScreenLink(vkeyCode) || PhoneScoutUtils.isTouchScreenDragLink(vkeyCode)) {
		        touch = PhoneScoutUtils.getTouchScreenRegion(vkeyCode);
		    }
		    // Drag keys also carry a direction, which a drag link must match ignoring case.
		    if (PhoneScoutUtils.isTouchScreenDragLink(vkeyCode)){
	            direction =  PhoneScoutUtils.getTouchScreenDragDirection(vkeyCode);
	        }
			
		    for (GraphLink currentLink : PhoneScoutUtils.getSourceGraphLinks(m_currentState)) {
		        
		        if (currentLink.getKeyVirtualID() != null) {
		        
		            if (currentLink.getKeyVirtualID().equals(vkeyCode)) {
		               
		            	if(currentLink.getIsTutorialOnly()) {
		                    // Matches are inserted at the front, so the dialog lists them in
		                    // reverse link order and its default choice is the last match found.
		                    links.add(0, new GraphLinkWrapper(currentLink));
		                } else {
		                    links.add(0, new GraphLinkWrapper(currentLink));
		                }
		            } else if (touch != null) {
		           
		            	// A touch link matches when the touch location lies inside its bounds
		            	// (outcode 0), widened to at least 10x10 by createTouchbounds.
		            	if (PhoneScoutUtils.isTouchScreenLink(currentLink.getKeyVirtualID())){
		            
		            	    Rectangle bounds = createTouchbounds(currentLink.getKeyVirtualID());
		                
		            	    if (bounds.outcode(touch.getLocation()) == 0) {
		            	        links.add(0, new GraphLinkWrapper(currentLink));
		            	    }
		            	} else if (PhoneScoutUtils.isTouchScreenDragLink(currentLink.getKeyVirtualID())) {
		            	    // Drag links can match only drag input, because direction stays null
		            	    // for a plain touch.
		            	    if (direction != null){
    
                                Rectangle bounds =  createTouchbounds(currentLink.getKeyVirtualID());
                                String d =  PhoneScoutUtils.getTouchScreenDragDirection(currentLink.getKeyVirtualID());
                            
                                if (bounds.outcode(touch.getLocation()) == 0 && direction.equalsIgnoreCase(d)) {
                                    links.add(0, new GraphLinkWrapper(currentLink));
                                }
		            	    }
		            	}
		            } 
		        }
		    }
		
		    // Common links are searched only when no direct link matched; at these tiers touch
		    // links are matched by region, drag links only by exact key.
		    if (links.size() == 0) {
			
		        for (GraphCommonLink commonLink : PhoneScoutUtils.getCommonGraphLinks(m_currentState.getGraph())) {
			
		            if (commonLink.getKeyVirtualID() != null && "GRAPH".equals(commonLink.getLinkScope())) {
		                if (commonLink.getKeyVirtualID().equals(vkeyCode)) {
		                    commonLinks.add(0, new CommonGraphLinkWrapper(commonLink));
		                } else if (PhoneScoutUtils.isTouchScreenLink(commonLink.getKeyVirtualID()) && touch != null) {
					    
		                    Rectangle bounds = createTouchbounds(commonLink.getKeyVirtualID());    
						
		                    if (bounds.outcode(touch.getLocation()) == 0) {
		                        commonLinks.add(0, new CommonGraphLinkWrapper(commonLink));
		                    }
		                }
		            }
		        }
			
		        // GLOBAL links of m_graph are the last common tier, searched only when no
		        // GRAPH-scoped link matched.
		        if (commonLinks.size() == 0) {
				
		            for (GraphCommonLink commonLink : PhoneScoutUtils.getCommonGraphLinks(m_graph)) {
				
		                if (commonLink.getKeyVirtualID() != null && "GLOBAL".equals(commonLink.getLinkScope())) {
		                    if (commonLink.getKeyVirtualID().equals(vkeyCode)) {
		                        commonLinks.add(0, new CommonGraphLinkWrapper(commonLink));
		                    } else if (PhoneScoutUtils.isTouchScreenLink(commonLink.getKeyVirtualID()) && touch != null) {
						    
		                        Rectangle bounds = createTouchbounds(commonLink.getKeyVirtualID());   
							
		                        if (bounds.outcode(touch.getLocation()) == 0) {
		                            commonLinks.add(0, new CommonGraphLinkWrapper(commonLink));
		                        }
		                    }
		                }
		            }
		        }
		    }
		

		    //	Try a little harder to find the intended link.
		    if ((!PhoneScoutUtils.isTouchScreenLink(vkeyCode)) &&  (links.size() == 0) && (commonLinks.size() == 0)) {
		        // Tutorial-only and touch links are skipped here. A Closed or Open suffix is
		        // dropped from whichever side has it before comparing, cutting at its first
		        // occurrence: pressing SendClosed matches a link on Send, and pressing Send
		        // matches a link on SendOpen.
		        for (GraphLink currentLink : PhoneScoutUtils.getSourceGraphLinks(m_currentState)) {
                
                    if (currentLink.getKeyVirtualID() != null) {
                        if ((!currentLink.getIsTutorialOnly()) && !PhoneScoutUtils.isTouchScreenLink(currentLink.getKeyVirtualID())) {
                            if (vkeyCode.contains("Closed") == true) {
                                //	The user pressed the "...Closed" version of the key and the displayed link is 
                                //	the basic key.
                                if (currentLink.getKeyVirtualID().equals(vkeyCode.substring(0, vkeyCode.indexOf("Closed"))) == true) {
                                    links.add(0, new GraphLinkWrapper(currentLink));
                                }
                            } else if (currentLink.getKeyVirtualID().contains("Closed") == true) {
                                //	The user pressed the basic version of the key and the displayed link is 
                                //	the "...Closed" key.
                                if (vkeyCode.equals(currentLink.getKeyVirtualID().substring(0, currentLink.getKeyVirtualID().indexOf("Closed"))) == true) {
                                    links.add(0, new GraphLinkWrapper(currentLink));
                                }
                            }
                        
                            if (vkeyCode.contains("Open") == true) {
                                //	The user pressed the "...Open" version of the key and the displayed link is 
                                //	the basic key.
                                if (currentLink.getKeyVirtualID().equals(vkeyCode.substring(0, vkeyCode.indexOf("Open"))) == true) {
                                    links.add(0, new GraphLinkWrapper(currentLink));
                                }
                            } else if (currentLink.getKeyVirtualID().contains("Open") == true) {
                                //	The user pressed the basic version of the key and the displayed link is 
                                //	the "...Open" key.
                                if (vkeyCode.equals(currentLink.getKeyVirtualID().substring(0, currentLink.getKeyVirtualID().indexOf("Open"))) == true) {
                                    links.add(0, new GraphLinkWrapper(currentLink));
                                }
                            }
                        }
                    }
                }            
		    }
		}
		
		// Direct links win; commonLinks can only be non-empty when links is empty.
		if (links.size() == 1) {
			followLink(links.get(0).getGraphLink());
		} else if (links.size() > 1) {
			
			GraphLinkWrapper[] linkArray = links.toArray(new GraphLinkWrapper[0]);
			// The dialog returns null when the user cancels, and then nothing is followed.
			GraphLinkWrapper selection = (GraphLinkWrapper) JOptionPane.showInputDialog(m_mainFrame, Messages.MSG_COMPONENT_PLEASE_SELECT_THE_DESTINATION_NODE, 
					"Select Link", JOptionPane.PLAIN_MESSAGE, null, linkArray, linkArray[0]);
			if (selection != null) {
				followLink(selection.getGraphLink());
			}
			
		} else if (commonLinks.size() == 1) {
			followLink(commonLinks.get(0).getGraphCommonLink());
		} else if (commonLinks.size() > 1) {
			
			CommonGraphLinkWrapper[] commonLinkArray = commonLinks.toArray(new CommonGraphLinkWrapper[0]);
			CommonGraphLinkWrapper selection = (CommonGraphLinkWrapper) JOptionPane.showInputDialog(m_mainFrame, "Please select the destination node:", 
					"Select Common Link", JOptionPane.PLAIN_MESSAGE, null, commonLinkArray, commonLinkArray[0]);
			if (selection != null) {
				followLink(selection.getGraphCommonLink());
			}
		}
	}
	

	/**
	 * Releases have no effect here; links are followed on up or down-and-up events.
	 */
	public void sendSingleKeyRelease(String vkeyCode)
	{
	}

	public void sendFastKey(String vkeyCode)
	{
		followLink(vkeyCode);
	}

	/**
	 * The mask is resolved to the first virtual key bound to it, then followed as a full press.
	 */
	public void sendKeyDownAndUpFromMask(int maskIndex, Orientation orientation)
	{
		followLink(this.maskToVKey(maskIndex, orientation));
	}
	public void sendKeyDownFromMask(int maskIndex, Orientation orientation)
	{
	}
	public void sendKeyUpFromMask(int maskIndex, int key_down_time_out_period, Orientation orientation)
	{
		// Key-up follows the link while the matching key-down is empty, so a press and release
		// pair follows once.
		followLink(this.maskToVKey(maskIndex, orientation));
	}
	
	public void sendKeyboard(char typedChar)
	{
		// A typed character is looked up as a one-character virtual key string.
		followLink(""+typedChar);
	}
	public void sendKeyboard(String typedChars)
	{
		followLink(typedChars);
	}
	
	public void sendKeyboardDown(String vkeyCode)
	{
	}
	
	public void sendKeyboardDown(String vkeyCode, int holdTime, int delayTime)
	{
	}
	
	
	public void sendKeyboardUp(String vkeyCode)
	{
		followLink(vkeyCode);
	}

	public void sendTouchDown(int x, int y, boolean shiftKeyDown)
	{
		sendTouchDown(x, y, shiftKeyDown, 100);
	}  
	
	/**
	 * The first touch-down since the last gesture ended fixes the start point; every call moves
	 * the latest point.
	 */
	public void sendTouchDown(int x, int y, boolean shiftKeyDown, int display)
	{
	    m_lastTouchPoint = new Point(x, y);
        
        if (m_firstTouchPoint  == null) {
            m_firstTouchPoint = m_lastTouchPoint;
        }
	} 
	
	public void sendTouchUp(int x, int y)
	{ 
		sendTouchUp(x,y,100);
	}  
		
	/**
	 * Ends a gesture and turns it into a Drag or Touch key for followLink(String); does nothing
	 * when no touch-down was recorded.
	 */
	public void sendTouchUp(int x, int y, int display)
	{
		if (m_firstTouchPoint != null) {
			
			// Rotation is judged from the last rendered image; when rotated, each point is mapped
			// by swapping axes and mirroring against that image's width.
			boolean imageRotated = PhoneScoutUtils.isImageRotated(m_lastImage, m_device, !m_isFlipClosed);
			
			Point endPoint = new Point(x, y);
				
			String key = null;
			// We must look at the mouse movement before and after the mouse up 
			// to determine if it was a drag or a touch
			if (endPoint.distance(m_firstTouchPoint) > 10) {
				// Movement over 10 pixels counts as a drag, and the key ends with the direction
				// code from TouchAreaHelper.
				DragArea.DragDirection direction = TouchAreaHelper.getDragDirection(m_firstTouchPoint, endPoint);
				if (imageRotated) {
					// Rotated: start point (x,y) becomes (width - y, x); with width 480, a start
					// at (100,200) is written as 280,100.
					key = "Drag:" + (m_lastImage.getWidth() - m_firstTouchPoint.y) + "," + m_firstTouchPoint.x + 
					"," + (m_lastImage.getWidth() - endPoint.y) + "," + endPoint.x + "," + direction.d;
				} else {
					// e.g. start (100,200) and end (100,260) are 60 apart, giving
					// Drag:100,200,100,260 followed by the direction code.
					key = "Drag:" + m_firstTouchPoint.x + "," + m_firstTouchPoint.y + 
					"," + endPoint.x + "," + endPoint.y + "," + direction.d;
				}
			} else {
				// Movement of 10 pixels or less is sent as a Touch key built from the recorded
				// points.
				if (imageRotated) {
					key = "Touch:" + (m_lastImage.getWidth() - m_firstTouchPoint.y) + "," + m_lastTouchPoint.x + ","
					+ (m_lastImage.getWidth() - m_firstTouchPoint.y) + "," + m_firstTouchPoint.x;
				} else {
					key = "Touch:" + m_firstTouchPoint.x + "," + m_lastTouchPoint.y + ","+ m_firstTouchPoint.x
					+ "," + m_firstTouchPoint.y;
				}
			}
			followLink(key);
			// Both points are cleared so the next touch-down starts a new gesture.
			m_lastTouchPoint = null;
			m_firstTouchPoint = null;
        }
	} 
	
	/**
	 * Ends the gesture at the latest point, or at (0,0) when none was recorded; both points are
	 * set and cleared together, so with no touch-down nothing is followed.
	 */
	public void sendTouchUp()
	{
		if (m_lastTouchPoint != null) {
			sendTouchUp(m_lastTouchPoint.x, m_lastTouchPoint.y);
		} else {
			sendTouchUp(0,0);
		}
	}
	
	public void sendSwipe(Point first, Point last, long duration,
			int numSteps, boolean swipeByNumSteps){
		
	}

	public void sendSwipe(Point first, Point last, long duration,
			int numSteps, boolean swipeByNumSteps, int display){}

	public void sendRTouchDown(int x, int y, boolean shiftKeyDown)
	{
	}
	public void sendRTouchDown(int x, int y, boolean shiftKeyDown, int display)
	{
	} 
	public void sendRTouchUp(int x, int y)
	{
	} 
	
	
	

	
	/**
	 * Sets the current state.
	 * 
	 * @param n The node.
	 */
	public void setCurrentState(GraphNode n, boolean notifyStateListeners, boolean interruptAnimation) {
		
		// Explicit state changes always push the current node onto the history stack.
		changeCurrentState(n, notifyStateListeners, interruptAnimation, true);
	}
	
	/**
	 * Sets the current state.
	 * 
	 * @param n The node.
	 */
	public void setCurrentState(GraphNode n, boolean notifyStateListeners) {
		
		// Defaults to interrupting any running animation.
		setCurrentState(n, notifyStateListeners, true);
	}
	
	/**
	 * Sets the current state.
	 * 
	 * @param n The node.
	 */
	public void setCurrentState(GraphNode n) {

		// Defaults to notifying state listeners.
		setCurrentState(n, true);
	}
	
	/**
	 * Clears the current state.
	 */
	public void clearState() {
		
		// Drops history and remembered menu positions; the current node stays as it is.
		m_stateStack.clear();
		m_menuState.clear();
	}
	
	/**
	 * Triggers an update to the state manager to immediately follow the
	 * specified link.
	 * 
	 * @param link The link.
	 */
	public void followLink(GraphLink link) {
		
		// if we are executing a timeout link, we need to kill the timer
		if (m_timeoutThread != null && m_timeoutThread.isAlive()) {
			m_timeoutThread.interrupt();
			m_timeoutThread = null;
		}
		
		if (link != null) {
			// Listeners hear of the link before any media renders. Link media with at least one
			// animation is rendered with interruption, and its presence makes the destination's
			// media queue behind it rather than cut it off.
			notifyLinkListeners(link);
			
			boolean hasLinkMedia = false;
			for (GraphMedia media : link.getGraphMedias()) {
				if (media.getGraphMediaAnimations().length > 0) {
					renderMedia(media, true);
					hasLinkMedia = true;
				}
			}
			
			followLink(hasLinkMedia, link.getDestinationGraphNode(), link.getGraphTagTypeWID());
		}		
	}
	
	/**
	 * Triggers an update to the state manager to immediately follow the
	 * specified link.
	 * 
	 * @param link The link.
	 */
	public void followLink(GraphCommonLink link) {
		
		// if we are executing a timeout link, we need to kill the timer
		if (m_timeoutThread != null && m_timeoutThread.isAlive()) {
			m_timeoutThread.interrupt();
			m_timeoutThread = null;
		}
		
		if (link != null) {
			notifyLinkListeners(link);
			// Common links carry no transition media, so the destination's media always interrupts
			// a running animation.
			followLink(false, link.getDestinationGraphNode(), link.getGraphTagTypeWID());
		}
	}
	
	/**
	 * Triggers an update to the state manager to immediately follow the
	 * specified link.
	 * 
	 * @param hasLinkMedia True if the link has media to render before followed to the
	 *                     destination node.
	 * @param destinationNode The destination node.
	 * @param type The link type wid.
	 */
	public void followLink(boolean hasLinkMedia, GraphNode destinationNode, int type) {
		
		GraphNode nextNode;
		boolean rememberCurrentState;
		
		// A fixed destination is a normal move recorded in history. A null destination is a
		// dynamic back link, resolved from the stack by the current node's group or subgroup tag,
		// and is not pushed.
		if (destinationNode != null) {
			nextNode = destinationNode;
			rememberCurrentState = true;
		} else {
			if (m_currentState == null) {
				Log.debug1("Virtual Playback Manager", "Unable to follow dynamic link, as there is no current state");
				return;
			}
			
			int tagId;
			// 2 = group tag, 3 = subgroup tag
			if (type == 2) {
				tagId = m_currentState.getGroupGraphTagWID();
			} else if (type == 3){
				tagId = m_currentState.getSubgroupGraphTagWID();
			} else {
				Log.error("Unknown link tag type: " + type);
				return;
			}
			// popNodes may return null; changeCurrentState then only stops the timer and changes
			// nothing else.
			nextNode = popNodes(tagId, type);
			rememberCurrentState = false;
		}
		
		changeCurrentState(nextNode, true, !hasLinkMedia, rememberCurrentState);
	}
	
	 /**
	  * Widens a touch region to at least 10 pixels on each axis, keeping it near its center; e.g.
	  * width 4 at x=50 becomes x=47 width 10, and width 0 at x=50 becomes x=45.
	  */
	 private Rectangle createTouchbounds(String vKey) {
        Rectangle bounds =  PhoneScoutUtils.getTouchScreenRegion(vKey);
        if (bounds.width < 10) {
            bounds.x = bounds.x - ((5 - bounds.width/2));

            bounds.width = 10;
        } 
        if (bounds.height < 10) {
            bounds.y = bounds.y - ((5 - bounds.height/2));
            bounds.height = 10;
        }
        return bounds;
	 }
	 
	/**
	 * Renders the specified media.
	 * 
	 * @param media The media.
	 * @param interruptAnimation True if we wish to interrupt an the animation already in progress (if there is animation in progress)
	 */
	private void renderMedia(GraphMedia media, boolean interruptAnimation) {
		renderMedia(media, interruptAnimation, null);
	}
	
	/**
	 * Animations play on m_renderingThread; if one is already running and not interrupted, the
	 * media and callback are queued for it instead. Frame media shows its first frame on the
	 * caller's thread and then runs the callback. The callback therefore runs only after the media
	 * has been shown.
	 */
	private void renderMedia(GraphMedia media, boolean interruptAnimation, final Runnable callback) {
		
		if (m_renderingThread != null && m_renderingThread.isAlive() && interruptAnimation) {
			// Queued media and callbacks belong to the interrupted playback and are dropped with
			// it; clearing the field makes the old thread stop at its next check.
			m_queuedEvents.clear();
			
			m_renderingThread.interrupt(); 
			m_renderingThread = null;
		}
		
		if (media != null) {
			if (media.getGraphMediaTypeID().equals("animation")) {
				
				final GraphMediaAnimation[] animations = PhoneScoutUtils.getOrderedAnimations(media);
				if (animations.length > 0) {

                	// After an interrupt the field is null, so a new thread starts here.
                	if (m_renderingThread == null || !m_renderingThread.isAlive()) {
                	    m_renderingThread = new Thread() {
                            @Override
                            public void run() {
        				
                                try {
                                    // Plays the chained animations in turn, starting from the
                                    // first in order.
                                    GraphMediaAnimation animation = animations[0];
                                    while (animation != null) {
                                        final GraphMediaFrame[] frames = PhoneScoutUtils.getOrderedFrames(animation);
                        
                                        // Repeats the frames while this thread is current; a
                                        // negative loop count loops until replaced, unless there
                                        // are no frames, and any other count plays once.
                                        while (m_renderingThread == this) {
                                            	
                                            for (int j = 0; j < frames.length; j++) {

                                                // construct the image to be rendered
                                                ImageWrapper imageToRender = ImageCache.loadImage(frames[j].getFilePath(), m_graph.getDataAccess());
                                                
                                                // Overlay nodes composite the frame over the last
                                                // non-overlay image; otherwise the frame becomes
                                                // that base image.
                                                if ((m_currentState != null) && m_currentState.getIsOverlay()) {
                                                    // this is so ugly -- nested image wrappers are a bad idea, especially
                                            	    // ones with differing orientations
                                                    imageToRender = new ImageWrapper(overlayImages(m_currentImage, imageToRender.getBufferedImage()),
                                                                                     imageToRender.getOrientation(),
                                                                                     imageToRender.getExtensionType());
                                                    
                                                } else {
                                                    m_currentImage = imageToRender.getBufferedImage();
                                                }
                                                
                                                // Endpoint nodes get the badge drawn at (5,5) over a
                                                // box with a 2-pixel margin on each side, painted
                                                // into the frame's own image.
                                                if (m_currentState.getIsEndpoint()) {
                                                    BufferedImage image = imageToRender.getBufferedImage();
                                                    image.getGraphics().fillRect(3, 3, IMG_ENDPOINT.getWidth() + 4, IMG_ENDPOINT.getHeight() + 4);
                                                    image.getGraphics().drawImage(IMG_ENDPOINT, 5, 5, null);
                                                    imageToRender = new ImageWrapper(image,
                                                                                     imageToRender.getOrientation(),
                                                                                     imageToRender.getExtensionType());
                                                }
                                                // load the image into the image panel
                                                notifyImageListeners(imageToRender);                 
                                                
                                                // Each frame sets its own delay; an interrupt during
                                                // the sleep ends playback through the catch below.
                                                sleep(frames[j].getSleepTime());
                                
                                                if (m_renderingThread != this) {
                                                    return;
                                                }
                                            }
                                
                                            if (animation.getLoopCount() < 0) {
                                                
                                                // if we have no frames, it won't make much sense to loop infinitely
                                                if (frames.length <= 0) {
                                                    break;
                                                }
                                            } else {
                                                break;
                                            }
                                        }
                        
                                        // if we didn't break, it means we were killed by another thread
                                        if (m_renderingThread != this) {
                                            return;
                                        }
                                    
                                        // At the end of the chain the callback runs, then the
                                        // queue is drained in order on this thread: Runnables are
                                        // run, and the first GraphMedia with animations becomes
                                        // the next to play.
                                        animation = animation.getNextGraphMediaAnimation();
                                        if (animation == null) {
                        
                                            // if we have a callback, we need to run it
                                            if (callback != null) {
                                                callback.run();
                                            }
                        
                                            // we do not have any more animations
                                            // execute any queued events
                                            while (!m_queuedEvents.isEmpty()) {
                                                Object o = m_queuedEvents.poll();
                                                if (o instanceof GraphMedia) {
                                                    GraphMedia media = (GraphMedia) o;
                                                    GraphMediaAnimation[] queuedAnimations = PhoneScoutUtils.getOrderedAnimations(media);
                                                    if (queuedAnimations.length > 0) {
                                                        animation = queuedAnimations[0];
                                                        break;
                                                    }
                                                } else if (o instanceof Runnable) {
                                                    Runnable r = (Runnable) o;
                                                    r.run();
                                                }
                                            }
                                        }
                                    }
                                } catch (InterruptedException ie) {
                                    // Restores the interrupt flag; the thread then ends.
                                    Thread.currentThread().interrupt();
                                }
                            }
                    	};
                    	m_renderingThread.start();
                	} else {
                	    // Queued before its media, so when drained the callback runs before that
                	    // media starts playing.
                	    if (callback != null) {
                	    	m_queuedEvents.add(callback);
                	    }
                	    m_queuedEvents.add(media);
                	}
                
				} else if (callback != null) {
                	// Animation media without animations runs the callback at once.
                	callback.run();
				}
			} else if (media.getGraphMediaTypeID().equals("frame")) {
				
				// Frame media shows only its first frame.
				GraphMediaFrame[] frames = media.getGraphMediaFrames();
				
				if (frames.length > 0) {
					
					// construct the image to be rendered
					ImageWrapper imageToRender = ImageCache.loadImage(frames[0].getFilePath(), m_graph.getDataAccess());
					
					if ((m_currentState != null) && m_currentState.getIsOverlay()) {
						
						// this is so ugly -- nested image wrappers are a bad idea, especially
						// ones with differing orientations
						imageToRender = new ImageWrapper(overlayImages(m_currentImage, imageToRender.getBufferedImage()), 
											 imageToRender.getOrientation(),
										     imageToRender.getExtensionType());
						
					} else {
						m_currentImage = imageToRender.getBufferedImage();
					}
					
					if (m_currentState.getIsEndpoint()) {
						BufferedImage image = imageToRender.getBufferedImage();
						image.getGraphics().fillRect(3, 3, IMG_ENDPOINT.getWidth() + 4, IMG_ENDPOINT.getHeight() + 4);
						image.getGraphics().drawImage(IMG_ENDPOINT, 5, 5, null);
						imageToRender = new ImageWrapper(image, 
								                         imageToRender.getOrientation(),
								                         imageToRender.getExtensionType());
					}
					
					notifyImageListeners(imageToRender);
							
				}
				
				// Runs even when the media has no frames, so a timeout link is still armed.
				if (callback != null) {
					callback.run();
				}
			}
		}
	}
	
	/**
	 * Records the image for touch mapping, then gives it to views marked as virtual-image
	 * listeners, only while the editor's selected panel is this manager's panel.
	 */
	private void notifyImageListeners(ImageWrapper image) {
		
		m_lastImage = image.getBufferedImage();
		for (PhoneImage phoneImage : m_controlledPhoneImages) {
			if (phoneImage.isVirtualImageListener()
					&& ((PhoneScoutEditor) m_mainFrame.retrieveEditor(PhoneScoutEditor.class)).getSelectedPanelId().equals(m_selectedPanel)) {
				phoneImage.eventImageData(image,true);
			}
		}
	}
	
	/**
	 * Sends an event to all listeners to notify them that a graph state change
	 * has occurred.
	 */
	private void notifyStateListeners() {
		
		// State listeners are told first; then each view gets the active keys of the new node.
		for (PhoneScoutStateListener l : m_stateListeners) {
			l.eventChangePhoneScoutState(m_currentState);
		}
		Set<String> activeKeys = getActiveKeys();
		for (PhoneImage phoneImage : m_controlledPhoneImages) {
			phoneImage.setActiveKeys(activeKeys);
		}
	}
	
	/**
	 * Sends an event to all listeners to notify them that a graph link state was followed
	 * has occurred.
	 */
	private void notifyLinkListeners(GraphLink link) {
		
		for (PhoneScoutLinkListener l : m_linkListeners) {
			l.eventFollowPhoneScoutLink(link);
		}
	}
	
	/**
	 * Sends an event to all listeners to notify them that a graph link state was followed
	 * has occurred.
	 */
	private void notifyLinkListeners(GraphCommonLink link) {
		
		for (PhoneScoutLinkListener l : m_linkListeners) {
			l.eventFollowPhoneScoutLink(link);
		}
	}
	
	/**
	 * Changes the current graph state.
	 * 
	 * @param newState The new graph state.
	 * @param notifyStateListeners True if we wish to notify the state listeners
	 *                             with the change in state.
	 * @param interruptAnimation True if we wish to interrupt an the animation already in progress (if there is animation in progress)
	 * @param rememberCurrentState True if the current state should be pushed onto the state stack
	 */
	private void changeCurrentState(GraphNode newState, boolean notifyStateListeners, boolean interruptAnimation, boolean rememberCurrentState) {
		
		// if we are executing a timeout link, we need to kill the timer
		if (m_timeoutThread != null && m_timeoutThread.isAlive()) {
			m_timeoutThread.interrupt();
			m_timeoutThread = null;
		}
		
		// The old node is pushed even if newState turns out to be null.
		if (rememberCurrentState && (m_currentState != null)) {
			m_stateStack.push(m_currentState);
		}
		
		if (newState != null) {
			
			// if the state has a menu, we need to override the new
			// state with the previous state for the menu, unless the 
			// menu group is different than the menu group of the current
			// state
			int newMenuGroupId = newState.getMenuGraphTagWID();
			// Menu tag ids above 0 mark menu nodes. Entering a menu from outside it resumes the
			// last node shown there, unless it was deleted, while a move inside the same menu
			// keeps the new node. Either way the shown node is remembered; e.g. leaving menu 5
			// from N and coming back shows N.
			if (newMenuGroupId > 0) {
				
				int currentMenuTagId = (m_currentState != null ? m_currentState.getMenuGraphTagWID() : 0);
			    if (currentMenuTagId != newMenuGroupId) {
			    	GraphNode menuState = getMenuState(newMenuGroupId);
			    	if (menuState != null) {
			    		newState = menuState;
			    	}
			    }
			    setMenuState(newMenuGroupId, newState);
			}
			
			m_currentState = newState;
			
			if (notifyStateListeners) {
				notifyStateListeners();
			}
			
			 
			// find the shortest timeout link of the new state; it is
			// followed once the state's media has been rendered
			int timeoutSleepTime = Integer.MAX_VALUE;
			GraphLink timeoutLink = null;
			for (GraphLink link : PhoneScoutUtils.getSourceGraphLinks(newState)) {
				if (PhoneScoutUtils.isTimeoutLink(link.getKeyVirtualID())) {
					int sleepTime = PhoneScoutUtils.getTimeoutPeriod(link.getKeyVirtualID());
					// The strict comparison keeps the first of equal periods; e.g. timeout links
					// with 3000 and 1500 pick the 1500 one.
					if (sleepTime < timeoutSleepTime) {
						timeoutSleepTime = sleepTime;
						timeoutLink = link;
					}
				}
			}
			
			Runnable callback = null;
			if (timeoutLink != null) {
				
				final int finalSleepTime = timeoutSleepTime;
				final GraphLink finalLink = timeoutLink;
				// Passed to renderMedia as its callback, so the timer starts only after the new
				// node's media has been shown.
				callback = new Runnable() {
					public void run() {
						
						// if we have one or more links to follow, stop any existing timer
						if (m_timeoutThread != null && m_timeoutThread.isAlive()) {
							m_timeoutThread.interrupt();
							m_timeoutThread = null;
						}
						
						m_timeoutThread = new Thread() {
							@Override
							public void run() {
								try {
									sleep(finalSleepTime);
									
									final Thread timer = this;
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											// Runs on the Swing event thread and follows the link
											// only if no later change replaced or cleared this
											// timer.
											if (m_timeoutThread == timer) {
												followLink(finalLink);
											}
										}
									});
								} catch (InterruptedException ie) {
									Thread.currentThread().interrupt();
								}
							}
						};
						m_timeoutThread.start();
					}
				};
			}
			
			// finally render media associated with the new state
			GraphMedia media = PhoneScoutUtils.getMedia(m_currentState);
			
			// flip state: LCD index 2 or 4 means the flip is closed
			boolean newFlipState;
        	if (media != null) {
            	int lcdIndex = media.getLcdIndex();
            	if (lcdIndex == 2 || lcdIndex == 4) {
            	    newFlipState = true;
            	} else {
            	    newFlipState = false;
            	}
        	} else {
        		// A node without media counts as closed.
        		newFlipState = true;
        	}
					        
        	// Listeners are told only on a change, with true meaning open.
        	if (m_isFlipClosed != newFlipState) {
                m_isFlipClosed = newFlipState;
                for (FlipStateListener listener: m_flipStateListeners) {
                	listener.handleFlipState(!m_isFlipClosed);
                }
            }
        	
			// Rendered last, after m_currentState is set, because renderMedia reads it for overlay
			// and endpoint handling.
			renderMedia(media, interruptAnimation, callback);
		}
	}
	
	/**
	 * Composites pixel by pixel at the source's size: an overlay pixel equal to
	 * Defines.TRANSPARENT_COLOR lets the source pixel show. A null on either side returns the
	 * other image itself.
	 */
	private BufferedImage overlayImages(BufferedImage sourceImage, BufferedImage overlayImage) {
		
		BufferedImage result;
		
		if (sourceImage == null) {
			result = overlayImage;
		} else if (overlayImage == null) {
			result = sourceImage;
		} else {
			result = new BufferedImage(sourceImage.getWidth(), sourceImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
			
			int overlayRgb;
			for (int i = 0; i < result.getHeight(); i++) {
		        for (int j = 0; j < result.getWidth(); j++) {
		 
		            overlayRgb =  overlayImage.getRGB(j, i);
		 
		            if (overlayRgb == Defines.TRANSPARENT_COLOR.getRGB()) {
		                 result.setRGB(j, i, sourceImage.getRGB(j, i));
		            } else {
		                 result.setRGB(j, i, overlayRgb);
		            }
		        }
		    }
		}
		
		return result;
		
	}
	
	/**
	 * Returns the first available node in the previous states.  
	 */
	private GraphNode popNodes(int tagId, int tagType) {
		
		// An empty stack gives null. If the top node lacks the tag it is returned without being
		// popped. Otherwise nodes are popped until one lacks the tag; e.g. bottom-to-top [A(g1),
		// B(g2), C(g2)] with tag g2 pops C, B and A, returns A and leaves the stack empty. A
		// deleted result becomes null.
		GraphNode currentNode = m_stateStack.isEmpty() ? null : m_stateStack.peek();
		if (currentNode != null) {
			if (tagType == 2) {
				while (currentNode != null && currentNode.getGroupGraphTagWID() == tagId && !m_stateStack.isEmpty()) {
					currentNode = m_stateStack.pop();
				}
			} else if (tagType == 3) {
				while (currentNode != null && currentNode.getSubgroupGraphTagWID() == tagId && !m_stateStack.isEmpty()) {
					currentNode = m_stateStack.pop();
				}
			}
			currentNode = (currentNode == null || currentNode.isDeletedObject() ? null : currentNode);
		}
		return currentNode;
	}
	
	private GraphNode getDefaultState() {
		
		GraphNode defaultState = m_graph.getRootGraphNode();
		if ((defaultState == null) && (m_graph.getGraphNodes().length != 0)) {
			defaultState = m_graph.getGraphNodes()[0];
		}
		return defaultState;
	}
	
	
	/**
	 * A remembered node that has since been deleted counts as none.
	 */
	private GraphNode getMenuState(int menuGroupId) {
		
		GraphNode lastState = m_menuState.get(menuGroupId);
		return (lastState != null && !lastState.isDeletedObject() ? lastState : null);
	}
	
	private void setMenuState(int menuGroupId, GraphNode currentState) {
		m_menuState.put(menuGroupId, currentState);
	}
	
	/**
	 * The graph and main frame are used only when the first call for a panel creates its manager;
	 * later calls return it and ignore them.
	 */
	public static synchronized VirtualPlaybackManager getInstance(String panelId,Graph m_graph,MainFrame m_mainFrame) {
		
		VirtualPlaybackManager mgr = s_instances.get(panelId);
		
		if (mgr == null) {
			mgr = new VirtualPlaybackManager(panelId,m_graph,m_mainFrame);
		}
		
		return mgr;
	}

	public boolean maskMapsToPowerKey(int maskIndex, Orientation orientation) {
		// Reads the table built in the constructor; the orientation is not consulted.
		return m_maskMapsToPowerEnd.get(maskIndex);
	}

	public PressKeys getPressKeys(String keyboardString) {
		return null;
	}
	
	public void handleFlipState(boolean isOpen) {
		
		// Records the new state, then follows a FlipOpen or FlipClosed link from the current node
		// like any other key.
		m_isFlipClosed = !isOpen;
		if (isOpen) {
			followLink("FlipOpen");
		} else {
			followLink("FlipClosed");
		}
	}
	
	public void addFlipStateListener(FlipStateListener listener) {
		// These listeners hear of flip changes caused by state changes in changeCurrentState.
		m_flipStateListeners.add(listener);
	}

}
