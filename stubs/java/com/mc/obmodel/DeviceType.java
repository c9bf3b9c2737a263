// Replacement for the data model's device type: screen and touch geometry (open and closed), key masks and fast keys.
package com.mc.obmodel;

public class DeviceType extends DataObject
{
	// DATA MEMBERS
	String m_name;
	private int m_screenX;
	private int m_screenY;
	private int m_screenWidth;
	private int m_screenHeight;
	private int m_screenXClosed;
	private int m_screenYClosed;
	private int m_screenWidthClosed;
	private int m_screenHeightClosed;
	private int m_touchX1;
	private int m_touchY1;
	private int m_touchX2;
	private int m_touchY2;
	private int m_touchX1Closed;
	private int m_touchY1Closed;
	private int m_touchX2Closed;
	private int m_touchY2Closed;
	private String m_fast1KeyVirtualID;
	private String m_fast2KeyVirtualID;

	// CTOR's
	DeviceType()
	{
	}

	// IMPLEMENTATION
	public int getScreenX()
	{
		return m_screenX;
	}

	public int getScreenY()
	{
		return m_screenY;
	}

	public int getScreenWidth()
	{
		return m_screenWidth;
	}

	public int getScreenHeight()
	{
		return m_screenHeight;
	}

	public int getScreenXClosed()
	{
		return m_screenXClosed;
	}

	public int getScreenYClosed()
	{
		return m_screenYClosed;
	}

	public int getScreenWidthClosed()
	{
		return m_screenWidthClosed;
	}

	public int getScreenHeightClosed()
	{
		return m_screenHeightClosed;
	}

	public int getTouchX1()
	{
		return m_touchX1;
	}

	public int getTouchY1()
	{
		return m_touchY1;
	}

	public int getTouchX2()
	{
		return m_touchX2;
	}

	public int getTouchY2()
	{
		return m_touchY2;
	}

	public int getTouchX1Closed()
	{
		return m_touchX1Closed;
	}

	public int getTouchY1Closed()
	{
		return m_touchY1Closed;
	}

	public int getTouchX2Closed()
	{
		return m_touchX2Closed;
	}

	public int getTouchY2Closed()
	{
		return m_touchY2Closed;
	}

	public String getFast1KeyVirtualID()
	{
		return m_fast1KeyVirtualID;
	}

	public String getFast2KeyVirtualID()
	{
		return m_fast2KeyVirtualID;
	}

	public KeyDeviceTypeMap[] getKeyDeviceTypeMaps()
	{
		return m_dataAccess.select(KeyDeviceTypeMap.class,k -> k.m_deviceType==this);
	}

	public KeyDevicePattern[] getKeyDevicePatterns()
	{
		return m_dataAccess.select(KeyDevicePattern.class,k -> k.m_deviceType==this);
	}
}
