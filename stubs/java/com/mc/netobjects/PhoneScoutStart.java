// Stand-in for the phone's scout-mode command: start scouting a graph.
package com.mc.netobjects;

public class PhoneScoutStart extends PhoneScoutCommand
{
	private int m_nodeID;
	private boolean m_isVideoMode;

	public void setNodeID(int nodeID)
	{
		m_nodeID = nodeID;
	}

	public void setIsVideoMode(boolean isVideoMode)
	{
		m_isVideoMode = isVideoMode;
	}

	@Override
	public String toString()
	{
		return super.toString() + " nodeID=" + m_nodeID + ", isVideoMode=" + m_isVideoMode;
	}
}
