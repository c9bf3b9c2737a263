package com.mc.phonescout.widgets;

import com.mc.obmodel.Customer;
import com.mc.obmodel.Widget;
import com.mc.phonescout.widgets.helpers.WidgetLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main widget manager that is loaded based on the customer.
 * <p>The responsibilities of this class are to load and hold widget instances.
 * 
 */
public final class WidgetManager {
	/**
	 * The characters that cannot be used in the widget names.
	 */
	private static final String ILLEGAL_CHARS = ",./\\;:'\"!@#$%^&*{}"; 

	/**
	 * A map of all the loaded widgets.
	 */
	private final Map<com.mc.obmodel.Widget,WidgetImplementation> m_loadedWidgets = new HashMap<com.mc.obmodel.Widget,WidgetImplementation>();
	private final Customer m_customer;
	
	/**
	 * Contructor for WidgetManager.  This class is used to manage the widgets.
	 * 
	 * @param customer the customer the WidgetManager is for, never null
	 */
	public WidgetManager(Customer customer) {
		// A customer is required, because every lookup goes through it.
		if (customer == null) {
			throw new IllegalArgumentException("No customer specified");
		}
		m_customer = customer;
		
	}
	
	/**
	 * Get a list of all the abstract widgets within this source. 
	 * @return a list of all abstract widgets within this source, never null
	 */
	public List<AbstractWidget> getAbstractWidgets() {
		// toWidgetClass throws on an unknown class id, so one bad widget row aborts the whole
		// listing. Widgets whose implementation fails to load are skipped. The cast assumes the
		// loaded implementation matches its class id.
		Widget[] customerWidgets = m_customer.getWidgets();
		List<AbstractWidget> result = new ArrayList<AbstractWidget>(customerWidgets.length);
		for (Widget cusomerWidget : customerWidgets) {
			if (WidgetClass.toWidgetClass(cusomerWidget.getWidgetClassID()) == WidgetClass.ABSTRACT) {
				final WidgetImplementation currentWidgetImplementation = loadWidget(cusomerWidget.getID());
				if (currentWidgetImplementation != null) {
					result.add((AbstractWidget)currentWidgetImplementation);
				}
			}
		}
		return result;
	}
	
	/**
	 * Get a list of all the interface widgets within this source. 
	 * @return a list of all interface widgets within this source, never null 
	 */
	public List<InterfaceWidget> getInterfaceWidgets() {
		// Same rules as getAbstractWidgets: an unknown class id throws, and unloadable widgets are
		// skipped.
		Widget[] customerWidgets = m_customer.getWidgets();
		List<InterfaceWidget> result = new ArrayList<InterfaceWidget>(customerWidgets.length);
		for (Widget cusomerWidget : customerWidgets) {
			if (WidgetClass.toWidgetClass(cusomerWidget.getWidgetClassID()) == WidgetClass.INTERFACE) {
				final WidgetImplementation currentWidgetImplementation = loadWidget(cusomerWidget.getID());
				if (currentWidgetImplementation != null) {
					result.add((InterfaceWidget)currentWidgetImplementation);
				}
			}
		}
		return result;
	}
	
	/**
	 * Load the implementation of a widget, reusing an already loaded one when available.
	 * @param widgetId the id of the widget
	 * @return the widget implementation or null if the widget is unknown or could not be loaded
	 */
	public WidgetImplementation loadWidget(int widgetId) {
		// The cache is keyed by the model Widget object. Only map access is synchronized, while
		// the load itself runs outside the lock. A failed load returns null and is not cached, so
		// the next call tries again.
		Widget widget = (Widget) m_customer.findObject(Widget.class, widgetId);
		if (widget != null) {
			WidgetImplementation result = null;
			synchronized (m_loadedWidgets) {
				result = m_loadedWidgets.get(widget);
			}
			if (result == null) {
				result = WidgetLoader.loadWidgetImplementation(widget);
				if (result != null) {
					synchronized (m_loadedWidgets) {
						WidgetImplementation existing = m_loadedWidgets.get(widget);
						if (existing != null) {
							result = existing;
						} else {
							m_loadedWidgets.put(widget, result);
						}
					}
				}
			}
			
			return result;
		}
		return null;
	}
	
	/**
	 * Remove an abstract widget from the database.
	 * @param abstractWidget the abstract widget to remove, never null
	 */
	public void removeAbstractWidget(AbstractWidget abstractWidget) {
		// The delete is wrapped in its own named transaction.
		m_customer.getDataAccess().beginTransaction("remove abstract widget");
		abstractWidget.getWidget().delete();
		m_customer.getDataAccess().commit();
	}
	
	/**
	 * Returns true when the widget name is valid and complies with the following rules<br>
	 *  1.  Length is not zero<br>
	 *  2.  It does not contain any of the chars in ILLEGAL_CHARS<br>
	 * @param widgetName the new name for the widget.
	 */
	public static boolean widgetNameValid(String widgetName) {
		// Null or empty names are rejected. Any character outside ILLEGAL_CHARS is allowed, so "my
		// widget-2" is valid but "a.b" is not.
		if (widgetName == null || widgetName.length() < 1) {
			return false;
		}
		
		for (int i = 0; i < widgetName.length(); ++i) {
			if (ILLEGAL_CHARS.indexOf(widgetName.charAt(i)) >= 0) {
				return false;
			}
		}
		
		return true;
	}
}
