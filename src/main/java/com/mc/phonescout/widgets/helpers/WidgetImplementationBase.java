/*
 * Wraps one widget database record and its typed configuration behind the widget interfaces. The
 * constructor derives the widget class from the record. updateConfiguration swaps in a
 * configuration of a compatible type and writes its XML back to the record inside a transaction.
 * createConcreteWidget and createAbstractWidget store a new child record of the same widget type,
 * parented to this one, and turn it into an implementation through WidgetLoader. Graph generators
 * and phone crawlers come from subclass hooks and are handed out only for concrete widgets. The
 * graph and crawl helpers must be injected through their setters before the retrieve methods run,
 * or those methods throw.
 */
package com.mc.phonescout.widgets.helpers;

import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.obmodel.Graph;
import com.mc.obmodel.Widget;
import com.mc.phonescout.widgets.AbstractWidget;
import com.mc.phonescout.widgets.ConcreteWidget;
import com.mc.phonescout.widgets.GraphGenerator;
import com.mc.phonescout.widgets.InterfaceWidget;
import com.mc.phonescout.widgets.PhoneCrawler;
import com.mc.phonescout.widgets.WidgetClass;
import com.mc.phonescout.widgets.WidgetConfiguration;

public abstract class WidgetImplementationBase implements InterfaceWidget, AbstractWidget, ConcreteWidget
{
	/**
	 * Fixed at construction from the record's class ID; decides whether getGraphGenerator and
	 * getPhoneCrawler return anything.
	 */
	protected final WidgetClass m_widgetClass;
	protected final Widget m_widget;
	/**
	 * Null until setGraphHelper is called; retrieveGraphHelper throws while it is null.
	 */
	protected WidgetGraphHelper m_widgetGraphHelper;
	/**
	 * Null until setCrawlHelper is called; retrieveCrawlHelper throws while it is null.
	 */
	protected CrawlHelper m_crawlHelper;
	/**
	 * Replaced by updateConfiguration; getIconPath and getWidgetCategory always read the current
	 * one.
	 */
	protected WidgetConfigurationBase m_configuration;
	
	
	/**
	 * 
	 * @param widget database object representing the class
	 * @param configuration Configuration object corresponding to the implementation
	 */
	protected WidgetImplementationBase(Widget widget, WidgetConfigurationBase configuration)
	{
		if (widget == null)
			throw new IllegalArgumentException("Programming error: no widget specified");
		
		if (configuration == null)
			throw new IllegalArgumentException("Programming error: no widget configuration specified");
		
		m_widget = widget;
		m_widgetClass = WidgetClass.toWidgetClass(m_widget.getWidgetClassID());
		m_configuration = configuration;
	}
	
	
	@Override
	public Widget getWidget()
	{
		return m_widget;
	}

	
	@Override
	public WidgetConfiguration getConfigurationCopy()
	{
		return m_configuration.cloneConfiguration();
	}
	
	
	@Override
	public void setCrawlHelper(CrawlHelper crawlHelper)
	{
		m_crawlHelper = crawlHelper;
	}


	@Override
	public void setGraphHelper(WidgetGraphHelper widgetGraphHelper)
	{
		m_widgetGraphHelper = widgetGraphHelper;
	}

	
	/**
	 * @param newConfiguration
	 */
	@Override
	public void updateConfiguration(WidgetConfiguration newConfiguration)
	{
		if (newConfiguration == null)
			throw new IllegalArgumentException("No configuration specified");
		
		// The new configuration must be an instance of the current configuration's runtime class.
		// For example, if the current one is of class C, a subclass of C passes and a sibling of C
		// is rejected.
		if (!m_configuration.getClass().isInstance(newConfiguration))
			throw new IllegalArgumentException("New configuration " + newConfiguration.getClass().getName() + " is not of type " + m_configuration.getClass().getName());
		
		m_configuration = (WidgetConfigurationBase)newConfiguration;
		
		// The record's XML is rewritten from the new configuration within a single transaction.
		m_widget.getDataAccess().beginTransaction("commit configuration");
		m_widget.setXml(m_configuration.toXml());
		m_widget.getDataAccess().commit();
	}
	

	@Override
	public ConcreteWidget createConcreteWidget(String name, WidgetConfiguration concreteConfiguration)
	{
		if (name == null)
			throw new IllegalArgumentException("Concrete widget name not specified");
		
		if (concreteConfiguration == null)
			throw new IllegalArgumentException("Concrete configuration not specified");
		
		// toXml is defined on WidgetConfigurationBase, so no other configuration type can be
		// stored in the new record.
		if (!(concreteConfiguration instanceof WidgetConfigurationBase))
			throw new IllegalArgumentException("Configuration \"" + concreteConfiguration.getClass().getName() + "\" " +
					"is not of type \"" + WidgetConfigurationBase.class.getName() + "\"");
		
		// 1. Create new widget record
		Widget newWidget = createWidget(name, WidgetClass.CONCRETE, ((WidgetConfigurationBase)concreteConfiguration).toXml());
		
		// 2. Return its implementation
		// TODO: Should it really return for the concrete "Ensemble App Widget"?
		return (ConcreteWidget) WidgetLoader.loadWidgetImplementation(newWidget);
	}


