package com.mc.phonescout.widgets;

import com.mc.common.ensemble.DeviceIF;
import com.mc.studio.MainFrame;

/**
 * OBModel wrapper for a widget class that store the widget configuration.
 * 
 * 
 */
public interface WidgetConfiguration {
	/**
	 * Get the configuration editor for this configuration.
	 * @param mainFrame the main frame, never null
	 * @param displayMode the mode that the editor must display in, 
	 * possible modes are in WidgetConfigurationEditor
	 * @param deviceIF the device interfce
	 * @return an instance of the widget configuration editor that can be used in the verification and
	 * creation of objects
	 */
	WidgetConfigurationEditor createConfigurationEditor(MainFrame mainFrame, DeviceIF deviceIF, int displayMode);
}
