/*
 * Caches, per device, the sorted list of distinct virtual key ids from the device's key maps plus
 * one empty entry, building it on the first request.
 */
package com.mc.phonescout.common;

import com.mc.common.ensemble.DeviceIF;
import com.mc.obmodel.KeyDeviceMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class VirtualKeysCache {
	
	private static final Map<DeviceIF, Vector<String>> m_vkeysCache = Collections.synchronizedMap(new HashMap<DeviceIF, Vector<String>>());

	public static Vector<String> getVirtualKeys(DeviceIF deviceIF) {
		Vector<String> virtualKeys = m_vkeysCache.get(deviceIF);
		synchronized (m_vkeysCache) {
			// The map is checked again under the lock so two threads racing on a new device build
			// the list once; the cached Vector itself is returned, so all callers share it.
			if (virtualKeys == null) {
				virtualKeys = m_vkeysCache.get(deviceIF);
				if (virtualKeys == null) {
					virtualKeys = new Vector<String>();
					virtualKeys.add("");
					for (KeyDeviceMap keyDeviceMap : deviceIF.getDevice().getKeyDeviceMaps()) {
						String vKey = keyDeviceMap.getKeyVirtualID();
						if (!virtualKeys.contains(vKey)) {
							virtualKeys.add(vKey);
						}
					}
					Collections.sort( virtualKeys );
					m_vkeysCache.put(deviceIF, virtualKeys);
				}
			}
		}
		return virtualKeys;
	}
}