	/**
	 * Create new Abstract Widget of the same type.<br>
	 * <br>
	 * @param name Widget name
	 * @param abstractConfiguration Abstract Widget configuration
	 * @return
	 */
	@Override
	public AbstractWidget createAbstractWidget(String name, WidgetConfiguration abstractConfiguration)
	{
		if (name == null)
			throw new IllegalArgumentException("Abstract widget name not specified");
		
		if (abstractConfiguration == null)
			throw new IllegalArgumentException("Abstract configuration not specified");
		
		if (!(abstractConfiguration instanceof WidgetConfigurationBase))
			throw new IllegalArgumentException("Configuration \"" + abstractConfiguration.getClass().getName() + "\" " +
					"is not of type \"" + WidgetConfigurationBase.class.getName() + "\"");
		
		// 1. Create new widget record
		Widget newWidget = createWidget(name, WidgetClass.ABSTRACT, ((WidgetConfigurationBase)abstractConfiguration).toXml());
		
		// 2. Return its implementation
		// TODO: Should it really return for the concrete "Ensemble App Widget"?
		return (AbstractWidget) WidgetLoader.loadWidgetImplementation(newWidget);

	}
	
	
	/** 
	 * Gets image
	 * */
	@Override
	public String getIconPath()
	{
		String imagePath = m_configuration.getWidgetImage();
		// A null or empty image path falls back to the default widget image.
		return imagePath != null && imagePath.length() > 0 ? imagePath : "images/widgets/Default.png";
	}
	
	
	/** {@inheritDoc} */
	@Override
	public String getWidgetCategory()
	{
		String widgetCategory = m_configuration.getWidgetCategory();
		// A null or empty category falls back to "Other".
		return widgetCategory != null && widgetCategory.length() > 0 ? widgetCategory : "Other";
	}

	
	/**
	 * Retrieves graph generator
	 * */
	@Override
	public GraphGenerator getGraphGenerator()
	{
		// Only concrete widgets build graphs; for any other class a warning is logged and null
		// returned, so callers must handle null.
		if (m_widgetClass == WidgetClass.CONCRETE)
		{
		return retrieveGraphGenerator();
		}
		else
		{
			Log.error("WARN: asking " + m_widgetClass + " widget for graph generator");
			return null;
		}
	}
	
	
	@Override
	public PhoneCrawler getPhoneCrawler()
	{
		// Same rule as getGraphGenerator: crawlers exist only for concrete widgets.
		if (m_widgetClass == WidgetClass.CONCRETE)
		{
		return retrievePhoneCrawler();
		}
		else
		{
			Log.error("WARN: asking " + m_widgetClass + " widget for phone crawler");
			return null;
		}
	}
	

	/**
	 * Subclass hooks, called from this class only when the widget class is CONCRETE.
	 */
	protected abstract GraphGenerator retrieveGraphGenerator();
	protected abstract PhoneCrawler retrievePhoneCrawler();
	
	
	protected WidgetGraphHelper retrieveGraphHelper(Graph graph)
	{
		// Returns the injected helper, failing fast with IllegalStateException when setGraphHelper
		// has not been called.
		if (m_widgetGraphHelper == null)
			throw new IllegalStateException("Graph helper not defined");
			
		return m_widgetGraphHelper;
	}
	
	
	protected CrawlHelper retrieveCrawlHelper(DeviceIF device, Graph graph, int frameRate)
	{
		// Returns the injected helper, failing fast when setCrawlHelper has not been called.
		if (m_crawlHelper == null)
			throw new IllegalStateException("Crawl helper not defined");
			
		return m_crawlHelper;
	}

	
	/**
	 * Create widget
	 * 
	 * @param name
	 * @param widgetClass
	 * @param xml
	 * @return
	 */
	private Widget createWidget(String name, WidgetClass widgetClass, String xml)
	{
		// Runs on this widget's data access and customer and records this widget as parent. Used
		// for both concrete and abstract children. The child keeps this record's widget type, so
		// WidgetLoader resolves the same implementation class for it.
		m_widget.getDataAccess().beginTransaction("create concrete widget");
		
		Widget newWidget = m_widget.getCustomer().newWidget();
		newWidget.setParentWidgetID(m_widget.getID());
		newWidget.setWidgetClassID(widgetClass.toString());
		newWidget.setWidgetTypeID(m_widget.getWidgetTypeID());
		newWidget.setName(name);
		newWidget.setXml(xml);
		
		m_widget.getDataAccess().commit();
		
		return newWidget;
	}


	@Override
	public String toString()
	{
		// Summarises the record's id, name, class and type, e.g. for log messages.
		return 	"[Widget: id: " + m_widget.getID() + ", " 
				+ "name: "  + m_widget.getName() + ", "
				+ "class: " + m_widget.getWidgetClassID() + ", "
				+ "type: " + m_widget.getWidgetTypeID() + "]";
				
	}
}
