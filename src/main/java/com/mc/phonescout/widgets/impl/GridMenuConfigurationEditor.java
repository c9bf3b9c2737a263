/*
 * Builds the edit panel for a GridMenuConfiguration: the constructor registers one ValueChanger
 * per setting with addField and then calls refreshPanel. Each changer is an anonymous subclass
 * that forwards getValue and setValue to the matching getter and setter of the captured
 * configuration. Through getFieldName, each changer reports the same key the configuration uses in
 * its XML. The changer type follows the field type: PositiveIntegerValueChanger for the Integer
 * settings, BooleanValueChanger for the two flags, VKeyValueChanger for the eight keys and
 * StringValueChanger for image and category. Edits land directly in the configuration object
 * rather than in a copy.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.ui.editors.BooleanValueChanger;
import com.mc.phonescout.common.ui.editors.PositiveIntegerValueChanger;
import com.mc.phonescout.common.ui.editors.StringValueChanger;
import com.mc.phonescout.common.ui.editors.VKeyValueChanger;
import com.mc.phonescout.common.ui.editors.ValueChanger;
import com.mc.phonescout.widgets.helpers.WidgetConfigurationEditorBase;
import com.mc.studio.MainFrame;

/**
 * Package-private; in this code it is reached only through
 * GridMenuConfiguration.createConfigurationEditor.
 */
