/*
 * Shows a graph in a left viewer and an optional right viewer inside a horizontal split pane, with
 * both viewers sharing one FreeNavContext. The constructor ties the root graph's tree item,
 * controllers, listeners and keyboard actions to that context, then builds the split, where the
 * right side starts hidden behind an arrow button. Overview panels are made lazily for each graph
 * view and each side, cached in two maps, shown or hidden as the viewers report visibility, and
 * dropped when a view is unloaded. Navigation requests from outside always go to the left viewer.
 */
package com.mc.phonescout.freenav.ui;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.common.ensemble.DeviceIF;
import com.mc.obmodel.Graph;
import com.mc.phonescout.common.managers.GraphPusher;
import com.mc.phonescout.freenav.FreeNavConfiguration;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.actions.CreateCrossGraphLink;
import com.mc.phonescout.freenav.actions.TogglePanel;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.phonescout.freenav.controllers.VirtualPhoneController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.phonescout.freenav.ui.panels.OverviewPanel;
import com.mc.phonescout.freenav.ui.tree.FreeNavMainGraphWrapper;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.studio.views.sidebar.panels.PanelSelect;
import com.mc.ui.framework.UIDefines;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class FreeNavViewerPanel extends PanelParent implements FreeNavGraphViewer.GraphViewVisibilityListener, NavigationController
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared configuration object: the divider location is read from it at construction and when
	 * the right side is reopened, and written back whenever the divider moves while the right side
	 * is visible.
	 */
	private static final FreeNavConfiguration s_configuration = FreeNavConfiguration.getInstance();

	private DeviceIF m_deviceIF;
	private Graph m_rootGraph;
	
	private final FreeNavContext m_context;
	private final JSplitPane m_mainSplit;

	private final FreeNavGraphViewer m_leftGraphViewer;
	private final FreeNavGraphViewer m_rightGraphViewer;

	/**
	 * One map per viewer, so the same view shown on both sides gets separate LEFT and RIGHT
	 * overview panels; getOverviewPanel adds entries and graphViewUnloaded removes them.
	 */
	private final Map<FreeNavGraphView, OverviewPanel> m_leftOverviewPanels = new HashMap<FreeNavGraphView, OverviewPanel>();
	private final Map<FreeNavGraphView, OverviewPanel> m_rightOverviewPanels = new HashMap<FreeNavGraphView, OverviewPanel>();
	
	/**
	 * Flipped only by the arrow button; it starts false to match the hidden right panel.
	 */
	private boolean m_rightPanelShown = false;
	
	public FreeNavViewerPanel(FreeNavMainPanel parentPanel, PanelSelect parentSelection, Graph rootGraph, final DeviceIF deviceIF) {
		super( parentPanel, parentSelection, FreeNavPanelContainer.getPanelID(rootGraph));
		m_deviceIF = deviceIF;
		m_rootGraph = rootGraph;
		
		// The parent panel's item for the root graph must be a FreeNavMainGraphWrapper, or this
		// cast throws ClassCastException.
		FreeNavMainGraphWrapper parentTreeItem = (FreeNavMainGraphWrapper)parentPanel.findGraphWrapper(rootGraph);
		m_context = new FreeNavContext(parentPanel.getGlobalContext(), m_deviceIF, rootGraph, parentTreeItem);
		m_leftGraphViewer = new FreeNavGraphViewer(m_context);
		m_rightGraphViewer = new FreeNavGraphViewer(m_context);
		FreeNavGraphController rootGraphController = FreeNavGraphController.retrieveGraphController(rootGraph, m_context);
		// The child items stay in the tree, so a rebuilt panel does not add them again.
		if (parentTreeItem.getChildrenVec().isEmpty())
		{
			parentTreeItem.loadChildGraphs();
		}
		parentTreeItem.setFreeNavGraph(rootGraphController); 
		parentTreeItem.setGraphPushListener(GraphPusher.createGraphPushListener(rootGraphController, m_context, m_leftGraphViewer));
		VirtualPhoneController virtualPhoneController = new VirtualPhoneController(rootGraph, m_context, m_leftGraphViewer, m_rightGraphViewer);
		m_context.getPanelManager().addVirtualModeListener(virtualPhoneController);
		// Both viewers report visibility changes to this panel, which keeps each side's overview
		// panel in step with its viewer.
		m_leftGraphViewer.setFreeNavEventListener(this);
		m_rightGraphViewer.setFreeNavEventListener(this);
		// Only the left viewer is registered for context messages.
		m_context.addMessageListener(m_leftGraphViewer);
		// Runs after both viewers exist because the registered actions capture them.
		initCommonActions();
		
		JPanel rightPanel = new JPanel(new BorderLayout());
		rightPanel.setVisible(false);
		rightPanel.add(m_rightGraphViewer, BorderLayout.CENTER);

		JButton hideRightPanel = new JButton();
		hideRightPanel.setBackground((Color)null);
		hideRightPanel.setContentAreaFilled(false);
		hideRightPanel.setIcon(UIDefines.ICON_ARROW_LEFT_7);
		hideRightPanel.setOpaque(false);
		hideRightPanel.setMaximumSize(new Dimension(7,7));
		hideRightPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		hideRightPanel.setFocusPainted(false);
		
		// The listener reads m_mainSplit, which is assigned further down; this works because a
		// click can only happen after the constructor has finished.
		hideRightPanel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				m_rightPanelShown = !m_rightPanelShown;
				
				rightPanel.setVisible(m_rightPanelShown);
				if (m_rightPanelShown) {
					// Reapplies the stored location so the right viewer reopens at the width last
					// saved in the configuration.
					m_mainSplit.setDividerLocation(s_configuration.getGraphSplitDividerLocation());
				}

				// The flag is flipped before these calls because graphViewDisplayed shows a
				// right-side overview only while m_rightPanelShown is true.
				if (m_rightPanelShown) {
					graphViewDisplayed(m_rightGraphViewer);
				} else {
					graphViewHidden(m_rightGraphViewer);
				}

				// The arrow points right while the panel is open and left while it is closed.
				hideRightPanel.setIcon(m_rightPanelShown ? UIDefines.ICON_ARROW_RIGHT_7 : UIDefines.ICON_ARROW_LEFT_7);
			}
		});

		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.add(m_leftGraphViewer, BorderLayout.CENTER);
		leftPanel.add(hideRightPanel, BorderLayout.EAST);
		
		m_mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		m_mainSplit.setDividerSize(5);
		// This runs before the property listener is added, so setting the initial location is not
		// written back.
		m_mainSplit.setDividerLocation(s_configuration.getGraphSplitDividerLocation());
		m_mainSplit.setLeftComponent(leftPanel);
		m_mainSplit.setRightComponent(rightPanel);
		m_mainSplit.setBackground(Color.white);
		// Divider moves are saved only while the right side is visible, so layout changes made
		// while it is hidden do not overwrite the stored position.
		m_mainSplit.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
			@Override public void propertyChange(PropertyChangeEvent evt)
			{
				if (rightPanel.isVisible()) {
					s_configuration.updateGraphSplitDividerLocation(m_mainSplit.getDividerLocation());
				}
			}
		});
		
		setLayout(new BorderLayout());

		setOpaque(true);
		setBackground(Color.white);
		add(m_mainSplit, BorderLayout.CENTER);

		m_leftGraphViewer.navigateTo(rootGraph);
		// The hidden right viewer gets the root graph through setGraphToDisplay, while the left
		// one navigates to it.
		m_rightGraphViewer.setGraphToDisplay(rootGraph);
	}

	public Graph getRootGraph(){
		return m_rootGraph;
	}
	
	public FreeNavContext getContext()
	{
		return m_context;
	}

	@Override
	public void navigateTo(Graph newGraph)
	{
		m_leftGraphViewer.navigateTo(newGraph);
	}
	
	/**
	 * Only the panel manager's panels are restored here; overview panels are not reshown by this
	 * method.
	 */
	public void panelVisible()
	{
		m_context.getPanelManager().restorePanels();
	}
	
	/**
	 * Hides every cached overview on both sides but keeps them in the maps for later reuse.
	 */
	public void panelInvisible()
	{
		if (m_context != null) {
			m_context.getPanelManager().hidePanels();
		}
		for (OverviewPanel overviewPanel :  m_leftOverviewPanels.values()) {
			overviewPanel.hidePanel();
		}
		for (OverviewPanel overviewPanel :  m_rightOverviewPanels.values()) {
			overviewPanel.hidePanel();
		}
	}
	
	public void refreshDevicePanel(boolean forceRefresh)
	{
		if (m_context != null) {
			m_context.getPanelManager().refreshPhonePanel(forceRefresh);
		}
	}

	@Override
	public void graphViewDisplayed(FreeNavGraphViewer source)
	{
		OverviewPanel overviewPanel = getOverviewPanel(source);
		// The left overview is always shown; the right one only while the right panel is open.
		if (overviewPanel != null && (source != m_rightGraphViewer || m_rightPanelShown)) {
			overviewPanel.displayPanel();
		}
	}

	@Override
	public void graphViewHidden(FreeNavGraphViewer source)
	{
		// getOverviewPanel creates and caches a panel if none exists, so one may be built here
		// just to be hidden.
		OverviewPanel overviewPanel = getOverviewPanel(source);
		if (overviewPanel != null) {
			overviewPanel.hidePanel();
		}
	}

	@Override
	public void graphViewUnloaded(FreeNavGraphViewer source, FreeNavGraphView freeNavGraphView) 
	{
		// The view is removed from both maps because it may have been cached on either side.
		if (freeNavGraphView != null) {
			OverviewPanel leftOverviewPanel = m_leftOverviewPanels.remove(freeNavGraphView);
			if (leftOverviewPanel != null) {
				leftOverviewPanel.hidePanel();
			}
			OverviewPanel rightOverviewPanel = m_rightOverviewPanels.remove(freeNavGraphView);
			if (rightOverviewPanel != null) {
				rightOverviewPanel.hidePanel();
			}
		}
	}

	/**
	 * ctrl 4 toggles the overview of the left viewer's current view; ctrl 5 does the same for the
	 * right. ctrl shift L links the node selected on the left to the node selected on the right.
	 */
	private void initCommonActions()
	{
		// Both toggle actions resolve the viewer's current view only when the key is pressed.
		final ActionBase toggleLeft = createTogglePanelAction(m_leftGraphViewer, m_leftOverviewPanels);
		final ActionBase toggleRight = createTogglePanelAction(m_rightGraphViewer, m_rightOverviewPanels);
		m_context.registerCommonAction("ctrl 4", toggleLeft);
		m_context.registerCommonAction("ctrl 5", toggleRight);
		m_context.registerCommonAction("ctrl shift L", new CreateCrossGraphLink(m_context, m_leftGraphViewer, m_rightGraphViewer));
	}

	private ActionBase createTogglePanelAction(final FreeNavGraphViewer graphViewer, final Map<FreeNavGraphView, OverviewPanel> panelMap)
	{
		ActionBase action = new ActionBase(){
			private static final long serialVersionUID = 1L;

			protected void execute(ActionEvent e)
			{
				// Finds nothing, and does nothing, when no overview has been created yet for the
				// current view.
				OverviewPanel leftOverview = panelMap.get(graphViewer.getCurrentGraphView());
				if (leftOverview != null) {
					new TogglePanel(FreeNavViewerPanel.this, leftOverview).actionPerformed(e);
				}
			}
		};
		return action;
	}

	/**
	 * Returns null when the viewer has no current view or is neither of the two viewers; otherwise
	 * it gets or creates the panel. Example: the first call for the left viewer showing view V
	 * creates a LEFT panel for V and caches it, and later calls return the same panel.
	 */
	private OverviewPanel getOverviewPanel(FreeNavGraphViewer source)
	{
		FreeNavGraphView currentGraphView = source.getCurrentGraphView();
		if (currentGraphView != null) {
			OverviewPanel.OverviewType overviewType;
			Map<FreeNavGraphView, OverviewPanel> overviewMap;
			if (source == m_leftGraphViewer) {
				overviewType = OverviewPanel.OverviewType.LEFT;
				overviewMap = m_leftOverviewPanels;
			} else if (source == m_rightGraphViewer) {
				overviewType = OverviewPanel.OverviewType.RIGHT;
				overviewMap = m_rightOverviewPanels;
			} else {
				return null;
			}

			OverviewPanel overviewPanel = overviewMap.get(currentGraphView);
			if (overviewPanel == null) {
				overviewPanel = new OverviewPanel(m_mainFrame, currentGraphView, overviewType);
				overviewMap.put(currentGraphView, overviewPanel);
			}
			return overviewPanel;
		}
		return null;
	}
}
