/*
 * Provides a modeless editor for a graph's common links of one scope. The constructor builds a
 * phone snapshot, either from the last media frame of the graph's root node or blank at the
 * device's LCD size. It then fills a LinkEditorPanel with the graph's common links of that scope
 * and registers with the context as a selection listener, so selecting a node in the graph view
 * fills in the link destination. The panel calls back into addLink, updateLink and removeLink.
 * Each of these wraps its model changes in one undoable DataOperation and commits it. dispose
 * unregisters the listener and stores the window location for the next editor.
 */
package com.mc.phonescout.freenav.ui.dialogs;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;
import com.mc.classic.ui.components.phone.PhoneSnapshot;
import com.mc.common.cache.ImageCache;
import com.mc.common.device_bridge.DeviceImageUtils;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.resource.Messages;
import com.mc.obmodel.Device;
import com.mc.obmodel.GraphCommonLink;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.LinkBase;
import com.mc.phonescout.common.VirtualKeysCache;
import com.mc.phonescout.common.ui.LinkEditorPanel;
import com.mc.phonescout.freenav.FreeNavConfiguration;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.CommonLinkController;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.DataOperation;
import com.mc.ui.framework.controllers.SelectionListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Serves two roles: the callback target of the LinkEditorPanel (node validation, virtual keys,
 * node selection and link edits) and a listener on the context's controller selection.
 */
public class FreeNavCommonLinksEditor extends DialogBase implements LinkEditorPanel.GraphInteractionInterface, SelectionListener {
	
	private static final long serialVersionUID = 1L;
	
	private final MainFrame m_mainFrame;
	private final FreeNavGraphView m_freeNavGraphView;
	private final FreeNavContext m_context;
	private final FreeNavGraphController m_currentGraph;
	private final CommonLinkController.LinkScope m_linkScope;
	/**
	 * Assigned by initPhoneSnapshot. It must be set before the LinkEditorPanel is built and before
	 * the layout reads its width and height.
	 */
	private PhoneSnapshot m_currentSnapshot;
	
	private LinkEditorPanel m_linkEditorPanel;
	
