/*
 * Turns key and touch strokes reported by the key manager into new nodes in the tutorial graph.
 * Each non-modifier stroke builds a KeyStrokeOperation from three things: the key of the previous
 * stroke, a frame range chosen by the capture mode, and the phone image state. It queues the
 * operation on a single worker thread. The worker takes the tutorial modification lock and creates
 * a node after the last one, linked to it by that key, and attaches the node's image and media in
 * a callback. startListening clears the last key so the first stroke only creates a root node, and
 * stopListening sends a final null stroke so the last key still yields its node.
 */
package com.mc.phonescout.tutorial.managers;

import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.PhoneImageState;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.helpers.PhoneImageHelper;
import com.mc.phonescout.common.managers.MediaAssociationManager;
import com.mc.phonescout.tutorial.CaptureMode;
import com.mc.phonescout.tutorial.TutorialConfiguration;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialGraphController;
import com.mc.phonescout.tutorial.controllers.TutorialLinkController;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.DataObjectAvailableCallback;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Listens to click V Key notifications and creates new tutorial nodes in the Tutorial Graph
 */
public class TutorialKeyStrokeListener {

	private final ExecutorService m_keyStrokeProcessor;
	private final TutorialContext m_context;
	private final DeviceIF m_deviceIF;
	private final TutorialKeyManager m_tutorialKeyManager;

	/**
	 * First frame of the next stroke's range; after every non-modifier stroke it becomes the
	 * current frame plus one.
	 */
	private AtomicInteger m_lastFrameIndex = new AtomicInteger(0);
	/**
	 * Key of the previous stroke, which becomes the link key into the node created on the next
	 * stroke; null means no node should be linked.
	 */
	private AtomicReference<String> m_lastVKey = new AtomicReference<String>(null);
	/**
	 * Volatile so a mode set from another thread is seen by notifyKeyStroke; while it is null or
	 * any mode besides VIDEO and FRAMES, every non-modifier stroke throws.
	 */
	private volatile CaptureMode m_captureMode;

	public TutorialKeyStrokeListener(TutorialContext context) {
		if(context == null) {
			throw new IllegalArgumentException("No tutorial context specified");
		}
		
		m_context = context;
		
		m_deviceIF = context.getDeviceIF();
		m_tutorialKeyManager = TutorialKeyManager.getInstance(m_deviceIF);
		
		final ThreadFactory threadFactory = new ThreadFactory(){

			@Override
			public Thread newThread(Runnable r) {
				// The graph id is read each time a thread is made, and the idle timeout below
				// makes threads get recreated, so the name follows the current graph id.
				int tutrialId = m_context.getTutorialGraphController().getGraphId();
				return new Thread(r, "KeyProcessor:"+tutrialId);
			}
		};

		// One worker thread runs the operations in submission order, so nodes are created in
		// keystroke order and each links to the node created just before it.
		// The worker thread ends when idle and is started again for the next operation.
		ThreadPoolExecutor keyStrokeProcessor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
		keyStrokeProcessor.allowCoreThreadTimeOut(true);
		m_keyStrokeProcessor = keyStrokeProcessor;
	}

	public void setCaptureMode(CaptureMode captureMode) {
		m_captureMode = captureMode;
	}

	public void startListening() {
		// Clearing the key makes the next stroke's operation carry null, which only creates a root
		// node when the graph has no nodes.
		m_lastVKey.set(null);
		// Frames seen before listening began are left out of the first range.
		m_lastFrameIndex.set(getCurrentFrameIndex());
		m_tutorialKeyManager.addKeyStrokeListener(this);
		Log.debug2("Tutorial-Builder", "Starting listening for tutorial from frame "+m_lastFrameIndex);
	}

	public void stopListening() {
		m_tutorialKeyManager.removeKeyStrokeListener(this);
		// A final stroke flushes the pending key: it queues an operation that creates the node
		// reached by the last recorded key.
		notifyKeyStroke(null, false);
		Log.debug2("Tutorial-Builder", "Stopped listening for tutorial at frame "+m_lastFrameIndex);
	}

