/*
 * Builds the editing panel for an action grid menu, adding three required fields after the
 * inherited scrolling grid fields: the action list, the scrolling flag and the common-action-nodes
 * flag. Each field is an anonymous value changer whose getValue and setValue read and write the
 * captured configuration directly, and whose getFieldName returns the key used for that field in
 * the XML. refreshPanel runs last so that the panel shows all the added fields.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.ui.editors.BooleanValueChanger;
import com.mc.phonescout.common.ui.editors.ValueChanger;
import com.mc.phonescout.widgets.helpers.WidgetActionList;
import com.mc.phonescout.widgets.helpers.editors.WidgetActionListValueChanger;
import com.mc.studio.MainFrame;

class ActionGridMenuConfigurationEditor extends ScrollingGridMenuConfigurationEditor {
	private static final long serialVersionUID = 1L;

	public ActionGridMenuConfigurationEditor(final ActionGridMenuConfiguration configuration, MainFrame mainFrame, DeviceIF device, int displayMode) {
		super(configuration, mainFrame, device, displayMode);

		{
			// The configuration is passed in as well so the list changer can derive the slot count
			// from the menu dimensions when it validates.
			ValueChanger WidgetActionsValueChanger = new WidgetActionListValueChanger(true, m_mainFrame, m_deviceIF, configuration) {

				@Override
				public void setValue(WidgetActionList newValue) {
					configuration.setWidgetActions(newValue);
				}

				@Override
				public String getFieldName() {
					return "WidgetActions";
				}

				@Override
				public WidgetActionList getValue() {
					return configuration.getWidgetActions();
				}
			};
			addField(Messages.MSG_COMPONENT_WIDGET_ACTIONS, WidgetActionsValueChanger);
		}


		{
			// Required, so the flag must be given before the configuration is accepted.
			ValueChanger IsScrollingValueChanger = new BooleanValueChanger(true) {

				@Override
				public void setValue(Boolean newValue) {
					configuration.setIsScrolling(newValue);
				}

				@Override
				public String getFieldName() {
					return "IsScrolling";
				}

				@Override
				public Boolean getValue() {
					return configuration.getIsScrolling();
				}
			};
			addField(Messages.MSG_COMPONENT_CREATE_SCROLLING_MENU, IsScrollingValueChanger);
		}

		{
			// Decides whether all scroll positions reuse the same action nodes during graph
			// building and crawling.
			ValueChanger IsCommonActionNodesValueChanger = new BooleanValueChanger(true) {

				@Override
				public void setValue(Boolean newValue) {
					configuration.setIsCommonActionNodes(newValue);
				}

				@Override
				public String getFieldName() {
					return "IsCommonActionNodes";
				}

				@Override
				public Boolean getValue() {
					return configuration.getIsCommonActionNodes();
				}
			};
			addField(Messages.MSG_COMPONENT_ALL_SCROLL_POSITIONS_HAVE_SAME_ACTION_NODES, IsCommonActionNodesValueChanger);
		}

		refreshPanel();
	}
}
