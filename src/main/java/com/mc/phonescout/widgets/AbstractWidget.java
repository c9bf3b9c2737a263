package com.mc.phonescout.widgets;

/**
 * An abstract widget object. This class represents a development driver.
 * <p>The responsibilities of this class are to create the concrete configuration for the
 * target device to which the abstract widget is linked.  When the phone is traversed,
 * there might not be a matching interface widget and kept as a "placehold".
 * <ul>
 * <li>Populate and read the configuration of this widget.</li>
 * </ul>
 */
public interface AbstractWidget extends WidgetImplementation {
	
	/**
	 * Create the concrete widget.
	 * @param platformName the platform name
	 * @return the created concrete widget, never null
	 * @param configuration the configuration to apply to just created widget
	 */
	ConcreteWidget createConcreteWidget(String platformName, WidgetConfiguration configuration);
}
