package com.mc.phonescout.widgets.impl;

import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.Widget;
import com.mc.phonescout.widgets.GraphGenerator;
import com.mc.phonescout.widgets.PhoneCrawler;
import com.mc.phonescout.widgets.helpers.WidgetConfigurationBase;
import com.mc.phonescout.widgets.helpers.WidgetGraphHelper;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Touchscreen List Menu widget.
 */
public class TouchListMenu extends ListMenu {
	/**
	 * TouchListMenuConfiguration.toXml also uses this value as the data node name.
	 */
	public static final String WIDGET_TYPE_ID = "TouchListMenu";

	/**
	 * Constructor.
	 * @param widget a Widget object backing implementation of this class
	 */
	public TouchListMenu(Widget widget) {
		// A null or empty widget XML gives a configuration with all touch fields null.
		super(widget, TouchListMenuConfiguration.fromXml(widget.getXml()));
	}

	/**
	 * This constructor assumes external configuration, which is not
	 * persisted with the Widget object, per se but nevertheless necessary
	 * for the instance to function.
	 * @param widget a Widget object backing implementation of this class
	 * @param configuration a configuration object
	 */
	public TouchListMenu(Widget widget, WidgetConfigurationBase configuration) {
		// At runtime the configuration must be a TouchListMenuConfiguration, because
		// retrieveGraphGenerator and retrievePhoneCrawler cast to it.
		super(widget, configuration);
	}

	/**
	 * Implementation is responsible for instantiating the widget-specific Graph Generator.
	 * @return a Graph Generator instance configured per widget's configuration
	 */
	@Override
	protected GraphGenerator retrieveGraphGenerator() {
		TouchListMenuConfiguration configuration = (TouchListMenuConfiguration)m_configuration;
		return new TouchListGraphGenerator(m_widget, configuration);
	}

	/**
	 * Implementation is responsible for instantiating the widget-specific Crawler 
	 * capable of automatically traversing the widget.
	 * @return a Crawler instance configured per widget's configuration
	 */
	@Override
	protected PhoneCrawler retrievePhoneCrawler() {
		TouchListMenuConfiguration configuration = (TouchListMenuConfiguration)m_configuration;
		return new TouchListMenuPhoneCrawler(configuration);
	}

	/**
	 * A Graph Generator inheritor generating Graph Model
	 * for the widget for exploratory purposes
	 */
	protected class TouchListGraphGenerator extends ListMenuGraphGenerator {
		/**
		 * Widget configuration retrieved as of "now" 
		 */
		private final TouchListMenuConfiguration m_configuration;

		/**
		 * Constructor.
		 * @param widget a Widget model object backing implementation of this class
		 * @param configuration a configuration snapshot
		 */
		protected TouchListGraphGenerator(Widget widget, TouchListMenuConfiguration configuration) {
			super(widget, configuration);
			m_configuration = configuration;
		}

		/**
		 * Method called after traversal of the menu has been created
		 * @param widgetGraphHelper a helper object
		 * @param menuNodes list of created menu nodes
		 */
		@Override
		protected void onMenuCreated(WidgetGraphHelper widgetGraphHelper, List<GraphNode> menuNodes) {
			super.onMenuCreated(widgetGraphHelper, menuNodes);
			// An unset NewNodeOnTouch counts as false. Both branches require
			// getPaginatedLinkMask to be non-null.
			if (Boolean.TRUE.equals(m_configuration.getNewNodeOnTouch())) {
				// Create new empty nodes
				List<GraphNode> targetNodes = new ArrayList<GraphNode>(menuNodes.size());
				for (GraphNode menuNode : menuNodes) {
					// Each new node is placed two node gaps to the right of its menu node, on the
					// same row.
					GraphNode targetNode = widgetGraphHelper.createNode(menuNode.getLayoutX() + 2 * getNodeGap(), menuNode.getLayoutY());
					targetNodes.add(targetNode);

					// Generate StepInKey link
					String stepInKey = m_configuration.getStepInKey();
                    if (stepInKey != null && stepInKey.length() > 0) {
                        // There is one step-in link per menu node, and it goes only to that node's
                        // own target.
                        widgetGraphHelper.createLink(menuNode, targetNode, stepInKey, 0);
                    }
				}

				// Create VKey links
				int index = 0;
				for (GraphNode targetNode : targetNodes) {
					// Target i takes rectangle i, with the first index held at 0. A missing
					// rectangle leaves that target without touch links. For example, 3 menu nodes
					// and 2 rectangles give 2 x 3 = 6 touch links, and the third target keeps only
					// its step-in link.
					Rectangle touchArea = m_configuration.getPaginatedLinkMask().getRectangle(0, index ++);
					if (touchArea != null) {
						String touchKey = toVKey(touchArea);

						// Create links from every Menu Item
						for (GraphNode menuNode : menuNodes) {
							widgetGraphHelper.createLink(menuNode, targetNode, touchKey, 0);
						}
					}
				}
			}
			else {
				// The outer loop walks a copy of the list taken before any link is created.
				List<GraphNode> menuNodesClone = new ArrayList<GraphNode>(menuNodes);
				int index = 0;
				for (GraphNode currentMenuNode : menuNodesClone) {
					// Here rectangle i belongs to menu node i, and every other menu node gets a
					// link to it. With 3 nodes and 3 rectangles that is 3 x 2 = 6 links.
					Rectangle touchArea = m_configuration.getPaginatedLinkMask().getRectangle(0, index ++);
					if (touchArea != null) {
						String vKey = toVKey(touchArea);
						for (GraphNode menuNode : menuNodes) {
							// Do not create loopback links
							if (menuNode.getID() != currentMenuNode.getID()) {
								createLinks(widgetGraphHelper, menuNode, currentMenuNode, vKey, null, null, null);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A PhoneCrawler inheritor for scanning a widget for exploratory purposes
	 */
	protected class TouchListMenuPhoneCrawler extends ListMenuPhoneCrawler {

		/**
		 * Constructor.
		 * @param configuration a widget configuration, i.e. widget instance
		 * may delegate and re-delegate from level to level -
		 * this is the configuration "as of now"
		 */
		protected TouchListMenuPhoneCrawler(ListMenuConfiguration configuration) {
			// The crawler adds nothing to ListMenuPhoneCrawler. It only receives the configuration
			// as of now.
			super(configuration);
		}
	}

	/**
	 * Translates rectangle into VKey string representation
	 * @param rectangle a rectangle
	 * @return a string
	 */
	protected static String toVKey(Rectangle rectangle) {
		return PhoneScoutUtils.getTouchScreenVKey(rectangle);
	}
}
