/*
 * Builds the graph for a list menu in which each menu index can carry a widget action, and crawls
 * a phone through the same structure. ActionMenu supplies a graph generator and a phone crawler,
 * both built from its ActionMenuConfiguration. Both hand the list walk to their scrolling-list
 * parents and hook in through onMenuNode, which runs once per menu node with its index. The
 * IsScrolling flag picks the scrolling or regular walk in both. IsCommonActionNodes decides
 * whether an index's action is built and crawled once or at every visit.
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

/**
 * After scrolling to the given position, perform a widget action.
 */
public class ActionMenu extends ScrollingListMenu {
    public static final String WIDGET_TYPE_ID = "ActionMenu";

    public ActionMenu(Widget widget) {
        // Parses the widget's stored XML; null or empty XML gives a configuration whose flags and
        // action list are unset.
        this(widget, ActionMenuConfiguration.fromXml(widget.getXml()));
    }
    
    public ActionMenu(Widget widget, WidgetConfigurationBase configuration) {
        super(widget, configuration);
    }
    
    protected GraphGenerator retrieveGraphGenerator() {
        ActionMenuConfiguration configuration = (ActionMenuConfiguration)m_configuration; 
        return new ActionMenuGraphGenerator(m_widget, configuration);
    }
    
    protected PhoneCrawler retrievePhoneCrawler() {
        ActionMenuConfiguration configuration = (ActionMenuConfiguration)m_configuration;         
        return new ActionMenuPhoneCrawler(configuration);
    }
    
    protected class ActionMenuGraphGenerator extends ScrollingListGraphGenerator {
        
        private final ActionMenuConfiguration m_configuration;

        private GraphTag m_actionSubGroup;
        /**
         * Action nodes built so far, keyed by menu index. When IsCommonActionNodes is set, a later
         * menu node with the same index links to the stored node instead of getting a new one.
         */
        private final Map<Integer, GraphNode> m_actionNodes = new HashMap<Integer, GraphNode>();
        
        protected ActionMenuGraphGenerator(Widget widget, ActionMenuConfiguration configuration) {
            super(widget, configuration);
            m_configuration = configuration;
        }
        
        protected void createMenu(Graph widgetGraph) {
            if (m_configuration.getIsScrolling()) {
                createScrollingMenu(widgetGraph);
            }
            else {
                createRegularMenu(widgetGraph);
            }            
        }        
        
        protected void onMenuNode(WidgetGraphHelper widgetGraphHelper, int index, GraphNode node) {
            super.onMenuNode(widgetGraphHelper, index, node);
            
            // The subgroup tag is made lazily on the first menu node, named from the widget ID,
            // and then shared by every snapshot-style action node of this generator.
            if (m_actionSubGroup == null && m_configuration.getIsScrolling()) {
                m_actionSubGroup = widgetGraphHelper.createSubGroupTag("auto_sg_" + m_widget.getID());
            }
            
            WidgetAction currentAction = m_configuration.getWidgetActions().getWidgetAction(index);
            if (currentAction != null) {                
                GraphNode actionNode = m_actionNodes.get(index);
                if (actionNode == null || !m_configuration.getIsCommonActionNodes()) {
                    // Action nodes sit in a row two gaps below the last menu row, one per index
                    // and every other gap apart. With offsets 10 and 0, gap 20, menu length 5 and
                    // index 2: x = 10 + 80 + 20 = 110 and y = 0 + 100 + 40 = 140.
                    int x = getOffsetX() + 2 * index * getNodeGap() + getNodeGap();
                    int y = getOffsetY() + m_configuration.getMenuLength() * getNodeGap() + 2 * getNodeGap();
                    actionNode = currentAction.createGraph(widgetGraphHelper, x, y, m_listenerHelper);
                    m_actionNodes.put(index, actionNode);
                    
                    if (m_configuration.getIsScrolling()) {
                        if (currentAction.getActionType() == WidgetAction.ActionType.NODE_ONLY ||
                            currentAction.getActionType() == WidgetAction.ActionType.SNAPSHOT || 
                            currentAction.getActionType() == WidgetAction.ActionType.SMART_SNAPSHOT) { 
                            widgetGraphHelper.setNodeTags(actionNode, null, m_actionSubGroup, null);
                        }
                        // In scrolling mode the action's out link has no destination node and tag
                        // type 3. In regular mode it leads back, with tag type 0, to the menu node
                        // it came from.
                        widgetGraphHelper.createLink(actionNode, null, currentAction.getOutKey(), 3);
                    }
                    else { 
                        widgetGraphHelper.createLink(actionNode, node, currentAction.getOutKey(), 0);
                    }
                }        
                // This link is made on every visit, even when the action node is reused, so each
                // menu node gets its own in link to the action.
                widgetGraphHelper.createLink(node, actionNode, currentAction.getInKey(), 0);
            }
        }
    }
    
    protected class ActionMenuPhoneCrawler extends ScrollingListMenuPhoneCrawler {
        
        private ActionMenuConfiguration m_configuration;
        /**
         * Indexes whose action has already been crawled; the set is only consulted when
         * IsCommonActionNodes is set.
         */
        private Set<Integer> m_crawledNodes = new HashSet<Integer>();
        
        protected ActionMenuPhoneCrawler(ActionMenuConfiguration configuration) {
            super(configuration);
            m_configuration = configuration;
        }
        
        public void crawlPhone(DeviceIF device, GraphNode startNode) {
            if (m_configuration.getIsScrolling()) {
                crawlScrollingMenu(device, startNode);
            }
            else {
                crawlRegularMenu(device, startNode);
            }
        }
        
        protected void onMenuNode(CrawlHelper crawlHelper, GraphNode node, final int index) {
            super.onMenuNode(crawlHelper, node, index);
            
            WidgetAction currentAction = m_configuration.getWidgetActions().getWidgetAction(index);
            if (currentAction != null) {            
                // With common action nodes, each index's action is crawled once. Otherwise it is
                // crawled again at every menu node with that index.
                if (!m_crawledNodes.contains(index) || !m_configuration.getIsCommonActionNodes()) {
                    currentAction.crawlPhone(crawlHelper, node, m_configuration.getKeyPressWaitTime(), m_listenerHelper);
                    m_crawledNodes.add(index);
                }
            }
        }    
    }
}
