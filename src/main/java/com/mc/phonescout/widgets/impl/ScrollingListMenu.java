/*
 * Builds and crawls the interaction graph of a list menu that shows only some of its items at once
 * and scrolls. ScrollingListGraphGenerator creates one row of nodes per menu item, with a per-row
 * count of offset nodes from calculateOffsets, links them with the up and down keys, and reports
 * progress, completion, cancellation or errors through m_listenerHelper.
 * ScrollingListMenuPhoneCrawler first follows the graph's down and up links from the start node
 * into a row-by-offset matrix, then replays those keys on the device while visiting each node.
 * Both nested types stop early once m_isCancelled is set.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.GraphTag;
import com.mc.obmodel.Widget;
import com.mc.phonescout.widgets.GraphGenerator;
import com.mc.phonescout.widgets.PhoneCrawler;
import com.mc.phonescout.widgets.helpers.CrawlHelper;
import com.mc.phonescout.widgets.helpers.WidgetConfigurationBase;
import com.mc.phonescout.widgets.helpers.WidgetGraphHelper;

import java.util.ArrayList;
import java.util.List;

public class ScrollingListMenu extends ListMenu {

	public static final String WIDGET_TYPE_ID = "ScrllListMenu";

	public ScrollingListMenu(Widget widget) {
		// Parses the widget's stored XML; fromXml gives an unset configuration for null or empty
		// XML and throws a RuntimeException when parsing fails.
		super(widget, ScrollingListMenuConfiguration.fromXml(widget.getXml()));
	}
	public ScrollingListMenu(Widget widget, WidgetConfigurationBase configuration) {
		super(widget, configuration);
	}

	@Override
	protected GraphGenerator retrieveGraphGenerator() {
		ScrollingListMenuConfiguration configuration = (ScrollingListMenuConfiguration)m_configuration;
		return new ScrollingListGraphGenerator(getWidget(), configuration);
	}

	@Override
	protected PhoneCrawler retrievePhoneCrawler() {
		ScrollingListMenuConfiguration configuration = (ScrollingListMenuConfiguration)m_configuration;
		return new ScrollingListMenuPhoneCrawler(configuration);
	}

	// Nested class to generate widget interaction graph
	protected class ScrollingListGraphGenerator extends ListMenu.ListMenuGraphGenerator {

		private final ScrollingListMenuConfiguration m_configuration;

		protected ScrollingListGraphGenerator(Widget widget, ScrollingListMenuConfiguration configuration) {
			super(widget, configuration);
			m_configuration = configuration;
		}

		// Subclasses may override to graph the scrolling menu differently
		@Override
		protected void createMenu(Graph widgetGraph) {
			createScrollingMenu(widgetGraph);
		}

		protected void createScrollingMenu(Graph widgetGraph) {

			WidgetGraphHelper widgetGraphHelper = ScrollingListMenu.this.retrieveGraphHelper(widgetGraph);
			int menuLength = m_configuration.getMenuLength();
			int onScreenCount = m_configuration.getItemsOnScreen();
			// Any orientation other than the exact string "Vertical" is treated as horizontal,
			// where rows advance along x and offsets along y.
			boolean isVertical = "Vertical".equals(m_configuration.getOrientation());

			try {

				int x = getOffsetX();
				int y = getOffsetY();
				GraphNode firstNode = null;
				GraphNode lastNode = null;
				int offsetCounts[];
				GraphTag menuTag = null;

				if (m_configuration.getIsMenuGroup()) {
					menuTag = widgetGraphHelper.createMenuTag("w_" + m_widget.getID() + "_menu_group");
				}

				// Even though this is a scrolling menu, we still create an NxM grid - where N > M. This is
				// used to create nodes for items of the menu that are off-screen.
				GraphNode[][] menuNodes = new GraphNode[menuLength][onScreenCount];
				// Row i only gets offsetCounts[i] nodes, so the grid cells past that count stay
				// null; the linking loop and toNodeList both depend on those nulls.
				offsetCounts = calculateOffsets(menuLength, onScreenCount);

				// generate menu nodes
				for(int i = 0; i < menuLength; i++) {

					if (m_isCancelled.get()) {
						break;
					}

					for(int o = 0; o < offsetCounts[i]; o++) {

						if (m_isCancelled.get()) {
							break;
						}
						int newX;
						int newY;
						// In vertical layout a row's offset nodes sit one node gap apart along x
						// and each new row moves one gap down; horizontal layout swaps the axes.
						if (isVertical) {
							newX = x + o * getNodeGap();
							newY = y;
						} else {
							newX = x;
							newY = y + o * getNodeGap();
						}
						GraphNode node = createMenuNode(widgetGraphHelper, i, newX, newY);
						onMenuNode(widgetGraphHelper, i, node);
						if (menuTag != null) {
							widgetGraphHelper.setNodeTags(node, null, null, menuTag);
						}
						// Row 0 has exactly one node whenever onScreenCount is at least 1, and
						// that node becomes the first node, the start node and the graph root.
						if (i == 0) {
							firstNode = node;
							m_startNode.set(node);
							widgetGraphHelper.setRootNode(node);
						}
						menuNodes[i][o] = node;
						lastNode = node;
					}
					if (isVertical) {
						y += getNodeGap();
					} else {
						x += getNodeGap();
					}

					// Creation fills the first half of the progress range: with menuLength 10 the
					// last row reports round(9 / 10 * 50) = 45, and linking later reports 50 up to
					// 95.
					m_listenerHelper.notifyProgress(Math.round(((float)i / (float)menuLength) * 50.0f));

				}

				// link menu nodes
				for(int i = 0; i < menuLength; i++) {

					if (m_isCancelled.get()) {
						break;
					}

					for(int o = 0; o < offsetCounts[i]; o++) {

						if (m_isCancelled.get()) {
							break;
						}

						GraphNode source = menuNodes[i][o];

						// In rows within the first screen, offset 0 links to offset 0 of both
						// neighbouring rows; a higher offset goes up to the same offset when row
						// i-1 has it, otherwise to offset o-1, and goes down to the same offset
						// except from the last on-screen row, where it drops to o-1.
						if (i < onScreenCount) {
							if (o == 0) {
								if (i - 1 >= 0) {
									linkUp(widgetGraphHelper, source, menuNodes[i - 1][o]);
								}
								if (i + 1 < menuLength) {
									linkDown(widgetGraphHelper, source, menuNodes[i + 1][o]);
								}
							} else {
								if (menuNodes[i - 1][o] != null) {
									linkUp(widgetGraphHelper, source, menuNodes[i - 1][o]);
								} else {
									linkUp(widgetGraphHelper, source, menuNodes[i - 1][o - 1]);
								}
								if (i < onScreenCount - 1) {
									if (i + 1 < menuLength) {
										linkDown(widgetGraphHelper, source, menuNodes[i + 1][o]);
									}
								} else {
									if (i + 1 < menuLength) {
										linkDown(widgetGraphHelper, source, menuNodes[i + 1][o - 1]);
									}
								}
							}
						} else {
							// Past the first screen, up moves to offset o+1 capped at
							// onScreenCount-1 and down to o-1 floored at 0: with 3 on screen and
							// menuLength 6, [3][0] links up to [2][1] and down to [4][0], while
							// [3][2] links up to [2][2] and down to [4][1].
							if (i - 1 >= 0) {
								linkUp(widgetGraphHelper, source, menuNodes[i - 1][Math.min(onScreenCount - 1, o + 1)]);
							}
							if (i + 1 < menuLength) {
								linkDown(widgetGraphHelper, source, menuNodes[i + 1][Math.max(0, o - 1)]);
							}
						}
					}

					m_listenerHelper.notifyProgress(50 + Math.round(((float)i / (float)menuLength) * 50.0f));

				}

				// The cyclic links join the last node created, in the last row, with the root node
				// in both directions.
				if (m_configuration.getIsCyclic()) {
					linkDown(widgetGraphHelper, lastNode, firstNode);
					linkUp(widgetGraphHelper, firstNode, lastNode);
				}

				if (!m_isCancelled.get()) {
					onMenuCreated(widgetGraphHelper, toNodeList(menuNodes));
					m_listenerHelper.notifyCompleted();
				}

				else {
					m_listenerHelper.notifyCanceled();
				}

			}

			catch(Exception e) {
				Log.error("Unable to generate scrolling menu graph for " + m_widget + ": " + e.getMessage(), e);
				m_listenerHelper.notifyError(e.getMessage());
			}
		}

		/**
		 * Flattens the grid row by row, skipping the null cells past each row's offset count; the
		 * capacity only sizes the list.
		 */
		private List<GraphNode> toNodeList(GraphNode[][] menuNodes) {

			List<GraphNode> result = new ArrayList<GraphNode>(m_configuration.getMenuLength() * m_configuration.getItemsOnScreen());

			for(int i = 0; i < menuNodes.length; i++) {
				for(int j = 0; j < menuNodes[i].length; j++) {
					if (menuNodes[i][j] != null) {
						result.add(menuNodes[i][j]);
					}
				}
			}

			return result;
		}

		// Calculate the number of items (offsets) at each row of the menu
		protected int[] calculateOffsets(int f_menuHeight, int f_rowsOnScreen) {

			int offsetCounts[] = new int[f_menuHeight];

			for(int i = 0; i < f_menuHeight ; i++) {

				int offsetCount;
				// Counts rise by one per row through the first screen, hold at f_rowsOnScreen,
				// then fall for rows past f_menuHeight - f_rowsOnScreen: height 6 with 3 on screen
				// gives [1,2,3,3,2,1], and height 5 gives [1,2,3,2,1].
				if (i < f_rowsOnScreen) {
					offsetCount = i + 1;
				} else if (i > f_menuHeight - f_rowsOnScreen) {
					offsetCount = f_menuHeight - i;
				} else {
					offsetCount = f_rowsOnScreen;
				}

				offsetCounts[i] = offsetCount;
			}

			return offsetCounts;
		}

		/**
		 * Each move always gets a link with the primary key, plus a parallel link with the
		 * alternate key only when that key is non-null and non-empty; linkDown follows the same
		 * rule.
		 */
		protected void linkUp(WidgetGraphHelper widgetGraphHelper, GraphNode from, GraphNode to) {
			widgetGraphHelper.createLink(from, to, m_configuration.getUpKey(), 0);
			if (m_configuration.getAltUpKey() != null && m_configuration.getAltUpKey().length() > 0) {
				widgetGraphHelper.createLink(from, to, m_configuration.getAltUpKey(), 0);
			}
		}
		protected void linkDown(WidgetGraphHelper widgetGraphHelper, GraphNode from, GraphNode to) {
			widgetGraphHelper.createLink(from, to, m_configuration.getDownKey(), 0);
			if (m_configuration.getAltDownKey() != null && m_configuration.getAltDownKey().length() > 0) {
				widgetGraphHelper.createLink(from, to, m_configuration.getAltDownKey(), 0);
			}
		}

	}

	////////////////////////////////// Nested type - runtime menu crawler //////////////////////////////////////

	protected class ScrollingListMenuPhoneCrawler extends ListMenu.ListMenuPhoneCrawler {

		protected final ScrollingListMenuConfiguration m_configuration;

		protected ScrollingListMenuPhoneCrawler(ScrollingListMenuConfiguration configuration) {
			super(configuration);
			m_configuration = configuration;
		}

		@Override
		public void crawlPhone(DeviceIF device, GraphNode startNode) {
			crawlScrollingMenu(device, startNode);
		}

		protected void crawlScrollingMenu(DeviceIF device, GraphNode startNode) {

			try {

				// The matrix is built before any key is sent, so a graph that ends early is
				// reported through notifyError before the device receives input.
				CrawlHelper crawlHelper = ScrollingListMenu.this.retrieveCrawlHelper(device, startNode.getGraph(), m_configuration.getFrameRate());
				GraphNode nodes[][] = buildScrollingMenuNodes(startNode);
				int onScreenCount = m_configuration.getItemsOnScreen();
				int menuLength = m_configuration.getMenuLength();
				String downKey = m_configuration.getDownKey();
				String upKey = m_configuration.getUpKey();

				for(int i = 0; i < menuLength; i++) {

					if (m_isCancelled.get()) {
						break;
					}
					// Each of the first onScreenCount items takes a single down press, matching
					// the single node in those matrix rows.
					if (i < onScreenCount) {
						onMenuNode(crawlHelper, nodes[i][0], i);
						sendKey(crawlHelper, downKey);
					} else {
						// walk up through the items visible on screen, then back down
						onMenuNode(crawlHelper, nodes[i][0], i);
						// With 3 items on screen, a later item runs: visit, up, visit, up, visit,
						// down, down, down, where the final down is the one that advances to the
						// next item.
						for(int o = 1; o < onScreenCount; o++) {
							sendKey(crawlHelper, upKey);
							onMenuNode(crawlHelper, nodes[i][o], i);
						}
						for(int o = 1; o < onScreenCount; o++) {
							sendKey(crawlHelper, downKey);
						}
						sendKey(crawlHelper, downKey);

						m_listenerHelper.notifyProgress(Math.round(((float)i / (float)menuLength) * 100.0f));

					}
				}

				if (!m_isCancelled.get()) {
					m_listenerHelper.notifyCompleted();
				} else {
					m_listenerHelper.notifyCanceled();
				}

			} catch(Exception e) {
				Log.error("Unable to crawl phone", e);
				m_listenerHelper.notifyError(e.getMessage());
			}
		}

		/**
		 * Follows the crawl's key order over graph links: rows before onScreenCount hold one node
		 * reached by down links, and each later row holds its entry node followed by the
		 * onScreenCount - 1 nodes reached through repeated up links.
		 */
		protected GraphNode[][] buildScrollingMenuNodes(GraphNode startNode) {

			int menuLength = m_configuration.getMenuLength();
			int onScreenCount = m_configuration.getItemsOnScreen();
			String upKey = m_configuration.getUpKey();
			String downKey = m_configuration.getDownKey();
			GraphNode menuNodes[][] = new GraphNode[menuLength][onScreenCount];
			GraphNode currentNode = startNode;

			for(int i = 0; i < menuLength; i++) {

				if (currentNode == null) {
					throw new RuntimeException("Invalid graph: unexpected end of nodes");
				}

				if (i < onScreenCount) {
					menuNodes[i][0] = currentNode;
					currentNode = WidgetGraphHelper.getNodeForVKey(currentNode, downKey);
				} else {
					// follows the up links through the items visible on screen
					menuNodes[i][0] = currentNode;
					for(int o = 1; o < onScreenCount; o++) {
						if (currentNode == null) {
							throw new RuntimeException("Invalid graph: unexpected end of nodes");
						}
						currentNode = WidgetGraphHelper.getNodeForVKey(currentNode, upKey);
						menuNodes[i][o] = currentNode;
					}
					// The next row's entry is the down neighbour of this row's entry node, not of
					// the last node reached through the up links.
					currentNode = WidgetGraphHelper.getNodeForVKey(menuNodes[i][0], downKey);
				}
			}

			return menuNodes;
		}

	}

}
