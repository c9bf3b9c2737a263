/*
 * Extends the list-menu settings panel with one more field, the transparent mask, whose changer
 * reads and writes the configuration's mask directly. refreshPanel runs again after it, so the
 * panel also covers the field added after the base constructor returned.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.ui.editors.ValueChanger;
import com.mc.phonescout.widgets.helpers.Mask;
import com.mc.phonescout.widgets.helpers.editors.MaskValueChanger;
import com.mc.studio.MainFrame;

class OverlayMenuConfigurationEditor extends ListMenuConfigurationEditor
{
	private static final long	serialVersionUID	= 1L;
	
	public OverlayMenuConfigurationEditor(final OverlayMenuConfiguration configuration, final MainFrame mainFrame, final DeviceIF deviceIF, final int categoryFlags)
	{
		super(configuration, mainFrame, deviceIF, categoryFlags);

		// Like the key changers, the mask changer receives the inherited m_deviceIF rather than
		// the deviceIF parameter.
		final ValueChanger TransparentMaskValueChanger = new MaskValueChanger(true, m_deviceIF) {

			@Override
			public void setValue(final Mask newValue) {
				configuration.setTransparentMask(newValue);
			}

			@Override
			public String getFieldName() {
				return "TransparentMask";
			}

			@Override
			public Mask getValue() {
				return configuration.getTransparentMask();
			}
		};
		addField(Messages.MSG_COMPONENT_TRANSPARENT_MASK, TransparentMaskValueChanger);
		
		refreshPanel();
	}
}
