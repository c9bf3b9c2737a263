// Stand-in for the Studio host's default tree node wrapper: only the members this project calls.
package com.mc.classic.ui.model.objectwrapper;

import com.mc.obmodel.DataCollection;
import com.mc.obmodel.DataObject;

import java.util.Vector;

/**
 * An ObjectWrapper that takes no part in copy and paste; subclasses give only getIcon16.
 */
public abstract class ObjectWrapperBase
    extends ObjectWrapper {

    public ObjectWrapperBase(ObjectWrapperManager objectWrapperManager, boolean allowsRename) {
        super(objectWrapperManager, allowsRename);
    }

    public ObjectWrapperBase(ObjectWrapperManager objectWrapperManager, DataObject dataObject, boolean allowsRename) {
        super(objectWrapperManager, dataObject, allowsRename);
    }

    public ObjectWrapper cloneWrapperForCopy() {
        return null;
    }

    public void cloneObjectsRecurse(Vector cloneObjects) {
    }

    public DataCollection getParentCollection() {
        return null;
    }

    public boolean checkPasteCompatibility(ObjectWrapper checkObject) {
        return false;
    }

    public boolean checkSelectionCompatibility(ObjectWrapper checkObject) {
        return false;
    }

    protected boolean subclassTestPasted(DataObject oldObject, DataObject newObject) {
        return false;
    }

    public ObjectWrapper cloneWrapperForPaste(Vector pasteObjects, ObjectWrapper pasteTarget) {
        return null;
    }

    public int pasteIntoTarget(ObjectWrapper pasteTarget, boolean asDependency) {
        return 0;
    }

    public void pastePostProcess(ObjectWrapper pasteTarget) {
    }
}
