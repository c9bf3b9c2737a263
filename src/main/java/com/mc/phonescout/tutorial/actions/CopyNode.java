/*
 * Places tutorial nodes on the clipboard as a COPY. The clipboard belongs to the device of the
 * tutorial graph. Unlike cut, copy takes every selected node, not only a single one. The graph is
 * left unchanged.
 */
package com.mc.phonescout.tutorial.actions;

import com.mc.phonescout.common.PhonescoutClipboard;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class CopyNode extends TutorialActionBase {

    /** For serialized classes. */
    private static final long serialVersionUID = 1L;

    /** The node controller associated to the node to copy. */
    private final TutorialNodeController m_tutorialNodeController;

    /** PhonescoutClipboard object used for copy and paste operations. */
    private final PhonescoutClipboard m_clipboard;

    /**
     * Without a fixed node, execute copies whatever is selected when it runs.
     */
    public CopyNode(TutorialGraphView graphView, TutorialContext context) {
        this(graphView, context, null);
    }

    public CopyNode(TutorialGraphView graphView, TutorialContext context,
            TutorialNodeController tutorialNodeController) {

        super(graphView, context, TutorialUIDefines.ACTION_COPY);
        m_tutorialNodeController = tutorialNodeController;
        // PasteNodeAfter obtains its clipboard with the same per-device lookup, so it reads what
        // is copied here.
        m_clipboard = PhonescoutClipboard.getInstance(context.getTutorialGraphController().getGraph().getDevice());
    }

    @Override
    protected void execute(ActionEvent e) {
        List<NodeController> nodeControllers = new ArrayList<NodeController>();

        if (m_tutorialNodeController == null) {
            // Every selected node is added, whatever the count.
            nodeControllers.addAll(m_graphView.getSelectedNodes());
        } else {
            nodeControllers.add(m_tutorialNodeController);
        }

        // With an empty selection the existing clipboard contents are kept.
        if (!nodeControllers.isEmpty()) {

            // The clipboard is cleared before the new nodes are stored, so no earlier entry or CUT
            // state stays beside them.
            m_clipboard.clearClipboard();
            m_clipboard.setClipboardNodes(nodeControllers, PhonescoutClipboard.ClipboardOperation.COPY);
        }
    }
}
