package com.mc.phonescout.freenav.ui.tree;

import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapperManager;
import com.mc.common.resource.Messages;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.phonescout.common.ui.tree.DeviceWrapperBase;
import com.mc.phonescout.freenav.GlobalFreeNavContext;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.UIDefines;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * An object wrapper specifically for devices in the free nav tree.
 */
public class DeviceWrapper extends DeviceWrapperBase {

    /** Tree icons */
    private static final Icon s_icon = new ImageIcon(UIDefines.IMG_DEVICE);
    private static final Icon s_graphIcon = new ImageIcon(UIDefines.IMG_GRAPH16);

    /** Reference to global context */
    private final GlobalFreeNavContext m_globalFreeNavContext;

    /**
     * Creates a new instance of this class.
     *
     * @param globalFreeNavContext The global context.
     * @param objectWrapperManager The wrapper manager.
     * @param dataObject The object.
     * @param parent The parent wrapper.
     * @param mainFrame The main frame.
     */
    public DeviceWrapper(GlobalFreeNavContext globalFreeNavContext, ObjectWrapperManager objectWrapperManager,
            Device dataObject, ObjectWrapper parent, MainFrame mainFrame) {
        super(objectWrapperManager, dataObject, parent, mainFrame);
        m_globalFreeNavContext = globalFreeNavContext;
    }

    /**
     * Gets the global context.
     *
     * @return The global context.
     */
    public GlobalFreeNavContext getGlobalContext() {
        return m_globalFreeNavContext;
    }

    /**
     * The device icon is the same whether or not the node is selected or focused.
     */
    public Icon getIcon16(boolean selectedFlag, boolean hasFocus) {
        return s_icon;
    }

    @Override
    protected ObjectWrapper createWrapper(Graph newGraph) {
        // New graphs under a device are wrapped as main graph wrappers, so they get the push and
        // set-device menu entries and can start a load.
        return new FreeNavMainGraphWrapper(m_globalFreeNavContext, m_manager, this, newGraph);
    }

    @Override
    protected String getDefaultGraphName() {
        return Messages.MSG_COMPONENT_FREENAV;
    }

    @Override
    protected Icon getNewGraphIcon() {
        return s_graphIcon;
    }

    @Override
    protected String getNewGraphName() {
        return Messages.MSG_COMPONENT_CREATE_NEW_GRAPH;
    }

    @Override
    protected String getNewGraphType() {
        // This must match the "PRIMARY" filter in FreeNavTreePanel.initTree, or new graphs will
        // not show as top-level graphs when the tree is rebuilt.
        return "PRIMARY";
    }

    @Override
    protected void handleGraphCreated(ObjectWrapper treeWrapper) {
        // Base handling runs first. Only main graph wrappers then ask their tree to load the
        // graph. The cast assumes the wrapper sits in a FreeNavTree.
        super.handleGraphCreated(treeWrapper);
        if (treeWrapper instanceof FreeNavMainGraphWrapper) {
            FreeNavMainGraphWrapper navGraphWrapper = (FreeNavMainGraphWrapper) treeWrapper;
            FreeNavTree tree = (FreeNavTree) navGraphWrapper.getTree();
            tree.fireGraphLoadRequested(navGraphWrapper);
        }
    }
}
