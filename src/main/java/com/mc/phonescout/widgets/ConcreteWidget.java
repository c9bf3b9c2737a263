package com.mc.phonescout.widgets;

import com.mc.phonescout.widgets.helpers.CrawlHelper;
import com.mc.phonescout.widgets.helpers.WidgetGraphHelper;

/**
 * A concrete widget object.  This class represents devlopment tools that connect to the target
 * platform and generate a behavioral graph as well as appriconvert or maps into Flow Designer.
 * <ul>
 * <li>Create and read the configuration of this widget.</li><br>
 * <li>Generate a graph that represents the behavior of the associated
 * development tools</li><br>
 * <li>Create an OBModel graph -- a model that the Flow Designer can understand and
 *  allow the user to later construct the desired application.</li>
 * 
 */
public interface ConcreteWidget extends WidgetImplementation {
	/**
	 * Get the graph generator helper.
	 * @return the graph generator helper, never null
	 */
	GraphGenerator getGraphGenerator();
	
	/**
	 * Get the phone crawler.
	 * @return the phone crawler or null if the widget does not need/use phone crawling
	 */
	PhoneCrawler getPhoneCrawler();
	
	/**
	 * Set the graph helper this widget should use.
	 * @param graphHelper the graph helper that the widget should use/help, never null
	 */
	void setGraphHelper(WidgetGraphHelper graphHelper);
	/**
	 * Set the crawl helper this widget should use.
	 * @param crawlHelper the crawl helper that the widget should use/help, never null
	 */
	void setCrawlHelper(CrawlHelper crawlHelper);
}
