/*
 * Tree node for one tutorial graph. It holds the graph, its parent wrapper, a cached display name
 * and the loaded, locked and modified flags. Each flag or name setter acts only on a real change
 * and then queues a tree-node refresh on the Swing event thread. The icon and tooltip are derived
 * from the flags. While the wrapper is unlocked and has a tutorial context, the context menu
 * offers push, rename, description, device and remove actions. Removal goes through
 * removeTreeItem, because removeFromTree is overridden to do nothing, and copy and paste are
 * unsupported.
 */
package com.mc.phonescout.tutorial.ui.tree;

import com.mc.classic.ui.components.icon.DecoratedIcon;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapperManager;
import com.mc.common.resource.Messages;
import com.mc.obmodel.DataCollection;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Graph;
import com.mc.phonescout.common.managers.GraphPusher;
import com.mc.phonescout.common.ui.PhoneScoutUIDefines;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.actions.PushTutorial;
import com.mc.phonescout.tutorial.actions.TreeEditDescription;
import com.mc.phonescout.tutorial.actions.TreeRemoveTutorial;
import com.mc.phonescout.tutorial.actions.TreeRenameTutorial;
import com.mc.phonescout.tutorial.actions.TreeSetDevice;
import com.mc.phonescout.tutorial.ui.TutorialTree;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.ui.framework.UIDefines;

import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

public class TutorialWrapper extends ObjectWrapper
{
    private static final Icon s_regularIcon = new ImageIcon(UIDefines.IMG_BLUE_BOOK16);
    private static final Icon s_notLoadedIcon = new ImageIcon(UIDefines.IMG_GRAY_BOOK16);

    protected Graph m_graph;
    protected ObjectWrapper m_parent;
    protected String m_graphName;
    /**
     * The flags are volatile because setters may write them on any thread while the queued refresh
     * and the renderer read them on the event thread.
     */
    protected volatile boolean m_isLoaded = false;
    protected volatile boolean m_isLocked = false;
    protected volatile boolean m_isModified = false;
    private TutorialContext m_tutorialContext;
    private GraphPusher.GraphPushListener m_graphPushListener;

    public TutorialWrapper(ObjectWrapperManager inManager, ObjectWrapper inParent, Graph inGraph, boolean inAllowsRename)
    {
        super(inManager, inGraph, inAllowsRename);

        m_graph = inGraph;
        m_parent = inParent;
        // The display name is cached once here; setNewName changes only this cache, and
        // updateGraphObject leaves it as it is.
        m_graphName = inGraph.getName();
    }

    public void setTutorialContext(TutorialContext context)
    {
        m_tutorialContext = context;
    }

    public TutorialContext getTutorialContext()
    {
        return m_tutorialContext;
    }

    public void setParent(ObjectWrapper inParent)
    {
        m_parent = inParent;
    }

    /**
     * A null graph is rejected with IllegalArgumentException and leaves the current graph in
     * place.
     */
    public void updateGraphObject(Graph inGraph)
    {
        if (inGraph == null)
            throw new IllegalArgumentException("No graph object specified");

        m_graph = inGraph;
    }

    public void setIsLocked(boolean inState)
    {
        // An unchanged value returns early, so no refresh is queued; setIsModified and setIsLoaded
        // follow the same rule.
        if (inState != m_isLocked)
        {
            m_isLocked = inState;
            updateTreeNode();
        }
    }

    public void setIsModified(boolean inIsModified)
    {
        if (inIsModified != m_isModified)
        {
            m_isModified = inIsModified;
            updateTreeNode();
        }
    }

    public void setIsLoaded(boolean inIsLoaded)
    {
        if (inIsLoaded != m_isLoaded)
        {
            m_isLoaded = inIsLoaded;
            updateTreeNode();
        }
    }

    public void setNewName(String inName)
    {
        // A null name or the same name is ignored.
        if (inName != null && !inName.equals(m_graphName))
        {
            m_graphName = inName;
            updateTreeNode();
        }
    }

    public void setGraphPushListener(GraphPusher.GraphPushListener graphPushListener)
    {
        m_graphPushListener = graphPushListener;
    }

    public Graph getGraph()
    {
        return m_graph;
    }

    public Icon getIcon16(boolean inSel, boolean inExp)
    {
        // Example: a loaded, locked and modified graph shows the blue book with a lock marker at
        // lower left and a new marker at upper right.
        return decorateIcon(m_isLoaded ? s_regularIcon : s_notLoadedIcon);
    }

