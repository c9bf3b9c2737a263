// Replacement for the data model's owning object: a DataObject that owns child objects and loads them.
package com.mc.obmodel;

import com.mc.obmodel.callback.IDataAdded;

import java.util.List;

public abstract class DataCollection extends DataObject
{
	// DATA MEMBERS
	transient volatile boolean m_isLoaded=true;

	// CTOR's
	DataCollection()
	{
	}

	// IMPLEMENTATION
	public boolean getIsLoaded()
	{
		return m_isLoaded;
	}

	/** Loads the collection: every child is reported to the attached listeners. */
	public void loadCollection()
	{
		m_isLoaded=true;
		for(DataObject child:m_dataAccess.childrenOf(this))
			for(IDataAdded listener:m_listeners)
				listener.eventObjectAdded(child);
	}

	public void forceCollectionLoad()
	{
		loadCollection();
	}

	public void forceCollectionRemoval()
	{
		m_isLoaded=false;
	}

	public DataObject findObject(Class<? extends DataObject> cls,int id)
	{
		return m_dataAccess.findObject(cls,id);
	}

	@Override
	void collectDependents(List<DataObject> out)
	{
		out.addAll(m_dataAccess.childrenOf(this));
	}

	/** Registers a new child owned by this collection. */
	final <T extends DataObject> T create(T child)
	{
		return m_dataAccess.register(child,this);
	}
}
