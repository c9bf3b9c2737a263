/*
 * Builds the editing panel for an action menu configuration by adding three fields. Each field is
 * bound through an anonymous ValueChanger whose setValue writes straight into the configuration
 * and whose getValue reads it back, so every change lands on the passed-in object immediately.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.ui.editors.BooleanValueChanger;
import com.mc.phonescout.common.ui.editors.ValueChanger;
import com.mc.phonescout.widgets.helpers.WidgetActionList;
import com.mc.phonescout.widgets.helpers.editors.WidgetActionListValueChanger;
import com.mc.studio.MainFrame;

class ActionMenuConfigurationEditor extends ScrollingListMenuConfigurationEditor  {

	private static final long serialVersionUID = 1L;

	public ActionMenuConfigurationEditor(final ActionMenuConfiguration configuration,
		MainFrame mainFrame, DeviceIF deviceIF, int displayMode) {
		
		super(configuration, mainFrame, deviceIF, displayMode);				
	
		ValueChanger WidgetActionsValueChanger = new WidgetActionListValueChanger(true, m_mainFrame, m_deviceIF, configuration)	{
			public void setValue(WidgetActionList newValue) {
				configuration.setWidgetActions(newValue);
			}
					
			// Each field name equals the key under which ActionMenuConfiguration writes that value
			// to XML, so the two must stay in step.
			public String getFieldName() {
				return "WidgetActions";
			}
			
			public WidgetActionList getValue() {
				return configuration.getWidgetActions();
			}
		};
		addField(Messages.MSG_COMPONENT_WIDGET_ACTIONS_2, WidgetActionsValueChanger);		
		
		ValueChanger IsScrollingValueChanger = new BooleanValueChanger(true) {
			public void setValue(Boolean newValue) {			
				configuration.setIsScrolling(newValue);
			}
				
			public String getFieldName() {
				return "IsScrolling";
			}
				
			public Boolean getValue() {
				return configuration.getIsScrolling();			
			}
		};
		
		addField(Messages.MSG_COMPONENT_CREATE_SCROLLING_MENU_2, IsScrollingValueChanger);
		        		
		ValueChanger IsCommonActionNodesValueChanger = new BooleanValueChanger(true) {
			public void setValue(Boolean newValue) {			
				configuration.setIsCommonActionNodes(newValue);
			}
				
			public String getFieldName() {
				return "IsCommonActionNodes";
			}
				
			public Boolean getValue() {
				return configuration.getIsCommonActionNodes();			
			}
		};
		
		// ActionMenu's generator and crawler read this flag to decide whether an index's action
		// node is built and crawled once or every time.
		addField(Messages.MSG_COMPONENT_ALL_SCROLL_POSITIONS_HAVE_SAME_ACTION_NODES_2, IsCommonActionNodesValueChanger);
		
		refreshPanel();
	}	
}