	public FreeNavCommonLinksEditor(final FreeNavGraphController graphController, 
			final CommonLinkController.LinkScope linkScope,
			final FreeNavGraphView freeNavGraphView, final FreeNavContext context) {
		
		super (context.getMainFrame(), createDialogTitle(linkScope), false);
				
		m_context = context;		
		m_mainFrame = context.getMainFrame();
		m_freeNavGraphView = freeNavGraphView;
		m_currentGraph = graphController;
		m_linkScope = linkScope;
		// Must come before the panel creation and the layout below, since both use
		// m_currentSnapshot.
		initPhoneSnapshot();
		
		List<LinkBase> links = initLinks();					
		m_linkEditorPanel = new LinkEditorPanel(links, m_currentSnapshot, this, m_mainFrame);
		
		JButton goToSource = new JButton(Messages.MSG_COMPONENT_UPDATE_SNAPSHOT);		
		goToSource.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Retakes the snapshot image shown in the left panel.
				m_currentSnapshot.takeImageSnapshot();				
			}});
				
		initActions();
				
		addFocusListener(new FocusListener() {				
			public void focusLost(FocusEvent e) {}				
			// Whenever the window gains focus, for example after controllerSelected calls
			// requestFocus, focus moves to the panel's OK button.
			public void focusGained(FocusEvent e) {
				m_linkEditorPanel.focusOkButton();						
			}
		});
		
		// Removed again in dispose; without that the context would keep notifying a closed editor.
		m_context.addSelectionListener(this);
				
		//Construct the layout
		JPanel snapshotPanel = new JPanel();		
		snapshotPanel.setLayout(new XYLayout());		
		// XYLayout places the snapshot at the origin with the size it was created with in
		// initPhoneSnapshot.
		snapshotPanel.add(m_currentSnapshot, new XYConstraints(0,0, m_currentSnapshot.getWidth(), m_currentSnapshot.getHeight()));
		m_currentSnapshot.setVisible(true);		
		snapshotPanel.setBorder(BorderFactory.createEmptyBorder(5, 2, 2, 2));
		
		JPanel leftPanel = new JPanel(new VerticalFlowLayout());
		JPanel phoneGroup = new JPanel(new VerticalFlowLayout());
		phoneGroup.add(snapshotPanel);
		phoneGroup.add(goToSource);
		phoneGroup.setBorder(BorderFactory.createEtchedBorder());
		leftPanel.add(phoneGroup);
		leftPanel.add(new JPanel());		
		
		JPanel rightPanel = new JPanel();
		rightPanel.add(m_linkEditorPanel);
		rightPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));		
		
		JPanel mainPanel = new JPanel(new BorderLayout());		
		mainPanel.add(leftPanel, BorderLayout.WEST);
		mainPanel.add(rightPanel, BorderLayout.CENTER);		
		
		add(mainPanel);
		
		setResizable(false);		
		pack();
		// Reopens at the location saved by dispose of the previous editor.
		setLocation(FreeNavConfiguration.getInstance().getCommonLinkEditorLocation());
		setVisible(true);
	}
	
	public void setDestinationNode(final int nodeId) {
		// The selection callbacks pass 0 here to clear the destination.
		m_linkEditorPanel.setDestinationNode(nodeId);
	}

	//Implementation of the LinkEditorPanel.GraphInteractionInterface
	
	public boolean isValidNode(final int nodeId) {
		
		// Negative ids and ids that resolve to no graph node are rejected with the same message.
		// The message is posted with invokeLater, so this method returns false before the dialog
		// appears. An id of 0 passes this check and is left to resolveGraphNode.
		if (nodeId < 0) {
			SwingUtilities.invokeLater(new Runnable() {				
				public void run() {
					JOptionPane.showMessageDialog(m_mainFrame, Messages.MSG_COMPONENT_INAVLID_NODE + ": " + nodeId);
				}
			});
			return false;
		}
		
		if (m_context.resolveGraphNode(nodeId) == null) {
			SwingUtilities.invokeLater(new Runnable() {				
				public void run() {
					JOptionPane.showMessageDialog(m_mainFrame, Messages.MSG_COMPONENT_INAVLID_NODE + ": " + nodeId);
				}
			});
			return false;
		}
		return true;
	}
	
	public Vector<String> getVirtualKeys() {
		// The keys come from the cache for the context's device interface.
		return VirtualKeysCache.getVirtualKeys(m_context.getDeviceIF());
	}
	
	public void selectNode(final int nodeId) {
		// The resolved node is passed on directly; when no controller comes back, nothing is
		// selected.
		FreeNavNodeController nodeToSelect = m_context.getNodeController(m_context.resolveGraphNode(nodeId));
		if (nodeToSelect != null) {
			m_freeNavGraphView.selectNode(nodeToSelect.getNodeInstance(m_freeNavGraphView), false);
		}
	}	
	
	//Implementation of the SelectionListener
	
	public void controllerSelected(Object parent, Controller controller) {				
		// A single selected node becomes the destination. Requesting focus then triggers
		// focusGained, which moves focus to the OK button.
		if (controller != null && controller instanceof FreeNavNodeController) {			
			setDestinationNode(((FreeNavNodeController) controller).getGraphNodeId());
			requestFocus();
		}
	}
	
	public void controllersSelected(Object parent, List<? extends Controller> controller) {
		// A multi-selection clears the destination when its first element is a node controller;
		// other controller types leave the destination unchanged.
		if (controller != null && controller.get(0) instanceof FreeNavNodeController) {
			setDestinationNode(0);
		}		
	}
	
	public void controllerUnSelected(Object parent, Controller controller) {		
		if (controller != null && controller instanceof FreeNavNodeController) {
			// Unselecting a node clears the destination; unselecting other controller types is
			// ignored.
			setDestinationNode(0);
		}		
	}
	
	public void dispose() {
		super.dispose();
		// Unregistering and saving the location here means every way of closing, including
		// Ctrl+Enter, both detaches the listener and keeps the position.
		m_context.removeSelectionListener(this);
		FreeNavConfiguration.getInstance().updateCommonLinkEditorLocation(getLocation());
	}
	
	//Initialization
	
	private List<LinkBase> initLinks() {
		// Keeps only controllers of this editor's scope that actually hold a GraphCommonLink, and
		// wraps each one in a LinkBase for the panel.
		List<CommonLinkController> links = m_currentGraph.getCommonLinks();
		
		List<LinkBase> result = new ArrayList<LinkBase>(links.size());
		for (CommonLinkController link : links) {			
			if (link.getLinkScope() == m_linkScope && link.getCommonLink() != null) {
				result.add(new LinkBase(link.getCommonLink()));
			}
		}
		return result;
	}
	
	private void initPhoneSnapshot() {
		Device device = m_currentGraph.getGraph().getDevice();
		// The device interface for the graph's device, looked up through the ensemble manager and
		// passed to the snapshot.
		DeviceIF deviceIF = m_mainFrame.getEnsembleManager().getDeviceInterface(device);
		GraphNode rootNode = m_currentGraph.getGraph().getRootGraphNode();		
		int[][] imageData;
		int width, height;
		
		if (rootNode != null) {
			// The last frame of the ordered media of the root node supplies the image.
			GraphMediaFrame[] frames = PhoneScoutUtils.getOrderedFrames(PhoneScoutUtils.getMedia(rootNode));
			if (frames != null && frames.length > 0) {
				BufferedImage image = ImageCache.loadImage(frames[frames.length - 1].getFilePath(), rootNode.getDataAccess()).getBufferedImage();
				// The pixels are copied row by row, so imageData[y][x] holds getRGB(x, y). For
				// example, a 240x320 image gives an array of 320 rows of 240 ints.
				imageData = new int[image.getHeight()][image.getWidth()];
				
				for (int i = 0; i < image.getHeight(); i++) {
					for (int j = 0; j < image.getWidth(); j++) {
						imageData[i][j] = image.getRGB(j, i);
					}
				}
				
				width = image.getWidth();
				height = image.getHeight();
			} else {
				imageData = null;
				// With no frames, or no root node, the snapshot gets no pixel data and takes the
				// device's LCD image size instead.
				Dimension screenSize = DeviceImageUtils.getLcdImageSize(device);
				width = screenSize.width;
				height = screenSize.height;
			}
		} else {
			Dimension screenSize = DeviceImageUtils.getLcdImageSize(device);
			
			imageData = null;
			width = screenSize.width;
			height = screenSize.height;
		}
		
		m_currentSnapshot = new PhoneSnapshot(deviceIF, imageData, width, height, true, new Rectangle(0, 0), null);
		m_currentSnapshot.setVisible(true);		
	}
	
	private void initActions() {
		Action exit = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(final ActionEvent event) {
				dispose();
			}
		};
		
		// Ctrl+Enter closes the dialog from anywhere in the window, because the binding uses
		// WHEN_IN_FOCUSED_WINDOW. The action object itself serves as its key in the action map.
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_MASK);
		getRootPane().getActionMap().put(exit, exit);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, exit);
	}
	
	//Implementation of the linkEditorPanel's callbacks:
	
	public void addLink(final LinkBase link) {
		// Each added row becomes its own undoable operation, committed right away.
		DataOperation dataOperation = m_context.getDataManager().createUndoableDataOperation(Messages.MSG_COMPONENT_NEW_COMMON_LINK, "new common link");
		createLink(link.getDestinationNodeId(), link.getVKey(), link.getTagTypeId(), dataOperation);
		dataOperation.commit();
	}
	
	public void updateLink(final LinkBase oldLink, final LinkBase newLink) {
		// A null oldLink makes the whole call do nothing, so newLink is not created either.
		// Otherwise the old link is removed and the new one created inside the same operation, so
		// a single undo reverts both. If the old link cannot be found, the new link is still
		// created.
		if (oldLink != null) {
			DataOperation dataOperation = m_context.getDataManager().createUndoableDataOperation(Messages.MSG_COMPONENT_EDIT_COMMON_LINK, "update common link");			
			GraphCommonLink oldCommonLink = findCommonLink(oldLink);
			if (oldCommonLink != null) {
				removeLink(oldCommonLink, dataOperation);
			}
			
			createLink(newLink.getDestinationNodeId(), newLink.getVKey(), newLink.getTagTypeId(), dataOperation);						
			dataOperation.commit();
		}
	}
	
	public void removeLink(final LinkBase link) {
		// If link is null or no matching common link is found, no operation is created at all.
		GraphCommonLink commonLink = link != null ? findCommonLink(link) : null;
		if (commonLink != null) {
			DataOperation dataOperation = m_context.getDataManager().createUndoableDataOperation(Messages.MSG_COMPONENT_REMOVE_COMMON_LINK, "remove common link");
			removeLink(commonLink, dataOperation);
			dataOperation.commit();
		}
	}

	public void highlightLink(GraphLink link) {/*Do nothing*/}
	public void unhighlightLink(GraphLink link) {/*Do nothing*/}
	
	//Helper methods:
	
	private void createLink(final int destinationNodeId, final String key, final int tagType, final DataOperation dataOperation) {
		// The caller's tag type is kept unless there is no destination.
		int currentTagType = tagType;
		//A link without a destination node gets the unassigned tag type
		if (destinationNodeId == 0) {
			currentTagType = 3;
		}
		
		FreeNavNodeController destinationController;
		// Only positive ids are resolved to a node controller; 0 or a negative id gives a link
		// with a null destination.
		if (destinationNodeId > 0) {
			destinationController = FreeNavNodeController.retrieveNodeController(m_context.resolveGraphNode(destinationNodeId), m_context);
		} else {
			destinationController = null;
		}
		
		// The creation is recorded in the caller's operation, and the caller commits it.
		CommonLinkController.createNewCommonLinkController(m_currentGraph, destinationController, key, currentTagType, m_linkScope, dataOperation, m_context);
	}
	
	/**
	 * The row's common link; a row added in this session has none, so the link of this scope with
	 * its destination and key is taken.
	 */
	private GraphCommonLink findCommonLink(final LinkBase link) {
		if (link.getParentCommonLink() != null) {
			return link.getParentCommonLink();
		}
		// The first controller that matches on scope, destination id and key wins if several
		// match. Objects.equals lets a null key match a null key.
		for (CommonLinkController controller : m_currentGraph.getCommonLinks()) {
			if (controller.getLinkScope() == m_linkScope && controller.getDestinationNodeId() == link.getDestinationNodeId()
					&& Objects.equals(link.getVKey(), controller.getVirtualKey())) {
				return controller.getCommonLink();
			}
		}
		return null;
	}
	
	private void removeLink(final GraphCommonLink link, final DataOperation dataOperation) {		
		CommonLinkController commonFreeNavLinkController = CommonLinkController.retrieveCommonLinkController(link, m_context);
		// When no controller exists for the link, nothing is removed and no error is reported.
		if (commonFreeNavLinkController != null) {
			commonFreeNavLinkController.remove(dataOperation);
		}
	}
	
	private static String createDialogTitle(CommonLinkController.LinkScope linkScope) {
		// GLOBAL and GRAPH get their own titles; any other scope, null included, gets the generic
		// title.
		if (linkScope == CommonLinkController.LinkScope.GLOBAL) {
			return Messages.MSG_COMPONENT_GLOBAL_COMMON_LINKS_EDITOR;
		}
		if (linkScope == CommonLinkController.LinkScope.GRAPH) {
			return Messages.MSG_COMPONENT_GRAPH_COMMON_LINKS_EDITOR;
		}
		return Messages.MSG_COMPONENT_COMMON_LINKS_EDITOR;
	}
}
