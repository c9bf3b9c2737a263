package com.mc.phonescout.widgets;

/**
 * An interface widget object.  This class represents the driver framework that is used to
 * control an application on a device.
 * <ul>
 * <li>Create and read the configuration of this widget.</li>
 * <li>Create a matching abstract widget, used to create the concrete widget.</li>
 * 
 */
public interface InterfaceWidget extends WidgetImplementation {
	
	/**
	 * Returns an abstract widget that will work with this interface from the provided configuration.
	 * @param platformName the platform name, never null or empty
	 * @param configuration the configuration of the resultant abstract widget
	 * @return the abstract widget, never null
	 */
	AbstractWidget createAbstractWidget(String platformName, WidgetConfiguration configuration);
}
