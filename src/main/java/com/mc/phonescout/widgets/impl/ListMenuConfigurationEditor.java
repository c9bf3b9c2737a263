/*
 * Builds the settings panel for a list-menu configuration. Each of the fourteen properties gets an
 * anonymous ValueChanger subclass. Its getValue and setValue call the matching getter and setter
 * on the configuration passed in, so an edit goes straight into that object rather than into a
 * separate copy. Each changer is registered with addField under a Messages label, and refreshPanel
 * runs once every field is added. OverlayMenuConfigurationEditor builds on this constructor and
 * adds one more field.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.ui.editors.BooleanValueChanger;
import com.mc.phonescout.common.ui.editors.MultipleSelectValueChanger;
import com.mc.phonescout.common.ui.editors.PositiveIntegerValueChanger;
import com.mc.phonescout.common.ui.editors.StringValueChanger;
import com.mc.phonescout.common.ui.editors.VKeyValueChanger;
import com.mc.phonescout.common.ui.editors.ValueChanger;
import com.mc.phonescout.widgets.helpers.WidgetConfigurationEditorBase;
import com.mc.studio.MainFrame;

/**
 * Package-private, so only code in com.mc.phonescout.widgets.impl can name it;
 * OverlayMenuConfigurationEditor extends it and relies on the fields this constructor registers.
 */
class ListMenuConfigurationEditor extends WidgetConfigurationEditorBase
{
	private static final long	serialVersionUID	= 1L;
	
