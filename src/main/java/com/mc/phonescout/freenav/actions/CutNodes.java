/*
 * Cuts graph nodes into the device's clipboard, taking either a fixed list or whatever nodes are
 * selected when the action runs. The clipboard is always cleared first. The nodes are then stored
 * with the CUT operation and each node is locked.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.common.PhonescoutClipboard;
import com.mc.phonescout.common.PhonescoutClipboard.ClipboardOperation;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.ui.framework.UIDefines;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Action for cutting selected nodes into clipboard.
 */
public class CutNodes extends FreeNavActionBase {
    private static final long serialVersionUID = 1L;

    public static final Icon s_icon16 = new ImageIcon(UIDefines.IMG_CUT_16);
    public static final Icon s_icon32 = new ImageIcon(UIDefines.IMG_CUT_32);

    /**
     * Null means the current selection is read at execution time.
     */
    private final List<FreeNavNodeController> m_nodeControllers;
    /**
     * Obtained once, for the root graph's device, when the action is constructed.
     */
    private final PhonescoutClipboard m_clipboard;

    /**
     * Creates new instance.
     * 
     * @param freeNavGraphView
     *            the graph view
     * @param context
     *            application context
     */
    public CutNodes(final FreeNavGraphView freeNavGraphView, final FreeNavContext context) {
        // Passes no list, so the action cuts the selection at execution time.
        this(freeNavGraphView, context, null);
    }

    /**
     * Creates new instance.
     * 
     * @param freeNavGraphView
     *            the graph view
     * @param context
     *            application context
     * @param nodeControllers
     *            nodes to cut
     */
    public CutNodes(final FreeNavGraphView freeNavGraphView, final FreeNavContext context,
            final List<FreeNavNodeController> nodeControllers) {
        super(freeNavGraphView, context, createActionName(nodeControllers));
        this.m_nodeControllers = nodeControllers;
        m_clipboard = PhonescoutClipboard.getInstance(context.getRootGraph().getDevice());

        putValue(SMALL_ICON, s_icon16);
        putValue(SHORT_DESCRIPTION, Messages.MSG_COMPONENT_CUT_SELECTED_NODES_TO_CLIPBOARD);
    }

    @Override
    protected void execute(final ActionEvent e) {
        final List<FreeNavNodeController> toCut;
        if (m_nodeControllers != null) {
            toCut = m_nodeControllers;
        } else {
            toCut = m_freeNavGraphView.getSelectedNodes();
        }
        // Cleared even when there is nothing to cut, so earlier clipboard contents are dropped in
        // that case too.
        m_clipboard.clearClipboard();
        if (toCut != null && !toCut.isEmpty()) {
            m_clipboard.setClipboardNodes(toCut, ClipboardOperation.CUT);

            // lock the cut nodes so they can't be changed in the meantime
            for (final FreeNavNodeController nodeController : toCut) {
                // Locked so the cut nodes can't be changed while they sit in the clipboard.
                nodeController.setLocked(true);
            }
        }
    }

    private static String createActionName(final List<FreeNavNodeController> nodeControllers) {
        // The singular label applies only to a fixed list of exactly one node; the null selection
        // mode always gets the plural label.
        return (nodeControllers != null && nodeControllers.size() == 1) ? Messages.MSG_COMPONENT_CUT_NODE
                : Messages.MSG_COMPONENT_CUT_NODES;
    }
}
