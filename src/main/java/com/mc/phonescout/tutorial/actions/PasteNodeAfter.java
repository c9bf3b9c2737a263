/*
 * Pastes the single node held on the clipboard after a target node. The work happens in two data
 * operations. An outer, non-undoable operation creates and commits the new node controller. When
 * that controller becomes available, the callback opens a second operation: it links the node
 * after the target, copies the display image and media from the source node, removes the source on
 * a CUT, validates the tutorial and commits. The target is a fixed node or the single selected
 * node.
 */
package com.mc.phonescout.tutorial.actions;

import com.mc.common.Log;
import com.mc.phonescout.common.PhonescoutClipboard;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.DataObjectAvailableCallback;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.List;

public class PasteNodeAfter extends TutorialActionBase {

    /** For serialized classes. */
    private static final long serialVersionUID = 1L;

    /** The TutorialNodeController for which a node is inserted after. */
    private final TutorialNodeController m_tutorialNodeController;

    /** PhonescoutClipboard object used for copy and paste operations. */
    private final PhonescoutClipboard m_clipboard;

    public PasteNodeAfter(TutorialGraphView graphView, TutorialContext context,
            TutorialNodeController tutorialNodeController) {

        super(graphView, context, TutorialUIDefines.ACTION_PASTE_NODE_AFTER);
        m_tutorialNodeController = tutorialNodeController;
        m_clipboard = PhonescoutClipboard.getInstance(context.getTutorialGraphController().getGraph().getDevice());
    }

    /**
     * Checks only the node count on the clipboard; execute also requires a non-null operation and
     * node list.
     */
    public boolean clipboardHasOneNode() {
        return m_clipboard.getClipboardState().getNodes().size() == 1;
    }

    @Override
    protected void execute(ActionEvent e) {
        final TutorialNodeController previousNode;

        // Without a fixed node, exactly one selected node is required; otherwise previousNode
        // stays null and nothing is pasted.
        if (m_tutorialNodeController == null) {
            List<TutorialNodeController> selectedNodes = m_graphView.getSelectedNodes();

            if (selectedNodes.size() == 1) {
                previousNode = selectedNodes.get(0);
            } else {
                previousNode = null;
            }
        } else {
            previousNode = m_tutorialNodeController;
        }

        // The operation and the source node are captured as final values, so the callback uses the
        // clipboard state as it was when execute ran.
        final PhonescoutClipboard.ClipboardState clipboardState = m_clipboard.getClipboardState();
        final PhonescoutClipboard.ClipboardOperation clipboardOperation = clipboardState.getOperation();
        final List<? extends NodeController> clipboardNodeControllers = clipboardState.getNodes();

        final NodeController sourceNode;

        // Only a single-node clipboard can be pasted: after CopyNode copied two selected nodes,
        // sourceNode is null and execute does nothing.
        if (clipboardOperation != null && clipboardNodeControllers != null && clipboardNodeControllers.size() == 1) {
            // The clipboard holds a single node to paste.
            sourceNode = clipboardNodeControllers.get(0);
        } else {
            sourceNode = null;
        }

        if (previousNode != null && sourceNode != null) {

            Log.debug2("Tutorial", "Pasting clipboard node after " + previousNode);

            try {

                // Does all the relinking and media cloning, because that work needs the new
                // controller to exist.
                DataObjectAvailableCallback callback = new DataObjectAvailableCallback() {

                    @Override
                    public void dataObjectAvailable(Controller controller) {

                        // A separate data operation is created directly from the data manager, so
                        // this step is committed apart from the outer creation.
                        DataOperation dataOperation = m_context.getDataManager().createDataOperation(
                                "process node paste");

                        TutorialNodeController newTutorialNode = (TutorialNodeController) controller;

                        previousNode.setNewNextNode(newTutorialNode, dataOperation);
                        // The display image is copied before the media is cloned, so the new node
                        // shows the source's image straight away.
                        newTutorialNode.setDisplayImage(sourceNode.getDisplayImage());

                        m_context.getDataManager().cloneNodeMedia(sourceNode, newTutorialNode, dataOperation);

                        // After a CUT, the source node is removed and the clipboard cleared, so
                        // the same cut can be pasted only once; a COPY stays on the clipboard and
                        // can be pasted repeatedly.
                        if (clipboardOperation == PhonescoutClipboard.ClipboardOperation.CUT) {
                            sourceNode.remove(dataOperation);
                            m_clipboard.clearClipboard();
                        }

                        // The tutorial is validated inside the callback's operation, just before
                        // its commit.
                        m_context.getTutorialLayoutManager().validateTutorial(dataOperation);
                        dataOperation.commit();
                    }
                };

                Point location = m_context.getTutorialLayoutManager().getNextNodeLocation(previousNode);

                // Uses the plain createDataOperation rather than the undoable variant used by the
                // add actions.
                DataOperation dataOperation = createDataOperation("paste node after");

                // The returned controller is not kept; the callback receives it once it is
                // available.
                TutorialNodeController.createNewNodeController(location, dataOperation, m_context, callback);

                dataOperation.commit();

                Log.debug2("Tutorials", "New node added after " + previousNode);

            } catch (Exception ex) {
                // Failures in the outer creation are logged and not rethrown.
                Log.error("Unable to insert new node after " + previousNode, ex);
            }
        }
    }
}