	/**
	 * The configuration parameter is final because every anonymous changer below captures it, and
	 * each changer keeps that reference for as long as it lives. The super call runs first, as
	 * Java requires, before any field is added.
	 */
	public ListMenuConfigurationEditor(final ListMenuConfiguration configuration, final MainFrame mainFrame, final DeviceIF deviceIF, final int categoryFlags)
	{
		super(configuration, mainFrame, deviceIF, categoryFlags);

		// The getFieldName strings are fixed identifiers, separate from the Messages label that
		// addField shows beside the field. Changing one changes the key the changer reports, not
		// the visible text.
		final ValueChanger MenuLengthValueChanger = new PositiveIntegerValueChanger(true) {

			@Override
			public void setValue(final Integer newValue) {
				configuration.setMenuLength(newValue);
			}

			@Override
			public String getFieldName() {
				return "MenuLength";
			}

			@Override
			public Integer getValue() {
				return configuration.getMenuLength();
			}
		};
		addField(Messages.MSG_COMPONENT_MENU_LENGTH, MenuLengthValueChanger);
		
		final ValueChanger IsCyclicValueChanger = new BooleanValueChanger(true) {

			@Override
			public void setValue(final Boolean newValue) {
				configuration.setIsCyclic(newValue);
			}

			@Override
			public String getFieldName() {
				return "IsCyclic";
			}

			@Override
			public Boolean getValue() {
				return configuration.getIsCyclic();
			}
		};
		addField(Messages.MSG_COMPONENT_IS_CYCLIC, IsCyclicValueChanger);
		
		final ValueChanger AnimationWaitTimeValueChanger = new PositiveIntegerValueChanger(true) {

			@Override
			public void setValue(final Integer newValue) {
				configuration.setAnimationWaitTime(newValue);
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
		addField(Messages.MSG_COMPONENT_WAIT_TIME_ANIMATION_LENGTH_2, AnimationWaitTimeValueChanger);
		
		final ValueChanger CaptureAnimationValueChanger = new BooleanValueChanger(true) {

			@Override
			public void setValue(final Boolean newValue) {
				configuration.setCaptureAnimation(newValue);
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
		addField(Messages.MSG_COMPONENT_CAPTURE_ANIMATION_2, CaptureAnimationValueChanger);
		
		final ValueChanger FrameRateValueChanger = new PositiveIntegerValueChanger(true) {

			@Override
			public void setValue(final Integer newValue) {
				configuration.setFrameRate(newValue);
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
		addField(Messages.MSG_COMPONENT_CAPTURE_FRAME_RATE_2, FrameRateValueChanger);
		
		// The allowed orientations arrive as one comma-separated string, here with two choices.
		// The chosen value travels as a plain String to and from the configuration.
		final ValueChanger OrientationValueChanger = new MultipleSelectValueChanger(true, "Vertical,Horizontal") {

			@Override
			public void setValue(final String newValue) {
				configuration.setOrientation(newValue);
			}

			@Override
			public String getFieldName() {
				return "Orientation";
			}

			@Override
			public String getValue() {
				return configuration.getOrientation();
			}
		};
		addField(Messages.MSG_COMPONENT_LIST_ORIENTATION, OrientationValueChanger);
		// The key changers receive m_deviceIF, the field inherited from the base class, not the
		// constructor's deviceIF parameter.
		final ValueChanger UpKeyValueChanger = new VKeyValueChanger(true, m_deviceIF) {

			@Override
			public void setValue(final String newValue) {
				configuration.setUpKey(newValue);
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
		addField(Messages.MSG_COMPONENT_UP_KEY_3, UpKeyValueChanger);
		
		final ValueChanger DownKeyValueChanger = new VKeyValueChanger(true, m_deviceIF) {

			@Override
			public void setValue(final String newValue) {
				configuration.setDownKey(newValue);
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
		addField(Messages.MSG_COMPONENT_DOWN_KEY_3, DownKeyValueChanger);
		
		// From AltUpKey on, the changers are built with false as the first constructor argument.
		// The first eight fields, through DownKey, pass true.
		final ValueChanger AltUpKeyValueChanger = new VKeyValueChanger(false, m_deviceIF) {

			@Override
			public void setValue(final String newValue) {
				configuration.setAltUpKey(newValue);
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
		addField(Messages.MSG_COMPONENT_ALTERNATIVE_UP_KEY_2, AltUpKeyValueChanger);
		final ValueChanger AltDownKeyValueChanger = new VKeyValueChanger(false, m_deviceIF) {

			@Override
			public void setValue(final String newValue) {
				configuration.setAltDownKey(newValue);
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
		addField(Messages.MSG_COMPONENT_ALTERNATIVE_DOWN_KEY_2, AltDownKeyValueChanger);
		
		final ValueChanger KeyPressWaitTimeValueChanger = new PositiveIntegerValueChanger(false) {

			@Override
			public void setValue(final Integer newValue) {
				configuration.setKeyPressWaitTime(newValue);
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
		addField(Messages.MSG_COMPONENT_WAIT_TIME_AFTER_KEY_PRESS_2, KeyPressWaitTimeValueChanger);
		
		
		final ValueChanger IsMenuGroupValueChanger = new BooleanValueChanger(false) {

			@Override
			public void setValue(final Boolean newValue) {
				configuration.setIsMenuGroup(newValue);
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
		addField(Messages.MSG_COMPONENT_MENU_GROUP_2, IsMenuGroupValueChanger);
		
		// Image and category are plain strings; the StringValueChanger takes no list of choices,
		// unlike the orientation field.
		final ValueChanger WidgetImageValueChanger = new StringValueChanger(false) {

			@Override
			public void setValue(final String newValue) {
				configuration.setWidgetImage(newValue);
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
		addField(Messages.MSG_COMPONENT_WIDGET_IMAGE_3, WidgetImageValueChanger);
		
		final ValueChanger WidgetCategoryValueChanger = new StringValueChanger(false) {

			@Override
			public void setValue(final String newValue) {
				configuration.setWidgetCategory(newValue);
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
		addField(Messages.MSG_COMPONENT_WIDGET_CATEGORY_2, WidgetCategoryValueChanger);
		
		// Called only after the last addField. A subclass that adds fields after this constructor
		// returns calls refreshPanel again, as OverlayMenuConfigurationEditor does.
		refreshPanel();
	}
}
