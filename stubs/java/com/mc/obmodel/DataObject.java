// Replacement for the data model's base object: an in-memory object with an id, an owner and a deleted flag.
package com.mc.obmodel;

import com.mc.obmodel.callback.IDataAdded;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of every model object. The non-transient fields of an object are its state: the DataAccess
 * copies them before the first change in a transaction, so rollback and undo can put them back.
 * Setters call {@link #changing()} before they write.
 */
public abstract class DataObject
{
	// IMPLEMENTATION DETAILS
	private static final Map<Class<?>,Field[]> s_stateFields=new ConcurrentHashMap<>();

	// DATA MEMBERS
	transient DataAccess m_dataAccess;
	transient int m_id;
	transient final List<IDataAdded> m_listeners=new CopyOnWriteArrayList<>();
	boolean m_deleted;
	DataCollection m_parent;

	// CTOR's
	DataObject()
	{
	}

	// IMPLEMENTATION
	public DataAccess getDataAccess()
	{
		return m_dataAccess;
	}

	public int getID()
	{
		return m_id;
	}

	public int getObjectID()
	{
		return m_id;
	}

	public DataCollection getParentCollection()
	{
		return m_parent;
	}

	public boolean isDeletedObject()
	{
		return m_deleted;
	}

	/** Deletes this object and what it owns; inside a transaction, rollback brings them back. */
	public void delete()
	{
		m_dataAccess.delete(this);
	}

	public void addListener(IDataAdded listener)
	{
		if(listener!=null && !m_listeners.contains(listener))
			m_listeners.add(listener);
	}

	public void removeListener(IDataAdded listener)
	{
		m_listeners.remove(listener);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName()+"#"+m_id;
	}

	// STATE AND CHANGE TRACKING
	/** Records the state before a change (once per transaction). */
	final void changing()
	{
		if(m_dataAccess!=null)
			m_dataAccess.touch(this);
	}

	/** Objects that go with this one when it is deleted. */
	void collectDependents(List<DataObject> out)
	{
	}

	final Object[] getState()
	{
		try{
			Field[] fields=stateFields(getClass());
			Object[] state=new Object[fields.length];
			for(int i=0;i<fields.length;i++)
				state[i]=fields[i].get(this);
			return state;
		} catch(IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	final void setState(Object[] state)
	{
		try{
			Field[] fields=stateFields(getClass());
			for(int i=0;i<fields.length;i++)
				fields[i].set(this,state[i]);
		} catch(IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The state fields: m_deleted first, then m_parent, then the subclasses' own fields. */
	private static Field[] stateFields(Class<?> cls)
	{
		return s_stateFields.computeIfAbsent(cls,c -> {
			List<Class<?>> chain=new ArrayList<>();
			for(Class<?> k=c;k!=DataObject.class;k=k.getSuperclass())
				chain.add(0,k);
			List<Field> fields=new ArrayList<>();
			try{
				fields.add(DataObject.class.getDeclaredField("m_deleted"));
				fields.add(DataObject.class.getDeclaredField("m_parent"));
			} catch(NoSuchFieldException e) {
				throw new IllegalStateException(e);
			}
			for(Class<?> k:chain)
				for(Field f:k.getDeclaredFields()) {
					int mod=f.getModifiers();
					if(!Modifier.isStatic(mod) && !Modifier.isTransient(mod))
						fields.add(f);
				}
			for(Field f:fields)
				f.setAccessible(true);
			return fields.toArray(new Field[0]);
		});
	}
}
