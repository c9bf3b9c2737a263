/*
 * Holds a list-menu configuration plus a transparent mask, and converts it to and from XML and
 * into clones. Writing goes through populateDataNode, which adds a mask child only when a mask is
 * set. Reading goes through the static populateConfiguration, and cloning through the instance
 * overload. Each of these calls the ListMenuConfiguration version first, then handles the mask.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.common.ensemble.DeviceIF;
import com.mc.phonescout.widgets.WidgetConfigurationEditor;
import com.mc.phonescout.widgets.helpers.Mask;
import com.mc.studio.MainFrame;

public class OverlayMenuConfiguration extends ListMenuConfiguration
{
	private Mask	m_TransparentMask;

	protected OverlayMenuConfiguration()
	{
		super();
	}

	public Mask getTransparentMask() {
		return m_TransparentMask;
	}

	public void setTransparentMask(final Mask newValue) {
		m_TransparentMask = newValue;
	}

	@Override
	public WidgetConfigurationEditor createConfigurationEditor(final MainFrame mainFrame, final DeviceIF deviceIF, final int categoryFlags)
	{
		return new OverlayMenuConfigurationEditor(this, mainFrame, deviceIF, categoryFlags);
	}

	@Override
	protected String toXml()
	{
		final DataNode dataNode = new DataNode("Configuration");
		// The node is named with OverlayMenu's type id rather than the list-menu one.
		dataNode.setName(OverlayMenu.WIDGET_TYPE_ID);
		
		populateDataNode(dataNode);

		dataNode.putString("_SavedFields_", toString(m_savedFields));

		return dataNode.toXML();
	}

	@Override
	protected OverlayMenuConfiguration cloneConfiguration()
	{
		final OverlayMenuConfiguration configurationClone = new OverlayMenuConfiguration();

		// populateConfiguration copies the mask reference, so the clone shares the same Mask
		// object. Saved fields, by contrast, go through copy().
		populateConfiguration(configurationClone);
		
		configurationClone.m_savedFields = copy(m_savedFields);

		return configurationClone;
	}

	@Override
	protected void populateDataNode(final DataNode dataNode)
	{
		super.populateDataNode(dataNode);

		if (m_TransparentMask != null) {
			dataNode.addChild(getTransparentMask().toDataNode("TransparentMask"));
		}
	}

	protected void populateConfiguration(final OverlayMenuConfiguration configuration)
	{
		super.populateConfiguration(configuration);

		configuration.setTransparentMask(getTransparentMask());
	}
	
	protected static void populateConfiguration(final OverlayMenuConfiguration configuration, final DataNode dataNode)
	{
		ListMenuConfiguration.populateConfiguration(configuration, dataNode);

		configuration.setTransparentMask(Mask.fromDataNode(dataNode.findChild("Mask", "TransparentMask")));
	}

	public static OverlayMenuConfiguration fromXml(final String xml)
	{
		try
		{
			final OverlayMenuConfiguration configuration = new OverlayMenuConfiguration();

			// Null or empty XML returns a default configuration with no mask and without reading
			// any saved fields.
			if (xml != null && xml.length() > 0)
			{
				final DataNode dataNode = DataNode.fromXML(xml);

				populateConfiguration(configuration, dataNode);
				
				configuration.m_savedFields = fromString(dataNode.getString("_SavedFields_"));
			}

			return configuration;
		}
		catch (final ParserException e)
		{
			// Parse failures are logged with the full XML and rethrown unchecked, so callers never
			// receive a ParserException.
			Log.error("Unable to parse widget XML configuration: " + xml, e);
			throw new RuntimeException("Programming error: unable to parse widget XML", e);
		}
	}
}
