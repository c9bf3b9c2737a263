package com.mc.phonescout.widgets.impl;

import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.common.ensemble.DeviceIF;
import com.mc.phonescout.widgets.WidgetConfigurationEditor;
import com.mc.studio.MainFrame;

/**
 * The configuration object for scrollable menu widgets
 *
 */
public class ScrollingGridMenuConfiguration
	extends GridMenuConfiguration
{
	/**
	 * Null means not configured: the value is then left out of the XML, and code that unboxes it
	 * into an int throws NullPointerException.
	 */
	private Integer m_RowsOnScreen;

	/**
	 * Intended to be used by other widget types that inherit from this base one
	 */
	protected ScrollingGridMenuConfiguration()
	{
	}

	/**
	 * @return the rowsOnScreen
	 */
	public Integer getRowsOnScreen()
	{
		return( m_RowsOnScreen );
	}

	/**
	 * @param newValue the rowsOnScreen to set
	 */
	public void setRowsOnScreen( Integer newValue )
	{
		m_RowsOnScreen = newValue;
	}

	/**
	 * @see WidgetConfiguration#createConfigurationEditor(com.mc.studio.MainFrame, com.mc.common.ensemble.DeviceIF, int)
	 */
	@Override
	public WidgetConfigurationEditor createConfigurationEditor(
			MainFrame mainFrame,
			DeviceIF device,
			int displayMode )
	{
		return( new ScrollingGridMenuConfigurationEditor( this, mainFrame, device, displayMode ) );
	}

	/**
	 * @see WidgetConfiguration#toXml()
	 */
	@Override
	protected String toXml()
	{
		DataNode dataNode = new DataNode( "Configuration" );
		dataNode.setName( "ScrollingGridMenu" );
		
		populateDataNode( dataNode );
		
		// Saved fields are written after the configured values, under the key that fromXml reads
		// back.
		dataNode.putString( "_SavedFields_", toString( m_savedFields ) ); 
		
		return( dataNode.toXML() );
	}

	/**
	 * Clones the current configuration and creates a NEW, STANDALONE, TOTALLY INDEPENDENT configuration
	 * @return the cloned ScrollingGridMenuConfiguration
	 */
	@Override
	protected ScrollingGridMenuConfiguration cloneConfiguration()
	{
		ScrollingGridMenuConfiguration configurationClone = new ScrollingGridMenuConfiguration();
		
		populateConfiguration( configurationClone );
		
		// populateConfiguration copies the field values. The saved fields are copied separately
		// here.
		configurationClone.m_savedFields = copy( m_savedFields );
		
		return( configurationClone );
	}

	/**
	 * @see WidgetConfiguration#populateDataNode(DataNode)
	 */
	@Override
	protected void populateDataNode( DataNode dataNode )	
	{
		super.populateDataNode( dataNode );
		
		if( m_RowsOnScreen != null )
		{
			dataNode.putInt( "RowsOnScreen", getRowsOnScreen() );
		}
	}

	/**
	 * Populates the specified configuration object from the current configuration
	 * @param configuration the configuration to populate
	 */
	protected void populateConfiguration( ScrollingGridMenuConfiguration configuration )
	{
		super.populateConfiguration( configuration );

		configuration.setRowsOnScreen( getRowsOnScreen() );
	}

	/**
	 * Populates the specified configuration object from the specified dataNode
	 * @param configuration the configuration to populate
	 * @param dataNode the dataNode that specifies the fields to populate
	 */
	protected static void populateConfiguration( ScrollingGridMenuConfiguration configuration, DataNode dataNode )
	{
		GridMenuConfiguration.populateConfiguration( configuration, dataNode );
		
		// The key matches the one written in populateDataNode and the editor's field name.
		configuration.setRowsOnScreen( dataNode.getInt( "RowsOnScreen" ) );
	}

	/**
	 * Creates a new ScrollingGridMenuConfiguration object from the specified XML string
	 * @param xml the XML string
	 * @return the ScrollingGridMenuConfiguration object
	 */
	public static ScrollingGridMenuConfiguration fromXml( String xml )
	{
		try
		{
			ScrollingGridMenuConfiguration configuration = new ScrollingGridMenuConfiguration();
			// Null or empty XML returns a configuration with every field unset and m_savedFields
			// left at its default.
			if( (xml != null) && (xml.length() > 0) )
			{
				DataNode dataNode = DataNode.fromXML( xml );
				
				populateConfiguration( configuration, dataNode );
				
				configuration.m_savedFields = fromString( dataNode.getString( "_SavedFields_" ) );
			}
			
			return( configuration );
		}
		catch( ParserException e )
		{
			// The raw XML is logged and the failure is rethrown unchecked, so the widget
			// constructor fails.
			Log.error( "Unable to parse widget XML configuration: " + xml, e );
			throw( new RuntimeException( "Programming error: unable to parse widget XML", e ) );
		}

	}

}
