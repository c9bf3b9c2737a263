/*
 * Chooses a virtual key from the list that VirtualKeysCache gives for the device, in a sorted
 * combo box with autocompletion on.
 */
package com.mc.phonescout.common.ui.editors;

import com.mc.common.ensemble.DeviceIF;
import com.mc.phonescout.common.VirtualKeysCache;

import javax.swing.JComboBox;

public abstract class VKeyValueChanger extends MultipleSelectValueChanger implements ValueChanger
{


	protected JComboBox	m_keyCombobox;
	protected boolean	m_required;

	public VKeyValueChanger(final boolean required, final DeviceIF deviceIF)
	{
		super(required, VirtualKeysCache.getVirtualKeys(deviceIF),true);
	}

}
