/*
 * Holds the action menu's settings on top of the scrolling-list settings: the per-index widget
 * action list, whether the menu scrolls, and whether all scroll positions share action nodes.
 * toXml and fromXml round-trip these through a DataNode. populateDataNode and the static
 * populateConfiguration write and read the same keys after the parent class has handled its own.
 * cloneConfiguration copies the fields into a fresh instance, and createConfigurationEditor hands
 * this object to an editor that changes it in place.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.common.ensemble.DeviceIF;
import com.mc.phonescout.widgets.WidgetConfigurationEditor;
import com.mc.phonescout.widgets.helpers.WidgetActionList;
import com.mc.studio.MainFrame;

/**
 * A model object for Action Menu.
 *
 */
public class ActionMenuConfiguration extends ScrollingListMenuConfiguration {
    /**
     * These fields are nullable: null means unset, and unset fields are left out of the XML rather
     * than written as false or empty.
     */
    private WidgetActionList m_WidgetActions;
    private Boolean m_IsScrolling;
    private Boolean m_IsCommonActionNodes;    

    protected ActionMenuConfiguration() {        
    }
    
    public WidgetActionList getWidgetActions() {
        return m_WidgetActions;
    }

    public void setWidgetActions(WidgetActionList newValue) {
        m_WidgetActions = newValue;
    }

    public Boolean getIsScrolling() {
        return m_IsScrolling;
    }

    public void setIsScrolling(Boolean newValue) {
        m_IsScrolling = newValue;
    }

    public Boolean getIsCommonActionNodes() {
        return m_IsCommonActionNodes;
    }

    public void setIsCommonActionNodes(Boolean newValue) {
        m_IsCommonActionNodes = newValue;
    }

    public WidgetConfigurationEditor createConfigurationEditor(MainFrame mainFrame, DeviceIF device, int displayMode) {
        return new ActionMenuConfigurationEditor(this, mainFrame, device, displayMode);
    }
    
    protected String toXml() {
        DataNode dataNode = new DataNode("Configuration");
        dataNode.setName(ActionMenu.WIDGET_TYPE_ID);
        populateDataNode(dataNode);
        // Saved fields travel as one string under a reserved key, next to the regular fields.
        dataNode.putString("_SavedFields_", toString(m_savedFields));
        return dataNode.toXML();        
    }
    
    protected ActionMenuConfiguration cloneConfiguration() {
        ActionMenuConfiguration configurationClone = new ActionMenuConfiguration();
        // The clone receives the same WidgetActionList reference, so changing the list's contents
        // through either configuration affects both.
        populateConfiguration(configurationClone);        
        configurationClone.m_savedFields = copy(m_savedFields);
        return configurationClone;
    }

    protected void populateDataNode(DataNode dataNode) {
        super.populateDataNode(dataNode);
        
        if (m_WidgetActions != null)
            dataNode.addChild(getWidgetActions().toDataNode("WidgetActions"));
        
        if (m_IsScrolling != null)
            dataNode.putBool("IsScrolling", getIsScrolling());

        if (m_IsCommonActionNodes != null)
            dataNode.putBool("IsCommonActionNodes", getIsCommonActionNodes());    
    }
    
    protected void populateConfiguration(ActionMenuConfiguration configuration) {
        super.populateConfiguration(configuration);
        configuration.setWidgetActions(getWidgetActions());
        configuration.setIsScrolling(getIsScrolling());
        configuration.setIsCommonActionNodes(getIsCommonActionNodes());
    }    
    
    protected static void populateConfiguration(ActionMenuConfiguration configuration, DataNode dataNode) {
        ScrollingListMenuConfiguration.populateConfiguration(configuration, dataNode);
        // The child found by these two names goes to WidgetActionList.fromDataNode, and whatever
        // that returns is stored.
        configuration.setWidgetActions(WidgetActionList.fromDataNode(
            dataNode.findChild("WidgetActionList", "WidgetActions")));
        configuration.setIsScrolling(dataNode.getBool("IsScrolling"));
        configuration.setIsCommonActionNodes(dataNode.getBool("IsCommonActionNodes"));
    }
    
    public static ActionMenuConfiguration fromXml(String xml) {
        try {
            ActionMenuConfiguration configuration =  new ActionMenuConfiguration();
            // Null or empty XML is not an error; it yields a configuration with these fields
            // unset.
            if (xml != null && xml.length() > 0) {
                DataNode dataNode = DataNode.fromXML(xml);
                populateConfiguration(configuration, dataNode);
                configuration.m_savedFields = fromString(dataNode.getString("_SavedFields_"));
            }    
            return configuration; 
        }
        catch (ParserException e) {
            Log.error("Unable to parse widget XML configuration: " + xml, e);
            // A parse failure is logged with the full XML and then rethrown unchecked, so callers
            // never see ParserException.
            throw new RuntimeException("Programming error: unable to parse widget XML", e);
        }
    }
}
