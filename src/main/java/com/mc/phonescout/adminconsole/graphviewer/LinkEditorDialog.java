/*
 * Shows a dialog for editing the links of one graph node, with a snapshot of the node's last media
 * frame on the left and a LinkEditorPanel on the right. While the user edits, the panel calls back
 * through GraphInteractionInterface to check and select nodes. Its add, remove and update
 * callbacks do nothing here: edits are read back from the panel only when OK is pressed, and
 * commitUpdates applies them through the GraphViewer. Each open dialog adds itself to the viewer's
 * m_linkEditorDialogs list and removes itself when OK or Cancel closes it.
 */
package com.mc.phonescout.adminconsole.graphviewer;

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
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.LinkBase;
import com.mc.phonescout.common.ui.LinkEditorPanel;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.components.dialogs.DialogBase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LinkEditorDialog extends DialogBase implements LinkEditorPanel.GraphInteractionInterface {
	private static final long serialVersionUID = 1L;
	private final MainFrame m_mainFrame; 
	private final GraphViewer m_graphViewer;
	private final Graph m_graph;
	private PhoneSnapshot m_currentSnapshot;
	private LinkEditorPanel m_linkEditorPanel;
	private final GraphNode m_currentNode;

	public LinkEditorDialog(MainFrame mainFrame, Graph graph, final GraphViewer graphViewer, GraphNode graphNode, Point p) {
		super(mainFrame, Messages.MSG_COMPONENT_LINK_EDITOR, false);
		this.m_graph = graph;
		this.m_mainFrame = mainFrame;
		this.m_graphViewer = graphViewer;
		this.m_currentNode = graphNode;
		// The snapshot must exist before the panel is built and before snapshotPanel reads its
		// width and height.
		initPhoneSnapshot();
		List<LinkBase> links = initLinks();
		m_linkEditorPanel = new LinkEditorPanel(links, m_currentSnapshot, this, this.m_mainFrame);
		final LinkEditorDialog currentDialog = this;
		JButton ok = new JButton(Messages.MSG_COMPONENT_OK_21);
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Changes are applied before the dialog closes; Cancel closes without applying
				// anything the panel recorded.
				commitUpdates();
				dispose();
				m_graphViewer.m_linkEditorDialogs.remove(currentDialog);
			}
		});
		JButton cancel = new JButton(Messages.MSG_COMPONENT_CANCEL_50);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
				m_graphViewer.m_linkEditorDialogs.remove(currentDialog);
			}
		});
		JButton goToSource = new JButton(Messages.MSG_COMPONENT_GO_TO_SOURCE_NODE);
		goToSource.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_graphViewer.setSelectedNode(m_currentNode);
			}
		});
		JPanel snapshotPanel = new JPanel(); 
		snapshotPanel.setLayout(new XYLayout());
		// XYLayout places the snapshot at the origin with the size the snapshot reports.
		snapshotPanel.add(m_currentSnapshot, new XYConstraints(0, 0, m_currentSnapshot.getWidth(), m_currentSnapshot.getHeight()));
		m_currentSnapshot.setVisible(true);
		snapshotPanel.setBorder(BorderFactory.createEmptyBorder(5, 2, 2, 2));
		JPanel leftPanel = new JPanel(new VerticalFlowLayout());
		JPanel phoneGroup = new JPanel(new VerticalFlowLayout());
		phoneGroup.add(new JLabel("Node ID: " + m_currentNode.getID()));
		phoneGroup.add(snapshotPanel);
		phoneGroup.add(goToSource);
		phoneGroup.setBorder(BorderFactory.createEtchedBorder());
		leftPanel.add(phoneGroup);
		leftPanel.add(new JPanel());
		JPanel rightPanel = new JPanel();
		rightPanel.add(m_linkEditorPanel);
		rightPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		JPanel buttonsPanel = new JPanel(new BorderLayout());
		buttonsPanel.add(cancel, BorderLayout.WEST);
		buttonsPanel.add(ok, BorderLayout.EAST);
		buttonsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(new JPanel(), BorderLayout.NORTH);
		mainPanel.add(new JPanel(), BorderLayout.EAST);
		mainPanel.add(leftPanel, BorderLayout.WEST);
		mainPanel.add(rightPanel, BorderLayout.CENTER);
		mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
		this.add(mainPanel);
		this.setResizable(false);
		this.pack();
		this.setLocation(p);
		this.setVisible(true);
		// The dialog is listed only after it is shown, and the OK and Cancel handlers remove this
		// same instance through currentDialog.
		m_graphViewer.m_linkEditorDialogs.add(this);
	}

	public void setDestinationNode(int nodeID) {
		m_linkEditorPanel.setDestinationNode(nodeID);
	}

	@Override
	public boolean isValidNode(final int nodeID) {
		if (nodeID < 0) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(m_mainFrame, "Inavlid destination node id: " + nodeID);
				}
			});
			return false;
		}
		GraphNode destinationNode = getDestinationNode(this.m_graph, nodeID);
		if (destinationNode == null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(m_mainFrame, "Invalid destination node: " + nodeID);
				}
			});
			return false;
		}
		return true;
	}

	@Override
	public Vector<String> getVirtualKeys() {
		return m_graphViewer.getVirtualKeys();
	}

	@Override
	public void selectNode(int nodeID) {
		m_graphViewer.setSelectedNode(getDestinationNode(this.m_graph, nodeID));

	}
	
	/**
	 * These interface callbacks do nothing; commitUpdates reads the panel's added, removed and
	 * updated lists instead.
	 */
	@Override
	public void addLink(LinkBase linkBase) {
		
	}

	@Override
	public void removeLink(LinkBase linkBase) {
		
	}

	@Override
	public void updateLink(LinkBase oldLink, LinkBase newLink) {
		
	}

	@Override
	public void highlightLink(GraphLink gl) {
		// ignore
	}

	@Override
	public void unhighlightLink(GraphLink gl) {
		// ignore
	}
	
	/**
	 * Wraps each link from getSourceGraphLinks in a LinkBase, in the set's iteration order.
	 */
	private List<LinkBase> initLinks() {
		Set<GraphLink> linksSet = PhoneScoutUtils.getSourceGraphLinks(m_currentNode);
		List<LinkBase> links = new ArrayList<LinkBase>(linksSet.size());
		for (GraphLink gl : linksSet) {
			links.add(new LinkBase(gl));
		}
		return links;
	}
	
	/**
	 * Pixels are copied row by row into pixels[y][x], so a 240x320 frame gives pixels[320][240].
	 * With no frame, the snapshot gets null pixels and the device's LCD size.
	 */
	private void initPhoneSnapshot() {
		GraphNode gn = m_currentNode;
		Device device = this.m_graph.getDevice();
		DeviceIF deviceIF = m_mainFrame.getEnsembleManager().getDeviceInterface(device);
		GraphMediaFrame[] gmf = PhoneScoutUtils.getOrderedFrames(PhoneScoutUtils.getMedia(gn));
		int [][] pixels;
		int width, height;
		if (gmf != null && gmf.length > 0) {
			// The last frame in display order is the one shown.
			BufferedImage bi = ImageCache.loadImage(gmf[gmf.length - 1].getFilePath() , gn.getDataAccess()).getBufferedImage();
			pixels = new int[bi.getHeight()][bi.getWidth()];
			for (int i = 0; i < bi.getHeight(); i++) {
				for (int j = 0; j < bi.getWidth(); j++) {
					pixels[i][j] = bi.getRGB(j,i);
				}
			}
			width = bi.getWidth();
			height = bi.getHeight();
		} else {
			pixels = null;
			Dimension dim = DeviceImageUtils.getLcdImageSize(device);
			width = (int) dim.getWidth();
			height = (int) dim.getHeight();
		}
		m_currentSnapshot = new PhoneSnapshot(deviceIF, pixels, width, height, true, new Rectangle(0, 0), null);
		m_currentSnapshot.setVisible(true);
	}

	/**
	 * Applies removals, then additions, then updates. Removals and updates each run on a new
	 * thread, while additions run on the calling thread, so the removal and update threads may
	 * finish before or after the additions.
	 */
	private void commitUpdates() {
		for (LinkBase oldLink : this.m_linkEditorPanel.getRemovedLinks()) {
			final GraphLink oldLinkFinal = oldLink.getParentLink();
			if (oldLinkFinal != null) {
				// Resolves to the private removeLink(GraphLink) overload, not the empty interface
				// method that takes a LinkBase.
				removeLink(oldLinkFinal);
			}
		}
		for (LinkBase newLink : this.m_linkEditorPanel.getAddedLinks()) {
			final int newLinkDest = newLink.getDestinationNodeId();
			final String newLinkKey = newLink.getVKey();
			final int tagType = newLink.getTagTypeId();
			createLink(newLinkDest, newLinkKey, tagType);
		}
		for (LinkBase updatedLink : this.m_linkEditorPanel.getUpdatedLinks()) {
			if (updatedLink.getParentLink() != null) {
				final GraphLink oldLinkFinal = updatedLink.getParentLink();
				final int updatedLinkDest = updatedLink.getDestinationNodeId();
				final String updatedLinkKey = updatedLink.getVKey();
				final int tagType = updatedLink.getTagTypeId();
				updateLink(oldLinkFinal, updatedLinkDest, updatedLinkKey, tagType);
			}
		}
	}
	
	private void removeLink(final GraphLink oldLinkFinal) {
		Runnable mtr = new Runnable() {
			@Override
			public void run() {
				doRemoveLink(oldLinkFinal);
			}
			
		};
		Thread mt = new Thread(mtr);
		mt.start();
	}

	/**
	 * The new link is created first, and the old one is removed only if creation returned true, so
	 * a rejected destination leaves the old link in place.
	 */
	private void updateLink(final GraphLink oldLinkFinal, final int updatedLinkDest, final String updatedLinkKey,final int tagType) {
		Runnable mtr = new Runnable() {
			@Override
			public void run() {
				boolean result = doCreateLink(updatedLinkDest, updatedLinkKey, tagType);
				if (result) {
					doRemoveLink(oldLinkFinal);
				}
			}
			
		};
		Thread mt = new Thread(mtr);
		mt.start();
	}
	
	private void createLink(final int newLinkDest, final String newLinkKey, final int tagType) {
		doCreateLink(newLinkDest, newLinkKey, tagType);
	}
	
	private void doRemoveLink(final GraphLink oldLinkFinal) {
		if (oldLinkFinal != null) {
			m_graphViewer.removeLink(oldLinkFinal);
		}
	}
	/**
	 * A tagType below 1 gives a regular link, which needs a non-negative id of an existing,
	 * non-deleted node and a current node that is not deleted. Otherwise a dynamic link is made
	 * from the tag type with no destination node.
	 */
	private boolean doCreateLink(final int newLinkDest, final String newLinkKey,
			final int tagType) {
		if (tagType < 1) {
			if (newLinkDest < 0) {
				return false;
			}
			GraphNode destinationNode = (GraphNode)this.m_graph.getDataAccess().findObject(GraphNode.class, newLinkDest);
			if (destinationNode == null || destinationNode.isDeletedObject() || m_currentNode.isDeletedObject()) {
				return false;
			}
			m_graphViewer.createRegularLink(m_currentNode, destinationNode, newLinkKey);
		} else {
			if (!m_currentNode.isDeletedObject()) {
				m_graphViewer.createDynamicLink(m_currentNode, newLinkKey, tagType);
			}
		}
		return true;
	}

	/**
	 * Returns null when no GraphNode has that id.
	 */
	private static GraphNode getDestinationNode(Graph graph, int nodeID) {
		GraphNode gn = (GraphNode)graph.getDataAccess().findObject(GraphNode.class, nodeID);
		return gn;
	}
}
