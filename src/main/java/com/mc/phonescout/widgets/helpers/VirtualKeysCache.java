package com.mc.phonescout.widgets.helpers;

import com.mc.common.ensemble.DeviceIF;
import com.mc.obmodel.KeyDeviceMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Simple cache that stores all the virtual keys defined for a specific device.
 *
 */
public class VirtualKeysCache
{
	/**
	 * The cache that holds on to a virtual keys associated to a device
	 */
	private static final Map<DeviceIF, Vector<String>> m_vkeysCache =
			Collections.synchronizedMap(new HashMap<DeviceIF, Vector<String>>());

	/**
	 * Returns a virtual keys associated to a device
	 * @param deviceIF the device to lookup the virtual keys for
	 * @return Vector<String> a sorted list of virtual keys, including an empty entry
	 */
	public static Vector<String> getVirtualKeys(DeviceIF deviceIF)
	{
		// One list is built per device and reused; later changes to the device's key maps are not
		// picked up.
		Vector<String> virtualKeys = m_vkeysCache.get(deviceIF);
		if (virtualKeys == null) {
			virtualKeys = new Vector<String>();
			// The empty entry is added before the device's keys and is kept through the sort.
			virtualKeys.add("");
			for (KeyDeviceMap keyDeviceMap : deviceIF.getDevice().getKeyDeviceMaps()) {
				virtualKeys.add(keyDeviceMap.getKeyVirtualID());
			}
			Collections.sort(virtualKeys);
			m_vkeysCache.put(deviceIF, virtualKeys);
		}
		// The cached vector itself is returned, so any change a caller makes alters the cache for
		// every later caller.
		return virtualKeys;
	}
}
