/*
 * Holds the settings of a list-menu widget and moves them to and from an XML form, with a copy
 * method for cloning. Each setting is kept as a nullable boxed value or a String. toXml writes
 * only the settings that are set, together with the base class's saved-fields list; fromXml reads
 * the same keys back through DataNode. ListMenu and its generator and crawler read these values
 * and unbox many of them, so a setting that is still null throws where it is used.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.common.ensemble.DeviceIF;
import com.mc.phonescout.widgets.WidgetConfigurationEditor;
import com.mc.phonescout.widgets.helpers.WidgetConfigurationBase;
import com.mc.studio.MainFrame;

public class ListMenuConfiguration extends WidgetConfigurationBase
{
    /**
     * Boxed types let null mean "not set"; populateDataNode leaves every null field out of the
     * XML.
     */
    private Integer m_MenuLength;
    private Boolean m_IsCyclic;
    private Integer m_AnimationWaitTime;
    private Boolean m_CaptureAnimation;
    private Integer m_FrameRate;
    private String m_Orientation;
    private String m_UpKey;
    private String m_DownKey;
    private String m_AltUpKey;
    private String m_AltDownKey;
    private Integer m_KeyPressWaitTime;
    private Boolean m_IsMenuGroup;
    private String m_WidgetImage;
    private String m_WidgetCategory;
        
    /**
     * Protected constructor: outside code gets instances through fromXml or cloneConfiguration.
     */
    protected ListMenuConfiguration()
    {
    }

    // Accessors
    public Integer getMenuLength()
    {
        return m_MenuLength;
    }
    
    public void setMenuLength(Integer newValue)
    {
        m_MenuLength = newValue;
    }
    public Boolean getIsCyclic()
    {
        return m_IsCyclic;
    }
    
    public void setIsCyclic(Boolean newValue)
    {
        m_IsCyclic = newValue;
    }
    public Integer getAnimationWaitTime()
    {
        return m_AnimationWaitTime;
    }
    
    public void setAnimationWaitTime(Integer newValue)
    {
        m_AnimationWaitTime = newValue;
    }
    public Boolean getCaptureAnimation()
    {
        return m_CaptureAnimation;
    }
    
    public void setCaptureAnimation(Boolean newValue)
    {
        m_CaptureAnimation = newValue;
    }
    public Integer getFrameRate()
    {
        return m_FrameRate;
    }
    
    public void setFrameRate(Integer newValue)
    {
        m_FrameRate = newValue;
    }
    public String getOrientation()
    {
        return m_Orientation;
    }
    
    public void setOrientation(String newValue)
    {
        m_Orientation = newValue;
    }
    public String getUpKey()
    {
        return m_UpKey;
    }
    
    public void setUpKey(String newValue)
    {
        m_UpKey = newValue;
    }
    public String getDownKey()
    {
        return m_DownKey;
    }
    
    public void setDownKey(String newValue)
    {
        m_DownKey = newValue;
    }
    public String getAltUpKey()
    {
        return m_AltUpKey;
    }
    
    public void setAltUpKey(String newValue)
    {
        m_AltUpKey = newValue;
    }
    public String getAltDownKey()
    {
        return m_AltDownKey;
    }
    
    public void setAltDownKey(String newValue)
    {
        m_AltDownKey = newValue;
    }
    public Integer getKeyPressWaitTime()
    {
        return m_KeyPressWaitTime;
    }
    
    public void setKeyPressWaitTime(Integer newValue)
    {
        m_KeyPressWaitTime = newValue;
    }
    public Boolean getIsMenuGroup()
    {
        return m_IsMenuGroup;
    }
    
    public void setIsMenuGroup(Boolean newValue)
    {
        m_IsMenuGroup = newValue;
    }
    @Override
    public String getWidgetImage()
    {
        return m_WidgetImage;
    }
    
    public void setWidgetImage(String newValue)
    {
        m_WidgetImage = newValue;
    }
    @Override
    public String getWidgetCategory()
    {
        return m_WidgetCategory;
    }
    
    public void setWidgetCategory(String newValue)
    {
        m_WidgetCategory = newValue;
    }
    
    /**
     * The editor receives this instance itself, not a copy.
     */
    @Override
    public WidgetConfigurationEditor createConfigurationEditor(
        MainFrame mainFrame, 
        DeviceIF device, 
        int displayMode)
    {
        return new ListMenuConfigurationEditor(this, mainFrame, device, displayMode);
    }
    
    @Override
    protected String toXml()
    {
        // The root element is named "Configuration" and carries the widget type id, so the stored
        // XML names the type of widget it belongs to.
        DataNode dataNode = new DataNode("Configuration");
        dataNode.setName(ListMenu.WIDGET_TYPE_ID);
        populateDataNode(dataNode);
        // The saved-fields list is stored under the reserved key "_SavedFields_"; fromXml reads
        // that key back with the matching fromString.
        dataNode.putString("_SavedFields_", toString(m_savedFields));
        return dataNode.toXML();
    }
    
    @Override
    protected ListMenuConfiguration cloneConfiguration()
    {
        // Integer, Boolean and String values cannot be changed, so sharing them between the
        // original and the clone is harmless; the saved-fields list is copied separately through
        // the base class's copy.
        ListMenuConfiguration configurationClone = new ListMenuConfiguration();
        populateConfiguration(configurationClone);
        configurationClone.m_savedFields = copy(m_savedFields);
        return configurationClone;
    }
    
    /**
     * Each key written here must match the key read in the static populateConfiguration; renaming
     * it on only one side breaks the round trip through XML.
     */
    protected void populateDataNode(DataNode dataNode)
    {
        if (m_MenuLength != null) dataNode.putInt("MenuLength", getMenuLength());
        if (m_IsCyclic != null) dataNode.putBool("IsCyclic", getIsCyclic());
        if (m_AnimationWaitTime != null) dataNode.putInt("AnimationWaitTime", getAnimationWaitTime());
        if (m_CaptureAnimation != null) dataNode.putBool("CaptureAnimation", getCaptureAnimation());
        if (m_FrameRate != null) dataNode.putInt("FrameRate", getFrameRate());
        if (m_Orientation != null) dataNode.putString("Orientation", getOrientation());
        if (m_UpKey != null) dataNode.putString("UpKey", getUpKey());
        if (m_DownKey != null) dataNode.putString("DownKey", getDownKey());
        if (m_AltUpKey != null) dataNode.putString("AltUpKey", getAltUpKey());
        if (m_AltDownKey != null) dataNode.putString("AltDownKey", getAltDownKey());
        if (m_KeyPressWaitTime != null) dataNode.putInt("KeyPressWaitTime", getKeyPressWaitTime());
        if (m_IsMenuGroup != null) dataNode.putBool("IsMenuGroup", getIsMenuGroup());
        if (m_WidgetImage != null) dataNode.putString("WidgetImage", getWidgetImage());
        if (m_WidgetCategory != null) dataNode.putString("WidgetCategory", getWidgetCategory());
    }

    /**
     * Copies every field into the target, nulls included, so the target ends up with exactly this
     * object's settings.
     */
    protected void populateConfiguration(ListMenuConfiguration configuration)
    {
        configuration.setMenuLength(getMenuLength());
        configuration.setIsCyclic(getIsCyclic());
        configuration.setAnimationWaitTime(getAnimationWaitTime());
        configuration.setCaptureAnimation(getCaptureAnimation());
        configuration.setFrameRate(getFrameRate());
        configuration.setOrientation(getOrientation());
        configuration.setUpKey(getUpKey());
        configuration.setDownKey(getDownKey());
        configuration.setAltUpKey(getAltUpKey());
        configuration.setAltDownKey(getAltDownKey());
        configuration.setKeyPressWaitTime(getKeyPressWaitTime());
        configuration.setIsMenuGroup(getIsMenuGroup());
        configuration.setWidgetImage(getWidgetImage());
        configuration.setWidgetCategory(getWidgetCategory());
    }
    
    /**
     * Reads all fourteen keys, whether or not toXml wrote them.
     */
    protected static void populateConfiguration(ListMenuConfiguration configuration, DataNode dataNode)
    {
        configuration.setMenuLength(dataNode.getInt("MenuLength"));
        configuration.setIsCyclic(dataNode.getBool("IsCyclic"));
        configuration.setAnimationWaitTime(dataNode.getInt("AnimationWaitTime"));
        configuration.setCaptureAnimation(dataNode.getBool("CaptureAnimation"));
        configuration.setFrameRate(dataNode.getInt("FrameRate"));
        configuration.setOrientation(dataNode.getString("Orientation"));
        configuration.setUpKey(dataNode.getString("UpKey"));
        configuration.setDownKey(dataNode.getString("DownKey"));
        configuration.setAltUpKey(dataNode.getString("AltUpKey"));
        configuration.setAltDownKey(dataNode.getString("AltDownKey"));
        configuration.setKeyPressWaitTime(dataNode.getInt("KeyPressWaitTime"));
        configuration.setIsMenuGroup(dataNode.getBool("IsMenuGroup"));
        configuration.setWidgetImage(dataNode.getString("WidgetImage"));
        configuration.setWidgetCategory(dataNode.getString("WidgetCategory"));
    }
    
    /**
     * A null or empty XML skips parsing, so every field stays null and m_savedFields keeps its
     * base-class value. A parse error is logged and rethrown unchecked, so the ListMenu
     * constructor that called this fails.
     */
    public static ListMenuConfiguration fromXml(String xml)
    {
        try
        {
            ListMenuConfiguration configuration = new ListMenuConfiguration();
            if (xml != null && xml.length() > 0)
            {
                DataNode dataNode = DataNode.fromXML(xml);
                populateConfiguration(configuration, dataNode);
                configuration.m_savedFields = WidgetConfigurationBase.fromString(dataNode.getString("_SavedFields_"));
            }
            
            return configuration;
        }
        catch (ParserException e)
        {
            Log.error("Unable to parse widget XML configuration: " + xml, e);
            throw new RuntimeException("Programming error: unable to parse widget XML", e);
        }
    }
}
