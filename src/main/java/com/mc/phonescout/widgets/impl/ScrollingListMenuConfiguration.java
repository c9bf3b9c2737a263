/*
 * Holds a scrolling list menu's settings, which are the list menu settings plus an optional count
 * of items shown on screen, together with the saved-fields list. toXml and fromXml convert it to
 * and from a DataNode XML document through the two populate paths, and cloneConfiguration copies
 * it value by value.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.common.ensemble.DeviceIF;
import com.mc.phonescout.widgets.WidgetConfigurationEditor;
import com.mc.studio.MainFrame;

public class ScrollingListMenuConfiguration extends ListMenuConfiguration {

	/**
	 * Null means unset, and populateDataNode then leaves the ItemsOnScreen key out of the XML.
	 */
	private Integer m_ItemsOnScreen;

	protected ScrollingListMenuConfiguration() {
	}

	public Integer getItemsOnScreen() {
		return m_ItemsOnScreen;
	}
	public void setItemsOnScreen(Integer newValue) {
		m_ItemsOnScreen = newValue;
	}

	@Override
	public WidgetConfigurationEditor createConfigurationEditor(MainFrame f_parentFrame, DeviceIF f_device, int mode) {
		return new ScrollingListMenuConfigurationEditor(this, f_parentFrame, f_device, mode);
	}

	@Override
	protected String toXml() {

		DataNode dataNode = new DataNode("Configuration");
		dataNode.setName("ScrollingListMenu");

		populateDataNode(dataNode);
		// Saved fields are written as one string under "_SavedFields_", which fromXml reads back
		// with fromString.
		dataNode.putString("_SavedFields_", toString(m_savedFields));

		return dataNode.toXML();
	}

	@Override
	protected ScrollingListMenuConfiguration cloneConfiguration() {
		ScrollingListMenuConfiguration configurationClone = new ScrollingListMenuConfiguration();
		populateConfiguration(configurationClone);
		configurationClone.m_savedFields = copy(m_savedFields);
		return configurationClone;
	}

	@Override
	protected void populateDataNode(DataNode dataNode) {

		super.populateDataNode(dataNode);

		if (m_ItemsOnScreen != null) {
			dataNode.putInt("ItemsOnScreen", getItemsOnScreen());
		}
	}
	/**
	 * Copies this object's values into the given configuration; the static overload below reads
	 * them from a DataNode instead.
	 */
	protected void populateConfiguration(ScrollingListMenuConfiguration configuration) {

		super.populateConfiguration(configuration);

		configuration.setItemsOnScreen(getItemsOnScreen());
	}
	protected static void populateConfiguration(ScrollingListMenuConfiguration configuration, DataNode dataNode) {

		ListMenuConfiguration.populateConfiguration(configuration, dataNode);

		configuration.setItemsOnScreen(dataNode.getInt("ItemsOnScreen"));
	}

	public static ScrollingListMenuConfiguration fromXml(String f_xml) {

		try {

			ScrollingListMenuConfiguration configuration = new ScrollingListMenuConfiguration();

			// Null or empty XML yields a configuration with nothing read, and a parse failure is
			// logged and then rethrown as an unchecked exception.
			if (f_xml != null && f_xml.length() > 0) {

				DataNode dataNode = DataNode.fromXML(f_xml);

				populateConfiguration(configuration, dataNode);

				configuration.m_savedFields = fromString(dataNode.getString("_SavedFields_"));
			}

			return configuration;

		} catch(ParserException e) {
			Log.error("Unable to parse widget XML configuration: " + f_xml, e);
			throw new RuntimeException("Programming error: unable to parse widget XML", e);
		}
	}

}
