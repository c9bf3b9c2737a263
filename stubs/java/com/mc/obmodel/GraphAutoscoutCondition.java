// Replacement for the data model's auto-scout condition: a screen region whose checksum triggers a key set.
package com.mc.obmodel;

public class GraphAutoscoutCondition extends DataObject
{
	// DATA MEMBERS
	private int m_x;
	private int m_y;
	private int m_width;
	private int m_height;
	private String m_checksum;
	private GraphKeyset m_graphKeyset;
	private boolean m_isEnabled;
	private boolean m_isMatch;
	private String m_graphAutoscoutConditionTypeID;
	private GraphAutoscoutConfig m_graphAutoscoutConfig;
	private ImageHeader m_imageHeader;

	// CTOR's
	GraphAutoscoutCondition()
	{
	}

	// IMPLEMENTATION
	public int getX()
	{
		return m_x;
	}

	public void setX(int x)
	{
		changing();
		m_x=x;
	}

	public int getY()
	{
		return m_y;
	}

	public void setY(int y)
	{
		changing();
		m_y=y;
	}

	public int getWidth()
	{
		return m_width;
	}

	public void setWidth(int width)
	{
		changing();
		m_width=width;
	}

	public int getHeight()
	{
		return m_height;
	}

	public void setHeight(int height)
	{
		changing();
		m_height=height;
	}

	public String getChecksum()
	{
		return m_checksum;
	}

	public void setChecksum(String checksum)
	{
		changing();
		m_checksum=checksum;
	}

	public GraphKeyset getGraphKeyset()
	{
		return m_graphKeyset;
	}

	public void setGraphKeyset(GraphKeyset graphKeyset)
	{
		changing();
		m_graphKeyset=graphKeyset;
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

	public boolean getIsMatch()
	{
		return m_isMatch;
	}

	public void setIsMatch(boolean isMatch)
	{
		changing();
		m_isMatch=isMatch;
	}

	public String getGraphAutoscoutConditionTypeID()
	{
		return m_graphAutoscoutConditionTypeID;
	}

	public void setGraphAutoscoutConditionTypeID(String graphAutoscoutConditionTypeID)
	{
		changing();
		m_graphAutoscoutConditionTypeID=graphAutoscoutConditionTypeID;
	}

	public GraphAutoscoutConfig getGraphAutoscoutConfig()
	{
		return m_graphAutoscoutConfig;
	}

	public void setGraphAutoscoutConfig(GraphAutoscoutConfig graphAutoscoutConfig)
	{
		changing();
		m_graphAutoscoutConfig=graphAutoscoutConfig;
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
