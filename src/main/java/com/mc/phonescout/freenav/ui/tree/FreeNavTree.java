package com.mc.phonescout.freenav.ui.tree;

import com.mc.classic.ui.components.trees.TreeMouse;
import com.mc.obmodel.Graph;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.trees.TreeBase;
import com.mc.ui.framework.components.trees.TreeObject;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.Set;

/**
 * Extension of the tree base for the free nav tree pane.
 */
public class FreeNavTree extends TreeBase {

    /**
     * Interface for the free nav tree action listener.
     */
    public interface FreeNavTreeActionListener {

        /**
         * Called when a graph is requested to be loaded by the user.
         *
         * @param graphWrapper The graph.
         */
        void graphLoadRequested(FreeNavGraphWrapper graphWrapper);

        /**
         * Called when a graph is requested to be removed by the user.
         *
         * @param graphWrapper The graph.
         */
        void graphRemoveRequested(FreeNavGraphWrapper graphWrapper);

        /**
         * Called when the device of a graph is changed.
         *
         * @param graph The graph whose device changed.
         */
        void graphDeviceChanged(Graph graph);
    }

    private static final long serialVersionUID = 1L;

    /** Set of active tree action listeners */
    private Set<FreeNavTreeActionListener> m_treeActionListeners = new HashSet<FreeNavTreeActionListener>();

    /**
     * Constructor for this class.
     *
     * @param mainFrame The main frame.
     * @param rootObject The root object.
     */
    public FreeNavTree(MainFrame mainFrame, RootWrapper rootObject) {
        super(rootObject, false);
        // TreeMouse handles general mouse behaviour. Double-click loading is added by a separate
        // listener below.
        MouseListener treeMouse = new TreeMouse(this, mainFrame);
        addMouseListener(treeMouse);
        setBorder(UIDefines.INSET_EMPTY_BORDER);

        MouseAdapter doubleClickListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                FreeNavGraphWrapper wrapper = getSelectedGraphWrapper();
                if (wrapper != null) {
                    // Reads the selection at press time. Double-clicking a device or the root
                    // selects no graph wrapper and does nothing.
                    if (e.getClickCount() == 2) {
                        fireGraphLoadRequested(wrapper);
                    }
                }
            }
        };
        addMouseListener(doubleClickListener);

        KeyListener keyListener = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                FreeNavGraphWrapper wrapper = getSelectedGraphWrapper();
                if (wrapper != null) {
                    // Enter asks to load the selected graph and Delete asks to remove it. Keys
                    // pressed on device or root nodes are ignored.
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        fireGraphLoadRequested(wrapper);
                    } else if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                        fireGraphRemoveRequested(wrapper);
                    }
                }
            }
        };
        addKeyListener(keyListener);
    }

    /**
     * Adds a free-nav tree action listener to this panel.
     *
     * @param listener The listener.
     */
    public void addTreeActionListener(FreeNavTreeActionListener listener) {
        // Null listeners are ignored.
        if (listener != null) {
            synchronized (m_treeActionListeners) {
                m_treeActionListeners.add(listener);
            }
        }
    }

    /**
     * Gets the currently selected graph wrapper.
     *
     * @return The selected wrapper, or null if none is selected.
     */
    private FreeNavGraphWrapper getSelectedGraphWrapper() {
        TreeObject selectedItem = getSelectedNode();
        if ((selectedItem != null) && (selectedItem instanceof FreeNavGraphWrapper)) {
            return (FreeNavGraphWrapper) selectedItem;
        }
        return null;
    }

    /**
     * Fires a graph device changed event to all listeners.
     *
     * @param graph The graph that changed.
     */
    public void fireGraphDeviceChanged(Graph graph) {
        // The lock is held while listeners run. A listener that adds a listener during dispatch
        // changes the set mid-iteration and gets ConcurrentModificationException.
        synchronized (m_treeActionListeners) {
            for (FreeNavTreeActionListener listener : m_treeActionListeners) {
                listener.graphDeviceChanged(graph);
            }
        }
    }

    /**
     * Fires a graph load requested event to all listeners.
     *
     * @param graphWrapper The graph that is requested to be loaded.
     */
    public void fireGraphLoadRequested(FreeNavGraphWrapper graphWrapper) {
        synchronized (m_treeActionListeners) {
            for (FreeNavTreeActionListener listener : m_treeActionListeners) {
                listener.graphLoadRequested(graphWrapper);
            }
        }
    }

    /**
     * Fires a graph remove requested event to all listeners.
     *
     * @param graphWrapper The graph that is requested to be removed.
     */
    public void fireGraphRemoveRequested(FreeNavGraphWrapper graphWrapper) {
        synchronized (m_treeActionListeners) {
            for (FreeNavTreeActionListener listener : m_treeActionListeners) {
                listener.graphRemoveRequested(graphWrapper);
            }
        }
    }
}
