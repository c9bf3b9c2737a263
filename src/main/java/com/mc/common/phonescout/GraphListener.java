package com.mc.common.phonescout;

import com.mc.obmodel.DataCollection;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Graph;
import com.mc.obmodel.callback.IDataAdded;

/**
 * Receives the objects of a graph as GraphLoadManager loads them, and the changes made to them.
 */
public interface GraphListener extends IDataAdded
{
   void eventObjectDataChange(DataObject dataOldObject, DataObject dataNewObject);

   void eventObjectDeleted(DataObject dataObject);

   void eventCollectionLoadComplete(DataCollection collection);

   Graph getGraph();

   void loadFinished(String text);

   /**
    * @return false when the user cancelled the load
    */
   boolean loadProgress(String text, int percent);
}
