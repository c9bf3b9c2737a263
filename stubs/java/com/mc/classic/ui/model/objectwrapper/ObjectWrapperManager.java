// Stand-in for the Studio host's tree wrapper registry: only the members this project calls.
package com.mc.classic.ui.model.objectwrapper;

import com.mc.obmodel.DataAccess;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.callback.IDataAdded;
import com.mc.studio.MainFrame;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the root wrapper of one tree and finds the wrapper of a data object. As a data listener
 * it redraws the node of an object whose collection reports an addition.
 */
public class ObjectWrapperManager
    implements IDataAdded {

    private final DataAccess                     m_dataAccess;
    private final MainFrame                      m_mainFrame;
    private final Map<DataObject, ObjectWrapper> m_wrappers = new HashMap<DataObject, ObjectWrapper>();
    private ObjectWrapper                        m_rootWrapper;

    public ObjectWrapperManager(DataAccess dataAccess, MainFrame mainFrame) {
        m_dataAccess = dataAccess;
        m_mainFrame = mainFrame;
    }

    public void setRootWrapper(ObjectWrapper rootWrapper) {
        m_rootWrapper = rootWrapper;
    }

    public ObjectWrapper getRootWrapper() {
        return m_rootWrapper;
    }

    /** The wrapper shown for the data object, or null. */
    public ObjectWrapper findWrapper(DataObject dataObject) {
        if (dataObject == null) {
            return null;
        }
        synchronized (m_wrappers) {
            return m_wrappers.get(dataObject);
        }
    }

    public MainFrame getMainFrame() {
        return m_mainFrame;
    }

    DataAccess getDataAccess() {
        return m_dataAccess;
    }

    public void eventObjectAdded(DataObject dataObject) {
        ObjectWrapper wrapper = findWrapper(dataObject);
        if (wrapper != null) {
            wrapper.updateTreeNode();
        }
    }

    void registerWrapper(ObjectWrapper wrapper) {
        if (wrapper.getDataObject() != null) {
            synchronized (m_wrappers) {
                m_wrappers.put(wrapper.getDataObject(), wrapper);
            }
        }
    }

    void unregisterWrapper(ObjectWrapper wrapper) {
        if (wrapper.getDataObject() != null) {
            synchronized (m_wrappers) {
                m_wrappers.remove(wrapper.getDataObject(), wrapper);
            }
        }
    }
}
