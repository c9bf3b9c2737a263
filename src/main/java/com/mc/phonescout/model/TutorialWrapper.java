/*
 * Groups tutorial graph nodes under the fixed label "Tutorials", with a tooltip taken from a
 * shared message constant. Each GraphWrapper passed to addChildToTree is kept in a local list,
 * which getChildrenVec returns directly, and every child of any type is still forwarded to the
 * superclass. The node holds no data object, removeFromTree does nothing, and every copy, paste
 * and selection hook refuses.
 */
package com.mc.phonescout.model;

import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapperManager;
import com.mc.common.resource.Messages;
import com.mc.obmodel.DataCollection;
import com.mc.obmodel.DataObject;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.trees.TreeObject;

import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class TutorialWrapper
    extends ObjectWrapper {
	
    /**
     * Tutorial graph nodes in the order they were added. getChildrenVec returns this list itself,
     * so GraphWrapper.removeFromTree can take an entry out through the parent.
     */
    private Vector<GraphWrapper> m_children = new Vector<GraphWrapper>();

    public TutorialWrapper(ObjectWrapperManager objectWrapperManager, ObjectWrapper parent) {
        // No data object is passed, and false goes in the slot that GraphWrapper fills with its
        // allowsRename flag.
        super(objectWrapperManager, false);
    }
    
    //
    // TreeParent Interface
    //
    public Icon getIcon16(boolean selected, boolean expanded) {
    	return new ImageIcon(UIDefines.IMG_BLUE_BOOK16);
    }
    @Override
    public String toString() {
    	return "Tutorials";
    }
    @Override
    public String getTooltip() {
    	return Messages.MSG_COMPONENT_TUTORIAL_GRAPHS;
    }
    @Override
    public void addChildToTree(TreeObject child) {
        // Only graph nodes are recorded here; a child of another type reaches the superclass but
        // not getChildrenVec.
        if (child instanceof GraphWrapper) {
            m_children.add((GraphWrapper)child);
        }         
        super.addChildToTree(child);
    }    
    /**
     * Does nothing, so this group node is never taken out of the tree through this call.
     */
    @Override
    public void removeFromTree() {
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
        // Returns the live list rather than a copy, so a change made through the result changes
        // this node's children.
        return m_children;
    }
}
