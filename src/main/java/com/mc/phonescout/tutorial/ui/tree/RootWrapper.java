/*
 * Root node of the tutorial tree, titled by TITLE_TUTORIALS. Alongside the base class's tree
 * children, it keeps its own list of the DeviceWrapper children added through addChildToTree.
 * Every copy, paste and clone hook returns false, null or 0, or does nothing, so the root takes
 * part in no clipboard operation.
 */
package com.mc.phonescout.tutorial.ui.tree;

import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapperManager;
import com.mc.obmodel.DataCollection;
import com.mc.obmodel.DataObject;
import com.mc.phonescout.tutorial.ui.TutorialTreePanel;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.trees.TreeObject;

import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class RootWrapper extends ObjectWrapper
{
    private final TutorialTreePanel m_parent;
    /**
     * Holds only DeviceWrappers added through addChildToTree; no method here removes entries.
     */
    private Vector<DeviceWrapper> m_children = new Vector<DeviceWrapper>();

    public RootWrapper(ObjectWrapperManager inManager, TutorialTreePanel inParentPanel)
    {
        super(inManager, false);
        m_parent = inParentPanel;
    }
    
    /**
     * Every object is passed to the base method, but only DeviceWrappers are also recorded in
     * m_children.
     */
    public void addChildToTree(TreeObject object)
    {
        if (object instanceof DeviceWrapper)
            m_children.add((DeviceWrapper)object); // store children separately
        super.addChildToTree(object);
    }

    public Icon getIcon16(boolean inSel, boolean inExp)
    {
        // A new ImageIcon is created on each call.
        return new ImageIcon(UIDefines.SIMG_PHONESCOUT_EDITOR);
    }

    public String toString()
    {
        return TutorialUIDefines.TITLE_TUTORIALS;
    }

    /**
     * Returns the field itself, so changes made by callers change this list.
     */
    public Vector<DeviceWrapper> getChildrenVec()
    {
        return m_children;
    }

    /**
     * Returning false here and in checkSelectionCompatibility rejects every paste and selection
     * check against the root.
     */
    public boolean checkPasteCompatibility(ObjectWrapper inPasteObj)
    {
        return false;
    }

    public boolean checkSelectionCompatibility(ObjectWrapper inSelObj)
    {
        return false;
    }

    public void cloneObjectsRecurse(Vector inClones)
    {// not supported
    }

    public ObjectWrapper cloneWrapperForCopy()
    {
        return null;
    }

    public ObjectWrapper cloneWrapperForPaste(Vector inClones, ObjectWrapper inClonePasteTo)
    {
        return null;
    }

    public DataCollection getParentCollection()
    {
        return null;
    }

    public int pasteIntoTarget(ObjectWrapper inPasteObj, boolean inMove)
    {
        return 0;
    }

    public void pastePostProcess(ObjectWrapper inPasteObj)
    {
    }

    protected boolean subclassTestPasted(DataObject inPasteObj, DataObject inTestObj)
    {
        return false;
    }
}
