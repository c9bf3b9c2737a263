/*
 * Builds a sidebar panel split horizontally into a left tab pane and a right tutorial viewer
 * container. The first tab stacks the tutorial tree above a package navigation view, and a second
 * "steps" tab shows the step panel of the shown tutorial when one is cached. Tree events arrive
 * through the listener methods: a load selects the tutorial in the viewer and swaps the steps tab,
 * a remove runs the remove-tutorial action, and a device change drops the graph's viewer panels.
 * Step panels are cached per graph, filled on tutorial load and dropped on unload, and every tab
 * change is posted to the Swing event thread.
 */
package com.mc.phonescout.tutorial.ui;

import com.mc.classic.ui.deviceaccess.devicemodel.navigation.ui.VDLPackageNavigation;
import com.mc.classic.ui.deviceaccess.devicemodel.navigation.ui.VDLPackageNavigationAdapter;
import com.mc.obmodel.Graph;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.actions.TreeRemoveTutorial;
import com.mc.phonescout.tutorial.ui.tree.TutorialWrapper;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.studio.views.sidebar.panels.PanelSelect;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class TutorialMainPanel extends PanelParent implements TutorialTree.TutorialTreeActionListener
{
    private static final long serialVersionUID = 1L;
	
	private JTabbedPane m_leftTabbedPane;
	private TutorialTreePanel m_tutorialTreePanel;
	private VDLPackageNavigation m_vdlPackageNavigation;
	private TutorialViewerPanelContainer m_tutorialViewerPanelContainer;
	/**
	 * One step panel per graph, written by onTutorialLoaded, removed by onTutorialUnloaded and
	 * read by updateTabbedPanel.
	 */
	private Map<Graph, TutorialStepPanel> m_tutorialStepPanels = new HashMap<Graph, TutorialStepPanel>();
	/**
	 * Volatile because getSelectedGraph and graphDeviceChanged read it without the lock that
	 * graphLoadRequested holds.
	 */
	private volatile Graph m_selectedGraph = null;
		
	public TutorialMainPanel(
			PanelParent parent,
			PanelSelect parentSelection,
			String stateID)
	{
		super(parent, parentSelection, stateID);
		
		setLayout(new BorderLayout());
		
		// Must run before the main split is built, since it creates m_leftTabbedPane, which
		// setLeftComponent uses.
		initLeftSplit();
		JComponent rightSplit = initRightSplit();
		
		// Split the whole panel horizontally
		JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		mainSplit.setDividerSize(5);
		mainSplit.setDividerLocation(350);
		mainSplit.setLastDividerLocation(300);
		mainSplit.setLeftComponent(m_leftTabbedPane);
		mainSplit.setRightComponent(rightSplit);
		mainSplit.setBackground(Color.white);
		add(mainSplit, BorderLayout.CENTER);
	}

	@Override
	public synchronized void graphLoadRequested(Graph graph)
	{
		if (graph != null)
		{
			boolean selectPanel;
				
			// A graph whose panel ID equals the current selection's ID is not reselected, so the
			// viewer and steps tab stay as they are; a first selection or a different ID selects
			// the new tutorial.
			if (m_selectedGraph == null)
			{
				selectPanel = true;
			}
			else if (TutorialViewerPanelContainer.getPanelID(graph).equals(TutorialViewerPanelContainer.getPanelID(m_selectedGraph)))
			{
				selectPanel = false;
			}
			else
			{
				selectPanel = true;
			}
			
			if (selectPanel == true)
			{
				m_tutorialViewerPanelContainer.selectTutorial(graph);
			
				updateTabbedPanel(graph);
			}
		}
		else
		{
			// No graph selected: show the empty panel
			m_tutorialViewerPanelContainer.selectPanel("");
			updateTabbedPanel(null);
		}
			
		// Stored even when nothing was reselected, and set to null when the graph is null, so the
		// next load compares against this graph.
		m_selectedGraph = graph;
	}

	@Override
	public void graphRemoveRequested(Graph graph)
	{
		TutorialWrapper wrapper = findTutorialWrapper(graph);
		// Reuses the TreeRemoveTutorial action with a synthetic event whose source is the wrapper,
		// id 1 and command "remove tutorial".
		new TreeRemoveTutorial(wrapper.getTutorialContext(), wrapper, graph).actionPerformed(new ActionEvent(wrapper, 1, "remove tutorial"));
	}

	@Override
	public void graphDeviceChanged(Graph graph)
	{
		// Reference comparison: only the very graph object that is selected clears the selection.
		if (graph == m_selectedGraph)
		{
			// The selected graph changed its device: clear the selection
			m_tutorialViewerPanelContainer.selectPanel("");
			m_selectedGraph = null;
		}
		// Runs for every graph, selected or not, so its panels leave the viewer container.
		m_tutorialViewerPanelContainer.removePanels(graph);
	}

	public String getSelectedPanelId()
	{
		return m_tutorialViewerPanelContainer.getSelectedState().getID();
	}
	
	public Graph getSelectedGraph()
	{
		return m_selectedGraph;
	}
	
	public TutorialWrapper findTutorialWrapper(Graph graph)
	{
		return m_tutorialTreePanel.findTutorialWrapper(graph);
	}
	
	public void onTutorialLoaded(TutorialContext context)
	{
		final Graph graph = context.getTutorialGraphController().getGraph();
		TutorialStepPanel tutorialStepPanel = m_tutorialStepPanels.get(context.getTutorialGraphController().getGraph());
		// A panel is built only on the first load of a graph; later loads reuse the cached one
		// until an unload removes it.
		if (tutorialStepPanel == null)
		{
			tutorialStepPanel = new TutorialStepPanel(context);
			m_tutorialStepPanels.put(graph, tutorialStepPanel);
		}
		// updateTabbedPanel posts its own task as well, so the tab changes two turns of the event
		// queue after this call.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				updateTabbedPanel(graph);
			}
		});
	}

	public void onTutorialUnloaded(TutorialContext context)
	{
		Graph graph = context.getTutorialGraphController().getGraph();
		// Dropping the cached panel makes the next load build a fresh one. Passing null removes
		// the steps tab, which belongs to the shown tutorial only.
		m_tutorialStepPanels.remove(graph);
		if (graph == m_selectedGraph)
			updateTabbedPanel(null);
		
		if (context.getTutorialGraphController().isRemoved())
		{
			// Clear the viewer selection
			m_tutorialViewerPanelContainer.selectPanel("");
		}
	}
	
	public void updateTabbedPanel(final Graph graph)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// Index 0 is the graphs tab added in initLeftSplit; index 1 can only be a steps
				// tab, and removing it first keeps at most one steps tab.
				if (m_leftTabbedPane.getTabCount() > 1)
				{
					m_leftTabbedPane.removeTabAt(1);
				}
				if (graph != null)
				{
					TutorialStepPanel tutorialStepPanel = m_tutorialStepPanels.get(graph);
					// With no cached panel, for example before onTutorialLoaded has run for this
					// graph, only the graphs tab remains.
					if (tutorialStepPanel != null)
					{
						m_leftTabbedPane.addTab(TutorialUIDefines.TAB_STEPS, tutorialStepPanel);
					}
				}
			}
		});
	}
	
	private JComponent initRightSplit()
	{
		m_tutorialViewerPanelContainer = new TutorialViewerPanelContainer(this);
		
		return m_tutorialViewerPanelContainer;
	}

	private void initLeftSplit()
	{
		m_tutorialTreePanel = new TutorialTreePanel(this);
		// Registers this panel so tree actions reach graphLoadRequested, graphRemoveRequested and
		// graphDeviceChanged.
		m_tutorialTreePanel.setSelectionListener(this);
		m_vdlPackageNavigation = new VDLPackageNavigationAdapter();
		JSplitPane graphsTab = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		graphsTab.setDividerSize(5);
		graphsTab.setDividerLocation(250);
		graphsTab.setTopComponent(m_tutorialTreePanel);
		graphsTab.setBottomComponent(m_vdlPackageNavigation);
		graphsTab.setBackground(Color.white);
		
		m_leftTabbedPane = new JTabbedPane();
		m_leftTabbedPane.setBackground(Color.white);
		m_leftTabbedPane.addTab(TutorialUIDefines.TAB_GRAPHS, graphsTab);
		m_leftTabbedPane.setSelectedIndex(0);
	}
}
