/*
 * Models a grid menu widget by supplying two collaborators: a generator that builds a
 * width-by-height grid of graph nodes joined by directional key links, and a crawler that walks
 * such a grid on a device and attaches captured frames to each node. The generator works on a
 * background thread. It lays nodes out column by column, records the top-left node as the start
 * node, then links each node to its lower and right neighbours in both directions. The crawler
 * first rebuilds the grid from the start node by following down, up and right links in a zigzag,
 * checks the node count, then replays the same zigzag with real key presses. Both report progress,
 * completion, cancellation or errors through a ProgressListenerHelper and stop at the next check
 * of their cancel flag.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.GraphTag;
import com.mc.obmodel.Widget;
import com.mc.phonescout.widgets.GraphGenerator;
import com.mc.phonescout.widgets.PhoneCrawler;
import com.mc.phonescout.widgets.helpers.CrawlHelper;
import com.mc.phonescout.widgets.helpers.ProgressListenerHelper;
import com.mc.phonescout.widgets.helpers.WidgetConfigurationBase;
import com.mc.phonescout.widgets.helpers.WidgetGraphHelper;
import com.mc.phonescout.widgets.helpers.WidgetImplementationBase;

import java.awt.Point;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Widget that models a grid menu.
 */
public class GridMenu extends WidgetImplementationBase
{
	public final static String WIDGET_TYPE_ID = "GridMenu";

	public GridMenu(Widget widget)
	{
		// Configuration is parsed from the widget's own XML.
		super(widget, GridMenuConfiguration.fromXml(widget.getXml()));
	}
	
	public GridMenu(Widget widget, WidgetConfigurationBase configuration) 
	{
		super(widget, configuration);
	}
	
	@Override
	protected GraphGenerator retrieveGraphGenerator() 
	{
		// The second constructor accepts any WidgetConfigurationBase, so a configuration of
		// another type fails here with a ClassCastException.
		GridMenuConfiguration configuration = (GridMenuConfiguration) m_configuration;
		return new GridMenuGraphGenerator(m_widget, configuration);
	}

	@Override
	protected PhoneCrawler retrievePhoneCrawler() 
	{
		GridMenuConfiguration configuration = (GridMenuConfiguration) m_configuration;
		return new GridMenuPhoneCrawler(configuration);
	}

	/**
	 * Inner (non-static) class, so it calls the outer widget's retrieveGraphHelper; the protected
	 * hooks below let subclasses change offsets, gap, node creation and linking.
	 */
	protected class GridMenuGraphGenerator implements GraphGenerator
	{
		protected final static int DEFAULT_OFFSET = 200;

		private final GridMenuConfiguration m_configuration;
		protected final Widget m_widget;
		/**
		 * Written on the generation thread and read through getStartNode from other threads; stays
		 * null until the first node is created.
		 */
		protected final AtomicReference<GraphNode> m_startNode = new AtomicReference<>(null);
		protected final ProgressListenerHelper m_listenerHelper;
		/**
		 * Set on the calling thread before the worker starts, so createMenuNode sees it.
		 */
		protected GraphTag m_subGroupTag = null;
		/**
		 * Never cleared in this class, so once set, every later generation by this instance stops
		 * at its first check.
		 */
		protected final AtomicBoolean m_isCancelled = new AtomicBoolean(false);
		/**
		 * Guards against overlapping runs; the worker clears it in its finally block.
		 */
		protected final AtomicBoolean m_isGenerating = new AtomicBoolean(false);
		
		protected GridMenuGraphGenerator(Widget widget, GridMenuConfiguration configuration)
		{
			m_configuration = configuration;
			m_widget = widget;
			m_listenerHelper = new ProgressListenerHelper();
		}
		
		@Override
		public void cancelGeneration() 
		{
			m_isCancelled.set(true);
		}

		@Override
		public void addListener(ProgressListener listener) 
		{
			m_listenerHelper.addListener(listener);
		}

		@Override
		public GraphNode getStartNode() 
		{
			return m_startNode.get();
		}

		/**
		 * Generates grid menu graph in a background thread. It will not check if grid menu nodes already exist.
		 */
		@Override
		public Graph generateGraph(final Graph widgetGraph, Point location) 
		{
			if (m_isGenerating.get())
				throw new IllegalStateException("Unable to generate graph: generation in progress");

			m_isGenerating.set(true);
			// The sub-group tag name includes the widget ID.
			m_subGroupTag = GridMenu.this.retrieveGraphHelper(widgetGraph).createSubGroupTag("auto_grid_menu_" + m_widget.getID());

			new Thread() {
				@Override
				public void run() 
				{
					try
					{
						createMenu(widgetGraph);
					}
					finally
					{
						m_isGenerating.set(false);
					}
				}
			}.start();
			
			// Returns at once with the same graph object while nodes are still being added;
			// callers must wait for the listener's completion before relying on the graph contents
			// or on getStartNode.
			return widgetGraph;
		}
		
