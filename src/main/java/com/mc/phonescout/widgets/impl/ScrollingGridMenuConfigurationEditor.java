/*
 * Adds a rows-on-screen field to the grid menu configuration editor. The parent constructor builds
 * the inherited grid fields first; an anonymous positive-integer changer then reads and writes the
 * configuration's rows-on-screen value, is registered with addField, and refreshPanel runs last so
 * the panel shows the added field.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.ui.editors.PositiveIntegerValueChanger;
import com.mc.phonescout.common.ui.editors.ValueChanger;
import com.mc.studio.MainFrame;

/**
 * A widget configuration editor implementation for ScrollingGridMenuConfiguration objects, which are used by
 * menu widgets that consist of scrollable rows
 * 
 */
class ScrollingGridMenuConfigurationEditor
	extends GridMenuConfigurationEditor
{
	private static final long serialVersionUID = 1L;

	public ScrollingGridMenuConfigurationEditor(
							ScrollingGridMenuConfiguration configuration,
							MainFrame mainFrame,
							DeviceIF device,
							int displayMode )
	{
		super( configuration, mainFrame, device, displayMode );
		
		ValueChanger RowsOnScreenValueChanger = new PositiveIntegerValueChanger( true )
		{
			/**
			 * @see PositiveIntegerValueChanger#setValue(java.lang.Integer)
			 */
			@Override
			public void setValue( Integer newValue )
			{
				// Writes straight into the configuration object passed to the constructor, which
				// the anonymous class captures.
				configuration.setRowsOnScreen( newValue );
			}
			
			/**
			 * 
			 * @see PositiveIntegerValueChanger#getFieldName()
			 */
			@Override
			public String getFieldName()
			{
				// Same string as the key ScrollingGridMenuConfiguration uses when writing and
				// reading this value in XML.
				return( "RowsOnScreen" );
			}

			/**
			 * 
			 * @see PositiveIntegerValueChanger#getValue()
			 */
			@Override
			public Integer getValue()
			{
				return( configuration.getRowsOnScreen() );
			}
			
		};
		addField( Messages.MSG_COMPONENT_NOMBER_OF_ROWS_ON_SCREEN, RowsOnScreenValueChanger );

		refreshPanel();
	}
	
}
