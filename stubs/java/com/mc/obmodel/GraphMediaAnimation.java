// Replacement for the data model's animation of a media: a sequence of frames, chained in play order.
package com.mc.obmodel;

public class GraphMediaAnimation extends DataObject
{
	// DATA MEMBERS
	GraphMedia m_graphMedia;
	private int m_loopCount;
	private GraphMediaAnimation m_nextGraphMediaAnimation;

	// CTOR's
	GraphMediaAnimation()
	{
	}

	// IMPLEMENTATION
	public void setGraphMedia(GraphMedia graphMedia)
	{
		changing();
		m_graphMedia=graphMedia;
	}

	public int getLoopCount()
	{
		return m_loopCount;
	}

	public void setLoopCount(int loopCount)
	{
		changing();
		m_loopCount=loopCount;
	}

	public GraphMediaAnimation getNextGraphMediaAnimation()
	{
		return m_nextGraphMediaAnimation;
	}

	public void setNextGraphMediaAnimation(GraphMediaAnimation next)
	{
		changing();
		m_nextGraphMediaAnimation=next;
	}

	public GraphMediaFrame[] getGraphMediaFrames()
	{
		return m_dataAccess.select(GraphMediaFrame.class,f -> f.getGraphMediaAnimation()==this);
	}

	@Override
	void collectDependents(java.util.List<DataObject> out)
	{
		out.addAll(java.util.Arrays.asList(getGraphMediaFrames()));
	}
}
