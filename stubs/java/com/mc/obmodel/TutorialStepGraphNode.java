// Replacement for the data model's link between a tutorial step and a node.
package com.mc.obmodel;

public class TutorialStepGraphNode extends DataObject
{
	// DATA MEMBERS
	private TutorialStep m_tutorialStep;
	private GraphNode m_graphNode;

	// CTOR's
	TutorialStepGraphNode()
	{
	}

	// IMPLEMENTATION
	public TutorialStep getTutorialStep()
	{
		return m_tutorialStep;
	}

	public int getTutorialStepID()
	{
		return m_tutorialStep!=null ? m_tutorialStep.getID() : 0;
	}

	public void setTutorialStep(TutorialStep tutorialStep)
	{
		changing();
		m_tutorialStep=tutorialStep;
	}

	public GraphNode getGraphNode()
	{
		return m_graphNode;
	}

	public int getGraphNodeID()
	{
		return m_graphNode!=null ? m_graphNode.getID() : 0;
	}

	public void setGraphNode(GraphNode graphNode)
	{
		changing();
		m_graphNode=graphNode;
	}
}
