/*
 * Shows one device as a node in the graph tree and keeps its children sorted by kind. Each child
 * given to addChildToTree goes into a free-nav list or a tutorial list and is then handed to the
 * superclass. getChildrenVec builds a fresh vector with every free-nav node first and every
 * tutorial node after. The label is the device name, or fallback text when no device is held, and
 * the tooltip comes from the device's jumper position. Every copy, paste and selection hook
 * refuses, so the node can't be copied or pasted.
 */
package com.mc.phonescout.model;

import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapperManager;
import com.mc.obmodel.DataCollection;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Device;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.trees.TreeObject;

import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class DeviceWrapper
    extends ObjectWrapper {
    
    /**
     * Free-nav group nodes added as children; they come first in getChildrenVec.
     */
    private Vector<FreeNavWrapper> m_freeNavChildren = new Vector<FreeNavWrapper>();

    /**
     * Tutorial group nodes added as children; they are listed after the free-nav ones in
     * getChildrenVec.
     */
    private Vector<TutorialWrapper> m_tutorialChildren = new Vector<TutorialWrapper>();
	
    private final Device           m_device;

    private final MainFrame        m_mainFrame;

    private final ObjectWrapperManager m_manager;

    private ObjectWrapper          m_parent;
    
    public DeviceWrapper(ObjectWrapperManager objectWrapperManager, Device device, ObjectWrapper parent, MainFrame mainFrame) {
        // The device becomes the superclass data object, and false goes in the slot that
        // GraphWrapper fills with its allowsRename flag.
        super(objectWrapperManager, device, false);
        m_device = device;
        m_parent = parent;
        m_manager = objectWrapperManager;
        m_mainFrame = mainFrame;
    }
    
    //
    // TreeParent Interface
    //
    @Override
    public void addChildToTree(TreeObject child) {
        // A child of any other type goes into neither list, so the superclass receives it but
        // getChildrenVec leaves it out.
        if (child instanceof FreeNavWrapper) {
            m_freeNavChildren.add((FreeNavWrapper)child);
        }
        else if (child instanceof TutorialWrapper) {
            m_tutorialChildren.add((TutorialWrapper)child);
        }            

        super.addChildToTree(child);
    }
    
    /**
     * Does nothing, so a device node is never taken out of the tree through this call.
     */
    @Override
    public void removeFromTree() {
    }

    //
    // TreeObject Interface
    //
    public Icon getIcon16(boolean selected, boolean expanded) {
        return new ImageIcon(UIDefines.IMG_DEVICE);
    }
    @Override
    public String getTooltip() {
    	if (m_device != null) {
    		// Example: a device at jumper position 3 gives the tooltip "[MCD 3]".
    		return "[MCD " + m_device.getJumperPosition() + "]";
    	}
        return super.getTooltip();
    }
    
    @Override
    public String toString() {
        return (m_device != null ? m_device.getName() : TutorialUIDefines.TEXT_UNKNOWN);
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
        // Builds a new vector on each call, sized to hold both lists exactly, so changing the
        // result leaves the two child lists as they are.
        Vector result = new Vector(m_freeNavChildren.size() + m_tutorialChildren.size());
        result.addAll(m_freeNavChildren);
        result.addAll(m_tutorialChildren);
        return result;
    }
    
}