		protected void createMenu(Graph graph)
		{
			createRegularMenu(graph);
		}
		
		/**
		 * Creates regular grid menu. It uses offsets, gap, keys and group name provided with configuration.
		 * Overriding different methods will help you to change default behavior.  
		 */
		protected void createRegularMenu(Graph graph)
		{			
			WidgetGraphHelper widgetGraphHelper = retrieveGraphHelper(graph);
			
			int menuWidth = m_configuration.getMenuWidth();			
			int menuHeight = m_configuration.getMenuHeight();
			// Used for percentages: with a 3x4 menu, totalNodes is 12, and after the third node
			// the progress is round(3/12*100) = 25. A width or height of zero makes setRootNode
			// index an empty array; that exception is caught below and reported as an error.
			int totalNodes = menuWidth * menuHeight;
			
			GraphTag menuTag = null;
			
			try
			{
				// The menu tag is optional; when it is absent, nodes get only the sub-group tag.
				if (m_configuration.getIsMenuGroup())
				{
					menuTag = widgetGraphHelper.createMenuTag("w_" + m_widget.getID() + "_menu_group");
				}					
				
				GraphNode[][] nodeGrid = new GraphNode[menuWidth][menuHeight];
				
				int count = 0;
				// i counts columns (width) and j counts rows (height); coordinates step by the
				// gap, so with the defaults column 2 sits at x = 200 + 2*250 = 700.
				for (int x = getOffsetX(), i = 0; i < menuWidth && !m_isCancelled.get(); x += getNodeGap(), ++i)
				{					
					for (int y = getOffsetY(), j = 0; j < menuHeight && !m_isCancelled.get(); y += getNodeGap(), ++j)
					{
						GraphNode node = createMenuNode(widgetGraphHelper, i, j, x, y);
						// The top-left node becomes the start node the crawler later begins from.
						if (i == 0 && j == 0)
							m_startNode.set(node);
						if (menuTag != null)
							widgetGraphHelper.setNodeTags(node, null, null, menuTag);
						
						nodeGrid[i][j] = node;
						onMenuNode(widgetGraphHelper, node, i, j);

						m_listenerHelper.notifyProgress(Math.round((float)(++count) / (float)totalNodes * 100));
					}
				}
				
				// Links are made in a second pass because both neighbours must already exist; each
				// node links only to its lower and right neighbour, and createLinks adds both
				// directions, so each adjacent pair is handled once.
				for (int i = 0; i < menuWidth && !m_isCancelled.get(); ++i)
				{					
					for (int j = 0; j < menuHeight && !m_isCancelled.get(); ++j)
					{
						if (j + 1 < menuHeight)
						{
							createLinks(widgetGraphHelper, nodeGrid[i][j], nodeGrid[i][j + 1], 
									m_configuration.getDownKey(), m_configuration.getAltDownKey(), 
									m_configuration.getUpKey(), m_configuration.getAltUpKey());
						}
						if (i + 1 < menuWidth)
						{
							createLinks(widgetGraphHelper, nodeGrid[i][j], nodeGrid[i + 1][j], 
									m_configuration.getRightKey(), m_configuration.getAltRightKey(), 
									m_configuration.getLeftKey(), m_configuration.getAltLeftKey());
						}
					}
				}				
				// On cancel, nodes and links already made stay in the graph, and the root node is
				// not set.
				if (!m_isCancelled.get())
				{
					setRootNode(widgetGraphHelper, nodeGrid);
					onMenuCreated(widgetGraphHelper, nodeGrid);
					m_listenerHelper.notifyCompleted();
				}
				else
				{
					m_listenerHelper.notifyCanceled();
				}
			}
			catch (Exception e) 
			{
				Log.error("Unable to generate graph for " + m_widget + ": " + e.getMessage(), e);
				m_listenerHelper.notifyError(e.getMessage());
			}
		}

		protected void setRootNode(WidgetGraphHelper widgetGraphHelper, GraphNode[][] nodeGrid) 
		{
			widgetGraphHelper.setRootNode(nodeGrid[0][0]);
		}

		protected int getOffsetX() 
		{
			return DEFAULT_OFFSET;
		}

		protected int getOffsetY() 
		{
			return DEFAULT_OFFSET;
		}

		protected GraphNode createMenuNode(WidgetGraphHelper widgetGraphHelper, int i, int j, int x, int y) 
		{
			GraphNode node = widgetGraphHelper.createNode(x, y);
			widgetGraphHelper.setNodeTags(node, null, m_subGroupTag, null);
			return node;
		}

