/*
 * A non-modal dialog for editing the touchscreen links that leave one graph node. It shows the
 * node's last media frame, or a blank device-sized screen, as a phone snapshot, and lists one
 * editable row per link. Rows are added from a region selected on the snapshot, edited in place,
 * or marked removed. Changes are recorded only as sets of row indexes. OK applies them through the
 * graph viewer on a background thread, in the order add, remove, update.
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
import com.mc.common.event.callback.IPhoneMouseEvent;
import com.mc.common.resource.Messages;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.components.text_inputs.IntegerTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 *  Link editor dialog for touchscreen links.
 *  
 */
public class TouchscreenLinkEditor extends DialogBase implements IPhoneMouseEvent, ActionListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * Phone image the user selects regions on. Its selection seeds new rows and also displays the
	 * region of the focused row.
	 */
	private PhoneSnapshot m_currentSnapshot;

	// graph being edited
	private final Graph m_graph;
	private final GraphViewer m_graphViewer;
	private final GraphNode m_graphNode;
	private final MainFrame m_mainFrame;

	/**
	 * One group per row, indexed by position. Entries are never taken out, so every index set
	 * below refers to stable positions in this list.
	 */
	private final List<LinkEditGroup> m_linkListEditors = new ArrayList<>(15);
	/**
	 * Gets the original link of each removed row; rows made with Add Link contribute null.
	 */
	private final List<GraphLink> m_removedLinks = new ArrayList<>(15);
	/**
	 * Rows marked removed: hidden from the panel and skipped by both the add and update passes on
	 * OK.
	 */
	private final Set<Integer> m_removedIndexes = new HashSet<>(15);
	/**
	 * Existing-link rows whose edit was confirmed with OK; rows created in this dialog never enter
	 * this set.
	 */
	private final Set<Integer> m_updatedIndexes = new HashSet<>(15);
	/**
	 * Rows created with Add Link, created as new links on OK if not also removed.
	 */
	private final Set<Integer> m_addedIndexes = new HashSet<>(15);
	/**
	 * Index of the row whose controls last gained focus; -1 means no row is selected.
	 */
	private int m_selectedIndex = -1;

	// controls
	private final JButton m_addLinkButton = new JButton();
	private final JButton m_ok = new JButton();
	private final JButton m_cancel = new JButton();
	private final JPanel m_linksPanel = new JPanel();

	/**
	 * Creates and displays the editor dialog
	 * @param mainFrame main frame reference
	 * @param graphSelected graph being edited
	 * @param graphViewer instance of the graph viewer
	 * @param graphNodeSelected graph-node being edited
	 * @param p screen location
	 */
	public TouchscreenLinkEditor(MainFrame mainFrame, Graph graphSelected, GraphViewer graphViewer, GraphNode graphNodeSelected, Point p)
	{
		super(mainFrame, Messages.MSG_COMPONENT_TOUCHSCREEN_LINK_EDITOR, false);

		m_graph = graphSelected;
		m_graphViewer = graphViewer;
		m_graphNode = graphNodeSelected;
		m_mainFrame = mainFrame;

		Device device = m_graph.getDevice();
		DeviceIF deviceIF = m_mainFrame.getEnsembleManager().getDeviceInterface(device);

		List<GraphLink> touchscreenLinks = new ArrayList<>(20);
		// Only links whose virtual key id is a touchscreen key become rows, kept in the order
		// returned.
		for (GraphLink link : PhoneScoutUtils.getSourceGraphLinks(m_graphNode))
		{
			if (PhoneScoutUtils.isTouchScreenLink(link.getKeyVirtualID()))
			{
				touchscreenLinks.add(link);
			}
		}

		int imageData[][];
		int width;
		int height;
		GraphMediaFrame[] mediaFrames = PhoneScoutUtils.getOrderedFrames(PhoneScoutUtils.getMedia(graphNodeSelected));
		if (mediaFrames != null && mediaFrames.length > 0)
		{
			// The last of the ordered frames is the background. Its pixels are copied as
			// [row][column], because getRGB takes (x=j, y=i); a 240x320 image gives
			// imageData[320][240].
			BufferedImage image = ImageCache.loadImage(mediaFrames[mediaFrames.length - 1].getFilePath(), graphNodeSelected.getDataAccess()).getBufferedImage();

			imageData = new int[image.getHeight()][image.getWidth()];
			for (int i = 0; i < image.getHeight(); i++)
			{
				for (int j = 0; j < image.getWidth(); j++)
				{
					imageData[i][j] = image.getRGB(j, i);
				}
			}

			width = image.getWidth();
			height = image.getHeight();
		}
		else
		{
			// With no media there is no pixel data, and the device's LCD size gives the snapshot
			// its dimensions.
			imageData = null;
			Dimension size = DeviceImageUtils.getLcdImageSize(device);
			width = size.width;
			height = size.height;
		}

		// snapshot
		m_currentSnapshot = new PhoneSnapshot(deviceIF, imageData, width, height, true, new Rectangle(0, 0), this);

		// add link button
		m_addLinkButton.setText("Add Link");
		m_addLinkButton.addActionListener(this);

		m_ok.setText(Messages.MSG_COMPONENT_OK_22);
		m_ok.addActionListener(this);

		m_cancel.setText(Messages.MSG_COMPONENT_CANCEL_52);
		m_cancel.addActionListener(this);

		// create link editors for each link
		int i = 0;
		// Existing links get indexes 0..n-1 with isNewLink false, so confirmed edits mark them as
		// updated.
		for (GraphLink link : touchscreenLinks)
		{
			addNewLinkEditGroup(i++, link, null, false);
		}

		// link panel
		initLinksPanel();

		// panel holding the phone snapshot
		JPanel maskSnapshotPanel = new JPanel();
		maskSnapshotPanel.setLayout(new XYLayout());
		maskSnapshotPanel.add(m_currentSnapshot, new XYConstraints(0, 0, m_currentSnapshot.getWidth(), m_currentSnapshot.getHeight()));
		m_currentSnapshot.setVisible(true);
		maskSnapshotPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		// left panel
		JPanel leftPanel = new JPanel(new VerticalFlowLayout());
		JPanel phoneGroup = new JPanel(new VerticalFlowLayout());
		phoneGroup.add(maskSnapshotPanel);
		phoneGroup.add(m_addLinkButton);
		phoneGroup.setBorder(BorderFactory.createEtchedBorder());
		leftPanel.add(phoneGroup);
		leftPanel.add(new JPanel());

		// buttons
		JPanel buttonsPanel = new JPanel(new BorderLayout());
		buttonsPanel.add(m_cancel, BorderLayout.WEST);
		buttonsPanel.add(m_ok, BorderLayout.EAST);
		buttonsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel linksPanel = new JPanel();
		linksPanel.add(m_linksPanel);

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(new JPanel(), BorderLayout.NORTH);
		mainPanel.add(new JPanel(), BorderLayout.EAST);
		mainPanel.add(leftPanel, BorderLayout.WEST);
		mainPanel.add(linksPanel, BorderLayout.CENTER);
		mainPanel.add(buttonsPanel, BorderLayout.SOUTH);

		add(mainPanel);

		// allow no resizing
		setResizable(false);
		// Packed after the rows exist so the fixed-size dialog fits them; later row changes
		// re-pack in initLinksPanel.
		pack();

		// display
		setLocation(p);
		// The constructor shows the dialog itself, so creating it is enough to open it.
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == m_addLinkButton)
		{
			// Add Link needs a region selected on the snapshot; with no selection the click does
			// nothing.
			Rectangle selectedRect = m_currentSnapshot.getSelection();
			if (selectedRect != null)
			{
				String vkey = PhoneScoutUtils.getTouchScreenVKey(selectedRect);

				// The new index equals the list size, so the row is appended. With 3 rows, one of
				// them removed, the new row still gets index 3.
				int currentIndex = m_linkListEditors.size();      
				addNewLinkEditGroup(currentIndex, null, vkey, true);
				m_addedIndexes.add(currentIndex);      
				initLinksPanel();
			}
		}
		else if (e.getSource() == m_cancel)
		{
			dispose();
		}
		else if (e.getSource() == m_ok)
		{
			// process the add/remove/update on the level of each group
			// do all the work in a worker thread
			new Thread()
			{
				@Override
				public void run()
				{
					// add - create a new regular link for each added index
					if (m_graphNode != null)  // source graph-node could be null
					{
						for (Integer idx : m_addedIndexes)
						{
							// A row that was added and then removed is never created.
							if (m_removedIndexes.contains(idx))
							{
								continue;
							}

							LinkEditGroup group = m_linkListEditors.get(idx);

							// The destination comes from the field text; empty or non-numeric text
							// gives -1. A new row starts with an empty destination, so it is
							// skipped unless it was edited.
							int destNodeID = getNodeId(group.getDestNodeFeild().getText());
							if (destNodeID < 0)
							{
								// ignore
								continue;
							}

							// if an invalid destination ID is specified (e.g. does not correspond to a valid, not
							// deleted graph node), skip this link
							GraphNode destGraphNode = (GraphNode)m_graph.getDataAccess().findObject(GraphNode.class, destNodeID);
							if (destGraphNode == null || destGraphNode.isDeletedObject())
							{
								// ignore
								continue;
							}

							// The coords field text becomes the new link's virtual key.
							m_graphViewer.createRegularLink(m_graphNode, destGraphNode, group.getCoordsField().getText());
						}
					}

					// remove - delete the link from this graph for each removed index
					for (Integer idx : m_removedIndexes)
					{
						LinkEditGroup group = m_linkListEditors.get(idx);
						GraphLink link = group.getLink();
						// Only rows built from an existing link have something to delete; added
						// rows hold null.
						if (link != null)
						{
							m_graphViewer.removeLink(link);
						}
					}

					// update - remove links and replace for each updated index
					if (!m_updatedIndexes.isEmpty())
					{
						for (Integer idx : m_updatedIndexes)
						{
							// A removed row is skipped here even if it was edited first.
							if (m_removedIndexes.contains(idx))
							{
								continue;
							}

							LinkEditGroup group = m_linkListEditors.get(idx);

							int destNodeID = getNodeId(group.getDestNodeFeild().getText());
							if (destNodeID < 0)
							{
								continue;
							}

							GraphNode destGraphNode = (GraphNode)m_graph.getDataAccess().findObject(GraphNode.class, destNodeID);
							if (destGraphNode == null || destGraphNode.isDeletedObject())
							{
								continue;
							}

							String vkey = group.getCoordsField().getText();

							GraphLink link = group.getLink();
							if (link == null)
							{
								continue;
							}

							// An update deletes the original link and creates a new one from the
							// field values rather than changing it in place. Invalid destinations
							// leave the original untouched.
							link.delete();
							m_graphViewer.createRegularLink(m_graphNode, destGraphNode, vkey);
						}
					}
				}
			}.start();

			dispose();
		}
	}  

	/**
	 * Called by the snapshot when a region is selected. The region's key goes into the selected
	 * row's coords field only while that row is in edit mode, since the field is editable only
	 * then.
	 */
	public void eventSetVisibleRegion(Rectangle r)
	{
		if (m_selectedIndex >= 0)
		{
			JTextField currField = m_linkListEditors.get(m_selectedIndex).getCoordsField();
			// update the field text
			if (currField.isEditable())
			{
				currField.setText(PhoneScoutUtils.getTouchScreenVKey(r));
			}
		}
	}

	/**
	 * Colour callbacks are required by the interface and are not used by this dialog.
	 */
	@Override
	public void eventHoverColor(int r)
	{
	}

	@Override
	public void eventSetColor(int r)
	{
	}

	// create a link editor group with callbacks to update state
	private void addNewLinkEditGroup(final int currentIndex, final GraphLink link, String vKey, final boolean isNewLink)
	{
		ActionListener selectedCallback = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Focus on a row's control selects it; a removed or already selected row is
				// ignored, so the snapshot is redrawn only on a real change.
				if (m_selectedIndex != currentIndex && !m_removedIndexes.contains(currentIndex))
				{
					m_selectedIndex = currentIndex;
					updateSelection(currentIndex);
				}
			}
		};

		ActionListener linkUpdatedCallback = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// New rows are not marked updated because the add pass already creates them from
				// their current field values.
				if (!isNewLink)
				{
					m_updatedIndexes.add(currentIndex);
				}
			}
		};

		ActionListener removedLinkCallback = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Removal only marks the row; it stays in the list so other indexes keep their
				// meaning. The panel is then rebuilt without it and the snapshot selection
				// cleared.
				m_removedLinks.add((link));
				m_removedIndexes.add(currentIndex);
				initLinksPanel();
				updateSelection(-1);
			}
		};

		LinkEditGroup newLinkEditGroup = new LinkEditGroup(currentIndex, link, vKey, m_graph, m_mainFrame, selectedCallback, linkUpdatedCallback, removedLinkCallback);
		m_linkListEditors.add(currentIndex, newLinkEditGroup);
	}

	/**
	 * Clears the snapshot selection, then draws the region parsed from the row's coords text if
	 * the index is valid and not removed; -1 just clears.
	 */
	private void updateSelection(int selectedIndex)
	{
		// draw the selection rect for this
		m_currentSnapshot.clearSelection();

		if (selectedIndex >= 0 && !m_removedIndexes.contains(selectedIndex))
		{
			// draw the mask for this
			Rectangle selectionRect = PhoneScoutUtils.getTouchScreenRegion(m_linkListEditors.get(selectedIndex).getCoordsField().getText());
			m_currentSnapshot.setSelection(selectionRect);
		}	  
	}

	// populate the link panel with the list of link editors
	private void initLinksPanel()
	{	  
		JPanel newPanelContent = new JPanel();
		newPanelContent.setLayout(new BoxLayout(newPanelContent, BoxLayout.Y_AXIS));

		for (int i = 0; i < m_linkListEditors.size(); i++)
		{
			if (m_removedIndexes.contains(i))
			{
				continue;
			}

			JPanel linkPanel = new JPanel();
			linkPanel.add(m_linkListEditors.get(i).getCoordsField());
			linkPanel.add(m_linkListEditors.get(i).getDestNodeFeild());
			linkPanel.add(m_linkListEditors.get(i).getOkEditButton());
			linkPanel.add(m_linkListEditors.get(i).getRemoveButton());

			newPanelContent.add(linkPanel);
		}

		m_linksPanel.removeAll();
		m_linksPanel.add(newPanelContent);
		m_linksPanel.setVisible(true);

		// The size counts removed rows too, so the border stays once any row has existed.
		if (m_linkListEditors.size() > 0)
		{
			m_linksPanel.setBorder(BorderFactory.createEtchedBorder());
		}

		validate();
		pack();
	}

	/**
	 * Returns -1 for any text that is not an integer, including empty text. Callers treat every
	 * negative result as invalid, so a typed negative id is rejected the same way.
	 */
	private static int getNodeId(String nodeId)
	{
		try
		{
			return Integer.parseInt(nodeId);
		}
		catch (NumberFormatException e)
		{
		}

		return -1;
	}

	// group of objects pertaining to a link
	private static class LinkEditGroup
	{
		final int currentIndex;
		final JTextField coordsField;
		final IntegerTextField destNodeFeild;
		final JButton okEditButton;
		final JButton removeButton;
		final GraphLink link;

		LinkEditGroup(final int index, final GraphLink link, String vKey, final Graph graph, final MainFrame mainFrame, final ActionListener selectedCallback, final ActionListener linkUpdatedCallback, final ActionListener linkRemovedCallback)
		{
			this.currentIndex = index;
			this.link = link;

			// Shared by the two fields and the Edit button so focusing any of them selects the
			// row; the Remove button has no such listener.
			FocusListener focusListener = new FocusListener()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					selectedCallback.actionPerformed(new ActionEvent(this, 0, ""));
				}

				@Override
				public void focusLost(FocusEvent e)
				{
				}
			};	  

			this.coordsField = new JTextField();
			// An existing link shows its own key and destination; a new row shows the key from the
			// selection and leaves the destination empty.
			this.coordsField.setText(link != null ? link.getKeyVirtualID() : vKey);
			this.coordsField.setEditable(false);
			this.coordsField.addFocusListener(focusListener);
			this.coordsField.setColumns(20);
			this.destNodeFeild = new IntegerTextField();
			if (link != null)
			{
				this.destNodeFeild.setText(String.valueOf(link.getDestinationGraphNodeID()));
			}
			this.destNodeFeild.setEditable(false);
			this.destNodeFeild.addFocusListener(focusListener);
			this.destNodeFeild.setColumns(5);

			this.okEditButton = new JButton();
			this.okEditButton.setText("Edit"); 
			this.okEditButton.addFocusListener(focusListener);
			this.okEditButton.addActionListener(new ActionListener()
			{
				// Per-row edit state, held by this listener only.
				private boolean inEditMode = false; 

				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Pressing OK checks the key, the destination id and the destination node in
					// turn. A failure shows a message later on the event thread and returns before
					// the toggle, so the row stays editable. Only when all checks pass is the row
					// reported updated and locked again; pressing Edit just unlocks.
					if (inEditMode) 
					{
						// verify input values before we allow this to proceed
						if (!PhoneScoutUtils.isTouchScreenLink(coordsField.getText()))
						{
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									JOptionPane.showMessageDialog(mainFrame, "Inavlid touchscreen link: " + coordsField.getText());
								}
							});

							return;
						}

						int destNodeID = getNodeId(destNodeFeild.getText());	      
						if (destNodeID < 0)
						{
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									JOptionPane.showMessageDialog(mainFrame, "Inavlid destination node id: " + destNodeFeild.getText());
								}
							});

							return;
						}	      

						GraphNode destinationNode = (GraphNode)graph.getDataAccess().findObject(GraphNode.class, destNodeID);
						if (destinationNode == null || destinationNode.isDeletedObject())
						{
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									JOptionPane.showMessageDialog(mainFrame, "Invalid destination node: " + destNodeFeild.getText());
								}
							});

							return;
						}	      

						linkUpdatedCallback.actionPerformed(new ActionEvent(this, 1, ""));
					}

					inEditMode = !inEditMode;
					okEditButton.setText(inEditMode ? "OK" : "Edit");
					coordsField.setEditable(inEditMode);
					destNodeFeild.setEditable(inEditMode); 
				}
			});

			this.removeButton = new JButton();
			this.removeButton.setText("Remove");
			this.removeButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Only forwards to the dialog's callback, which records the removal and
					// rebuilds the panel.
					linkRemovedCallback.actionPerformed(new ActionEvent(this, 2, ""));
				}
			});

		}

		public JTextField getCoordsField()
		{
			return coordsField;
		}

		public IntegerTextField getDestNodeFeild()
		{
			return destNodeFeild;
		}

		public JButton getOkEditButton()
		{
			return okEditButton;
		}

		public JButton getRemoveButton()
		{
			return removeButton;
		}

		/**
		 * Null for rows created with Add Link.
		 */
		public GraphLink getLink()
		{
			return link;
		}      
	}

}
