/*
 * Holds the seventeen settings of a grid menu widget and moves them between object form and XML.
 * toXml writes each non-null field under a fixed key into a DataNode, and fromXml reads the same
 * keys back through the static populateConfiguration. cloneConfiguration copies the fields through
 * the instance populateConfiguration. The inherited m_savedFields travels alongside on every path,
 * stored under the key _SavedFields_ in XML. createConfigurationEditor hands this same object to
 * GridMenuConfigurationEditor, which writes user edits straight into its setters.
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
 * Every accessor is a plain get/set pair with no validation. For each setting, the XML key, the
 * field name and the editor's getFieldName string are the same word, so all three have to change
 * together.
 */
public class GridMenuConfiguration extends WidgetConfigurationBase {
    
    /**
     * Every field is boxed or a String so that null can mean unset. A null field is left out of
     * the XML by populateDataNode, and a fresh instance starts with every field null.
     */
    private Integer     m_MenuWidth;
    private Integer     m_MenuHeight;
    private Integer     m_AnimationWaitTime;
    private Boolean     m_CaptureAnimation;
    private Integer     m_FrameRate;
    private String      m_UpKey;
    private String      m_DownKey;
    private String      m_RightKey;
    private String      m_LeftKey;
    private String      m_AltUpKey;
    private String      m_AltDownKey;
    private String      m_AltRightKey;
    private String      m_AltLeftKey;
    private Integer     m_KeyPressWaitTime;
    private Boolean     m_IsMenuGroup;
    private String      m_WidgetImage;
    private String      m_WidgetCategory;
     
    /**
     * Protected; within this file only fromXml and cloneConfiguration call it to build instances.
     */
    protected GridMenuConfiguration() {
        super();
    }
    
    public Integer getMenuWidth() {
        return m_MenuWidth;
    }

    public void setMenuWidth( Integer newValue ) {
        m_MenuWidth = newValue;
    }

    public Integer getMenuHeight() {
        return m_MenuHeight;
    }

    public void setMenuHeight( Integer newValue ) {
        m_MenuHeight = newValue;
    }

    public Integer getAnimationWaitTime() {
        return m_AnimationWaitTime;
    }

    public void setAnimationWaitTime( Integer newValue ) {
        m_AnimationWaitTime = newValue;
    }

    public Boolean getCaptureAnimation() {
        return m_CaptureAnimation;
    }

    public void setCaptureAnimation( Boolean newValue ) {
        m_CaptureAnimation = newValue;
    }

    public Integer getFrameRate() {
        return m_FrameRate;
    }

    public void setFrameRate( Integer newValue ) {
        m_FrameRate = newValue;
    }

    public String getUpKey() {
        return m_UpKey;
    }

    public void setUpKey( String newValue ) {
        m_UpKey = newValue;
    }

    public String getDownKey() {
        return m_DownKey;
    }

    public void setDownKey( String newValue ) {
        m_DownKey = newValue;
    }

    public String getRightKey() {
        return m_RightKey;
    }

    public void setRightKey( String newValue ) {
        m_RightKey = newValue;
    }

    public String getLeftKey() {
        return m_LeftKey;
    }

    public void setLeftKey( String newValue ) {
        m_LeftKey = newValue;
    }

    public String getAltUpKey() {
        return m_AltUpKey;
    }

    public void setAltUpKey( String newValue ) {
        m_AltUpKey = newValue;
    }

    public String getAltDownKey() {
        return m_AltDownKey;
    }

    public void setAltDownKey( String newValue ) {
        m_AltDownKey = newValue;
    }

    public String getAltRightKey() {
        return m_AltRightKey;
    }

    public void setAltRightKey( String newValue ) {
        m_AltRightKey = newValue;
    }

    public String getAltLeftKey() {
        return m_AltLeftKey;
    }

    public void setAltLeftKey( String newValue ) {
        m_AltLeftKey = newValue;
    }

    public Integer getKeyPressWaitTime() {
        return m_KeyPressWaitTime;
    }

    public void setKeyPressWaitTime( Integer newValue ) {
        m_KeyPressWaitTime = newValue;
    }

    public Boolean getIsMenuGroup() {
        return m_IsMenuGroup;
    }

    public void setIsMenuGroup( Boolean newValue ) {
        m_IsMenuGroup = newValue;
    }

