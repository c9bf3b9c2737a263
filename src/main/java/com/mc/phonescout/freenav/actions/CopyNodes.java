/*
 * Copies free-navigation node controllers to the clipboard as a COPY operation. The nodes come
 * either from a list fixed at construction or, when that list is null, from the graph view's
 * selection at the moment the action runs. The menu label is chosen once, in the constructor, from
 * the fixed list.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.common.PhonescoutClipboard;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.ui.framework.UIDefines;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class CopyNodes extends FreeNavActionBase
{
    private static final long serialVersionUID = 1L;

    public static final Icon s_icon16 = new ImageIcon(UIDefines.IMG_COPY_16);
    public static final Icon s_icon32 = new ImageIcon(UIDefines.IMG_COPY_32);

    /**
     * Null means the live selection is used; a non-null list is copied as given every time the
     * action runs.
     */
    private final List<FreeNavNodeController> m_nodeControllers;
    private final PhonescoutClipboard m_clipboard;

    public CopyNodes(FreeNavGraphView freeNavGraphView, FreeNavContext context)
    {
        this(freeNavGraphView, context, null);
    }

    public CopyNodes(FreeNavGraphView freeNavGraphView, FreeNavContext context,
        List<FreeNavNodeController> nodeControllers)
    {
        super(freeNavGraphView, context, createActionName(nodeControllers));
        m_nodeControllers = nodeControllers;
        // The clipboard instance is looked up by the device of the context's root graph.
        m_clipboard = PhonescoutClipboard.getInstance(context.getRootGraph().getDevice());
        putValue(SMALL_ICON, s_icon16);
        putValue(SHORT_DESCRIPTION, Messages.MSG_COMPONENT_COPY_SELECTED_NODES_TO_CLIPBOARD);
    }

    @Override
    protected void execute(ActionEvent e)
    {
        List<FreeNavNodeController> toCopy;

        if (m_nodeControllers != null)
        {
            toCopy = m_nodeControllers;
        }
        else
        {
            toCopy = m_freeNavGraphView.getSelectedNodes();
        }

        // The clipboard is cleared before the emptiness check, so running the action with nothing
        // selected leaves it empty rather than holding the previous copy.
        m_clipboard.clearClipboard();

        if (toCopy != null && !toCopy.isEmpty())
        {
            m_clipboard.setClipboardNodes(toCopy, PhonescoutClipboard.ClipboardOperation.COPY);
        }
    }

    /**
     * This is static because it runs inside the super(...) call, before any field is set. Only an
     * explicit one-element list gets the singular label; null (selection mode) or any other size
     * gets the plural one.
     */
    private static String createActionName(List<FreeNavNodeController> nodeControllers)
    {
        return (nodeControllers != null && nodeControllers.size() == 1) ? Messages.MSG_COMPONENT_COPY_NODE
                                                                       : Messages.MSG_COMPONENT_COPY_NODES;
    }
}
