// Replacement for the data model's session: an in-memory object store with transactions, filled from the seed file.
package com.mc.obmodel;

import com.mc.net.NetSession;
import com.mc.obmodel.callback.IDataAdded;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Keeps every model object by id. Ids come from one counter and are given at creation. Changes made
 * on a thread between {@link #beginTransaction(String)} and {@link #commit()} are logged (the state
 * of each object before its first change, and the objects created), so {@link #rollback()} can undo
 * them. Changes made outside a transaction apply at once and are not recorded.
 * <p>
 * {@code new DataAccess()} reads the seed data from the classpath resource
 * {@code /seed/phonescout-seed.xml} (stubs/resources).
 */
public class DataAccess
{
	// IMPLEMENTATION DETAILS
	private static final String s_seedResource="/seed/phonescout-seed.xml";

	// DATA MEMBERS
	private final Map<Integer,DataObject> m_objects=new HashMap<>();
	private final Map<Class<?>,TreeMap<Integer,DataObject>> m_objectsByClass=new HashMap<>();
	private final Map<Thread,Transaction> m_transactions=new HashMap<>();
	private final List<Consumer<DataTransaction>> m_commitListeners=new CopyOnWriteArrayList<>();
	final Map<String,WidgetType> m_widgetTypes=new LinkedHashMap<>();
	private int m_nextID=1;
	private final PhonescoutData m_root;
	Customer m_customer;
	private NetSession m_dataNetwork;

	// CTOR's
	/** Creates the store and fills it from the seed resource. */
	public DataAccess()
	{
		m_root=register(new PhonescoutData(),null);
		new SeedLoader(this,m_root).load(s_seedResource);
	}

	// IMPLEMENTATION
	public Customer getCustomer()
	{
		return m_customer;
	}

	public boolean isAlive()
	{
		return true;
	}

	/** True while a transaction is open on any thread. */
	public synchronized boolean hasReadyXacts()
	{
		return !m_transactions.isEmpty();
	}

	/**
	 * Like the client's cache, a node is not found while a collection that owns it (its graph,
	 * the graph's customer graph) is not loaded; the server still knows it (FieldAccess).
	 */
	public DataObject findObject(Class<? extends DataObject> cls,int id)
	{
		DataObject object;
		synchronized(this) {
			object=m_objects.get(id);
		}
		if(object instanceof GraphNode)
			for(DataCollection c=object.m_parent;c!=null;c=c.m_parent)
				if(!c.getIsLoaded())
					return null;
		return cls.isInstance(object) ? object : null;
	}

	public DataCollection findCreateCollection(Class<? extends DataCollection> cls,int id)
	{
		return (DataCollection)findObject(cls,id);
	}

	/** Every live object of that class, in id order, as an array of that class. */
	public DataObject[] getTrackingObjects(Class<? extends DataObject> cls)
	{
		return select(cls,null);
	}

	public void loadCollection(Class<? extends DataCollection> cls,long id)
	{
		DataObject collection=findObject(cls,(int)id);
		if(collection==null && cls==PhonescoutData.class)
			collection=m_root;
		if(collection instanceof DataCollection)
			((DataCollection)collection).loadCollection();
	}

	public synchronized void beginTransaction(String name)
	{
		Transaction transaction=m_transactions.get(Thread.currentThread());
		if(transaction!=null)
			transaction.m_depth++;
		else
			m_transactions.put(Thread.currentThread(),new Transaction());
	}

	/**
	 * Keeps the changes of this thread's transaction, tells the listeners of the collections that
	 * got new objects and the commit listeners. Returns the record of the transaction (null for a
	 * nested commit or when none is open).
	 */
	public DataTransaction commit()
	{
		DataTransaction result;
		synchronized(this) {
			Transaction transaction=m_transactions.get(Thread.currentThread());
			if(transaction==null || --transaction.m_depth>0)
				return null;
			m_transactions.remove(Thread.currentThread());
			result=new DataTransaction();
			for(Map.Entry<DataObject,Object[]> e:transaction.m_before.entrySet())
				result.add(e.getKey(),e.getValue(),e.getKey().getState());
		}
		for(DataObject added:result.getAddedObjects())
			for(DataCollection c=added.m_parent;c!=null;c=c.m_parent)
				for(IDataAdded listener:c.m_listeners)
					listener.eventObjectAdded(added);
		if(!result.isEmpty())
			for(Consumer<DataTransaction> listener:m_commitListeners)
				listener.accept(result);
		return result;
	}

	/** Undoes every change of this thread's open transaction and ends it. */
	public synchronized void rollback()
	{
		Transaction transaction=m_transactions.remove(Thread.currentThread());
		if(transaction==null)
			return;
		List<Map.Entry<DataObject,Object[]>> entries=new ArrayList<>(transaction.m_before.entrySet());
		for(int i=entries.size()-1;i>=0;i--) {
			DataObject object=entries.get(i).getKey();
			Object[] before=entries.get(i).getValue();
			if(before==null) {
				object.m_deleted=true;
				m_objects.remove(object.m_id);
				m_objectsByClass.get(object.getClass()).remove(object.m_id);
			} else
				object.setState(before);
		}
	}

	/** The network session the server requests are sent through. */
	public synchronized NetSession getDataNetwork()
	{
		if(m_dataNetwork==null)
			m_dataNetwork=new NetSession(this);
		return m_dataNetwork;
	}

	/** Called with each non-empty committed transaction (after the added-object events). */
	public void addCommitListener(Consumer<DataTransaction> listener)
	{
		m_commitListeners.add(listener);
	}

	// IMPLEMENTATION DETAILS
	/** Gives the object the next id (or {@code id} when above 0), an owner, and records its creation. */
	synchronized <T extends DataObject> T register(T object,DataCollection parent,int id)
	{
		object.m_dataAccess=this;
		object.m_parent=parent;
		object.m_id=id>0 ? id : m_nextID;
		m_nextID=Math.max(m_nextID,object.m_id+1);
		m_objects.put(object.m_id,object);
		m_objectsByClass.computeIfAbsent(object.getClass(),c -> new TreeMap<>()).put(object.m_id,object);
		Transaction transaction=m_transactions.get(Thread.currentThread());
		if(transaction!=null)
			transaction.m_before.put(object,null);
		return object;
	}

	<T extends DataObject> T register(T object,DataCollection parent)
	{
		return register(object,parent,0);
	}

	synchronized void touch(DataObject object)
	{
		Transaction transaction=m_transactions.get(Thread.currentThread());
		if(transaction!=null && object.m_id!=0 && !transaction.m_before.containsKey(object))
			transaction.m_before.put(object,object.getState());
	}

	/** Live objects of exactly this class that pass the filter (all when null), in id order. */
	@SuppressWarnings("unchecked")
	<T extends DataObject> T[] select(Class<T> cls,Predicate<? super T> filter)
	{
		List<T> result=new ArrayList<>();
		synchronized(this) {
			TreeMap<Integer,DataObject> objects=m_objectsByClass.get(cls);
			if(objects!=null)
				for(DataObject object:objects.values())
					if(!object.m_deleted && (filter==null || filter.test((T)object)))
						result.add((T)object);
		}
		return result.toArray((T[])Array.newInstance(cls,result.size()));
	}

	<T extends DataObject> T first(Class<T> cls,Predicate<? super T> filter)
	{
		T[] found=select(cls,filter);
		return found.length>0 ? found[0] : null;
	}

	/** Live objects owned by the collection, in id order. */
	synchronized List<DataObject> childrenOf(DataCollection collection)
	{
		List<DataObject> result=new ArrayList<>();
		for(TreeMap<Integer,DataObject> objects:m_objectsByClass.values())
			for(DataObject object:objects.values())
				if(object.m_parent==collection && !object.m_deleted)
					result.add(object);
		result.sort((a,b) -> Integer.compare(a.m_id,b.m_id));
		return result;
	}

	/** Marks the object and everything that goes with it deleted. */
	void delete(DataObject object)
	{
		List<DataObject> pending=new ArrayList<>();
		pending.add(object);
		for(int i=0;i<pending.size();i++) {
			DataObject current=pending.get(i);
			if(current.m_deleted)
				continue;
			current.changing();
			current.m_deleted=true;
			current.collectDependents(pending);
		}
	}

	private static final class Transaction
	{
		private int m_depth=1;
		/** Each touched object with its state before the first change; null for objects created. */
		private final Map<DataObject,Object[]> m_before=new LinkedHashMap<>();
	}
}
