/*
 * Graphs a grid menu that is driven by touches on screen areas. After the grid graph is built,
 * onMenuCreated reads one rectangle per grid cell from the paginated link mask in column-major
 * order and adds links keyed by that rectangle's touch key. Crawling uses the grid menu crawler
 * unchanged.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.Widget;
import com.mc.phonescout.widgets.GraphGenerator;
import com.mc.phonescout.widgets.PhoneCrawler;
import com.mc.phonescout.widgets.helpers.WidgetConfigurationBase;
import com.mc.phonescout.widgets.helpers.WidgetGraphHelper;

import java.awt.Rectangle;

public class TouchGridMenu extends GridMenu {

	public static final String WIDGET_TYPE_ID = "TouchGridMenu";

	public TouchGridMenu(Widget widget) {
		super(widget, TouchGridMenuConfiguration.fromXml(widget.getXml()));
	}
	/**
	 * Both retrieve methods cast the configuration to TouchGridMenuConfiguration, so it must be of
	 * that type.
	 */
	public TouchGridMenu(Widget widget, WidgetConfigurationBase configuration) {
		super(widget, configuration);
	}

	@Override
	protected GraphGenerator retrieveGraphGenerator() {
		TouchGridMenuConfiguration configuration = (TouchGridMenuConfiguration)m_configuration;
		return new TouchGirdMenuGraphGenerator(m_widget, configuration);
	}

	@Override
	protected PhoneCrawler retrievePhoneCrawler() {
		TouchGridMenuConfiguration configuration = (TouchGridMenuConfiguration)m_configuration;
		return new TouchGridMenuPhoneCrawler(configuration);
	}

	// Nested class to generate widget interaction graph
	protected class TouchGirdMenuGraphGenerator extends GridMenu.GridMenuGraphGenerator {

		private final TouchGridMenuConfiguration m_configuration;

		protected TouchGirdMenuGraphGenerator(Widget widget, TouchGridMenuConfiguration configuration) {
			super(widget, configuration);
			m_configuration = configuration;
		}

		@Override
		protected void onMenuCreated(WidgetGraphHelper widgetGraphHelper, GraphNode[][] nodeGrid) {

			super.onMenuCreated(widgetGraphHelper, nodeGrid);

			// A null setting counts as false; when it is on, touches lead to new per-cell target
			// nodes, and when it is off they lead to the grid cells themselves.
			if (Boolean.TRUE.equals(m_configuration.getNewNodeOnTouch())) {

				// The targets are sized from nodeGrid[0], so the grid needs at least one row; they
				// are laid out on one line, starting two node gaps below the last node of
				// nodeGrid[0] and spaced one gap apart.
				GraphNode targetNodes[][] = new GraphNode[nodeGrid.length][nodeGrid[0].length];
				GraphNode firstColEnd = nodeGrid[0][nodeGrid[0].length - 1];
				int x = firstColEnd.getLayoutX();
				int y = firstColEnd.getLayoutY() + 2 * getNodeGap();

				// create targetNode for each touch node
				for(int i = 0; i < nodeGrid.length; i++) {
					for(int j = 0; j < nodeGrid[i].length; j++) {
						GraphNode targetNode = widgetGraphHelper.createNode(x, y);
						targetNodes[i][j] = targetNode;
						x += getNodeGap();
						String stepInKey = m_configuration.getStepInKey();
						if (stepInKey != null && stepInKey.length() > 0) {
							widgetGraphHelper.createLink(nodeGrid[i][j], targetNodes[i][j], stepInKey, 0);
						}
					}
				}

				int index = 0;
				// The mask index runs column-major and advances even when a rectangle is missing:
				// with 2 rows, index 0 is [0][0], 1 is [1][0] and 2 is [0][1]. A cell whose index
				// has no rectangle gets no touch links.
				for(int j = 0; j < targetNodes[0].length; j++) {
					for(int i = 0; i < targetNodes.length; i++) {
						Rectangle touchArea = m_configuration.getPaginatedLinkMask().getRectangle(0, index++);
						if (touchArea != null) {
							String touchKey = toVKey(touchArea);
							// create links from each menu node to the touched target
							for(int mI = 0; mI < nodeGrid.length; mI++) {
								for(int mJ = 0; mJ < nodeGrid[mI].length; mJ++) {
									widgetGraphHelper.createLink(nodeGrid[mI][mJ], targetNodes[i][j], touchKey, 0);
								}
							}
						}
					}
				}

			} else {
				// create transition links
				int index = 0;
				for(int j = 0; j < nodeGrid[0].length; j++) {
					for(int i = 0; i < nodeGrid.length; i++) {
						Rectangle touchArea = m_configuration.getPaginatedLinkMask().getRectangle(0, index++);
						if (touchArea != null) {
							String touchKey = toVKey(touchArea);
							// create link from each node to the touch node
							for(int mI = 0; mI < nodeGrid.length; mI++) {
								for(int mJ = 0; mJ < nodeGrid[mI].length; mJ++) {
									// Here a cell gets no touch link to itself, whereas in the
									// target branch every cell links to every target.
									if (mI != i || mJ != j) {
										widgetGraphHelper.createLink(nodeGrid[mI][mJ], nodeGrid[i][j], touchKey, 0);
									}
								}
							}
						}
					}
				}
			}
		}

	}

	protected class TouchGridMenuPhoneCrawler extends GridMenu.GridMenuPhoneCrawler {

		protected TouchGridMenuPhoneCrawler(TouchGridMenuConfiguration configuration) {
			super(configuration);
		}

	}

	/**
	 * Turns a touch area into the key string used on links in both touch branches.
	 */
	protected static String toVKey(Rectangle rectangle) {
		return PhoneScoutUtils.getTouchScreenVKey(rectangle);
	}
}