		/**
		 * Each null or empty key is skipped, so a pair gets between zero and four links: two from
		 * the first node to the second and two back.
		 */
		protected void createLinks(WidgetGraphHelper widgetGraphHelper, GraphNode from, GraphNode to, String keyInto, String altInto, String keyOutOf, String altOutOf) 
		{
			if (keyInto != null && keyInto.length() > 0)
				widgetGraphHelper.createLink(from, to, keyInto, 0);
			
			if (altInto != null && altInto.length() > 0)
				widgetGraphHelper.createLink(from, to, altInto, 0);

			if (keyOutOf != null && keyOutOf.length() > 0)
				widgetGraphHelper.createLink(to, from, keyOutOf, 0);

			if (altOutOf != null && altOutOf.length() > 0)
				widgetGraphHelper.createLink(to, from, altOutOf, 0);
		}

		protected int getNodeGap() 
		{
			return 250;
		}

		/**
		 * No-op hooks for subclasses, called for each node and once after a finished, uncancelled
		 * build.
		 */
		protected void onMenuNode(WidgetGraphHelper widgetGraphHelper, GraphNode menuNode, int i, int j) { }
		protected void onMenuCreated(WidgetGraphHelper widgetGraphHelper, GraphNode[][] nodeGrid) { }
	}
	
	
	/**
	 * Inner class that drives the device through the menu using the outer widget's
	 * retrieveCrawlHelper.
	 */
	protected class GridMenuPhoneCrawler implements PhoneCrawler
	{		
		private final GridMenuConfiguration m_configuration;
		protected final ProgressListenerHelper m_listenerHelper;
		protected final AtomicBoolean m_isCancelled = new AtomicBoolean(false);
		
		protected GridMenuPhoneCrawler(GridMenuConfiguration configuration)
		{
			m_configuration = configuration;
			m_listenerHelper = new ProgressListenerHelper();
		}

		@Override
		public void cancelCrawling() 
		{
			m_isCancelled.set(true);
		}

		@Override
		public void addListener(ProgressListener listener) 
		{
			m_listenerHelper.addListener(listener);
		}

		@Override
		public void crawlPhone(final DeviceIF device, GraphNode startNode) 
		{
			crawlRegularMenu(device, startNode);
		}		

		@Override
		public String getPreCrawlMessage() 
		{
			// States the precondition: the device must already show the item that matches
			// startNode.
			return "Please, make sure the phone is aquired and top left item of the menu is selected";
		}

		/**
		 * Crawls grid menu column by column, selecting its items and capturing frames along the way
		 * using frame rate provided with configuration. This method uses helper class CrawlHelper.
		 * @param startNode
		 * 		node of the top left menu item, where crawling starts
		 */
		protected void crawlRegularMenu(DeviceIF device, GraphNode startNode)
		{
			try
			{
				// startNode is dereferenced here, so a null start node fails with an exception
				// that the catch below reports.
				CrawlHelper crawlHelper = retrieveCrawlHelper(device, startNode.getGraph(), m_configuration.getFrameRate());
				GraphNode[][] nodeGrid = buildNodeGrid(startNode);
				int i = 0;
				int count = 0;
				int totalNodes = m_configuration.getMenuWidth() * m_configuration.getMenuHeight();
				// Zigzag: even-indexed columns are walked down and odd-indexed ones up, the same
				// order buildNodeGrid used.
				boolean isDown = true;
				while (i < m_configuration.getMenuWidth() && !m_isCancelled.get())
				{
					int j = 0;
					while (j < m_configuration.getMenuHeight() && !m_isCancelled.get())
					{
						// nodeGrid holds nodes in visit order, so the hook gets the real row: in
						// an upward column of height 4, step j = 0 is row 3.
						onMenuNode(crawlHelper, nodeGrid[i][j], i, isDown ? j : m_configuration.getMenuHeight() - 1 - j);
						
						String nextKey = isDown ? m_configuration.getDownKey() : m_configuration.getUpKey();
						// No vertical key after the last item of a column; the right key below
						// moves to the next column instead, and it is also sent after the final
						// column.
						if (j < m_configuration.getMenuHeight() - 1)
							sendKey(crawlHelper, nextKey);
						
						++j;
						
						m_listenerHelper.notifyProgress(Math.round((float)(++count) / (float)totalNodes * 100));
					}
					isDown = !isDown;
					sendKey(crawlHelper, m_configuration.getRightKey());
					++i;
				}				
				if (!m_isCancelled.get())
				{
					m_listenerHelper.notifyCompleted();
				}
				else
				{
					m_listenerHelper.notifyCanceled();
				}
			}
			catch (Exception e) 
			{
				Log.error("Unable to crawl phone: " + e.getMessage(), e);
				m_listenerHelper.notifyError(e.getMessage());
			}
		}
		