    /**
     * Overrides the base accessor. The value comes only from this field, which is set by
     * setWidgetImage, by the editor or by fromXml.
     */
    @Override
    public String getWidgetImage() {
        return m_WidgetImage;
    }
    
    public void setWidgetImage( String newValue ) {
        m_WidgetImage = newValue ;
    }
    
    @Override
    public String getWidgetCategory() {
        return m_WidgetCategory;
    }
    
    public void setWidgetCategory( String newValue ) {
        m_WidgetCategory = newValue ;
    }
    
    /**
     * The editor receives this instance rather than a clone, so each change made in it goes
     * directly into these fields. A caller that wants to keep the old values needs a
     * cloneConfiguration copy taken beforehand.
     */
    @Override
    public WidgetConfigurationEditor createConfigurationEditor( MainFrame mainFrame, DeviceIF device, int displayMode ) {
        return new GridMenuConfigurationEditor( this, mainFrame, device, displayMode );
    }
    
    /**
     * The root node is created with the tag Configuration and then named GridMenu. The setting
     * keys are added next and _SavedFields_ last, then the whole tree is serialised. fromXml looks
     * values up by these same key strings, so a value written under a renamed key would no longer
     * be read back.
     */
    @Override
    protected String toXml() {
        DataNode dataNode = new DataNode( "Configuration" );
        dataNode.setName( "GridMenu" );
        populateDataNode( dataNode );
        dataNode.putString( "_SavedFields_", toString( m_savedFields ) );
        return dataNode.toXML();
    }

    /**
     * Builds a fresh instance and copies the seventeen settings through populateConfiguration. It
     * then assigns the clone the result of the inherited copy(m_savedFields), rather than the same
     * reference.
     */
    @Override
    protected GridMenuConfiguration cloneConfiguration() {
        GridMenuConfiguration configurationClone = new GridMenuConfiguration();
        populateConfiguration( configurationClone );
        configurationClone.m_savedFields = copy( m_savedFields );
        return configurationClone;
    }
    
    /**
     * Writes only the non-null settings, choosing putInt, putBool or putString by field type; a
     * null setting produces no key at all. Example: with only MenuWidth = 200 set, the node gains
     * the single key MenuWidth before toXml adds _SavedFields_.
     */
    protected void populateDataNode( DataNode dataNode ) {
        if ( this.m_MenuWidth != null ) { 
            dataNode.putInt( "MenuWidth", getMenuWidth() );
        }
        if ( this.m_MenuHeight != null ) { 
            dataNode.putInt( "MenuHeight", getMenuHeight() );
        }
        if ( this.m_AnimationWaitTime != null ) { 
            dataNode.putInt( "AnimationWaitTime", getAnimationWaitTime() );
        }
        if ( this.m_CaptureAnimation != null ) { 
            dataNode.putBool( "CaptureAnimation", getCaptureAnimation() );
        }
        if ( this.m_FrameRate != null ) { 
            dataNode.putInt( "FrameRate", getFrameRate() );
        }
        if ( this.m_UpKey != null ) { 
            dataNode.putString( "UpKey", getUpKey() );
        }
        if ( this.m_DownKey != null ) { 
            dataNode.putString( "DownKey", getDownKey() );
        }
        if ( this.m_RightKey != null ) { 
            dataNode.putString( "RightKey", getRightKey() );
        }
        if ( this.m_LeftKey != null ) { 
            dataNode.putString( "LeftKey", getLeftKey() );
        }
        if ( this.m_AltUpKey != null ) { 
            dataNode.putString( "AltUpKey", getAltUpKey() );
        }
        if ( this.m_AltDownKey != null ) { 
            dataNode.putString( "AltDownKey", getAltDownKey() );
        }
        if ( this.m_AltRightKey != null ) { 
            dataNode.putString( "AltRightKey", getAltRightKey() );
        }
        if ( this.m_AltLeftKey != null ) { 
            dataNode.putString( "AltLeftKey", getAltLeftKey() );
        }
        if ( this.m_KeyPressWaitTime != null ) { 
            dataNode.putInt( "KeyPressWaitTime", getKeyPressWaitTime() );
        }
        if ( this.m_IsMenuGroup != null ) { 
            dataNode.putBool( "IsMenuGroup", getIsMenuGroup() );
        }
        if ( this.m_WidgetImage != null ) {
            dataNode.putString( "WidgetImage", getWidgetImage() );
        }
        if ( this.m_WidgetCategory != null ) {
            dataNode.putString( "WidgetCategory", getWidgetCategory() );
        }
    }

