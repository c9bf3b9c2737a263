/*
 * Top node of the graph tree, labelled "Graphs", whose children are device nodes. addChildToTree
 * records each DeviceWrapper in a local list and hands every child to the superclass, and
 * getChildrenVec returns that list itself. Every copy, paste and selection hook refuses, so the
 * root can't be copied, pasted or used as a paste target.
 */
package com.mc.phonescout.model;

import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapperManager;
import com.mc.obmodel.DataCollection;
import com.mc.obmodel.DataObject;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.trees.TreeObject;

import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class RootWrapper
    extends ObjectWrapper {
	
    /**
     * Device nodes in the order they were added; getChildrenVec returns this list live, not a
     * copy.
     */
    private Vector<DeviceWrapper> m_children = new Vector<DeviceWrapper>();
	
    public RootWrapper(ObjectWrapperManager objectWrapperManager, boolean allowsRename) {
        // Here, unlike the group wrappers, the caller supplies the rename flag; no data object is
        // passed.
        super(objectWrapperManager, allowsRename);
    }
    
    //
    // TreeParent Interface
    //
    
    @Override
    public void addChildToTree(TreeObject child) {
        // A child that is not a device node goes only to the superclass and does not appear in
        // getChildrenVec.
        if (child instanceof DeviceWrapper) {
            m_children.add((DeviceWrapper)child);
        }         
        super.addChildToTree(child);
    }

    public Icon getIcon16(boolean selected, boolean expanded) {
        return new ImageIcon(UIDefines.SIMG_PHONESCOUT_EDITOR);
    }
    
    @Override
    public String toString() {
        return "Graphs";
    }
    
    //
    // ObjectWrapper Interface
    //
    public ObjectWrapper cloneWrapperForCopy() {
        
        //
        // Not a coppy-able object
        //
        return null;
    }
    
    public void cloneObjectsRecurse(Vector cloneObjects) {
        
        //
        // Not a coppy-able object
        //
    }
    
    public DataCollection getParentCollection() {
        
        //
        // Not a coppy-able object
        //
        return null;
    }
    
    public boolean checkPasteCompatibility(ObjectWrapper checkObject) {
        
        //
        // Not a coppy-able object
        //
        return false;
    }
    
    protected boolean subclassTestPasted(DataObject oldObject, DataObject newObject) {
        
        //
        // Not a coppy-able object
        //
        return false;
    }
    
    public boolean checkSelectionCompatibility(ObjectWrapper checkObject) {
        
        //
        // Not a coppy-able object
        //
        return false;
    }
    
    public ObjectWrapper cloneWrapperForPaste(Vector pasteObjects, ObjectWrapper pasteTarget) {
        
        //
        // Not a coppy-able object
        //
        return null;
    }    
    
    public int pasteIntoTarget(ObjectWrapper pasteTarget,boolean asDependency ) {
        
        //
        // Not a coppy-able object
        //
        return 0;
    }
    
    public void pastePostProcess(ObjectWrapper pasteTarget) {
        
        //
        // Not a coppy-able object
        //        
    }
    
    @Override
    public Vector getChildrenVec() {
        // Returns the live list, so a change made through the result changes the root's children.
        return m_children;
    }
    
}
