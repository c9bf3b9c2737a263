/*
 * Tree node for a device in the tutorial tree. It supplies the tutorial-specific icon, default and
 * menu names, type string and child wrapper to its base class. Once a graph has been created, it
 * asks the tree to load that graph.
 */
package com.mc.phonescout.tutorial.ui.tree;

import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapperManager;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.phonescout.common.ui.tree.DeviceWrapperBase;
import com.mc.phonescout.tutorial.ui.TutorialTree;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.UIDefines;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class DeviceWrapper extends DeviceWrapperBase
{
    private static final Icon s_icon = new ImageIcon(UIDefines.IMG_DEVICE);
    private static final Icon s_tutorialIcon = new ImageIcon(UIDefines.IMG_BLUE_BOOK16);

    public DeviceWrapper(ObjectWrapperManager inManager, Device inDevice, ObjectWrapper inParent, MainFrame inMainFrame)
    {
        super(inManager, inDevice, inParent, inMainFrame);
    }

    /**
     * The same icon is returned whatever the selection or expansion state.
     */
    public Icon getIcon16(boolean inSel, boolean inExp)
    {
        return s_icon;
    }

    @Override
    protected ObjectWrapper createWrapper(Graph newGraph)
    {
        // Tutorial wrappers allow renaming
        return new TutorialWrapper(m_manager, this, newGraph, true);
    }

    @Override
    protected String getDefaultGraphName()
    {
        return TutorialUIDefines.DEFAULT_TUTORIAL_NAME;
    }

    @Override
    protected Icon getNewGraphIcon()
    {
        return s_tutorialIcon;
    }

    @Override
    protected String getNewGraphName()
    {
        return TutorialUIDefines.TITLE_CREATE_NEW_TUTORIAL;
    }

    @Override
    protected String getNewGraphType()
    {
        return "TUTORIAL";
    }

    @Override
    protected void handleGraphCreated(ObjectWrapper object)
    {
        // The base handling runs first; only TutorialWrapper results lead to a load request, and
        // the cast expects the wrapper's tree to be a TutorialTree, otherwise a ClassCastException
        // is thrown.
        super.handleGraphCreated(object);
        if (object instanceof TutorialWrapper)
        {
            TutorialWrapper wrapper = (TutorialWrapper) object;
            TutorialTree tree = (TutorialTree) wrapper.getTree();
            tree.fireGraphLoadRequested(wrapper);
        }
    }

}