class GridMenuConfigurationEditor extends WidgetConfigurationEditorBase {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * configuration is final so the seventeen anonymous changers below can capture it, and each of
     * them keeps that reference for as long as it lives. The super call comes first, as Java
     * requires, so the inherited m_deviceIF used by the key changers is read only after it has
     * returned.
     */
    public GridMenuConfigurationEditor( 
            final GridMenuConfiguration configuration, MainFrame mainFrame, DeviceIF device, int displayMode ) {
        super( configuration, mainFrame, device, displayMode );
        
        // The first constructor argument is true for the first nine changers (menu size, the three
        // animation settings and the four main keys) and false for the eight after them. Its
        // effect lives in the changer classes, so keep the split in mind when moving a field
        // between groups.
        ValueChanger MenuWidthValueChanger = new PositiveIntegerValueChanger( true ) {
            @Override
            public void setValue( Integer newValue ) {
                // The configuration setter does no range check, so whatever
                // PositiveIntegerValueChanger passes in is stored unchanged.
                configuration.setMenuWidth( newValue );
            }
            @Override
            public String getFieldName() {
                // Matches the XML key MenuWidth in GridMenuConfiguration. Every getFieldName below
                // repeats its own setting's key in the same way.
                return "MenuWidth";
            }
            @Override
            public Integer getValue() {
                // Returns null while the width is unset, for instance on a configuration built
                // from empty XML.
                return configuration.getMenuWidth();
            }
        };
        addField( Messages.MSG_COMPONENT_MENU_WIDTH, MenuWidthValueChanger );
        
        // Same pattern as the width changer, bound to the MenuHeight getter, setter and key.
        ValueChanger MenuHeightValueChanger = new PositiveIntegerValueChanger( true ) {
            @Override
            public void setValue( Integer newValue ) {
                configuration.setMenuHeight( newValue );
            }
            @Override
            public String getFieldName() {
                return "MenuHeight";
            }
            @Override
            public Integer getValue() {
                return configuration.getMenuHeight();
            }
        };
        addField( Messages.MSG_COMPONENT_MENU_HEIGHT, MenuHeightValueChanger );
        
        // Bound to AnimationWaitTime and labelled with the animation-length wait message; still in
        // the group created with true.
        ValueChanger AnimationWaitTimeValueChanger = new PositiveIntegerValueChanger( true ) {
            @Override
            public void setValue( Integer newValue ) {
                configuration.setAnimationWaitTime( newValue );
            }
            @Override
            public String getFieldName() {
                return "AnimationWaitTime";
            }
            @Override
            public Integer getValue() {
                return configuration.getAnimationWaitTime();
            }
        };
        addField( Messages.MSG_COMPONENT_WAIT_TIME_ANIMATION_LENGTH, AnimationWaitTimeValueChanger );
        
        // The setter accepts a null Boolean, so CaptureAnimation can be unset as well as true or
        // false. When it is null, populateDataNode leaves its key out of the XML.
        ValueChanger CaptureAnimationValueChanger = new BooleanValueChanger( true ) {
            @Override
            public void setValue( Boolean newValue ) {
                configuration.setCaptureAnimation( newValue );
            }
            @Override
            public String getFieldName() {
                return "CaptureAnimation";
            }
            @Override
            public Boolean getValue() {
                return configuration.getCaptureAnimation();
            }
        };
        addField( Messages.MSG_COMPONENT_CAPTURE_ANIMATION, CaptureAnimationValueChanger );
        
        // Bound to FrameRate; like the other integer settings, the configuration stores it exactly
        // as the changer hands it over.
        ValueChanger FrameRateValueChanger = new PositiveIntegerValueChanger( true ) {
            @Override
            public void setValue( Integer newValue ) {
                configuration.setFrameRate( newValue );
            }
            @Override
            public String getFieldName() {
                return "FrameRate";
            }
            @Override
            public Integer getValue() {
                return configuration.getFrameRate();
            }
        };
        addField( Messages.MSG_COMPONENT_CAPTURE_FRAME_RATE, FrameRateValueChanger );
        
        // Key changers also receive the device, taken from the inherited m_deviceIF. The chosen
        // key is kept as a plain String in the configuration.
        ValueChanger UpKeyValueChanger = new VKeyValueChanger( true, this.m_deviceIF ) {
            @Override
            public void setValue( String newValue ) {
                configuration.setUpKey( newValue );
            }
            @Override
            public String getFieldName() {
                return "UpKey";
            }
            @Override
            public String getValue() {
                return configuration.getUpKey();
            }
        };
        addField( Messages.MSG_COMPONENT_UP_KEY_2, UpKeyValueChanger );
        
        // Down, right and left repeat the up-key pattern exactly, each bound to its own getter,
        // setter and key name, and each still created with true.
        ValueChanger DownKeyValueChanger = new VKeyValueChanger( true, this.m_deviceIF ) {
            @Override
            public void setValue( String newValue ) {
                configuration.setDownKey( newValue );
            }
            @Override
            public String getFieldName() {
                return "DownKey";
            }
            @Override
            public String getValue() {
                return configuration.getDownKey();
            }
        };
        addField( Messages.MSG_COMPONENT_DOWN_KEY_2, DownKeyValueChanger );
        
        ValueChanger RightKeyValueChanger = new VKeyValueChanger( true, this.m_deviceIF ) {
            @Override
            public void setValue( String newValue ) {
                configuration.setRightKey( newValue );
            }
            @Override
            public String getFieldName() {
                return "RightKey";
            }
            @Override
            public String getValue() {
                return configuration.getRightKey();
            }
        };
        addField( Messages.MSG_COMPONENT_RIGHT_KEY_2, RightKeyValueChanger );
        
        ValueChanger LeftKeyValueChanger = new VKeyValueChanger( true, this.m_deviceIF ) {
            @Override
            public void setValue( String newValue ) {
                configuration.setLeftKey( newValue );
            }
            @Override
            public String getFieldName() {
                return "LeftKey";
            }
            @Override
            public String getValue() {
                return configuration.getLeftKey();
            }
        };
        addField( Messages.MSG_COMPONENT_LEFT_KEY_2, LeftKeyValueChanger );
        
        // The four alternate keys use the same VKeyValueChanger but with the flag set to false.
        // This is where the second group of eight starts.
        ValueChanger AltUpKeyValueChanger = new VKeyValueChanger( false, this.m_deviceIF ) {
            @Override
            public void setValue( String newValue ) {
                configuration.setAltUpKey( newValue );
            }
            @Override
            public String getFieldName() {
                return "AltUpKey";
            }
            @Override
            public String getValue() {
                return configuration.getAltUpKey();
            }
        };
        addField( Messages.MSG_COMPONENT_ALTERNATIVE_UP_KEY, AltUpKeyValueChanger );
        
        ValueChanger AltDownKeyValueChanger = new VKeyValueChanger( false, this.m_deviceIF ) {
            @Override
            public void setValue( String newValue ) {
                configuration.setAltDownKey( newValue );
            }
            @Override
            public String getFieldName() {
                return "AltDownKey";
            }
            @Override
            public String getValue() {
                return configuration.getAltDownKey();
            }
        };
        addField( Messages.MSG_COMPONENT_ALTERNATIVE_DOWN_KEY, AltDownKeyValueChanger );
        
        ValueChanger AltRightKeyValueChanger = new VKeyValueChanger( false, this.m_deviceIF ) {
            @Override
            public void setValue( String newValue ) {
                configuration.setAltRightKey( newValue );
            }
            @Override
            public String getFieldName() {
                return "AltRightKey";
            }
            @Override
            public String getValue() {
                return configuration.getAltRightKey();
            }
        };
        addField( Messages.MSG_COMPONENT_ALTERNATIVE_RIGHT_KEY, AltRightKeyValueChanger );
        
        ValueChanger AltLeftKeyValueChanger = new VKeyValueChanger( false, this.m_deviceIF ) {
            @Override
            public void setValue( String newValue ) {
                configuration.setAltLeftKey( newValue );
            }
            @Override
            public String getFieldName() {
                return "AltLeftKey";
            }
            @Override
            public String getValue() {
                return configuration.getAltLeftKey();
            }
        };
        addField( Messages.MSG_COMPONENT_ALTERNATIVE_LEFT_KEY, AltLeftKeyValueChanger );
        
        // KeyPressWaitTime is the only integer setting created with false, so it does not share
        // the flag of the other four integer changers.
        ValueChanger KeyPressWaitTimeValueChanger = new PositiveIntegerValueChanger( false ) {
            @Override
            public void setValue( Integer newValue ) {
                configuration.setKeyPressWaitTime( newValue );
            }
            @Override
            public String getFieldName() {
                return "KeyPressWaitTime";
            }
            @Override
            public Integer getValue() {
                return configuration.getKeyPressWaitTime();
            }
        };
        addField( Messages.MSG_COMPONENT_WAIT_TIME_AFTER_KEY_PRESS, KeyPressWaitTimeValueChanger );
        
        // The second Boolean setting, in the false group; null, true and false can all be stored.
        ValueChanger IsMenuGroupValueChanger = new BooleanValueChanger( false ) {
            @Override
            public void setValue( Boolean newValue ) {
                configuration.setIsMenuGroup( newValue );
            }
            @Override
            public String getFieldName() {
                return "IsMenuGroup";
            }
            @Override
            public Boolean getValue() {
                return configuration.getIsMenuGroup();
            }
        };
        addField( Messages.MSG_COMPONENT_MENU_GROUP, IsMenuGroupValueChanger );
        
        // Image and category are free strings. The configuration overrides their getters, so what
        // is written here is exactly what callers of getWidgetImage and getWidgetCategory get
        // back.
        ValueChanger WidgetImageValueChanger = new StringValueChanger( false ) {
            @Override
            public void setValue( String newValue ) {
                configuration.setWidgetImage( newValue );
            }
            @Override
            public String getFieldName() {
                return "WidgetImage";
            }
            @Override
            public String getValue() {
                return configuration.getWidgetImage();
            }
        };
        addField( Messages.MSG_COMPONENT_WIDGET_IMAGE_2, WidgetImageValueChanger );
        
        // The last registration, bound to WidgetCategory; this completes the seventeen fields that
        // mirror the seventeen settings of the configuration.
        ValueChanger WidgetCategoryValueChanger = new StringValueChanger( false ) {
            @Override
            public void setValue( String newValue ) {
                configuration.setWidgetCategory( newValue );
            }
            @Override
            public String getFieldName() {
                return "WidgetCategory";
            }
            @Override
            public String getValue() {
                return configuration.getWidgetCategory();
            }
        };
        addField( Messages.MSG_COMPONENT_WIDGET_CATEGORY, WidgetCategoryValueChanger );
        
        // Runs once, after all seventeen fields are registered. A field added after this line
        // would be registered only after that refresh.
        refreshPanel();
    }

}
