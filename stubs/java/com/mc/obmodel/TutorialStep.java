// Replacement for the data model's tutorial step: an ordered, labelled text over some nodes of a tutorial graph.
package com.mc.obmodel;

public class TutorialStep extends DataObject
{
	// DATA MEMBERS
	private int m_stepOrder;
	private String m_label;
	private String m_text;

	// CTOR's
	TutorialStep()
	{
	}

	// IMPLEMENTATION
	public int getStepOrder()
	{
		return m_stepOrder;
	}

	public void setStepOrder(int stepOrder)
	{
		changing();
		m_stepOrder=stepOrder;
	}

	public String getLabel()
	{
		return m_label;
	}

	public void setLabel(String label)
	{
		changing();
		m_label=label;
	}

	public String getText()
	{
		return m_text;
	}

	public void setText(String text)
	{
		changing();
		m_text=text;
	}

	public TutorialStepGraphNode[] getTutorialStepGraphNodes()
	{
		return m_dataAccess.select(TutorialStepGraphNode.class,t -> t.getTutorialStep()==this);
	}

	/** Its node entries go with it. */
	@Override
	void collectDependents(java.util.List<DataObject> out)
	{
		out.addAll(java.util.Arrays.asList(getTutorialStepGraphNodes()));
	}
}