    /**
     * Copies each setting into the target by reference, and null values stay null. Integer,
     * Boolean and String are immutable, so sharing them does not tie the two configurations
     * together.
     */
    protected void populateConfiguration( GridMenuConfiguration configuration ) {
        configuration.setMenuWidth( getMenuWidth() );
        configuration.setMenuHeight( getMenuHeight() );
        configuration.setAnimationWaitTime( getAnimationWaitTime() );
        configuration.setCaptureAnimation( getCaptureAnimation() );
        configuration.setFrameRate( getFrameRate() );
        configuration.setUpKey( getUpKey() );
        configuration.setDownKey( getDownKey() );
        configuration.setRightKey( getRightKey() );
        configuration.setLeftKey( getLeftKey() );
        configuration.setAltUpKey( getAltUpKey() );
        configuration.setAltDownKey( getAltDownKey() );
        configuration.setAltRightKey( getAltRightKey() );
        configuration.setAltLeftKey( getAltLeftKey() );
        configuration.setKeyPressWaitTime( getKeyPressWaitTime() );
        configuration.setIsMenuGroup( getIsMenuGroup() );
        configuration.setWidgetImage( getWidgetImage() );
        configuration.setWidgetCategory( getWidgetCategory() );
    }

    /**
     * Static counterpart of populateDataNode. It reads every key unconditionally, so whatever the
     * DataNode getters return for an absent key becomes the setting's value. A new setting has to
     * be added here, in populateDataNode and in the instance populateConfiguration; otherwise it
     * is dropped on load, save or clone.
     */
    protected static void populateConfiguration( GridMenuConfiguration configuration, DataNode dataNode ) {
        configuration.setMenuWidth( dataNode.getInt( "MenuWidth" ) );
        configuration.setMenuHeight( dataNode.getInt( "MenuHeight" ) );
        configuration.setAnimationWaitTime( dataNode.getInt( "AnimationWaitTime" ) );
        configuration.setCaptureAnimation( dataNode.getBool( "CaptureAnimation" ) );
        configuration.setFrameRate( dataNode.getInt( "FrameRate" ) );
        configuration.setUpKey( dataNode.getString( "UpKey" ) );
        configuration.setDownKey( dataNode.getString( "DownKey" ) );
        configuration.setRightKey( dataNode.getString( "RightKey" ) );
        configuration.setLeftKey( dataNode.getString( "LeftKey" ) );
        configuration.setAltUpKey( dataNode.getString( "AltUpKey" ) );
        configuration.setAltDownKey( dataNode.getString( "AltDownKey" ) );
        configuration.setAltRightKey( dataNode.getString( "AltRightKey" ) );
        configuration.setAltLeftKey( dataNode.getString( "AltLeftKey" ) );
        configuration.setKeyPressWaitTime( dataNode.getInt( "KeyPressWaitTime" ) );
        configuration.setIsMenuGroup( dataNode.getBool( "IsMenuGroup" ) );
        configuration.setWidgetImage( dataNode.getString( "WidgetImage" ) );
        configuration.setWidgetCategory( dataNode.getString( "WidgetCategory" ) );
    }
    
    public static GridMenuConfiguration fromXml( String xml ) {
        try {
            GridMenuConfiguration configuration = new GridMenuConfiguration();
            // A null or empty string skips parsing and returns the new instance with every setting
            // null, and with m_savedFields as the base class leaves it.
            if ( xml != null && xml.length() > 0 ) {
                DataNode dataNode = DataNode.fromXML( xml );
                populateConfiguration( configuration, dataNode );
                // Restores the saved fields from the string toXml wrote, through the inherited
                // fromString helper.
                configuration.m_savedFields = fromString( dataNode.getString( "_SavedFields_" ) );
            }
            return configuration;
        } catch ( ParserException e ) {
            Log.error( "Unable to parse widget XML configuration: " + xml, e );
            throw new RuntimeException( "Programming error: unable to parse widget XML", e );
        }
    }

}
