/*
 * A Swing panel edits the outgoing links of one phone screen across four tabs: regular key links,
 * dynamic (tag-typed) links, timeout links and touchscreen links. The constructor sorts the given
 * links into tabs by their vKey and tag type. Each link becomes an edit-group row with its own
 * fields, an OK/Edit button, a Remove button and, for some types, a go-to-destination button.
 * Committing or removing a row calls GraphInteractionInterface at once and records the row in the
 * added, updated or removed sets, which the get…Links methods turn into lists. Whichever row last
 * gained focus becomes the current group, so node clicks passed to setDestinationNode and regions
 * dragged on the snapshot are written into that row.
 */
package com.mc.phonescout.common.ui;

import com.mc.classic.ui.components.phone.PhoneSnapshot;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.event.callback.IPhoneMouseEvent;
import com.mc.common.resource.Messages;
import com.mc.obmodel.GraphLink;
import com.mc.phonescout.common.LinkBase;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.components.text_inputs.IntegerTextField;
import com.mc.ui.framework.utils.AutoCompletion;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The panel registers itself with the snapshot as its mouse-event callback, so dragged regions
 * arrive in eventSetVisibleRegion.
 */
public class LinkEditorPanel extends JPanel implements IPhoneMouseEvent {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * This field is static, so every instance shares it and a newly opened editor starts on
	 * whichever tab was chosen last.
	 */
	private static int s_lastPanel = 0;
	
	/**
	 * These values are both tab indexes, matching the order of addTab in the constructor, and
	 * slots in m_linkPanels. The tab listeners compare the selected index against PNL_TOUCH, so
	 * the tab order and these values must stay in step.
	 */
	private static final int PNL_REGULAR		= 0;
	private static final int PNL_DYNAMIC		= 1;
	private static final int PNL_TIMEOUT		= 2;
	private static final int PNL_TOUCH			= 3;
	
	/**
	 * Each list holds every group of its type ever created, in creation order, and nothing is ever
	 * removed from it. A group's position in the list therefore equals its m_currentIndex. Removed
	 * groups stay in the list and are skipped wherever m_removedEditors is checked.
	 */
	private final List<RegularEditGroup> m_regularEditors = new ArrayList<RegularEditGroup>(15);
	private final List<DynamicEditGroup> m_dynamicEditors = new ArrayList<DynamicEditGroup>(15);
	private final List<TimeoutEditGroup> m_timeoutEditors = new ArrayList<TimeoutEditGroup>(15);
	private final List<TouchEditGroup> m_touchEditors = new ArrayList<TouchEditGroup>(15);
	/**
	 * A group can sit in several of these sets at once, for example added and then removed. The
	 * get…Links methods resolve those overlaps.
	 */
	protected final Set<LinkEditGroup> m_removedEditors = new HashSet<LinkEditGroup>();
	protected final Set<LinkEditGroup> m_addedEditors = new HashSet<LinkEditGroup>();
	protected final Set<LinkEditGroup> m_updatedEditors = new HashSet<LinkEditGroup>();

	/**
	 * The four holder panels stay inside the tab scroll panes for the whole life of the panel.
	 * refreshPanel swaps only their single child, so the scroll panes never need rebuilding.
	 */
	private final JPanel[] m_linkPanels = new JPanel[4];
	
	private final MainFrame m_mainFrame;
	private final GraphInteractionInterface m_graphInteractionInterface;

	private GraphLink m_highlightedLink;
	private PhoneSnapshot m_currentSnapshot;
	
	private JScrollPane m_touchscreenLinkPanel;
	/**
	 * This stays -1 until some row gains focus. eventSetVisibleRegion ignores regions while it is
	 * negative.
	 */
	private int m_selectedIndex = -1;
	/**
	 * This is the handler of the last focused row. It is null when that row is a dynamic group,
	 * which takes no destination node.
	 */
	private DestinationNodeHandler m_currentDestinationNodeHandler;
	private LinkEditGroup m_currentEditGroup;

