/*
 * Builds an editor panel for a CloneGraphConfiguration with three fields: source graph id, clone
 * images and widget image. Each field is an anonymous ValueChanger whose getValue and setValue
 * read and write the passed configuration directly, so edits land in that same object. addField
 * pairs each changer with a message label, and refreshPanel runs once after all three are
 * registered.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.ui.editors.BooleanValueChanger;
import com.mc.phonescout.common.ui.editors.GraphValueChanger;
import com.mc.phonescout.common.ui.editors.StringValueChanger;
import com.mc.phonescout.common.ui.editors.ValueChanger;
import com.mc.phonescout.widgets.helpers.WidgetConfigurationEditorBase;
import com.mc.studio.MainFrame;

class CloneGraphConfigurationEditor extends WidgetConfigurationEditorBase 
{
	private static final long serialVersionUID = 1L;

	public CloneGraphConfigurationEditor(final CloneGraphConfiguration configuration,MainFrame mainFrame, DeviceIF device, int displayMode)
	{
		super(configuration, mainFrame, device, displayMode);
		
		// Graph chooser backed by the device's data access; m_deviceIF is the inherited field and
		// is read only after the super call has received the device.
		ValueChanger SourceGraphIdValueChanger = new GraphValueChanger(true, m_deviceIF.getDataAccess()) {
			@Override
			public void setValue(Integer newValue) {
				configuration.setSourceGraphId(newValue);
			}
			
			@Override
			public String getFieldName() {
				// Names the configuration property this changer edits, matching the setter and
				// getter it wraps.
				return "SourceGraphId";
			}
			
			@Override
			public Integer getValue() {
				return configuration.getSourceGraphId(); 
			}
		};		
		addField(Messages.MSG_COMPONENT_SOURCE_GRAPH_ID, SourceGraphIdValueChanger);

		ValueChanger CloneImagesValueChanger = new BooleanValueChanger(true) {
			@Override
			public void setValue(Boolean newValue) {
				configuration.setCloneImages(newValue);
			}
			
			@Override
			public String getFieldName() {
				return "CloneImages";
			}
			
			@Override
			public Boolean getValue() {
				return configuration.getCloneImages(); 
			}
		};		
		addField(Messages.MSG_COMPONENT_CLONE_IMAGES, CloneImagesValueChanger);

		ValueChanger WidgetImageValueChanger = new StringValueChanger(false) {
			@Override
			public void setValue(String newValue) {
				configuration.setWidgetImage(newValue);
			}
			
			@Override
			public String getFieldName() {
				return "WidgetImage";
			}
			
			@Override
			public String getValue() {
				return configuration.getWidgetImage(); 
			}
		};		
		addField(Messages.MSG_COMPONENT_WIDGET_IMAGE, WidgetImageValueChanger);
		
		// Called last, so the panel is refreshed with all three fields in place.
		refreshPanel();
	}
}
