// Replacement for the data model's key of a key set, at its position in the set.
package com.mc.obmodel;

public class GraphKey extends DataObject
{
	// DATA MEMBERS
	GraphKeyset m_graphKeyset;
	int m_keyOrder;
	private String m_keyVirtualID;

	// CTOR's
	GraphKey()
	{
	}

	// IMPLEMENTATION
	public void setGraphKeyset(GraphKeyset graphKeyset)
	{
		changing();
		m_graphKeyset=graphKeyset;
	}

	public void setKeyOrder(int keyOrder)
	{
		changing();
		m_keyOrder=keyOrder;
	}

	public String getKeyVirtualID()
	{
		return m_keyVirtualID;
	}

	public void setKeyVirtualID(String keyVirtualID)
	{
		changing();
		m_keyVirtualID=keyVirtualID;
	}
}