	public LinkEditorPanel(List<LinkBase> links, PhoneSnapshot snapshot, GraphInteractionInterface graphInteractionInterface, MainFrame mainFrame) {
		
		// set values
		m_mainFrame = mainFrame;
		m_graphInteractionInterface = graphInteractionInterface;
		// The holders must exist before initPanels runs, because refreshPanel calls removeAll and
		// add on them.
		m_linkPanels[PNL_REGULAR] = new JPanel();
		m_linkPanels[PNL_DYNAMIC] = new JPanel();
		m_linkPanels[PNL_TIMEOUT] = new JPanel();
		m_linkPanels[PNL_TOUCH] = new JPanel();

		// init snapshot component
		m_currentSnapshot = snapshot;
		// Once the panel is registered here, snapshot region events reach eventSetVisibleRegion.
		m_currentSnapshot.setMouseEventCallback(this);
		m_currentSnapshot.clearSelection();

		// init link editors
		initPanels(links);
		
		// init tabs
		JPanel regularCard = initRegularCard();
		// Each card wraps one of the persistent holders in a scroll pane, so building the cards
		// after initPanels still shows the rows it created.
		JPanel dynamicCard = initDynamicCard();
		JPanel timeoutCard = initTimeoutCard();
		JPanel touchscreenCard = initTouchscreenCard();
		final JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab(Messages.MSG_COMPONENT_REGULAR_LINKS, regularCard);
		tabbedPane.addTab(Messages.MSG_COMPONENT_DYNAMIC_LINKS, dynamicCard);
		tabbedPane.addTab(Messages.MSG_COMPONENT_TIMEOUT_LINKS, timeoutCard);
		tabbedPane.addTab(Messages.MSG_COMPONENT_TOUCHSCREEN_LINKS, touchscreenCard);
		// The height follows the snapshot. A snapshot 400 pixels high gives a tab pane of 450 by
		// 500.
		tabbedPane.setPreferredSize(new Dimension(450, m_currentSnapshot.getHeight() + 100));
		// On each tab switch the listener saves the tab index for later instances and drops any
		// snapshot selection. It draws the touch regions only while the touchscreen tab is shown.
		tabbedPane.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				s_lastPanel = tabbedPane.getSelectedIndex();
				m_currentSnapshot.clearSelection();
				if (tabbedPane.getSelectedIndex() == PNL_TOUCH) {
					showTouchscreenLinks();
				} else {
					clearTouchscreenLinks();
				}
			}
		});
		// This call comes after the listener is added, so restoring the touchscreen tab fires the
		// listener and draws the region markers. Restoring index 0 fires nothing, because tab 0 is
		// already selected.
		tabbedPane.setSelectedIndex(s_lastPanel);
		
		// Both press and click try to focus a row, and only on the touchscreen tab. The first
		// non-removed touch row whose region contains the point wins.
		m_currentSnapshot.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mousePressed(MouseEvent e) {
				if (tabbedPane.getSelectedIndex() == PNL_TOUCH) {
					focusTouchscreenLink(e.getPoint());
				}
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				if (tabbedPane.getSelectedIndex() == PNL_TOUCH) {
					focusTouchscreenLink(e.getPoint());
				}
			}
		});
		JPanel tabsPanel = new JPanel();
		tabsPanel.add(tabbedPane);
		tabsPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

		// init Link Panel
		setLayout(new BorderLayout());
		add(tabsPanel, BorderLayout.CENTER);
	}

	/**
	 * The node id goes to the handler of the last focused row, and the handler writes it only
	 * while that row's destination field is editable and enabled, that is, in edit mode. Nothing
	 * happens before any row gains focus, or when the last focused row is dynamic.
	 */
	public void setDestinationNode(int nodeId) {
		
		if (m_currentDestinationNodeHandler != null) {
			m_currentDestinationNodeHandler.handleDestinationNode(nodeId);
		}
	}

	/**
	 * Only the graph highlight is removed here; m_highlightedLink keeps its value.
	 */
	public void unhighlightLinks() {
		if (m_highlightedLink != null) {
			m_graphInteractionInterface.unhighlightLink(m_highlightedLink);
		}
	}
	
	/**
	 * The result holds committed rows that were created in this editor, minus any later removed.
	 * getLink gives the latest committed link, so a new row committed twice appears once with its
	 * second value.
	 */
	public List<LinkBase> getAddedLinks() {

		List<LinkBase> addedLinks = new ArrayList<LinkBase>(m_addedEditors.size());
		for (LinkEditGroup added : m_addedEditors) {
			if (!m_removedEditors.contains(added) && added.isCommitted) {
				addedLinks.add(added.getLink());
			}
		}
		
		return addedLinks;
	}
	
	/**
	 * A new row removed before its first commit still has a null link and is skipped. A row added
	 * and then removed shows up here and not in getAddedLinks.
	 */
	public List<LinkBase> getRemovedLinks() {

		List<LinkBase> removedLinks = new ArrayList<LinkBase>(m_removedEditors.size());
		for (LinkEditGroup removed : m_removedEditors) {
			if (removed.getLink() != null) {
				removedLinks.add(removed.getLink());
			}
		}
		
		return removedLinks;
	}

	/**
	 * Rows created in this editor are left out, so a new link edited again after its first commit
	 * is reported only by getAddedLinks.
	 */
	public List<LinkBase> getUpdatedLinks() {

		List<LinkBase> updatedLinks = new ArrayList<LinkBase>(m_updatedEditors.size());
		for (LinkEditGroup updated : m_updatedEditors) {
			if (!m_addedEditors.contains(updated) && updated.getLink() != null) {
				updatedLinks.add(updated.getLink());
			}
		}
		
		return updatedLinks;
	}
	
	/**
	 * This does nothing until some row has gained focus.
	 */
	public void focusOkButton() {
		
		if (m_currentEditGroup != null) {
			m_currentEditGroup.getOkEditButton().requestFocus();
		}
	}
   
	// ===========================    
	// = IPhoneMouseEvent
	// =========================== 	

	public void eventHoverColor(int clrRGB) {
		// NOP
	}

	public void eventSetColor(int clrRGB) {
		// NOP
	}

	/**
	 * The dragged region is converted to a touchscreen vKey string and written into the focused
	 * touch row. A region 2 pixels wide is ignored, while one 3 by 3 pixels or larger is accepted.
	 */
	public void eventSetVisibleRegion(Rectangle rectRegion) {

		if (m_selectedIndex < 0 || rectRegion.width <= 2 || rectRegion.height <= 2) {
			return; // no link selected or region too small
		}
		
		// m_currentEditGroup is the last focused group. The text changes only while that group is
		// a touch group in edit mode.
		JTextField textField = m_currentEditGroup instanceof TouchEditGroup ? ((TouchEditGroup) m_currentEditGroup).getTouchAreaField() : null;
		if (textField != null && textField.isEditable()) {
			textField.setText(PhoneScoutUtils.getTouchScreenVKey(rectRegion));
		}
	}    
	
	/**
	 * The order of the tests decides the tab. A touchscreen vKey wins over a timeout vKey, and
	 * both win over the tag type. A tag type above 0 sends the link to the dynamic tab, and
	 * anything else goes to the regular tab. Each type keeps its own running index, and isNewLink
	 * is false, so the first commit of these rows calls updateLink rather than addLink.
	 */
	private void initPanels(List<LinkBase> links) {
		
		JPanel[] newLinkPanels = createNewPanels();
		m_regularEditors.clear();
		m_dynamicEditors.clear();
		m_timeoutEditors.clear();
		m_touchEditors.clear();

		int regularIndex = 0;
		int dynamicIndex = 0;
		int timeoutIndex = 0;
		int touchIndex = 0;
		
		for (LinkBase link : links) {
			
			String vKey = link.getVKey();
			if (PhoneScoutUtils.isTouchScreenLink(vKey)) {
				addGroup(newLinkPanels[PNL_TOUCH], createTouchEditGroup(touchIndex++, link, vKey, false));
			} else if (PhoneScoutUtils.isTimeoutLink(vKey)) {
				addGroup(newLinkPanels[PNL_TIMEOUT], createTimeoutEditGroup(timeoutIndex++, link, vKey, false));
			} else if (link.getTagTypeId() > 0) {
				addGroup(newLinkPanels[PNL_DYNAMIC], createDynamicEditGroup(dynamicIndex++, link, vKey, false));
			} else {
				addGroup(newLinkPanels[PNL_REGULAR], createRegularEditGroup(regularIndex++, link, vKey, false));
			}
		}
		
		reassignPanels(newLinkPanels);
	}
	
	/**
	 * The rows are rebuilt from the per-type lists, skipping removed groups. The add and remove
	 * paths call this because creating or marking a group alone does not change what is shown.
	 */
	private void refreshPanels() {

		m_currentSnapshot.clearSelection();
		JPanel[] newLinkPanels = createNewPanels();
		
		for (RegularEditGroup regularEditGroup : m_regularEditors) {
			if (!m_removedEditors.contains(regularEditGroup)) {
				addGroup(newLinkPanels[PNL_REGULAR], regularEditGroup);
			}
		}

		for (DynamicEditGroup dynamicEditGroup : m_dynamicEditors) {
			if (!m_removedEditors.contains(dynamicEditGroup)) {
				addGroup(newLinkPanels[PNL_DYNAMIC], dynamicEditGroup);
			}
		}

		for (TimeoutEditGroup timeoutEditGroup : m_timeoutEditors) {
			if (!m_removedEditors.contains(timeoutEditGroup)) {
				addGroup(newLinkPanels[PNL_TIMEOUT], timeoutEditGroup);
			}
		}
		
		for (TouchEditGroup touchEditGroup : m_touchEditors) {
			if (!m_removedEditors.contains(touchEditGroup)) {
				addGroup(newLinkPanels[PNL_TOUCH], touchEditGroup);
			}
		}

		reassignPanels(newLinkPanels);
	}

	/**
	 * A vertical BoxLayout stacks one row per group in each fresh panel.
	 */
	private JPanel[] createNewPanels() {

		JPanel[] newLinkPanels = new JPanel[4];
		newLinkPanels[PNL_REGULAR] = new JPanel();
		newLinkPanels[PNL_REGULAR].setLayout(new BoxLayout(newLinkPanels[PNL_REGULAR], BoxLayout.Y_AXIS));
		newLinkPanels[PNL_DYNAMIC] = new JPanel();
		newLinkPanels[PNL_DYNAMIC].setLayout(new BoxLayout(newLinkPanels[PNL_DYNAMIC], BoxLayout.Y_AXIS));
		newLinkPanels[PNL_TIMEOUT] = new JPanel();
		newLinkPanels[PNL_TIMEOUT].setLayout(new BoxLayout(newLinkPanels[PNL_TIMEOUT], BoxLayout.Y_AXIS));
		newLinkPanels[PNL_TOUCH] = new JPanel();
		newLinkPanels[PNL_TOUCH].setLayout(new BoxLayout(newLinkPanels[PNL_TOUCH], BoxLayout.Y_AXIS));

		return newLinkPanels;
	}
	
	private void reassignPanels(JPanel[] newLinkPanels) {
		
		refreshPanel(PNL_REGULAR, newLinkPanels);
		refreshPanel(PNL_DYNAMIC, newLinkPanels);
		refreshPanel(PNL_TIMEOUT, newLinkPanels);
		refreshPanel(PNL_TOUCH, newLinkPanels);
	}

	/**
	 * Each holder keeps exactly one child, so removeAll is needed before adding the new one;
	 * otherwise old rows would stay visible above the new ones.
	 */
	private void refreshPanel(int panelId, JPanel[] newPanels) {
		
		m_linkPanels[panelId].removeAll();
		m_linkPanels[panelId].add(newPanels[panelId]);
		
		repaint();
		Container parent = m_linkPanels[panelId].getParent();
		if (parent != null) {
			parent.repaint();		
		}
	}
	
	/**
	 * The text in each row's field is parsed back into a region and tested against the point.
	 * invokeLater defers scrolling and focusing until the current mouse event is handled. The
	 * focus change then fires the row's selection callback, which highlights the link and updates
	 * the snapshot selection.
	 */
	private void focusTouchscreenLink(Point point) {
		
		for (final TouchEditGroup touchEditGroup : m_touchEditors) {
			if (!m_removedEditors.contains(touchEditGroup)) {
				String link = touchEditGroup.getTouchAreaField().getText();
				if (PhoneScoutUtils.isTouchScreenLink(link)
					&& PhoneScoutUtils.getTouchScreenRegion(link).contains(point)) {
					
					SwingUtilities.invokeLater(new Runnable() {
						
						@Override
						public void run() {

							JTextField touchAreaField = touchEditGroup.getTouchAreaField();
							touchAreaField.scrollRectToVisible(new Rectangle(0, 0, touchAreaField.getWidth(), touchAreaField.getHeight()));
							touchAreaField.requestFocusInWindow();
						}
					});
					
					return;
				}
			}
		}
	}

	/**
	 * Adding a touchscreen link needs a region selected on the snapshot; with no selection the
	 * button does nothing. The scroll pane is kept in a field, unlike the other tabs.
	 */
	private JPanel initTouchscreenCard() {
		
		JButton addLinkButton = new JButton(Messages.MSG_COMPONENT_ADD_TOUCHSCREEN_LINK);
		addLinkButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {

				Rectangle selection = m_currentSnapshot.getSelection();
				if (selection != null) {

					String vkey = PhoneScoutUtils.getTouchScreenVKey(selection);
					// The new index is the list size, removed groups included, which is exactly
					// where createTouchEditGroup inserts the group. This keeps index and list
					// position equal.
					int currentIndex = m_touchEditors.size();
					TouchEditGroup newGroup = createTouchEditGroup(currentIndex, null, vkey, true);

					// Creating a group only registers it in its list. The row appears when
					// refreshPanels rebuilds the panels.
					refreshPanels();
					requestFocus(newGroup.getVKeyField());
				}
			}
		});
		
		JButton removeAllButton = new JButton(Messages.MSG_COMPONENT_REMOVE_ALL);
		removeAllButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				if (confirmWithUser(Messages.MSG_COMPONENT_REMOVE_ALL_LINKS, Messages.MSG_COMPONENT_ARE_YOU_SURE_YOU_WANT_TO_REMOVE_ALL_TOUCHSCREEN_LINKS)) {
					// removeGroup only adds to m_removedEditors and rebuilds the rows, so
					// m_touchEditors is not changed while it is being iterated. Each removal
					// triggers its own rebuild.
					for (TouchEditGroup touchEditGroup: m_touchEditors) {
						if (!m_removedEditors.contains(touchEditGroup)) {
							touchEditGroup.removeGroup();
						}
					}
				}
			}
		});
		
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(removeAllButton, BorderLayout.WEST);
		buttonPanel.add(new JPanel(), BorderLayout.CENTER);
		buttonPanel.add(addLinkButton, BorderLayout.EAST);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		
		m_touchscreenLinkPanel = new JScrollPane(m_linkPanels[PNL_TOUCH], JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		m_touchscreenLinkPanel.getHorizontalScrollBar().setUnitIncrement(50);
		m_touchscreenLinkPanel.getVerticalScrollBar().setUnitIncrement(50);
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(new JPanel(), BorderLayout.NORTH);
		mainPanel.add(new JPanel(), BorderLayout.EAST);
		mainPanel.add(new JPanel(), BorderLayout.WEST);
		mainPanel.add(m_touchscreenLinkPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		return mainPanel;
	}

	private JPanel initTimeoutCard() {
		
		JButton addLinkButton = new JButton(Messages.MSG_COMPONENT_ADD_TIMEOUT_LINK);
		addLinkButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				int currentIndex = m_timeoutEditors.size();
				// A new timeout row starts from an empty vKey, and its timeout field is filled
				// from whatever getTimeoutPeriod returns for that.
				TimeoutEditGroup newGroup = createTimeoutEditGroup(currentIndex, null, "", true);

				refreshPanels();
				requestFocus(newGroup.getVKeyField());
			}
		});
		
		JButton removeAllButton = new JButton(Messages.MSG_COMPONENT_REMOVE_ALL_2);
		removeAllButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				if (confirmWithUser(Messages.MSG_COMPONENT_REMOVE_ALL_LINKS_2, Messages.MSG_COMPONENT_ARE_YOU_SURE_YOU_WANT_TO_REMOVE_ALL_TIMEOUT_LINKS)) {
					// As in the other tabs, removal marks the group and leaves m_timeoutEditors
					// unchanged during the loop.
					for (TimeoutEditGroup timeoutEditGroup: m_timeoutEditors) {
						if (!m_removedEditors.contains(timeoutEditGroup)) {
							timeoutEditGroup.removeGroup();
						}
					}
				}
			}
		});
		
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(removeAllButton, BorderLayout.WEST);
		buttonPanel.add(new JPanel(), BorderLayout.CENTER);
		buttonPanel.add(addLinkButton, BorderLayout.EAST);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
		
		JScrollPane linkPanel = new JScrollPane(m_linkPanels[PNL_TIMEOUT], JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		linkPanel.getHorizontalScrollBar().setUnitIncrement(50);
		linkPanel.getVerticalScrollBar().setUnitIncrement(50);
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(new JPanel(), BorderLayout.NORTH);
		mainPanel.add(new JPanel(), BorderLayout.EAST);
		mainPanel.add(new JPanel(), BorderLayout.WEST);
		mainPanel.add(linkPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		return mainPanel;
	}

	private JPanel initDynamicCard() {
		
		JButton addLinkButton = new JButton(Messages.MSG_COMPONENT_ADD_DYNAMIC_LINK);
		addLinkButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				int currentIndex = m_dynamicEditors.size();
				// A new dynamic row starts with an empty key and, through createDynamicEditGroup,
				// the second link type.
				DynamicEditGroup newGroup = createDynamicEditGroup(currentIndex, null, "", true);

				refreshPanels();
				requestFocus(newGroup.getVKeyField());
			}
		});
		
		JButton removeAllButton = new JButton(Messages.MSG_COMPONENT_REMOVE_ALL_3);
		removeAllButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				if (confirmWithUser(Messages.MSG_COMPONENT_REMOVE_ALL_LINKS_3, Messages.MSG_COMPONENT_ARE_YOU_SURE_YOU_WANT_TO_REMOVE_ALL_DYNAMIC_LINKS)) {
					for (DynamicEditGroup dynamicEditGroup: m_dynamicEditors) {
						if (!m_removedEditors.contains(dynamicEditGroup)) {
							dynamicEditGroup.removeGroup();
						}
					}
				}
			}
		});
		
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(removeAllButton, BorderLayout.WEST);
		buttonPanel.add(new JPanel(), BorderLayout.CENTER);
		buttonPanel.add(addLinkButton, BorderLayout.EAST);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
		
		JScrollPane linkPanel = new JScrollPane(m_linkPanels[PNL_DYNAMIC], JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		linkPanel.getHorizontalScrollBar().setUnitIncrement(50);
		linkPanel.getVerticalScrollBar().setUnitIncrement(50);
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(new JPanel(), BorderLayout.NORTH);
		mainPanel.add(new JPanel(), BorderLayout.EAST);
		mainPanel.add(new JPanel(), BorderLayout.WEST);
		mainPanel.add(linkPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		return mainPanel;
	}

	private JPanel initRegularCard() {

		JButton addLinkButton = new JButton(Messages.MSG_COMPONENT_ADD_REGULAR_LINK);
		addLinkButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				int currentIndex = m_regularEditors.size();
				// A new regular row starts with an empty key and no destination. It begins in edit
				// mode because its link is null.
				RegularEditGroup newGroup = createRegularEditGroup(currentIndex, null, "", true);

				refreshPanels();
				requestFocus(newGroup.getVKeyField());
			}
		});
		
		JButton removeAllButton = new JButton(Messages.MSG_COMPONENT_REMOVE_ALL_4);
		removeAllButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				if (confirmWithUser(Messages.MSG_COMPONENT_REMOVE_ALL_LINKS_4, Messages.MSG_COMPONENT_ARE_YOU_SURE_YOU_WANT_TO_REMOVE_ALL_REGULAR_LINKS)) {
					for (RegularEditGroup regularEditGroup: m_regularEditors) {
						if (!m_removedEditors.contains(regularEditGroup)) {
							regularEditGroup.removeGroup();
						}
					}
				}
			}
		});
		
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(removeAllButton, BorderLayout.WEST);
		buttonPanel.add(new JPanel(), BorderLayout.CENTER);
		buttonPanel.add(addLinkButton, BorderLayout.EAST);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
		
		JScrollPane linkPanel = new JScrollPane(m_linkPanels[PNL_REGULAR], JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		linkPanel.getHorizontalScrollBar().setUnitIncrement(50);
		linkPanel.getVerticalScrollBar().setUnitIncrement(50);
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(new JPanel(), BorderLayout.NORTH);
		mainPanel.add(new JPanel(), BorderLayout.EAST);
		mainPanel.add(new JPanel(), BorderLayout.WEST);
		mainPanel.add(linkPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		return mainPanel;
	}

	/**
	 * Only YES returns true. NO, or closing the dialog, returns false.
	 */
	private boolean confirmWithUser(String caption, String question) {

		int result = JOptionPane.showConfirmDialog(m_mainFrame, question, caption, JOptionPane.YES_NO_OPTION);
		return result == JOptionPane.YES_OPTION;
	}

	/**
	 * Callers pass either a running count or the list size, so insertion at currentIndex always
	 * appends. isNewLink decides whether the first commit calls addLink or updateLink on the
	 * graph.
	 */
	private TouchEditGroup createTouchEditGroup(int currentIndex, LinkBase link, String vKey, boolean isNewLink) {
		
		TouchEditGroup newGroup = new TouchEditGroup(currentIndex, this, link, vKey, m_graphInteractionInterface, m_mainFrame);
		newGroup.setLinkUpdatedCallback(new DefaultLinkUpdatedCallback(this, newGroup, isNewLink));
		newGroup.addLinkRemovedCallback(new DefaultLinkRemovedCallback(this, newGroup));
		m_touchEditors.add(currentIndex, newGroup);
		
		return newGroup;
	}

	private TimeoutEditGroup createTimeoutEditGroup(int currentIndex, LinkBase link, String vKey, boolean isNewLink) {
		
		TimeoutEditGroup newGroup = new TimeoutEditGroup(currentIndex, this, link, vKey, m_graphInteractionInterface, m_mainFrame);
		newGroup.setLinkUpdatedCallback(new DefaultLinkUpdatedCallback(this, newGroup, isNewLink));
		newGroup.addLinkRemovedCallback(new DefaultLinkRemovedCallback(this, newGroup));
		m_timeoutEditors.add(currentIndex, newGroup);
		
		return newGroup;
	}

	/**
	 * The link type combo maps tag type 2 to item 0 and tag type 3 to item 1, the reverse of
	 * getTagType. Other tag types leave the combo unselected. A new row is forced to item 1, which
	 * later commits as tag type 3.
	 */
	private DynamicEditGroup createDynamicEditGroup(int currentIndex, LinkBase link, String vKey, boolean isNewLink) {
		
		DynamicEditGroup newGroup = new DynamicEditGroup(currentIndex, this, link, vKey, m_graphInteractionInterface, m_mainFrame);
		if (link != null) { 
			if (link.getTagTypeId() == 2) {
				newGroup.linkTypeField.setSelectedIndex(0);					
			} else if (link.getTagTypeId() == 3) {
				newGroup.linkTypeField.setSelectedIndex(1);					
			}
		}
		if (isNewLink) { 
			newGroup.linkTypeField.setSelectedIndex(1);					
			newGroup.linkTypeField.setEditable(false);					
		}
		newGroup.setLinkUpdatedCallback(new DefaultLinkUpdatedCallback(this, newGroup, isNewLink));
		newGroup.addLinkRemovedCallback(new DefaultLinkRemovedCallback(this, newGroup));
		m_dynamicEditors.add(currentIndex, newGroup);
		
		return newGroup;
	}

	private RegularEditGroup createRegularEditGroup(int currentIndex, LinkBase link, String vKey, boolean isNewLink) {
		
		RegularEditGroup newGroup = new RegularEditGroup(currentIndex, this, link, vKey, m_graphInteractionInterface, m_mainFrame);
		newGroup.setLinkUpdatedCallback(new DefaultLinkUpdatedCallback(this, newGroup, isNewLink));
		newGroup.addLinkRemovedCallback(new DefaultLinkRemovedCallback(this, newGroup));
		m_regularEditors.add(currentIndex, newGroup);
		
		return newGroup;
	}
		
	/**
	 * Focus is deferred until after the current event, so the row just added by refreshPanels is
	 * in place when the request is made.
	 */
	private void requestFocus(final JComponent component) {
		
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				component.requestFocusInWindow();		
			}
		});
	}

	/**
	 * A row holds the key field, then the destination slot (the type combo for dynamic rows), then
	 * OK/Edit and Remove. The go-to button is added only when the group created one, which happens
	 * only for GoToDestinationHandler types.
	 */
	private void addGroup(JPanel panel, LinkEditGroup group) {
		
		JPanel linkPanel = new JPanel();
		linkPanel.add(group.getVKeyField());
		linkPanel.add(group.getDesinationNodeField());
		linkPanel.add(group.getOkEditButton());
		linkPanel.add(group.getRemoveButton());
		if (group.getGoToDestinationButton() != null) {
			linkPanel.add(group.getGoToDestinationButton());
		}
		
		panel.add(linkPanel);
	}

	/**
	 * The index comes from the row's m_currentIndex, which is valid as a list position because
	 * groups are only ever appended.
	 */
	private void updateSelection(int index) {
		
		m_currentSnapshot.clearSelection();
		Rectangle selection = PhoneScoutUtils.getTouchScreenRegion(m_touchEditors.get(index).getTouchAreaField().getText());
		m_currentSnapshot.setSelection(selection);		
	}
	
	/**
	 * Only non-removed rows whose text parses as a touchscreen link are marked. Rows with invalid
	 * text are skipped rather than failing.
	 */
	private void showTouchscreenLinks() {
		
		List<Rectangle> borderList = new ArrayList<Rectangle>(m_touchEditors.size());
		for (TouchEditGroup touchEditGroup : m_touchEditors) {
			if (!m_removedEditors.contains(touchEditGroup)) {
				String link = touchEditGroup.getTouchAreaField().getText();
				if (PhoneScoutUtils.isTouchScreenLink(link)) {
					borderList.add(PhoneScoutUtils.getTouchScreenRegion(link));
				}
			}
		}
		m_currentSnapshot.setMarkedRegions(borderList);
	}

	private void clearTouchscreenLinks() {
		
		// Passing null clears every marker on the snapshot.
		m_currentSnapshot.setMarkedRegions(null);
	}

	/**
	 * Any previous highlight is removed first. The graph link highlighted is the parent link of
	 * the LinkBase; a null LinkBase, as for a new row, or one with no parent link just clears the
	 * highlight.
	 */
	private void hightlightLink(LinkBase linkBase) {
		
		if (m_highlightedLink != null) {
			m_graphInteractionInterface.unhighlightLink(m_highlightedLink);
		}
		
		m_highlightedLink = null;
		if (linkBase != null) {
			
			m_highlightedLink = linkBase.getParentLink();
			if (m_highlightedLink != null) {
				m_graphInteractionInterface.highlightLink(m_highlightedLink);
			}
		}
	}

	/**
	 * An empty or non-numeric field gives -1.
	 */
	private static int getNodeId(IntegerTextField field) {
		
		String nodeIdStr = field.getText();
		return getNodeId(nodeIdStr);
	}

	/**
	 * For example "42" gives 42, while "", "abc", null or a value beyond the int range all make
	 * parseInt throw, giving -1.
	 */
	private static int getNodeId(String nodeId) {
		
		try {
			return Integer.parseInt(nodeId);
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	/**
	 * This callback fires when any of a row's watched components gains focus. The link stored here
	 * is the one the row was built with, null for new rows, so highlighting keeps using that link
	 * even after later commits.
	 */
	private static class DefaultSelectionCallback implements ActionListener {
		
		private final LinkBase link;
		private final LinkEditorPanel parent;
		private final DestinationNodeHandler handler;
		private final LinkEditGroup linkEditGroup;
		
		public DefaultSelectionCallback(LinkEditGroup linkEditGroup, LinkBase link, LinkEditorPanel parent, DestinationNodeHandler handler) {
			
			this.linkEditGroup = linkEditGroup;
			this.link = link;
			this.parent = parent;
			this.handler = handler;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			
			// setDestinationNode, eventSetVisibleRegion, focusOkButton and updateSelection all
			// read these three fields.
			parent.m_currentEditGroup = linkEditGroup;
			parent.m_selectedIndex = linkEditGroup.m_currentIndex;
			parent.m_currentDestinationNodeHandler = handler;
			parent.hightlightLink(link);
		}
	}

	/**
	 * Only a committed row has a link in the graph to remove. An uncommitted new row is just
	 * marked as removed and vanishes on the rebuild.
	 */
	private static class DefaultLinkRemovedCallback implements ActionListener {
		
		private final LinkEditorPanel parent;
		private final LinkEditGroup linkGroup;

		DefaultLinkRemovedCallback(LinkEditorPanel parent, LinkEditGroup linkGroup) {
			
			this.parent = parent;
			this.linkGroup = linkGroup;
		}				

		@Override
		public void actionPerformed(ActionEvent e) {

			if (linkGroup.isCommitted()) {
				parent.m_graphInteractionInterface.removeLink(linkGroup.getLink());		
			}
			parent.m_removedEditors.add(linkGroup);
			parent.refreshPanels();
		}
	}				

	/**
	 * isNew is the isNewLink flag from the create… method. It is flipped after the first commit,
	 * so a new row calls addLink once and updateLink on every later commit.
	 */
	private static class DefaultLinkUpdatedCallback implements ActionListener {
		
		private boolean isNew;
		private final LinkEditorPanel parent;
		private final LinkEditGroup linkGroup;

		DefaultLinkUpdatedCallback(LinkEditorPanel parent, LinkEditGroup linkGroup, boolean isNew) {
			
			this.parent = parent;
			this.linkGroup = linkGroup;
			this.isNew = isNew;
		}				

		@Override
		public void actionPerformed(ActionEvent e) {

			// commitGroup has already run updateLinkBase, so getLink returns the new link and
			// getOldLink the previous one.
			if (isNew) {
				parent.m_graphInteractionInterface.addLink(linkGroup.getLink());		
				parent.m_addedEditors.add(linkGroup);
				isNew = false;
			} else {
				parent.m_graphInteractionInterface.updateLink(linkGroup.getOldLink(), linkGroup.getLink());		
				parent.m_updatedEditors.add(linkGroup);
			}
		}
	}				

	/**
	 * A dynamic row has no destination node. Its type combo fills the destination slot and stays
	 * disabled in both states, and the key combo is editable with autocompletion. It passes a null
	 * destination handler and has no go-to button.
	 */
	private static class DynamicEditGroup extends LinkEditGroup {

		final JComboBox vKeyField;
		final JComboBox linkTypeField = new JComboBox();  
		
		DynamicEditGroup(int index, LinkEditorPanel parent, LinkBase link, String vKey, GraphInteractionInterface graphInteractionInterface, MainFrame mainFrame) {
			
			super(index, link, vKey, graphInteractionInterface, mainFrame);
			
			linkTypeField.addItem(Messages.MSG_COMPONENT_GROUP_LINK);
			linkTypeField.addItem(Messages.MSG_COMPONENT_SUBGROUP_LINK);
			linkTypeField.setEditable(false);
			linkTypeField.setEnabled(false);

			vKeyField = new JComboBox(graphInteractionInterface.getVirtualKeys());
			// An existing link's vKey takes precedence over the vKey argument.
			vKeyField.setSelectedItem(link != null ? link.getVKey() : vKey);
			vKeyField.setEditable(true);
			AutoCompletion.enable(vKeyField);
			
			initSelectedCallback(new DefaultSelectionCallback(this, link, parent, null));

			setInitialState();
		}

		@Override
		protected boolean validateInput() {
			return true;
		}
		
		@Override
		protected JComponent getVKeyField() {
			return vKeyField;
		}

		@Override
		protected JComponent getDesinationNodeField() {
			return linkTypeField;
		}
		
		/**
		 * The type combo is disabled in both modes, so only the key combo follows the edit state.
		 */
		@Override
		protected void setEditState(boolean isEnabled) {
			
			vKeyField.setEditable(isEnabled);
			vKeyField.setEnabled(isEnabled);
			linkTypeField.setEnabled(false);
		}
	}
	
	/**
	 * The row shows only the number of a timeout link. getVKey rebuilds the full vKey as
	 * "Timeout:" plus the text.
	 */
	private static class TimeoutEditGroup extends LinkEditGroup implements GoToDestinationHandler, DestinationNodeHandler {

		final IntegerTextField timeoutField = new IntegerTextField();
		final IntegerTextField destNodeField;

		TimeoutEditGroup(int index, LinkEditorPanel parent, LinkBase link, String vKey, GraphInteractionInterface graphInteractionInterface, MainFrame mainFrame) {
			
			super(index, link, vKey, graphInteractionInterface, mainFrame);
			timeoutField.setText(String.valueOf(PhoneScoutUtils.getTimeoutPeriod(link != null ? link.getVKey() : vKey)));
			timeoutField.setEditable(false);
			timeoutField.setColumns(20);
					
			destNodeField = new IntegerTextField();
			// A new row's destination starts empty until the user types a value or clicks a node
			// in the graph.
			if (link != null) {
				destNodeField.setText(String.valueOf(link.getDestinationNodeId()));
			}
			destNodeField.setEditable(false);
			destNodeField.setColumns(5);
			
			initSelectedCallback(new DefaultSelectionCallback(this, link, parent, this));
			
			setInitialState();
		}

		/**
		 * An unparsable field gives -1, and the graph is asked to select the node only if
		 * isValidNode accepts it.
		 */
		@Override
		public void goToDestination() {
			
			int nodeId = getNodeId(destNodeField);
			if (m_graphInteractionInterface.isValidNode(nodeId)) {
				m_graphInteractionInterface.selectNode(nodeId);
			}
		}

		@Override
		public void handleDestinationNode(int nodeId) {
			
			if (destNodeField.isEditable() && destNodeField.isEnabled()) {
				destNodeField.setText(String.valueOf(nodeId));
			}
		}
		
		public JTextField getTimeoutField() {
			return timeoutField;
		}

		@Override
		protected boolean validateInput() {
			
			// an empty or non-numeric timeout parses to -1 and is reported as invalid
			if (getNodeId(timeoutField) < 0) {
				// The message is deferred to the event queue, and validation returns false at
				// once, so the row stays in edit mode.
				SwingUtilities.invokeLater(new Runnable() {
				
					@Override
					public void run() {
						JOptionPane.showMessageDialog(m_mainFrame, Messages.MSG_COMPONENT_INAVLID_TIMEOUT_LINK + timeoutField.getText());
					}
				});
								
				return false;
			}
			
			// A bad destination fails without any message. For example, timeout "5" with an empty
			// destination passes -1 to isValidNode.
			return m_graphInteractionInterface.isValidNode(getNodeId(destNodeField));
		}
		
		@Override
		protected JComponent getVKeyField() {
			return timeoutField;
		}

		@Override
		protected JComponent getDesinationNodeField() {
			return destNodeField;
		}
		
		@Override
		protected void setEditState(boolean isEnabled) {
			
			timeoutField.setEditable(isEnabled);
			destNodeField.setEditable(isEnabled);
		}
	}

	/**
	 * The touch-area field holds the whole touchscreen vKey. It is filled from the link or from
	 * the snapshot selection, and it is rewritten by eventSetVisibleRegion while the row is being
	 * edited.
	 */
	private static class TouchEditGroup extends LinkEditGroup implements GoToDestinationHandler, DestinationNodeHandler {
		
		final JTextField touchAreaField = new JTextField();
		final IntegerTextField destNodeField;

		TouchEditGroup(int index, final LinkEditorPanel parent, LinkBase link, String vKey, GraphInteractionInterface graphInteractionInterface, MainFrame mainFrame) {
			
			super(index, link, vKey, graphInteractionInterface, mainFrame);
			touchAreaField.setText(link != null ? link.getVKey() : vKey);
			touchAreaField.setEditable(false);
			touchAreaField.setColumns(20);
					
			destNodeField = new IntegerTextField();
			if (link != null) {
				destNodeField.setText(String.valueOf(link.getDestinationNodeId()));
			}
			destNodeField.setEditable(false);
			destNodeField.setColumns(5);
			
			// On top of the default selection handling, focusing this row selects its region on
			// the snapshot.
			initSelectedCallback(new DefaultSelectionCallback(this, link, parent, this) {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					
					super.actionPerformed(e);
					parent.updateSelection(m_currentIndex);
				}
			});
			// These listeners redraw the region markers after removal or after any OK/Edit click.
			// That includes switching into edit mode and failed validation.
			m_removeButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					parent.clearTouchscreenLinks();
					parent.showTouchscreenLinks();
				}
			});
			m_okEditButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					parent.clearTouchscreenLinks();
					parent.showTouchscreenLinks();
				}
			});
			
			setInitialState();
		}

		@Override
		public void goToDestination() {
			
			int nodeId = getNodeId(destNodeField);
			if (m_graphInteractionInterface.isValidNode(nodeId)) {
				m_graphInteractionInterface.selectNode(nodeId);
			}
		}

		@Override
		public void handleDestinationNode(int nodeId) {
			
			if (destNodeField.isEditable() && destNodeField.isEnabled()) {
				destNodeField.setText(String.valueOf(nodeId));
			}
		}
		
		public JTextField getTouchAreaField() {
			return touchAreaField;
		}

		/**
		 * Unlike the other types, destination 0 is accepted without asking the graph. An empty
		 * destination parses to -1 and goes to isValidNode.
		 */
		@Override
		protected boolean validateInput() {
			
			if (!PhoneScoutUtils.isTouchScreenLink(touchAreaField.getText())) {
				SwingUtilities.invokeLater(new Runnable() {
					
					@Override
					public void run() {
						JOptionPane.showMessageDialog(m_mainFrame, Messages.MSG_COMPONENT_INAVLID_TOUCHSCREEN_LINK + touchAreaField.getText());
					}
				});
								
				return false;
			}
			
			int nodeId = getNodeId(destNodeField);
			return (nodeId == 0 || m_graphInteractionInterface.isValidNode(nodeId));
		}
		
		@Override
		protected JComponent getVKeyField() {
			return touchAreaField;
		}

		@Override
		protected JComponent getDesinationNodeField() {
			return destNodeField;
		}
		
		@Override
		protected void setEditState(boolean isEnabled) {
			
			touchAreaField.setEditable(isEnabled);
			destNodeField.setEditable(isEnabled);
		}
		
	}
	
	private static class RegularEditGroup extends LinkEditGroup implements GoToDestinationHandler, DestinationNodeHandler {

		final JComboBox vKeyField;
		final IntegerTextField destNodeField;

		RegularEditGroup(int index, LinkEditorPanel parent, LinkBase link, String vKey, GraphInteractionInterface graphInteractionInterface, MainFrame mainFrame) {
			
			super(index, link, vKey, graphInteractionInterface, mainFrame);
			// Adding the current key to the list lets the combo select a key that the graph's list
			// does not contain.
			String currentVKey = link != null ? link.getVKey() : vKey;
			Vector<String> allKeys = graphInteractionInterface.getVirtualKeys();
			if (currentVKey != null && !allKeys.contains(currentVKey)) {
				allKeys.add(currentVKey);
			}

			vKeyField = new JComboBox(allKeys);
			vKeyField.setSelectedItem(currentVKey);
			vKeyField.setEditable(true);
			AutoCompletion.enable(vKeyField);
					
			destNodeField = new IntegerTextField();
			if (link != null) {
				destNodeField.setText(String.valueOf(link.getDestinationNodeId()));
			}
			destNodeField.setEditable(false);
			destNodeField.setColumns(5);
			
			initSelectedCallback(new DefaultSelectionCallback(this, link, parent, this));
			
			setInitialState();
		}
		
		@Override
		public void goToDestination() {
			
			int nodeId = getNodeId(destNodeField);
			if (m_graphInteractionInterface.isValidNode(nodeId)) {
				m_graphInteractionInterface.selectNode(nodeId);
			}
		}

		@Override
		public void handleDestinationNode(int nodeId) {
			
			if (destNodeField.isEditable() && destNodeField.isEnabled()) {
				destNodeField.setText(String.valueOf(nodeId));
			}
		}
		
		/**
		 * A bad destination returns false without a message, leaving the row in edit mode.
		 */
		@Override
		protected boolean validateInput() {
			
			int nodeId = getNodeId(destNodeField);
			return m_graphInteractionInterface.isValidNode(nodeId);
		}
		
		@Override
		protected JComponent getVKeyField() {
			return vKeyField;
		}

		@Override
		protected JComponent getDesinationNodeField() {
			return destNodeField;
		}
		
		@Override
		protected void setEditState(boolean isEnabled) {
			
			vKeyField.setEditable(isEnabled);
			vKeyField.setEnabled(isEnabled);
			destNodeField.setEditable(isEnabled);
		}
	}
	
	/**
	 * A row's lifecycle works like this. A null link starts it in edit mode with an OK button. A
	 * commit switches it to view mode with an Edit button. Clicking Edit re-enters edit mode, and
	 * OK validates and commits again. Subclasses call initSelectedCallback and setInitialState
	 * last in their own constructors, because both call abstract methods that read subclass fields
	 * not yet assigned while this constructor runs.
	 */
	public static abstract class LinkEditGroup {
		
		/**
		 * This is the group's position in the panel's per-type list, which updateSelection relies
		 * on.
		 */
		protected final int m_currentIndex;
		protected final MainFrame m_mainFrame;
		protected final GraphInteractionInterface m_graphInteractionInterface;
		/**
		 * This holds the link before the latest commit and stays null until the first commit.
		 */
		protected LinkBase m_oldLink;
		protected LinkBase m_link;
		protected final JButton m_okEditButton;
		protected final JButton m_removeButton;
		protected final JButton m_goToDestination;
		protected ActionListener m_linkUpdatedCallback; 
		/**
		 * getAddedLinks reads this field directly. It stays true after the row is removed.
		 */
		protected boolean isCommitted;
		protected boolean m_inEditMode;

		LinkEditGroup(int index, LinkBase link, String vKey, GraphInteractionInterface graphInteractionInterface, MainFrame mainFrame) {
			
			m_mainFrame = mainFrame;
			m_graphInteractionInterface = graphInteractionInterface;
			m_currentIndex = index;
			m_link = link;
			m_oldLink = null;
			
			m_okEditButton = new JButton();
			m_okEditButton.setText(Messages.MSG_COMPONENT_EDIT_3);
			m_okEditButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					
					if (m_inEditMode) {
						// Failed validation returns early, so the row stays in edit mode with its
						// input kept.
						if (!validateInput()) {
							return;
						}

						commitGroup();
					} else {
						m_inEditMode = true;
						m_okEditButton.setText(Messages.MSG_COMPONENT_OK_24);
						setEditState(m_inEditMode);
					}
				}
			});
			
			m_removeButton = new JButton();
			m_removeButton.setText(Messages.MSG_COMPONENT_REMOVE_3);
			
			// Within the base constructor, instanceof already sees the subclass, so only handler
			// types get a go-to button.
			if (this instanceof GoToDestinationHandler) {
				m_goToDestination = new JButton();
				m_goToDestination.setText(">>");
				final GoToDestinationHandler handler = (GoToDestinationHandler) this;
				m_goToDestination.addActionListener(
						new ActionListener() {

							@Override
							public void actionPerformed(ActionEvent e) {
								handler.goToDestination();
							}
						});
			} else {
				m_goToDestination = null;
			}
			
			isCommitted = link != null;
			m_inEditMode = !isCommitted;
			// This replaces the text set when the button was created, with OK for new rows and
			// Edit for existing ones.
			m_okEditButton.setText(!isCommitted ? Messages.MSG_COMPONENT_OK_23 : Messages.MSG_COMPONENT_EDIT_4);
		}
		
		public void setLinkUpdatedCallback(ActionListener linkUpdatedCallback) {
			m_linkUpdatedCallback = linkUpdatedCallback;
		}
		
		/**
		 * Each removal callback is wrapped so that it receives its own event with id 2 when Remove
		 * is clicked.
		 */
		public void addLinkRemovedCallback(final ActionListener linkRemovedCallback) {
			m_removeButton.addActionListener(
					new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							linkRemovedCallback.actionPerformed(new ActionEvent(this, 2, ""));
						}
					});
		}
		
		/**
		 * Every listener on the Remove button is invoked directly, as a click would. That includes
		 * the wrapped removal callback and, for touch rows, the marker redraw.
		 */
		public void removeGroup() {
			
			for (final ActionListener listener : m_removeButton.getActionListeners()) {
				listener.actionPerformed(new ActionEvent(this, 2, ""));
			}
		}
		
		/**
		 * The order matters. The link is rebuilt first, then the update callback sees both the new
		 * and old link, and only then does the row leave edit mode.
		 */
		public void commitGroup() {

			updateLinkBase();
			if (m_linkUpdatedCallback != null) {
				m_linkUpdatedCallback.actionPerformed(new ActionEvent(this, 1, ""));
			}
	
			isCommitted = true;
			m_inEditMode = false;
			m_okEditButton.setText(Messages.MSG_COMPONENT_EDIT_5);
			setEditState(m_inEditMode);
		}
		
		public JButton getOkEditButton() {
			return m_okEditButton;
		}

		public JButton getRemoveButton() {
			return m_removeButton;
		}

		public JButton getGoToDestinationButton() {
			return m_goToDestination;
		}

		public LinkBase getOldLink() {
			return m_oldLink;
		}

		public LinkBase getLink() {
			return m_link;
		}

		/**
		 * A fresh LinkBase is built from the fields while the parent link and parent common link
		 * carry over. For example, a timeout row with "5" and destination "12" yields vKey
		 * "Timeout:5", node 12 and tag type 0. A dynamic row has no destination text, so its node
		 * id is -1.
		 */
		public void updateLinkBase() {
			
			String vKey = getVKey(this);
			int destinationNodeId = getNodeId(getDestinationNodeId(this));
			int tagType = getTagType(this);
			
			m_oldLink = m_link;
			m_link = new LinkBase(vKey, destinationNodeId, tagType, m_link != null ? m_link.getParentLink() : null, m_link != null ? m_link.getParentCommonLink() : null);
		}
		
		public boolean isCommitted() {
			return isCommitted;
		}

		/**
		 * New rows start editable and committed rows start read-only.
		 */
		protected void setInitialState() {
			
			setEditState(!isCommitted);			
		}
		
		/**
		 * Focus on any of the three components selects the row. Losing focus changes nothing, so
		 * the last focused row stays current.
		 */
		protected void initSelectedCallback(final ActionListener selectedCallback) {
			
			FocusListener focusListener = new FocusListener() {
			
				@Override
				public void focusLost(FocusEvent e) {
				}
			
				@Override
				public void focusGained(FocusEvent e) {
					selectedCallback.actionPerformed(new ActionEvent(this, 0, ""));
				}
			};
			
			getDesinationNodeField().addFocusListener(focusListener);
			getVKeyField().addFocusListener(focusListener);
			getOkEditButton().addFocusListener(focusListener);
		}
		
		protected abstract boolean validateInput();
		protected abstract JComponent getDesinationNodeField();
		protected abstract JComponent getVKeyField();
		protected abstract void setEditState(boolean isEnabled);

		/**
		 * The touch text is used as it is, the timeout number gets the "Timeout:" prefix, and the
		 * combos give their selected item.
		 */
		protected static String getVKey(LinkEditGroup group) {
			
			if (group instanceof TouchEditGroup) {
				return ((TouchEditGroup)group).touchAreaField.getText();
			}
			if (group instanceof TimeoutEditGroup) {
				return "Timeout:" + ((TimeoutEditGroup)group).timeoutField.getText();
			}
			if (group instanceof DynamicEditGroup) {
				return (String)((DynamicEditGroup)group).vKeyField.getSelectedItem();
			}
			if (group instanceof RegularEditGroup) {
				return (String)((RegularEditGroup)group).vKeyField.getSelectedItem();
			}
	
			return null;
		}

		/**
		 * Dynamic item 0 gives 2 and item 1 gives 3, and no selection gives -1. Every other type
		 * gives 0, which initPanels sorts into the regular tab unless the vKey says touch or
		 * timeout.
		 */
		protected static int getTagType(LinkEditGroup group) {
			
			if (group instanceof TouchEditGroup) {
				return 0;
			}
			if (group instanceof TimeoutEditGroup) {
				return 0;
			}
			if (group instanceof DynamicEditGroup) {
				if (((DynamicEditGroup)group).linkTypeField.getSelectedIndex() == 0) {
					return 2;
				} else if (((DynamicEditGroup)group).linkTypeField.getSelectedIndex() == 1){
					return 3;
				}
				
				return -1;
			}
			if (group instanceof RegularEditGroup) {
				return 0;
			}
				
			return -1;
		}

		/**
		 * A dynamic row returns null, which getNodeId turns into -1.
		 */
		protected static String getDestinationNodeId(LinkEditGroup group) {
			
			if (group instanceof TouchEditGroup) {
				return ((TouchEditGroup)group).destNodeField.getText();
			}
			if (group instanceof TimeoutEditGroup) {
				return ((TimeoutEditGroup)group).destNodeField.getText();
			}
			if (group instanceof DynamicEditGroup) {
				return null;
			}
			if (group instanceof RegularEditGroup) {
				return ((RegularEditGroup)group).destNodeField.getText();
			}
	
			return null;
		}
	}
	
	/**
	 * The panel reaches the graph it edits only through this interface. It uses it to validate and
	 * select nodes, to apply link additions, removals and updates, to list virtual keys for the
	 * combos, and to highlight the focused row's link.
	 */
	public interface GraphInteractionInterface {
		
		public boolean isValidNode(int nodeId);
		public void selectNode(int nodeId);

		public void addLink(LinkBase linkBase);
		public void removeLink(LinkBase linkBase);
		public void updateLink(LinkBase oldLink, LinkBase newLink);
		public Vector<String> getVirtualKeys();
		public void highlightLink(GraphLink link);
		public void unhighlightLink(GraphLink link);
	}

	/**
	 * The focused row's handler receives node ids through setDestinationNode.
	 */
	private interface DestinationNodeHandler {
		
		void handleDestinationNode(int nodeId);
	}

	/**
	 * Implementing this interface is what gives a row its ">>" button, as checked in the
	 * LinkEditGroup constructor.
	 */
	private interface GoToDestinationHandler {
		
		void goToDestination();
	}
}