	void notifyTouchStroke(int x, int y, boolean modifierPressed) {
		// For example, with a radius of 10, a touch at (100, 200) becomes the 20 by 20 square
		// starting at (90, 190), which is mapped to a virtual key.
		int touchscreenClickRadius = TutorialConfiguration.getInstance().getTouchscreedAreaRadius();
		int x1 = x-touchscreenClickRadius;
		int y1 = y-touchscreenClickRadius;
		int width = 2*touchscreenClickRadius;
		int height = 2*touchscreenClickRadius;
		String vKey = PhoneScoutUtils.getTouchScreenVKey(new Rectangle(x1, y1, width, height));
		notifyKeyStroke(vKey, modifierPressed);
	}

	void notifyKeyStroke(String vKey, boolean modifierPressed) {
		// Strokes with the modifier held are dropped and change neither the last key nor the last
		// frame.
		if(!modifierPressed) {
			int currentFrameIndex = getCurrentFrameIndex();
			try {
				//Depending upon the capture mode, use different frames
				int startFrameIndex;
				int endFrameIndex;
				// Worked example in VIDEO mode: last frame 40 and current frame 55 give the range
				// [40, 55], then the last frame becomes 56; a current frame of 40 after a last
				// frame of 41 gives [40, 40].
				if(m_captureMode == CaptureMode.VIDEO) {
					//Video capture: consider all frames from the last recorded frame to the current frame
					if(m_lastFrameIndex.get() < currentFrameIndex) {
						startFrameIndex = m_lastFrameIndex.get();
						endFrameIndex = currentFrameIndex;
					}
					else {
						//Last recorded frame is not before the current frame; use only the current frame
						startFrameIndex = currentFrameIndex;
						endFrameIndex = currentFrameIndex;
					}
				}
				else if(m_captureMode == CaptureMode.FRAMES) {
					//Frame capture: Consider only the current frame
					startFrameIndex = currentFrameIndex;
					endFrameIndex = currentFrameIndex;
				}
				else {
					Log.error("Unsupported capture mode: "+m_captureMode);
					throw new RuntimeException("Unsupported capture mode");
				}
				// The operation is given the key of the previous stroke rather than vKey, and the
				// image state as it is at stroke time rather than when the worker runs.
				KeyStrokeOperation keyStrokeOperation = new KeyStrokeOperation(m_lastVKey.get(), startFrameIndex, endFrameIndex, PhoneImageHelper.getPhoneImageState(m_deviceIF), m_context);
				m_keyStrokeProcessor.submit(keyStrokeOperation);
				Log.debug3("Tutorial-Builder", "Registered keystroke: "+keyStrokeOperation);
			}
			finally {
				//Record the frame from which the next event (if any) would start from
				m_lastFrameIndex.set(currentFrameIndex+1);
				// Runs in finally, so even when the capture mode is rejected the next stroke still
				// starts after this frame and links with this key.
				m_lastVKey.set(vKey);
			}
		}
	}

	private int getCurrentFrameIndex() {
		return m_deviceIF.getVideoFrameID();
	}

	/**
	 * Runs on the single worker thread; all inputs are fixed at construction, so its result
	 * depends only on the stroke it was built for and on the graph state when it runs.
	 */
	private static class KeyStrokeOperation implements Runnable {

		private final String m_incomingKey;
		private final int m_startIndex;
		private final int m_endIndex;
		private final PhoneImageState m_phoneImageState;
		private final TutorialContext m_context;
		private final TutorialGraphController m_tutorialController;
		private final MediaAssociationManager m_mediaAssociationManager;

		public KeyStrokeOperation(String incomingKey, int startIndex, int endIndex, PhoneImageState phoneImageState, TutorialContext context) {
			m_incomingKey = incomingKey;
			m_startIndex = startIndex;
			m_endIndex = endIndex;
			m_phoneImageState = phoneImageState;
			m_context = context;
			m_tutorialController = m_context.getTutorialGraphController();
			m_mediaAssociationManager = m_context.getMediaAssociationManager();
		}

