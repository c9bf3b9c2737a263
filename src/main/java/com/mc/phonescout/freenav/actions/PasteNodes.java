/*
 * Pastes the clipboard's nodes into the free-nav graph by cloning them through the data manager.
 * The clones keep their layout relative to the top-left clipboard node. A locked placeholder node
 * shows progress until the clone finishes, fails or is cancelled. For a cut, a second undoable
 * operation removes the original nodes once the clone operation has reached its final update, and
 * the clipboard is then cleared. As a clipboard listener, the action keeps its enabled state and
 * its singular or plural label in step with the clipboard contents.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.phonescout.common.PhonescoutClipboard;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.phonescout.freenav.ui.jgo.FreeNavNodeView;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class PasteNodes extends FreeNavActionBase implements PhonescoutClipboard.ClipboardStateListener {
	private static final long serialVersionUID = 1L;
	/**
	 * 16x16 pixel icon for this action
	 */
	public static final Icon s_icon16 = new ImageIcon(UIDefines.IMG_PASTE_16);
	/**
	 * 32x32 pixel icon for this action
	 */
	public static final Icon s_icon32 = new ImageIcon(UIDefines.IMG_PASTE_32);
	
	/**
	 * Fixed target point, such as a right-click location. When null, the view's current center is
	 * used at paste time.
	 */
	private final Point m_pastePoint;
	private final PhonescoutClipboard m_clipboard;
	
	/**
	 * Static, so the last paste point and the repeat count are shared by every paste action in the
	 * process.
	 */
	private static Point s_lastReferencePoint = null;
	private static int s_offset = 0;
	
	public PasteNodes(FreeNavGraphView freeNavGraphView, FreeNavContext context) {
		this(freeNavGraphView, context, null, true);
	}
	
	public PasteNodes(FreeNavGraphView freeNavGraphView, FreeNavContext context, 
			Point pastePoint, boolean listenForEvents) {
		super(freeNavGraphView, context, Messages.MSG_COMPONENT_PASTE_NODES);
		m_pastePoint = pastePoint;
		m_clipboard = PhonescoutClipboard.getInstance(context.getRootGraph().getDevice());
		if (listenForEvents)
			m_clipboard.addListener(this);
		putValue(AbstractAction.SMALL_ICON, s_icon16);
		
		// Called once here so the enabled state and name are correct before any clipboard event
		// arrives.
		clipboardStateChanged();
	}

	@Override
	protected void execute(ActionEvent e) throws Exception {
		final PhonescoutClipboard.ClipboardState clipboardState = m_clipboard.getClipboardState();
		final List<? extends NodeController> clipboardNodes = clipboardState.getNodes();
		final PhonescoutClipboard.ClipboardOperation clipboardOperation = clipboardState.getOperation();
		// An empty clipboard or a missing copy/cut operation makes the paste a no-op.
		if (clipboardNodes == null || clipboardNodes.isEmpty() || clipboardOperation == null) {
			return;
		}
		
		//find top left corner of selection sort of
		Point topLeft = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
		// Picks the node with the smallest y, breaking ties by the smallest x. For nodes at
		// (50,30), (10,40) and (20,30), the result is (20,30).
		for (NodeController node : clipboardNodes) {
			Point nodeLocation = node.getCurrentLocation();
			if (nodeLocation.y < topLeft.y || ((nodeLocation.y == topLeft.y) && (nodeLocation.x < topLeft.x))) {
				topLeft.x = nodeLocation.x;
				topLeft.y = nodeLocation.y;
			}
		}
		
		//Select location for pasting the nodes
		Point referencePoint;
		if (m_pastePoint != null) {
			// Copied so that shifting the point below leaves the stored paste point unchanged.
			referencePoint = new Point(m_pastePoint);
		} else {
			referencePoint = m_freeNavGraphView.getCurrentCenter();
		}
		
		//Shift repeated pastes at the same point so they don't overlap
		if (s_lastReferencePoint != null && s_lastReferencePoint.x == referencePoint.x && s_lastReferencePoint.y == referencePoint.y) {
			// Repeated pastes at the same point land at +20, +40 and so on. Pasting three times at
			// (100,100) gives (100,100), (120,120) and (140,140).
			s_offset++;
			referencePoint.x += s_offset * 20;
			referencePoint.y += s_offset * 20;
		} else {
			// A new point resets the offset, so the first paste there is not shifted.
			s_lastReferencePoint = referencePoint;
			s_offset = 0;
		}
		
		//calculate new node positions based on offsets from the top left corner
		int offsetX = referencePoint.x - topLeft.x;
		// Adding this offset to every node moves the top-left node exactly onto the reference
		// point while keeping the others' relative layout.
		int offsetY = referencePoint.y - topLeft.y;
		
		
		//Show a placeholder node with progress while the nodes are being pasted
		final FreeNavNodeView dummyNode = new FreeNavNodeView(0, m_freeNavGraphView.getGraphController().getNodeSize());
		// Locked so the user cannot move or edit the placeholder while the paste is in progress.
		dummyNode.setLocked(true);
		dummyNode.setProgress(Messages.MSG_COMPONENT_PREPARING, 10);
		dummyNode.setLocation(referencePoint);
		m_freeNavGraphView.getDocument().addObjectAtHead(dummyNode);
		dummyNode.updateView();
		
		// Every end state removes the placeholder. On error, the user is also told to copy and
		// paste the nodes again.
		final ProgressListener progressListener = new ProgressListener() {
			@Override
			public void notifyCanceled() {
				m_freeNavGraphView.getDocument().removeObject(dummyNode);
			}
			@Override
			public void notifyCompleted() {
				m_freeNavGraphView.getDocument().removeObject(dummyNode);
			}
			@Override
			public void notifyError(String message) {
				m_context.fireErrorMessage(m_freeNavGraphView.getGraphController(), message, Messages.MSG_COMPONENT_TRY_COPYING_AND_PASTING_NODES_AGAIN);
				m_freeNavGraphView.getDocument().removeObject(dummyNode);
			}
			@Override
			public void notifyProgress(int percent) {
				dummyNode.setProgress(Messages.MSG_COMPONENT_PASTING, percent);
				dummyNode.updateView();
			}				
		};
		
		// Opens once the runnable added to the clone operation has run, so the cut path only
		// removes the originals after cloning has reached that point.
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		DataOperation dataOperation = createUndoableDataOperation("paste nodes");	
		m_context.getDataManager().cloneNodes(
			m_freeNavGraphView.getGraphController(), 
			clipboardNodes, 
			offsetX, 
			offsetY, 
			progressListener, 
			dataOperation);
		dataOperation.addDataUpdate(new Runnable() {
			@Override
			public void run() {
				countDownLatch.countDown();
			}
		});
		dataOperation.commit();
		
		//if cut from the graph view, we have to remove old nodes as well
		if (clipboardOperation == PhonescoutClipboard.ClipboardOperation.CUT) {
			//wait for the prev data manager calls to finish
			countDownLatch.await();
			
			dataOperation = createUndoableDataOperation("paste nodes");
			for (NodeController oldNodeController : clipboardNodes) {
				oldNodeController.remove(dataOperation);
			}
			dataOperation.commit();
			
			// Cleared only after a cut, because the cut nodes no longer exist. A copied clipboard
			// stays available for more pastes.
			m_clipboard.clearClipboard();			
		} 
	}	
	@Override
	public void clipboardStateChanged() {
		PhonescoutClipboard.ClipboardState clipboardState = m_clipboard.getClipboardState();
		// Enabled only when the clipboard holds at least one node. The name uses the singular form
		// for exactly one node.
		this.setEnabled(!clipboardState.getNodes().isEmpty());
		this.putValue(AbstractAction.NAME, clipboardState.getNodes().size() == 1 ? Messages.MSG_COMPONENT_PASTE_NODE : Messages.MSG_COMPONENT_PASTE_NODES);
		this.putValue(AbstractAction.SHORT_DESCRIPTION, Messages.MSG_COMPONENT_PASTE_NODES_FROM_CLIPBOARD);
	}
}
