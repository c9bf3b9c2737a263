/*
 * Holds CloneGraph's settings (source graph id, clone-images flag and a widget image string) and
 * moves them to and from XML through a DataNode. Each field is nullable, and null means unset:
 * populateDataNode writes only set fields, and the static populateConfiguration reads each key
 * back. cloneConfiguration copies the three fields and a copy of the saved fields into a new
 * instance. createConfigurationEditor gives an editor this instance to change.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.common.ensemble.DeviceIF;
import com.mc.phonescout.widgets.WidgetConfigurationEditor;
import com.mc.phonescout.widgets.helpers.WidgetConfigurationBase;
import com.mc.studio.MainFrame;

/**
 * A model object for Clone Graph.
 *
 */
public class CloneGraphConfiguration extends WidgetConfigurationBase {
    /**
     * Matched against CustomerGraph.getGraphID when CloneGraph looks for the graph to copy.
     */
    private Integer m_SourceGraphId;
    /**
     * When true, CloneGraph also copies each node's media, animation and frames; otherwise it
     * copies only nodes and links.
     */
    private Boolean m_CloneImages;
    private String m_WidgetImage;
    
    protected CloneGraphConfiguration() {        
    }
    
    public Integer getSourceGraphId() {
        return m_SourceGraphId;
    }
    
    public void setSourceGraphId(Integer newValue) {
        m_SourceGraphId = newValue;
    }    
    
    public Boolean getCloneImages() {
        return m_CloneImages;
    }
    
    public void setCloneImages(Boolean newValue) {
        m_CloneImages = newValue;
    }    

    public String getWidgetImage() {
        return m_WidgetImage;
    }
    
    public void setWidgetImage(String widgetImage) {
        m_WidgetImage = widgetImage;
    }
    
    public WidgetConfigurationEditor createConfigurationEditor(MainFrame mainFrame, DeviceIF device, int displayMode) {
        return new CloneGraphConfigurationEditor(this, mainFrame, device, displayMode);
    }
    
    protected String toXml() {
        DataNode dataNode = new DataNode("Configuration");
        dataNode.setName(CloneGraph.WIDGET_TYPE_ID);
        populateDataNode(dataNode);
        // Saved fields go under a reserved key beside the regular ones, and fromXml reads them
        // back from the same key.
        dataNode.putString("_SavedFields_", toString(m_savedFields));
        return dataNode.toXML();
    }

    protected CloneGraphConfiguration cloneConfiguration() {
        CloneGraphConfiguration configurationClone = new CloneGraphConfiguration();
        populateConfiguration(configurationClone);        
        configurationClone.m_savedFields = copy(m_savedFields);
        return configurationClone;
    }
        
    protected void populateDataNode(DataNode dataNode) {
        if (m_SourceGraphId != null)
            dataNode.putInt("SourceGraphId", getSourceGraphId());

        if (m_CloneImages != null)
            dataNode.putBool("CloneImages", getCloneImages());

        if (m_WidgetImage != null)
            dataNode.putString("WidgetImage", getWidgetImage());
    }
    
    protected void populateConfiguration(CloneGraphConfiguration configuration) {
        configuration.setSourceGraphId(getSourceGraphId());
        configuration.setCloneImages(getCloneImages());
        configuration.setWidgetImage(getWidgetImage());
    }
        
    protected static void populateConfiguration(CloneGraphConfiguration configuration, DataNode dataNode) {
        // Each key is read with the getter matching the putter used in populateDataNode.
        configuration.setSourceGraphId(dataNode.getInt("SourceGraphId"));
        configuration.setCloneImages(dataNode.getBool("CloneImages"));
        configuration.setWidgetImage(dataNode.getString("WidgetImage"));
    }
    
    public static CloneGraphConfiguration fromXml(String xml) {
        try {
            CloneGraphConfiguration configuration =  new CloneGraphConfiguration();
            // Null or empty XML gives a configuration with all three fields unset instead of
            // failing.
            if (xml != null && xml.length() > 0) {
                DataNode dataNode = DataNode.fromXML(xml);
                populateConfiguration(configuration, dataNode);
                configuration.m_savedFields = fromString(dataNode.getString("_SavedFields_"));
            }    
            return configuration;
        }
        catch (ParserException e) {
            Log.error("Unable to parse widget XML configuration: " + xml, e);
            // Parse failures are logged with the XML and rethrown unchecked.
            throw new RuntimeException("Programming error: unable to parse widget XML", e);
        }
    }
}
