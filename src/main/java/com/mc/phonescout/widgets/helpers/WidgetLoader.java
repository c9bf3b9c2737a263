/*
 * Turns a widget record into an implementation object by reflection. The widget's type names an
 * implementation class, which is loaded, cached in a static map, and instantiated through its
 * public constructor that takes a Widget. Missing classes, missing constructors and failing
 * constructors are logged and yield null instead of an exception. Only a null widget or a widget
 * without a type makes it throw.
 */
package com.mc.phonescout.widgets.helpers;

import com.mc.common.Log;
import com.mc.obmodel.Widget;
import com.mc.phonescout.widgets.WidgetImplementation;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class WidgetLoader
{
	// Loaded/used widget class names map
	private static final Map<String, Class<? extends WidgetImplementation>> s_widgetImplementations;
	
	static
	{
		s_widgetImplementations = new HashMap<String, Class<? extends WidgetImplementation>>();
	}
	
	
	/**
	 * Instantiates WidgetImplementation based
	 * on Widget
	 * 
	 * @param widget
	 * @return WidgetImplementation or null
	 */
	public static WidgetImplementation loadWidgetImplementation(Widget widget)
	{
		if (widget == null)
			throw new IllegalArgumentException("No widget specified");
		
		if (widget.getWidgetType() == null)
			throw new IllegalArgumentException("Widget does not have a type");
		
		// 1. Get implementation class
		Class<? extends WidgetImplementation> widgetClass = getWidgetImplementation(widget.getWidgetType().getImplementation());

		if (widgetClass != null)
		{
			try
			{
				// getConstructor finds only a public constructor whose sole parameter is Widget;
				// any other signature ends in the NoSuchMethodException branch.
				Constructor<? extends WidgetImplementation> constructor = widgetClass.getConstructor(Widget.class);
				return constructor.newInstance(widget);
			}
			catch (NoSuchMethodException e)
			{
				Log.error("Programming error: Widget class \"" + widgetClass.getName() + "\" does not have a constructor" +
						" that acceps WidgetImplementation as the only parameter. " +
					" Widget name: \"" + widget.getName() + "\", database id: " + widget.getID(), e);
			}
			catch (Throwable e)
			{
				Log.error("Programming error: Unable to instanciate widget \"" + widgetClass.getName() + "\" " +
						"Widget name: \"" + widget.getName() + "\", database id: " + widget.getID(), e);
			}
		}
		else
		{
			Log.debug1("Widget Factory", "No widget implementation instance found for \"" + widget.getWidgetType().getImplementation() + "\". " + 
					"Widget name: \"" + widget.getName() + "\", database id: " + widget.getID());
		}
		
		// Reached on every failure path, so callers must check for null.
		return null;
	}


	/**
	 * Gets widget implementation class. Loads if not already loaded.
	 * 
	 * @param className
	 * @return null if not found
	 */
	private static Class<? extends WidgetImplementation> getWidgetImplementation(String className)
	{
		// On a cache miss the class is loaded with Class.forName. A class that fails to load is
		// not cached, so each later call tries again and logs again.
		Class<? extends WidgetImplementation> result = s_widgetImplementations.get(className);
		
		if (result == null)
		{
			try
			{
				result = (Class<? extends WidgetImplementation>)Class.forName(className);
				if (result != null)
					s_widgetImplementations.put(className, result);
			}
			catch (Exception e)
			{
				Log.error("Programming error: Unable to load widget implementation: \"" + className + "\"", e);
				return null;
			}
		}
		
		return result;
	}
}