		/**
		 * Override for additional processing when node captured
		 */
		protected void onMenuNode(CrawlHelper crawlHelper, GraphNode node, int i, int j)
		{
			captureFrame(crawlHelper, node);
		}

		/**
		 * Sends specified key and waits for the key press wait time from configuration.
		 */
		protected void sendKey(CrawlHelper crawlHelper, String key) 
		{
			crawlHelper.sendKey(key);
			crawlHelper.sleep(m_configuration.getKeyPressWaitTime());		
		}

		/**
		 * This method captures frames in the buffer. 
		 */
		protected void captureFrame(CrawlHelper crawlHelper, GraphNode node) 
		{
			// Records the frame index, waits the animation time, then records it again, for
			// example 120 and 150. With captureAnimation the node gets frames 120 to 150; without
			// it, only frame 150, the settled state.
			int startFrameIndex = crawlHelper.getCurrentFrameIndex();			
			crawlHelper.sleep(m_configuration.getAnimationWaitTime());
			int endFrameIndex = crawlHelper.getCurrentFrameIndex();
			if (m_configuration.getCaptureAnimation())
			{
				crawlHelper.associateMedia(node, startFrameIndex, endFrameIndex, crawlHelper.getPhoneImageState());	
			}
			else
			{
				crawlHelper.associateMedia(node, endFrameIndex, endFrameIndex, crawlHelper.getPhoneImageState());
			}
		}
		
		/**
		 * Crawls current graph to instantiate two dimensional array containing grid menu nodes.
		 * This is a helper method that implements algorithm to detect menu width and length and
		 * throws IllegalArgumentException in case they do not match the values specified in
		 * configuration.
		 */
		protected GraphNode[][] buildNodeGrid(GraphNode startNode)
		{
			if (startNode == null)
				throw new IllegalArgumentException("No start node specified");
			
			GraphNode[][] nodeGrid = new GraphNode[m_configuration.getMenuWidth()][m_configuration.getMenuHeight()];
			
			Set<GraphNode> visitedNodes = new HashSet<GraphNode>();
			GraphNode currentNode = startNode;
			GraphNode nextNode = null;
			boolean isDown = true;

			if (currentNode == null)
			{
				throw new IllegalArgumentException("Graph doesn't have root node");
			}
			
			// Rebuilds the grid in the same zigzag the crawler presses, storing nodes in visit
			// order per column.
			int i = 0, j = 0;
			while (i < m_configuration.getMenuWidth() && !m_isCancelled.get())
			{
				j = 0;
				while (j < m_configuration.getMenuHeight() && !m_isCancelled.get())
				{
					if (currentNode != null)
					{
						visitedNodes.add(currentNode);
						nodeGrid[i][j] = currentNode;
					}
				
					String nextKey = isDown ? m_configuration.getDownKey() : m_configuration.getUpKey();
					nextNode = getNodeForVKey(currentNode, nextKey);
					// A missing link or a loop back to a visited node ends the column early,
					// leaving later cells null; the count check below then fails.
					if (nextNode == null)
						break;
					if (visitedNodes.contains(nextNode))
						break;
					currentNode = nextNode;
					++j;
				}
				isDown = !isDown;
				// Moves right from the node where the column ended: the bottom one after a
				// downward column, the top one after an upward one.
				nextNode = getNodeForVKey(currentNode, m_configuration.getRightKey());
				if (nextNode == null)
					break;
				if (visitedNodes.contains(nextNode))
					break;
				currentNode = nextNode;
				++i;
			}
			
			// Requires exactly width*height distinct nodes, for example 12 for a 3x4 menu; a
			// cancel midway also ends here with this exception.
			if (visitedNodes.size() != (m_configuration.getMenuHeight() * m_configuration.getMenuWidth()))
				throw new IllegalArgumentException("Number of graph menu nodes (" + 
						visitedNodes.size() + ") doesn't match menu length specified in configuration (" + 
						(m_configuration.getMenuHeight() * m_configuration.getMenuWidth() ) + ")");
			
			return nodeGrid;
		}

		/**
		 * Helper method that matches node links to passed virtual key and returns destination of the first or null.
		 * 
		 * @param currentNode
		 * 		node to process
		 * @param vKey
		 * 		virtual key to match to  
		 * @return
		 * 		destination node of the first matching link or null if nothing matches
		 */
		protected GraphNode getNodeForVKey(GraphNode currentNode, String vKey) 
		{
			// Returns the destination of the first link, in array order, whose virtual key equals
			// vKey.
			GraphLink[] links = currentNode.getSourceGraphLinks();
			for (GraphLink link: links)
			{
				if (link.getKeyVirtualID().equals(vKey))
					return link.getDestinationGraphNode();
			}
			
			return null;
		}
	}
}
