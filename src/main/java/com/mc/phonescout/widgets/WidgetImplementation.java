package com.mc.phonescout.widgets;

import com.mc.obmodel.Widget;

/**
 * The base widget object.
 * 
 */
public interface WidgetImplementation {
	/**
	 * Get the OBModel wrapper of this widget.
	 * @return a reference to the model that wraps this widget
	 */
	Widget getWidget();
	
	
	/**
	 * Get the IconPath that is used to display the object on the palette.
	 * @return the path to the image 
	 */
	String getIconPath();
		
	/**
	 * Get the widget category that this widget resides that is used for sorting and displaying.
	 * @return the category this widget resides in 
	 */
	String getWidgetCategory();
	
	/**
	 * Returns a copy of this widget's current configuration object.
	 * @return a copy of the configuration object used by this widget
	 */
	WidgetConfiguration getConfigurationCopy();
	
	
	/**
	 * Updates the configuration object of the widget.
	 * @param configuration the new configuration object the widget should use
	 */
	public void updateConfiguration(WidgetConfiguration configuration);
}
