/*
 * Lets a FreeNavContext-bound object register itself as the added-object listener on data
 * collections. Tracking a null collection throws, untracking one is ignored, and added objects
 * cause no action.
 */
package com.mc.phonescout.common.managers;

import com.mc.obmodel.DataCollection;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.callback.IDataAdded;
import com.mc.phonescout.freenav.FreeNavContext;

/**
 * Phonescout specific implementation of <code>IDataAdded</code>.
 * 
 */
public class DataListener implements IDataAdded
{
	
	// DATA MEMBERS
	private final FreeNavContext m_context;
	
	public DataListener(FreeNavContext context)
	{
		if(context==null)
			throw new IllegalArgumentException("No context specified");
		m_context=context;
	}
	
	
	public void trackCollection(DataCollection dataCollection)
	{
		if(dataCollection==null)
			throw new IllegalArgumentException("No data collection specified");
		
		dataCollection.addListener(this);
	}
	
	/**
	 * Unlike trackCollection, a null collection is ignored here, so untracking can be called
	 * without checking first.
	 */
	public void unTrackCollection(DataCollection dataCollection)
	{
		if(dataCollection!=null)
		dataCollection.removeListener(this);
	}
	

	@Override
	public void eventObjectAdded(DataObject dataObject)
	{
		// intentionally left blank
	}




}
