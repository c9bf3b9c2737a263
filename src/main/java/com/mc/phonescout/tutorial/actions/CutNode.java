/*
 * Marks one tutorial node as CUT on the device's clipboard and locks it. The node stays in the
 * graph; it is removed only when PasteNodeAfter pastes a CUT entry, which also clears the
 * clipboard. It acts on a fixed node or on the single selected node.
 */
package com.mc.phonescout.tutorial.actions;

import com.mc.phonescout.common.PhonescoutClipboard;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

public class CutNode extends TutorialActionBase {

    /** For serialized classes. */
    private static final long serialVersionUID = 1L;

    /** The TutorialNodeController for which the node is cut. */
    private final TutorialNodeController m_tutorialNodeController;

    /** PhonescoutClipboard object used for copy and paste operations. */
    private final PhonescoutClipboard m_clipboard;

    /**
     * A null node makes execute fall back to the graph view's selection.
     */
    public CutNode(TutorialGraphView graphView, TutorialContext context) {
        this(graphView, context, null);
    }

    public CutNode(TutorialGraphView graphView, TutorialContext context,
            TutorialNodeController tutorialNodeController) {

        super(graphView, context, TutorialUIDefines.ACTION_CUT);
        m_tutorialNodeController = tutorialNodeController;
        m_clipboard = PhonescoutClipboard.getInstance(context.getTutorialGraphController().getGraph().getDevice());
    }

    @Override
    protected void execute(ActionEvent e) {
        final TutorialNodeController nodeController;

        // Cut needs exactly one node; with no selection or several selected nodes, nothing
        // happens.
        if (m_tutorialNodeController == null) {
            List<TutorialNodeController> selectedNodes = m_graphView.getSelectedNodes();

            if (selectedNodes.size() == 1) {
                nodeController = selectedNodes.get(0);
            } else {
                nodeController = null;
            }
        } else {
            nodeController = m_tutorialNodeController;
        }

        if (nodeController != null) {
            m_clipboard.clearClipboard();
            // Tagging the entry CUT tells PasteNodeAfter to remove this source node after cloning
            // its media.
            m_clipboard.setClipboardNodes(Arrays.asList(nodeController), PhonescoutClipboard.ClipboardOperation.CUT);
            // The node is locked here; this action does not unlock it.
            nodeController.setLocked(true);
        }
    }
}
