// Replacement for the data model's key set of a graph configuration ("SEQUENCE", "ALLOW", "RESTRICT").
package com.mc.obmodel;

public class GraphKeyset extends DataCollection
{
	// DATA MEMBERS
	private String m_graphKeysetTypeID;

	// CTOR's
	GraphKeyset()
	{
	}

	// IMPLEMENTATION
	public String getGraphKeysetTypeID()
	{
		return m_graphKeysetTypeID;
	}

	public void setGraphKeysetTypeID(String graphKeysetTypeID)
	{
		changing();
		m_graphKeysetTypeID=graphKeysetTypeID;
	}

	/** The keys, sorted by key order. */
	public GraphKey[] getGraphKeys()
	{
		GraphKey[] keys=m_dataAccess.select(GraphKey.class,k -> k.m_graphKeyset==this);
		java.util.Arrays.sort(keys,(a,b) -> Integer.compare(a.m_keyOrder,b.m_keyOrder));
		return keys;
	}

	public GraphKey newGraphKey()
	{
		GraphKey key=create(new GraphKey());
		key.setGraphKeyset(this);
		return key;
	}
}
