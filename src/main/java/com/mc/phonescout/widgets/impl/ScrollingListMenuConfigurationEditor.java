/*
 * Extends the list menu editor panel with a positive-integer ItemsOnScreen field for a scrolling
 * list menu configuration.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.ui.editors.PositiveIntegerValueChanger;
import com.mc.phonescout.common.ui.editors.ValueChanger;
import com.mc.studio.MainFrame;

class ScrollingListMenuConfigurationEditor extends ListMenuConfigurationEditor {

	private static final long serialVersionUID = 1L;

	public ScrollingListMenuConfigurationEditor(final ScrollingListMenuConfiguration configuration, MainFrame f_parentFrame, DeviceIF f_device, int mode) {

		super(configuration, f_parentFrame, f_device, mode);

		// The anonymous changer reads and writes the count directly on the configuration passed
		// in, so each edit changes that same object.
		ValueChanger ItemsOnScreenValueChanger = new PositiveIntegerValueChanger(true) {
			@Override
			public void setValue(Integer newValue) {
				configuration.setItemsOnScreen(newValue);
			}
			@Override
			public String getFieldName() {
				return "ItemsOnScreen";
			}
			@Override
			public Integer getValue() {
				return configuration.getItemsOnScreen();
			}
		};
		addField(Messages.MSG_COMPONENT_ITEMS_ON_SCREEN, ItemsOnScreenValueChanger);

		refreshPanel();
	}

}
