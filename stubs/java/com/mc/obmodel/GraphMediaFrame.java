// Replacement for the data model's frame: one stored screen image (by file path) of an animation or media.
package com.mc.obmodel;

public class GraphMediaFrame extends DataObject
{
	// DATA MEMBERS
	private String m_filePath;
	private String m_checksum;
	private int m_frameOrder;
	private int m_sleepTime;
	private GraphMediaAnimation m_graphMediaAnimation;
	GraphMedia m_graphMedia;

	// CTOR's
	GraphMediaFrame()
	{
	}

	// IMPLEMENTATION
	public String getFilePath()
	{
		return m_filePath;
	}

	public void setFilePath(String filePath)
	{
		changing();
		m_filePath=filePath;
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

	public int getFrameOrder()
	{
		return m_frameOrder;
	}

	public void setFrameOrder(int frameOrder)
	{
		changing();
		m_frameOrder=frameOrder;
	}

	public int getSleepTime()
	{
		return m_sleepTime;
	}

	public void setSleepTime(int sleepTime)
	{
		changing();
		m_sleepTime=sleepTime;
	}

	public GraphMediaAnimation getGraphMediaAnimation()
	{
		return m_graphMediaAnimation;
	}

	public void setGraphMediaAnimation(GraphMediaAnimation animation)
	{
		changing();
		m_graphMediaAnimation=animation;
	}

	public int getGraphMediaAnimationID()
	{
		return m_graphMediaAnimation!=null ? m_graphMediaAnimation.getID() : 0;
	}

	/** The media the frame is set on, else the media of its animation. */
	public GraphMedia getGraphMedia()
	{
		return m_graphMedia==null && m_graphMediaAnimation!=null ? m_graphMediaAnimation.m_graphMedia : m_graphMedia;
	}

	public void setGraphMedia(GraphMedia graphMedia)
	{
		changing();
		m_graphMedia=graphMedia;
	}

	/** Copies the data fields (path, checksum, order, sleep time) of the source frame. */
	public void fromGraphMediaFrame(GraphMediaFrame source,boolean copyRelations)
	{
		changing();
		m_filePath=source.m_filePath;
		m_checksum=source.m_checksum;
		m_frameOrder=source.m_frameOrder;
		m_sleepTime=source.m_sleepTime;
		if(copyRelations) {
			m_graphMediaAnimation=source.m_graphMediaAnimation;
			m_graphMedia=source.m_graphMedia;
		}
	}
}
