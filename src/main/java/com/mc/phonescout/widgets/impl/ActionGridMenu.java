/*
 * Builds and crawls a grid menu in which each cell can lead to an action. The widget hands its
 * ActionGridMenuConfiguration to a graph generator and a phone crawler; both pick scrolling or
 * regular traversal from IsScrolling and hook the per-cell callback, where the index row times
 * menu width plus column selects the cell's action from the configured list. When
 * IsCommonActionNodes is set, the action for a given index is built and crawled only once and
 * reused on later visits; otherwise each visit builds or crawls it again.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.ensemble.DeviceIF;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.GraphTag;
import com.mc.obmodel.Widget;
import com.mc.phonescout.widgets.GraphGenerator;
import com.mc.phonescout.widgets.PhoneCrawler;
import com.mc.phonescout.widgets.helpers.CrawlHelper;
import com.mc.phonescout.widgets.helpers.WidgetAction;
import com.mc.phonescout.widgets.helpers.WidgetConfigurationBase;
import com.mc.phonescout.widgets.helpers.WidgetGraphHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ActionGridMenu extends ScrollingGridMenu {

	public static final String WIDGET_TYPE_ID = "ActionGridMenu";

	public ActionGridMenu(Widget widget) {
		// Parses the configuration from the widget's stored XML.
		super(widget, ActionGridMenuConfiguration.fromXml(widget.getXml()));
	}

	public ActionGridMenu(Widget widget, WidgetConfigurationBase configuration) {
		super(widget, configuration);
	}

	@Override
	protected GraphGenerator retrieveGraphGenerator() {
		// The cast requires the configuration given to the constructor to be an
		// ActionGridMenuConfiguration.
		final ActionGridMenuConfiguration configuration = (ActionGridMenuConfiguration) m_configuration;
		return new ActionGridMenuGraphGenerator(m_widget, configuration);
	}

	@Override
	protected PhoneCrawler retrievePhoneCrawler() {
		final ActionGridMenuConfiguration configuration = (ActionGridMenuConfiguration) m_configuration;
		return new ActionGridMenuPhoneCrawler(configuration);
	}

	protected class ActionGridMenuGraphGenerator extends ScrollingGirdMenuGraphGenerator {
		/**
		 * Action nodes keyed by cell index, looked up again when later visits to the same index
		 * share nodes.
		 */
		private final Map<Integer, GraphNode> m_actionNodes = new HashMap<Integer, GraphNode>();
		private final ActionGridMenuConfiguration m_configuration;

		/**
		 * Created lazily on the first menu node of a scrolling menu and shared by every node-only
		 * or snapshot action node.
		 */
		private GraphTag m_actionSubGroup;

		protected ActionGridMenuGraphGenerator(Widget widget, ActionGridMenuConfiguration configuration) {
			super(widget, configuration);
			m_configuration = configuration;
		}

		@Override
		protected void createMenu(Graph widgetGraph) {
			if (m_configuration.getIsScrolling()) {
				createScrollingMenu(widgetGraph);
			} else {
				createRegularMenu(widgetGraph);
			}
		}

		@Override
		protected void onMenuNode(WidgetGraphHelper widgetGraphHelper, GraphNode node, int column, int row) {
			super.onMenuNode(widgetGraphHelper, node, column, row);

			if (m_actionSubGroup == null && m_configuration.getIsScrolling()) {
				m_actionSubGroup = widgetGraphHelper.createSubGroupTag("auto_sg_" + m_widget.getID());
			}
			// Cell index from position. For example, row 1, column 2 with menu width 3 gives 5.
			int index = (row * m_configuration.getMenuWidth() + column);
			WidgetAction currentAction = m_configuration.getWidgetActions().getWidgetAction(index);
			if (currentAction != null) {
				GraphNode actionNode = m_actionNodes.get(index);
				// A new action node is built when none exists for this index yet or when nodes are
				// not shared.
				if (actionNode == null || m_configuration.getIsCommonActionNodes() == false) {
					// Places actions in a column right of the grid, for example offset 0, width 3,
					// gap 10 and column 1 give 0 + 60 + 10 + 10 = 80; y follows the menu node.
					int x = getOffsetX() + 2 * m_configuration.getMenuWidth() * getNodeGap() + column * getNodeGap() + getNodeGap();
					int y = getOffsetY() + node.getLayoutY();

					actionNode = currentAction.createGraph(widgetGraphHelper, x, y, m_listenerHelper);
					m_actionNodes.put(index, actionNode);

					// In a scrolling menu the out link is created with no target node and the
					// value 3; in a regular menu it leads back to the cell's menu node.
					if (m_configuration.getIsScrolling()) {
						if (currentAction.getActionType() == WidgetAction.ActionType.NODE_ONLY || currentAction.getActionType() == WidgetAction.ActionType.SNAPSHOT) {
							widgetGraphHelper.setNodeTags(actionNode, null, m_actionSubGroup, null);
						}
						widgetGraphHelper.createLink(actionNode, null, currentAction.getOutKey(), 3);
					} else {
						widgetGraphHelper.createLink(actionNode, node, currentAction.getOutKey(), 0);
					}
				}
				// The in link is added on every visit, so each cell visit leading to a shared
				// action node gets its own link to it.
				widgetGraphHelper.createLink(node, actionNode, currentAction.getInKey(), 0);
			}
		}

	}

	protected class ActionGridMenuPhoneCrawler extends ScrollingGridMenuPhoneCrawler {
		private ActionGridMenuConfiguration m_configuration;
		/**
		 * Cell indices whose action has already been crawled, consulted only when action nodes are
		 * shared.
		 */
		private Set<Integer> m_crawledNodes = new HashSet<Integer>();

		protected ActionGridMenuPhoneCrawler(ActionGridMenuConfiguration configuration) {
			super(configuration);
			m_configuration = configuration;
		}

		@Override
		public void crawlPhone(DeviceIF device, GraphNode startNode) {
			if (m_configuration.getIsScrolling()) {
				crawlScrollingMenu(device, startNode);
			} else {
				crawlRegularMenu(device, startNode);
			}
		}

		@Override
		protected void onMenuNode(CrawlHelper crawlHelper, GraphNode node, int column, int row) {
			super.onMenuNode(crawlHelper, node, column, row);

			int index = (row * m_configuration.getMenuWidth() + column);

			WidgetAction currentAction = m_configuration.getWidgetActions().getWidgetAction(index);
			// With shared nodes each index is crawled once; without them the action is crawled on
			// every visit.
			if (currentAction != null && (!m_crawledNodes.contains(index) || m_configuration.getIsCommonActionNodes() == false)) {
				currentAction.crawlPhone(crawlHelper, node, m_configuration.getKeyPressWaitTime(), m_listenerHelper);
				m_crawledNodes.add(index);
			}
		}
	}
}
