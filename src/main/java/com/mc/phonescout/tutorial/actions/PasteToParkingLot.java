/*
 * Pastes the clipboard's nodes into the tutorial graph. The copies are shifted so that the
 * top-most, left-most copied node lands on a reference point at least 200 pixels right of the
 * parking divider. execute records the clones in one undoable operation and commits it. For a cut,
 * it then waits on a latch that the operation's data update releases. After that it removes the
 * original nodes in a second undoable operation and clears the clipboard. Nothing happens when
 * parking is disabled, the clipboard has no nodes, or it has no operation.
 */
package com.mc.phonescout.tutorial.actions;

import com.mc.phonescout.common.PhonescoutClipboard;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.tutorial.TutorialConfiguration;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.AbstractAction;

/**
 * <p>
 * Action to paste to the parking lot
 * </p>
 * 
 */
public class PasteToParkingLot extends TutorialActionBase {
    private static final long serialVersionUID = 1L;

    /**
     * Null means the paste is placed relative to the graph view's current center instead of a
     * fixed location.
     */
    private final Point m_pastePoint;
    private final PhonescoutClipboard m_clipboard;

    /**
     * @param graphView
     *            the graph view
     * @param context
     *            the tutorial context
     */
    public PasteToParkingLot(TutorialGraphView graphView, TutorialContext context) {
        // Passing a null location makes execute use the view's current center as the reference
        // point.
        this(graphView, context, null);
    }

    /**
     * @param graphView
     *            the graph view
     * @param context
     *            the tutorial context
     * @param pasteLocation
     *            the parking lot location at which to paste
     */
    public PasteToParkingLot(TutorialGraphView graphView, TutorialContext context, Point pasteLocation) {
        super(graphView, context, TutorialUIDefines.ACTION_PASTE_NODES);
        m_clipboard = PhonescoutClipboard.getInstance(context.getTutorialGraphController().getGraph().getDevice());
        m_pastePoint = pasteLocation;
        // The label is chosen once, from the clipboard's contents at construction. Exactly one
        // node gives the singular label; zero or several give the plural label.
        putValue(AbstractAction.NAME,
                m_clipboard.getClipboardState().getNodes().size() == 1 ? TutorialUIDefines.ACTION_PASTE_NODE
                        : TutorialUIDefines.ACTION_PASTE_NODES);
    }

    /**
     * @return whether the clipboard holds any nodes
     */
    public boolean clipboardHasNodes() {
        return !m_clipboard.getClipboardState().getNodes().isEmpty();
    }

    /**
     * @see com.mc.phonescout.tutorial.actions.TutorialActionBase#execute(java.awt.event.ActionEvent)
     */
    @Override
    protected void execute(ActionEvent e) throws InterruptedException {
        if (TutorialConfiguration.getInstance().isParkingEnabled()) {
            PhonescoutClipboard.ClipboardState clipboardState = m_clipboard.getClipboardState();
            List<? extends NodeController> clipboardNodes = clipboardState.getNodes();
            PhonescoutClipboard.ClipboardOperation clipboardOperation = clipboardState.getOperation();
            if (clipboardNodes != null && !clipboardNodes.isEmpty() && clipboardOperation != null) {
                // Starting at Integer.MAX_VALUE lets the first node always replace the start
                // value. Nodes are ordered by smallest y, with ties going to the smallest x.
                // Example: nodes at (300,100), (50,120) and (200,100) give topLeft (200,100).
                Point topLeft = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
                for (NodeController node : clipboardNodes) {
                    Point nodeLocation = node.getCurrentLocation();
                    if (nodeLocation.y < topLeft.y || (nodeLocation.y == topLeft.y && nodeLocation.x < topLeft.x)) {
                        topLeft.x = nodeLocation.x;
                        topLeft.y = nodeLocation.y;
                    }
                }
                Point referencePoint;
                if (m_pastePoint != null) {
                    referencePoint = m_pastePoint;
                } else {
                    referencePoint = m_graphView.getCurrentCenter();
                }
                // Keeps the paste to the right of the parking divider. Example: divider at 600 and
                // center x 500 gives x = 800; a center x of 900 is left as it is.
                referencePoint.x = Math.max(referencePoint.x, m_context.getTutorialLayoutManager().getParkDividerLocation() + 200);
                // Every node is moved by the same offset, so their relative layout is kept.
                // Example: reference (800,300) and topLeft (200,100) give offsets 600 and 200,
                // which moves that node to (800,300).
                int offsetX = referencePoint.x - topLeft.x;
                int offsetY = referencePoint.y - topLeft.y;
                // released once the paste operation has been applied
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                DataOperation dataOperation = createUndoableDataOperation("paste nodes");
                m_context.getDataManager().cloneNodes(m_context.getTutorialGraphController(), clipboardNodes, offsetX, offsetY, dataOperation);
                // This update is added after the clone steps. It runs when the operation is
                // applied and releases the latch that the cut branch waits on.
                dataOperation.addDataUpdate(new Runnable() {
                    @Override
                    public void run() {
                        countDownLatch.countDown();
                    }
                });
                dataOperation.commit();
                // For a copy, the originals and the clipboard stay as they are, so the same nodes
                // can be pasted again.
                if (clipboardOperation == PhonescoutClipboard.ClipboardOperation.CUT) {
                    // wait for completion of the paste
                    countDownLatch.await();
                    // Removing the originals is a separate undoable operation. Paste and removal
                    // therefore undo as two steps.
                    DataOperation removeDataOperation = createUndoableDataOperation("remove nodes afteer cut and paste");
                    for (NodeController oldNodeController : clipboardNodes) {
                        oldNodeController.remove(removeDataOperation);
                    }
                    removeDataOperation.commit();
                    m_clipboard.clearClipboard();
                }
            }
        }
    }
}