		@Override
		public String toString() {
			return "[" + m_startIndex + ", " + m_endIndex + "]: [" + m_incomingKey + "]";
		}

		@Override
		public void run() {
			try {
				Log.debug3("TutorialListener", "Creating new node for frames: [" + m_startIndex + ", " + m_endIndex
								+ "]. Incoming VKey: \"" + m_incomingKey + "\"");
				
				//Hold the tutorial modification lock while the node is created
				m_context.getTutorialModificationLock().lock();
				
				// Read under the lock, so it reflects nodes created by earlier operations on the
				// same queue.
				TutorialNodeController lastTutorialNode = m_context.getTutorialLayoutManager().getLastNode();
				if(m_incomingKey != null) {
					//Keystroke occurred
					createNode(lastTutorialNode, m_incomingKey);
				}
				else {
					// With a null key and an existing node nothing is created, so starting to
					// listen on a graph that has nodes adds none until a key arrives.
					if(lastTutorialNode == null) {
						//No keystroke yet and no node exists: create the first node
						createNode(null, m_incomingKey);
					}
				}
				
			} catch (Exception e) {
				Log.error("Unable to create new tutorial node for " + this, e);
			}
			finally {
				m_context.getTutorialModificationLock().unlock();
			}
		}

		/**
		 * A null previousNode or vKey yields a node with no incoming link.
		 */
		private void createNode(TutorialNodeController previousNode, String vKey) {
			Point location = m_context.getTutorialLayoutManager().getNextNodeLocation(previousNode);
			// Checked before the node is created, so the new node becomes root exactly when the
			// graph had none.
			boolean isFirstNode = (m_tutorialController.getRootNode() == null);
			
			// Runs once the new node's data object is available: it sets the display image from
			// the end frame, then associates the media for the whole start to end range at the
			// configured frame rate in its own auto-commit operation.
			DataObjectAvailableCallback callback = new DataObjectAvailableCallback() {
				@Override
				public void dataObjectAvailable(Controller controller) {
					updateDisplayImage((TutorialNodeController)controller, m_endIndex, m_phoneImageState);
					DataOperation dataOperation = m_context.getDataManager().createAutoCommitDataOperation("process tutorial node");
					m_mediaAssociationManager.associateMedia((TutorialNodeController)controller, m_startIndex, m_endIndex, m_phoneImageState, TutorialConfiguration.getInstance().getFrameRate(), dataOperation, null);
				}
			};
			// One operation gathers the node creation, root change, link key and node order, and
			// all are committed together at the end.
			DataOperation dataOperation = m_context.getDataManager().createDataOperation("create tutorial node");
			TutorialNodeController newTutorialNode = TutorialNodeController.createNewNodeController(location, dataOperation, m_context, callback);
			newTutorialNode.setProgress(Messages.MSG_COMPONENT_PREPARING, 30);
			newTutorialNode.refreshViews();
			m_tutorialController.selectNode(newTutorialNode);
			if(isFirstNode) {
				m_tutorialController.setNewRootNode(newTutorialNode, dataOperation);
			}
			if(previousNode != null && vKey != null) {
				TutorialLinkController tutorialLinkController = TutorialLinkController.createLinkControllerInstance(previousNode, newTutorialNode, m_context);
				tutorialLinkController.addNewVirtualKey(vKey, 0, dataOperation);
			}
			// Node order is updated after the link exists, in the same operation, before the
			// single commit.
			m_context.getTutorialLayoutManager().updateNodeOrder(dataOperation);
			dataOperation.commit();
		}

		private void updateDisplayImage(TutorialNodeController tutorialNode, int frameIndex, PhoneImageState phoneImageState) {
			BufferedImage image = m_mediaAssociationManager.fetchImage(frameIndex, true, phoneImageState);
			// When no image is fetched, the node keeps its current display image.
			if(image != null) {
				tutorialNode.setDisplayImage(image);
			}
		}
	}
}
