package com.mc.phonescout.freenav.ui.tree;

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

/**
 * A specialized instance of the object wrapper, designed for tree panels in the free nav subsystem that appears as the
 * root object.
 */
public class RootWrapper extends ObjectWrapper {

    /** Reference to parent */
    private final FreeNavTreePanel m_parent;

    /** List of child objects */
    private Vector<DeviceWrapper> m_children = new Vector<DeviceWrapper>();

    /**
     * Constructor for objectwrapper.
     *
     * @param objectWrapperManager Reference to the object wrapper manager
     * @param freeNavTreePanel The tree panel containing this wrapper.
     */
    public RootWrapper(ObjectWrapperManager objectWrapperManager, FreeNavTreePanel freeNavTreePanel) {
        super(objectWrapperManager, false);
        m_parent = freeNavTreePanel;
    }

    @Override
    public void addChildToTree(TreeObject newChild) {
        // Only device wrappers are kept in m_children; other children reach the superclass only.
        if (newChild instanceof DeviceWrapper) {
            m_children.add((DeviceWrapper) newChild);
        }
        super.addChildToTree(newChild);
    }

    public Icon getIcon16(boolean selectedFlag, boolean hasFocus) {
        // A new ImageIcon is built on every call, unlike the shared static icons in the other
        // wrappers.
        return new ImageIcon(UIDefines.SIMG_PHONESCOUT_EDITOR);
    }

    @Override
    public String toString() {
        return Messages.MSG_COMPONENT_FREENAV_GRAPHS;
    }

    @Override
    public Vector<DeviceWrapper> getChildrenVec() {
        return m_children;
    }

    /**
     * Copy and paste are not supported at the root: every hook declines, returns nothing or pastes
     * zero objects.
     */
    public boolean checkPasteCompatibility(ObjectWrapper destWrapper) {
        return false;
    }

    public boolean checkSelectionCompatibility(ObjectWrapper selectedNode) {
        return false;
    }

    public void cloneObjectsRecurse(Vector newObjects) {
    }

    public ObjectWrapper cloneWrapperForCopy() {
        return null;
    }

    public ObjectWrapper cloneWrapperForPaste(Vector objects, ObjectWrapper beginingNode) {
        return null;
    }

    public DataCollection getParentCollection() {
        return null;
    }

    public int pasteIntoTarget(ObjectWrapper targetTree, boolean holdSystemFlag) {
        return 0;
    }

    public void pastePostProcess(ObjectWrapper beginingNode) {
    }

    protected boolean subclassTestPasted(DataObject originalObj, DataObject clonedObj) {
        return false;
    }
}
