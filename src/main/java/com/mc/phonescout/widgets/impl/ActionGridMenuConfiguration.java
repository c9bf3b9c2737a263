/*
 * Holds an action grid menu's settings, namely the action list, the scrolling flag and the
 * common-action-nodes flag, on top of the scrolling grid settings, and converts them to and from
 * XML through DataNode. toXml writes the inherited fields, then each of the three fields only when
 * it is non-null, plus the saved-fields string. fromXml reads them back, returns a blank
 * configuration for null or empty XML, and logs and rethrows a parse failure as a
 * RuntimeException. cloneConfiguration copies every field through populateConfiguration into a new
 * instance.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.common.ensemble.DeviceIF;
import com.mc.phonescout.widgets.WidgetConfigurationEditor;
import com.mc.phonescout.widgets.helpers.WidgetActionList;
import com.mc.studio.MainFrame;

public class ActionGridMenuConfiguration extends ScrollingGridMenuConfiguration {

	private WidgetActionList m_WidgetActions;
	/**
	 * Boxed flags so that an unset value stays null and is left out of the XML.
	 */
	private Boolean m_IsScrolling;
	private Boolean m_IsCommonActionNodes;

	protected ActionGridMenuConfiguration() {
		super();
	}

	public WidgetActionList getWidgetActions() {
		return m_WidgetActions;
	}

	public void setWidgetActions(WidgetActionList newValue) {
		m_WidgetActions = newValue;
	}

	public Boolean getIsScrolling() {
		return m_IsScrolling;
	}

	public void setIsScrolling(Boolean newValue) {
		m_IsScrolling = newValue;
	}

	public Boolean getIsCommonActionNodes() {
		return m_IsCommonActionNodes;
	}

	public void setIsCommonActionNodes(Boolean newValue) {
		m_IsCommonActionNodes = newValue;
	}

	@Override
	public WidgetConfigurationEditor createConfigurationEditor(MainFrame mainFrame, DeviceIF device, int displayMode) {
		return new ActionGridMenuConfigurationEditor(this, mainFrame, device, displayMode);
	}

	@Override
	protected String toXml() {
		DataNode dataNode = new DataNode("Configuration");
		dataNode.setName(ActionGridMenu.WIDGET_TYPE_ID);
		populateDataNode(dataNode);
		dataNode.putString("_SavedFields_", toString(m_savedFields));
		return dataNode.toXML();
	}

	@Override
	protected ActionGridMenuConfiguration cloneConfiguration() {
		ActionGridMenuConfiguration configurationClone = new ActionGridMenuConfiguration();
		populateConfiguration(configurationClone);
		// The saved fields are copied separately because populateConfiguration does not carry
		// them.
		configurationClone.m_savedFields = copy(m_savedFields);

		return configurationClone;
	}

	@Override
	protected void populateDataNode(DataNode dataNode) {
		super.populateDataNode(dataNode);

		if (m_WidgetActions != null) {
			dataNode.addChild(getWidgetActions().toDataNode("WidgetActions"));
		}
		if (m_IsScrolling != null) {
			dataNode.putBool("IsScrolling", getIsScrolling());
		}
		if (m_IsCommonActionNodes != null) {
			dataNode.putBool("IsCommonActionNodes", getIsCommonActionNodes());
		}
	}

	protected void populateConfiguration(ActionGridMenuConfiguration configuration) {
		super.populateConfiguration(configuration);

		// The clone receives the same WidgetActionList reference, so both configurations point at
		// one list object.
		configuration.setWidgetActions(getWidgetActions());
		configuration.setIsScrolling(getIsScrolling());
		configuration.setIsCommonActionNodes(getIsCommonActionNodes());
	}

	protected static void populateConfiguration(ActionGridMenuConfiguration configuration, DataNode dataNode) {
		ScrollingGridMenuConfiguration.populateConfiguration(configuration, dataNode);
		// Reads back the WidgetActions child that populateDataNode adds.
		configuration.setWidgetActions(WidgetActionList.fromDataNode(dataNode.findChild("WidgetActionList", "WidgetActions")));
		configuration.setIsScrolling(dataNode.getBool("IsScrolling"));
		configuration.setIsCommonActionNodes(dataNode.getBool("IsCommonActionNodes"));
	}

	public static ActionGridMenuConfiguration fromXml(String xml) {
		try {
			ActionGridMenuConfiguration configuration = new ActionGridMenuConfiguration();
			// Null or empty XML leaves every field, including the saved fields, at its default.
			if (xml != null && xml.length() > 0) {
				DataNode dataNode = DataNode.fromXML(xml);
				populateConfiguration(configuration, dataNode);
				configuration.m_savedFields = fromString(dataNode.getString("_SavedFields_"));
			}

			return configuration;
		} catch (ParserException e) {
			Log.error("Unable to parse widget XML configuration: " + xml, e);
			throw new RuntimeException("Programming error: unable to parse widget XML", e);
		}
	}
}
