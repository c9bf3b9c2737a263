// Replacement for the data model's record of one committed transaction: what it added, changed and deleted.
package com.mc.obmodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Made by {@link DataAccess#commit()}. Holds each touched object's state before and after the
 * transaction, so the transaction can be undone and redone (inside another transaction, if one is
 * open on the calling thread, so that it is recorded there).
 */
public class DataTransaction
{
	// DATA MEMBERS
	private final List<DataObject> m_objects=new ArrayList<>();
	private final List<Object[]> m_before=new ArrayList<>();
	private final List<Object[]> m_after=new ArrayList<>();
	private final List<DataObject> m_added=new ArrayList<>();
	private final List<DataObject> m_modified=new ArrayList<>();
	private final List<DataObject> m_deleted=new ArrayList<>();

	// CTOR's
	DataTransaction()
	{
	}

	// IMPLEMENTATION
	/** Objects created (or brought back) by the transaction, in creation order. */
	public Collection<DataObject> getAddedObjects()
	{
		return Collections.unmodifiableList(m_added);
	}

	/** Objects whose fields changed and that exist before and after. */
	public Collection<DataObject> getModifiedObjects()
	{
		return Collections.unmodifiableList(m_modified);
	}

	/** Objects deleted by the transaction. */
	public Collection<DataObject> getDeletedObjects()
	{
		return Collections.unmodifiableList(m_deleted);
	}

	boolean isEmpty()
	{
		return m_objects.isEmpty();
	}

	/** Puts back the state from before the transaction; new objects become deleted. */
	public void undo()
	{
		for(int i=m_objects.size()-1;i>=0;i--) {
			DataObject object=m_objects.get(i);
			object.changing();
			if(m_before.get(i)==null)
				object.m_deleted=true;
			else
				object.setState(m_before.get(i));
		}
	}

	/** Applies the transaction's changes again after {@link #undo()}. */
	public void redo()
	{
		for(int i=0;i<m_objects.size();i++) {
			DataObject object=m_objects.get(i);
			object.changing();
			object.setState(m_after.get(i));
		}
	}

	// IMPLEMENTATION DETAILS
	void add(DataObject object,Object[] before,Object[] after)
	{
		boolean wasThere=before!=null && !(Boolean)before[0];
		boolean isThere=!(Boolean)after[0];
		if(wasThere==isThere && (!isThere || java.util.Arrays.equals(before,after)))
			return;
		m_objects.add(object);
		m_before.add(before);
		m_after.add(after);
		if(!wasThere)
			m_added.add(object);
		else if(!isThere)
			m_deleted.add(object);
		else
			m_modified.add(object);
	}
}
