// Replacement for the Studio's device image helpers: only the members this project calls.
package com.mc.common.device_bridge;

import java.awt.Dimension;

import com.mc.obmodel.Device;
import com.mc.obmodel.DeviceType;

/** Screen sizes of a device, from its device type. */
public class DeviceImageUtils
{
	private static final Dimension DEFAULT_LCD_SIZE = new Dimension(240, 320);

	/** The open screen's size in pixels; never null or empty. */
	public static Dimension getLcdImageSize(Device device)
	{
		DeviceType type = device != null ? device.getDeviceType() : null;
		return type == null ? new Dimension(DEFAULT_LCD_SIZE) : size(type.getScreenWidth(), type.getScreenHeight());
	}

	/** The closed (outer) screen's size in pixels; the open size when the device has none. */
	public static Dimension getLcdImageSizeClosed(Device device)
	{
		DeviceType type = device != null ? device.getDeviceType() : null;
		if (type != null && type.getScreenWidthClosed() > 0 && type.getScreenHeightClosed() > 0) {
			return new Dimension(type.getScreenWidthClosed(), type.getScreenHeightClosed());
		}
		return getLcdImageSize(device);
	}

	private static Dimension size(int w, int h)
	{
		return w > 0 && h > 0 ? new Dimension(w, h) : new Dimension(DEFAULT_LCD_SIZE);
	}
}