    @Override
    public String getTooltip()
    {
        // Example: a graph that is not loaded and is locked gives TOOLTIP_GRAPH plus its ID, then
        // " [" plus the not-loaded message plus "]", then " [" plus the locked message plus "]".
        StringBuffer result = new StringBuffer(TutorialUIDefines.TOOLTIP_GRAPH + m_graph.getID());
        if (!m_isLoaded)
        {
            result.append(" [").append(Messages.MSG_COMPONENT_NOT_LOADED).append("]");
        }
        if (m_isLocked)
        {
            result.append(" [").append(Messages.MSG_COMPONENT_LOCKED).append("]");
        }
        if (m_isModified)
        {
            result.append(" [").append(Messages.MSG_COMPONENT_MODIFIED).append("]");
        }
        return result.toString();
    }

    public String toString()
    {
        return m_graphName;
    }

    /**
     * Remove the entire graph wrapper.
     */
    public void removeTreeItem()
    {
        // The wrapper is first taken out of the parent's children vector; for a RootWrapper parent
        // this is its live m_children list.
        m_parent.getChildrenVec().remove(this);
        super.removeFromTree(); // Note this ovr wraps default implementation
    }

    /**
     * Does nothing; use removeTreeItem to remove the wrapper from the tree.
     */
    @Override
    public void removeFromTree()
    {
    }

    @Override
    public void updateTreeNode()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Runs on the event thread; after the base refresh, nodeChanged makes the tree
                // re-measure and repaint this node, and the cast expects a DefaultTreeModel.
                TutorialWrapper.super.updateTreeNode();
                if (m_activeTree != null)
                {
                    DefaultTreeModel model = (DefaultTreeModel) m_activeTree.getModel();
                    if (model != null)
                    {
                        model.nodeChanged(m_activeTreeNode);
                    }
                }
            }
        });
    }

    public JPopupMenu getContextMenu()
    {

        // A locked wrapper, or one without a context, gets no menu and null is returned.
        if (!m_isLocked && m_tutorialContext != null)
        {
            PushTutorial pushAction;
            // The push action is bound to the context and push listener only when the tutorial
            // graph controller reports a loaded graph; otherwise the no-argument action is used.
            if (m_tutorialContext != null && m_tutorialContext.getTutorialGraphController().isLoaded())
            {
                pushAction = new PushTutorial(m_tutorialContext, m_graphPushListener);
            }
            else
            {
                pushAction = new PushTutorial();
            }
            JPopupMenu menu = new JPopupMenu();
            menu.add(pushAction);
            menu.addSeparator();
            menu.add(new TreeRenameTutorial(m_tutorialContext, this, m_graph));
            menu.add(new TreeEditDescription(m_tutorialContext, m_objectWrapperManager.getMainFrame()));
            menu.addSeparator();
            // Casts the active tree to TutorialTree, so the menu must be built while this wrapper
            // is shown in such a tree.
            menu.add(new TreeSetDevice(m_tutorialContext, (TutorialTree) m_activeTree, this));
            menu.add(new TreeRemoveTutorial(m_tutorialContext, this, m_graph));
            return menu;
        }

        return null;
    }

    public boolean checkPasteCompatibility(ObjectWrapper inPasteWrapper)
    {
        return false;
    }

    public boolean checkSelectionCompatibility(ObjectWrapper inSelWrapper)
    {
        return false;
    }

    public void cloneObjectsRecurse(Vector inClones)
    {
    }

    public ObjectWrapper cloneWrapperForCopy()
    {
        return null;
    }

    public ObjectWrapper cloneWrapperForPaste(Vector inClones, ObjectWrapper inPasteTarget)
    {
        return null;
    }

    @Override
    public Vector getChildrenVec()
    {
        // A new empty vector is returned on each call, so the wrapper has no children and
        // additions to the result are lost.
        return new Vector();
    }

    public DataCollection getParentCollection()
    {
        return null;
    }

    public int pasteIntoTarget(ObjectWrapper inPastedObject, boolean inPaste)
    {
        return 0;
    }

    public void pastePostProcess(ObjectWrapper inPastedObject)
    {
    }

    protected boolean subclassTestPasted(DataObject inPastedObject, DataObject inTestObject)
    {
        return false;
    }

    /**
     * Decorate the given icon with lock and modification markers.
     */
    protected Icon decorateIcon(Icon baseIcon)
    {
        Icon icon = baseIcon;
        if (m_isLocked)
        {
            // The lock marker is applied first, and the modified marker wraps that result, so both
            // can appear together.
            icon = new DecoratedIcon(icon, PhoneScoutUIDefines.ICON_LOCK, DecoratedIcon.Location.LOWER_LEFT);
        }
        if (m_isModified)
        {
            icon = new DecoratedIcon(icon, PhoneScoutUIDefines.ICON_NEW, DecoratedIcon.Location.UPPER_RIGHT);
        }
        return icon;
    }

    public static interface RenameListener
    {
        void graphRenamed(String graphName);
    }
}
