// Replacement for the data model's screen region ignored when comparing screens, under a condition region.
package com.mc.obmodel;

public class GraphScreenIgnore extends DataObject
{
	// DATA MEMBERS
	GraphConfig m_graphConfig;
	private int m_ignoreX;
	private int m_ignoreY;
	private int m_ignoreWidth;
	private int m_ignoreHeight;
	private int m_conditionX;
	private int m_conditionY;
	private int m_conditionWidth;
	private int m_conditionHeight;
	private String m_conditionChecksum;
	private boolean m_isEnabled;
	private ImageHeader m_imageHeader;

	// CTOR's
	GraphScreenIgnore()
	{
	}

	// IMPLEMENTATION
	public void setGraphConfig(GraphConfig graphConfig)
	{
		changing();
		m_graphConfig=graphConfig;
	}

	public int getIgnoreX()
	{
		return m_ignoreX;
	}

	public void setIgnoreX(int ignoreX)
	{
		changing();
		m_ignoreX=ignoreX;
	}

	public int getIgnoreY()
	{
		return m_ignoreY;
	}

	public void setIgnoreY(int ignoreY)
	{
		changing();
		m_ignoreY=ignoreY;
	}

	public int getIgnoreWidth()
	{
		return m_ignoreWidth;
	}

	public void setIgnoreWidth(int ignoreWidth)
	{
		changing();
		m_ignoreWidth=ignoreWidth;
	}

	public int getIgnoreHeight()
	{
		return m_ignoreHeight;
	}

	public void setIgnoreHeight(int ignoreHeight)
	{
		changing();
		m_ignoreHeight=ignoreHeight;
	}

	public int getConditionX()
	{
		return m_conditionX;
	}

	public void setConditionX(int conditionX)
	{
		changing();
		m_conditionX=conditionX;
	}

	public int getConditionY()
	{
		return m_conditionY;
	}

	public void setConditionY(int conditionY)
	{
		changing();
		m_conditionY=conditionY;
	}

	public int getConditionWidth()
	{
		return m_conditionWidth;
	}

	public void setConditionWidth(int conditionWidth)
	{
		changing();
		m_conditionWidth=conditionWidth;
	}

	public int getConditionHeight()
	{
		return m_conditionHeight;
	}

	public void setConditionHeight(int conditionHeight)
	{
		changing();
		m_conditionHeight=conditionHeight;
	}

	public String getConditionChecksum()
	{
		return m_conditionChecksum;
	}

	public void setConditionChecksum(String conditionChecksum)
	{
		changing();
		m_conditionChecksum=conditionChecksum;
	}

	public boolean getIsEnabled()
	{
		return m_isEnabled;
	}

	public void setIsEnabled(boolean isEnabled)
	{
		changing();
		m_isEnabled=isEnabled;
	}

	public ImageHeader getImageHeader()
	{
		return m_imageHeader;
	}

	public void setImageHeader(ImageHeader imageHeader)
	{
		changing();
		m_imageHeader=imageHeader;
	}
}
