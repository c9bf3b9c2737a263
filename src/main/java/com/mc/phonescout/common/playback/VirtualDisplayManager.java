/*
 * Drives the virtual display of a device. Each new graph state cancels any pending rendering and
 * queues a task on a single background thread. That task plays the state's animations frame by
 * frame and pushes images and key or touch decorations into the virtual display layer of every
 * registered device pane. Before the task is queued, any change in flip state, read from the
 * media's LCD index, goes to the flip listeners. A null state instead clears all layers on the UI
 * thread. The last rendered image is kept so that overlay frames can be composited onto it.
 */
package com.mc.phonescout.common.playback;

import com.mc.common.Log;
import com.mc.common.cache.ImageCache;
import com.mc.common.device_bridge.Orientation;
import com.mc.common.ensemble.FlipStateListener;
import com.mc.common.ensemble.ImageWrapper;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaAnimation;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.ui.PhonescoutDeviceImage;
import com.mc.phonescout.common.ui.PhonescoutDeviceOuterPane;
import com.mc.phonescout.common.ui.PhonescoutImageLayer;
import com.mc.ui.framework.utils.UIThreadUtils;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Class for managing the (virtual) display of a PhoneSCOUT.
 */
class VirtualDisplayManager
{
	/**
	 * The executor has one thread, so only one render task runs at a time. A newly submitted task
	 * waits until the cancelled task sees its flag and returns.
	 */
	private final ExecutorService m_animationExecutor;
	/**
	 * After scheduleRenderTask returns, this holds only the newest task. Access is guarded by
	 * synchronizing on the list itself.
	 */
	private final List<RenderStateTask> m_renderTasks;
	/**
	 * These are hash sets, so adding the same pane or listener twice has no effect.
	 */
	private final Collection<PhonescoutDeviceOuterPane> m_deviceOuterPanes;
	private final Collection<FlipStateListener> m_flipStateListeners;
	/**
	 * Starts as true, which matches what isFlipOpen returns for a state without media. A first
	 * state without media therefore fires no flip update.
	 */
	private boolean m_flipOpen = true;
	/**
	 * Written on the render thread and read by retrieveImageToRender for overlay states. It is
	 * null until the first frame is rendered.
	 */
	private BufferedImage m_lastImage = null;

	VirtualDisplayManager(final String debugName)
	{
		// Gives the worker thread the debugName so that it can be recognised among running
		// threads.
		ThreadFactory threadFactory = new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				return new Thread(r, debugName);
			}
		};

		m_animationExecutor = Executors.newSingleThreadExecutor(threadFactory);
		m_renderTasks = new ArrayList<RenderStateTask>(5);
		m_deviceOuterPanes = new HashSet<PhonescoutDeviceOuterPane>();
		m_flipStateListeners = new HashSet<FlipStateListener>();
	}

	void handleNewState(GraphNode newState, Collection<VirtualTransition> availableTransitions)
	{
		if (newState != null)
		{
			GraphMedia media = PhoneScoutUtils.getMedia(newState);
			boolean isFlipOpen = isFlipOpen(media);
			
			// Listeners fire only on a real change. For example, moving from media with LCD index
			// 2 to index 1 turns m_flipOpen from true to false and fires once.
			if (m_flipOpen != isFlipOpen)
			{
				m_flipOpen = isFlipOpen;
				
				fireFlipStateUpdate(isFlipOpen);
			}

			// Rendering happens asynchronously, and this returns as soon as the task is queued.
			scheduleRenderTask(newState, availableTransitions);
		}
		else
		{
			// Clear the image
			renderEmptyDisplay();
		}
	}
	
	void addDeviceOuterPane(PhonescoutDeviceOuterPane devicePane)
	{
		if (devicePane == null)
		{
			throw new IllegalArgumentException("No device pane specified");
		}
		
		m_deviceOuterPanes.add(devicePane);
	}

	/**
	 * @see VirtualPlaybackManager#addFlipStateListener(com.mc.common.ensemble.FlipStateListener)
	 */
	public void addFlipStateListener(FlipStateListener listener)
	{
		if (listener == null)
		{
			throw new IllegalArgumentException("No listener specified");
		}

		m_flipStateListeners.add(listener);
	}

	/**
	 * The pane stays registered, so later states still render into its layers.
	 */
	void removePhoneImage(PhonescoutDeviceOuterPane devicePane)
	{
		if (devicePane != null)
		{
			for (PhonescoutImageLayer deviceImageLayer : getAllLayers(devicePane))
			{
				// Remove the image and decorations...
				deviceImageLayer.clear();
			}
		}
	}

	private Collection<PhonescoutImageLayer> getAllLayers()
	{
		Collection<PhonescoutImageLayer> result = new ArrayList<PhonescoutImageLayer>();
		
		for (PhonescoutDeviceOuterPane pane : m_deviceOuterPanes)
		{
			result.addAll(getAllLayers(pane));
		}
		
		return result;
	}

	/**
	 * Collects the layer named "VIRTUAL_DISPLAY_LAYER" from each non-null device image. If that
	 * layer is not a PhonescoutImageLayer, the cast throws ClassCastException.
	 */
	private Collection<PhonescoutImageLayer> getAllLayers(PhonescoutDeviceOuterPane devicePane)
	{
		Collection<PhonescoutImageLayer> result = new ArrayList<PhonescoutImageLayer>();
		
		for (PhonescoutDeviceImage deviceImage : devicePane.retrieveDeviceImages())
		{
			if (deviceImage != null)
			{
				result.add((PhonescoutImageLayer)deviceImage.getLayer("VIRTUAL_DISPLAY_LAYER"));
			}
		}
		
		return result;
	}

	private void scheduleRenderTask(GraphNode state, Collection<VirtualTransition> transitions)
	{
		RenderStateTask renderStateTask = new RenderStateTask(state, transitions);

		synchronized (m_renderTasks)
		{
			// Cancelling only sets a flag. The running task stops at its next frame or loop check,
			// so up to one frame's sleep can pass before the new task starts.
			for (RenderStateTask oldRenderTask : m_renderTasks)
			{
				oldRenderTask.cancel();
			}
	
			m_renderTasks.clear();
			m_renderTasks.add(renderStateTask);
		}
		
		// Submitted outside the lock, so the executor queues it behind any task that is still
		// finishing.
		m_animationExecutor.submit(renderStateTask);
	}

	/**
	 * Renders an empty screen by clearing the image and active keys of all layers.
	 */
	private void renderEmptyDisplay()
	{
		// These layer updates go through the UI thread, while image and decoration updates are
		// made directly on the render thread.
		UIThreadUtils.runInUIThread(new Runnable()
		{
			public void run()
			{
				for (PhonescoutImageLayer deviceImageLayer : getAllLayers())
				{
					deviceImageLayer.clearImage();
					deviceImageLayer.clearActiveKeys();
				}
			}
		});
	}

	/**
	 * Determines from the LCD index of the given media whether the flip is open.
	 */
	private boolean isFlipOpen(GraphMedia media)
	{
		boolean isFlipOpen = false;
		
		if (media != null)
		{
			int lcdIndex = media.getLcdIndex();
			
			// Only LCD indices 2 and 4 count as open, so index 1 or 3 gives a closed flip.
			isFlipOpen = ((lcdIndex == 2) || 
						  (lcdIndex == 4));
		}
		else
		{
			// Without media the flip is assumed to be open
			isFlipOpen = true; 
		}
		
		return(isFlipOpen);
	}

	private void fireFlipStateUpdate(boolean flipOpen)
	{
		for (FlipStateListener listener : m_flipStateListeners)
		{
			try
			{
				listener.handleFlipState(!flipOpen);
			}
			catch (Exception e)
			{
				// An exception from one listener is logged, and the remaining listeners are still
				// notified.
				Log.error("Unable to nofiy flip state listener " + listener + " of new state", e);
			}
		}
	}

	/**
	 * Needs a non-null state because VirtualPlaybackHelper.getOrientation reads its media. Render
	 * tasks are only created for non-null states.
	 */
	private void renderPhoneDecorations(GraphNode currentState, Collection<VirtualTransition> transitions)
	{
		for (PhonescoutImageLayer phoneImageLayers : getAllLayers())
		{
			renderPhoneDecorations(phoneImageLayers, currentState, transitions);
		}

		// Update the orientation of the device pane
		Orientation orientation = VirtualPlaybackHelper.getOrientation(currentState);

		for (PhonescoutDeviceOuterPane devicePane : m_deviceOuterPanes)
		{
			devicePane.setOrientation(orientation);
		}
	}
	
	private void renderPhoneDecorations(PhonescoutImageLayer deviceImageLayer, GraphNode currentState, Collection<VirtualTransition> transitions)
	{
		boolean isEndpoint = currentState != null && currentState.getIsEndpoint();
		// The active keys are the virtual key IDs of all available transitions, and the touch
		// areas are derived from those same keys.
		Collection<String> activeKeys = VirtualPlaybackHelper.getVirtualKeys(transitions);
	
		deviceImageLayer.setActiveKeys(activeKeys);
		deviceImageLayer.setActiveAreas(VirtualPlaybackHelper.getTouchAreas(activeKeys));
		deviceImageLayer.setEndpoint(isEndpoint);
		deviceImageLayer.repaintDeviceImage();
	}

	private void renderPhoneImage(BufferedImage image)
	{
		for (PhonescoutImageLayer deviceImageLayer : getAllLayers())
		{
			renderPhoneImage(image, deviceImageLayer);
		}
	}
	
	/**
	 * Every layer gets the same image, so m_lastImage ends up as that image however many layers
	 * there are.
	 */
	private void renderPhoneImage(BufferedImage image, PhonescoutImageLayer phoneImageLayer)
	{
		setLastImage(image);

		phoneImageLayer.setVisibleImage(image);
	}

	private BufferedImage retrieveImageToRender(GraphMediaFrame frame, GraphNode graphNode)
	{
		BufferedImage imageToRender = null;
		ImageWrapper loadedImage = ImageCache.loadImage(frame.getFilePath(), frame.getDataAccess());

		if (loadedImage != null)
		{
			imageToRender = loadedImage.getBufferedImage();

			// Overlay the image if we need to
			if (graphNode != null)
			{
				// Overlay states composite the new frame over the previously rendered image, so
				// transparent pixels let the last frame show through.
				if (graphNode.getIsOverlay())
				{
					imageToRender = VirtualPlaybackHelper.overlayImages(getLastImage(), imageToRender);	
				}
			}
		}
		else
		{
			// A frame that fails to load is logged and returns null. The previous image stays on
			// screen, while decorations and the frame's sleep still happen.
			Log.error("No image loaded for \"" + frame.getFilePath() + "\"");
		}

		return (imageToRender);
	}

	private void setLastImage(BufferedImage image)
	{
		m_lastImage = image;
	}
	
	private BufferedImage getLastImage()
	{
		return(m_lastImage);
	}
	
	/**
	 * Inner class responsible for rendering the current media of a given state.
	 */
	private class RenderStateTask implements Runnable
	{
		private final GraphNode m_graphNode;
		private final Collection<VirtualTransition> m_transitions;
		/**
		 * Volatile because cancel() is called from the scheduling thread while run() reads the
		 * flag on the executor thread.
		 */
		private volatile boolean m_isCancelled = false;

		private RenderStateTask(GraphNode graphNode, Collection<VirtualTransition> transitions)
		{
			m_graphNode = graphNode;
			m_transitions = transitions;
		}

		public void run()
		{
			// We need to render the given state - first, grab all of the animations
			GraphMedia media = PhoneScoutUtils.getMedia(m_graphNode);
			GraphMediaAnimation[] animations = PhoneScoutUtils.getOrderedAnimations(media);

			// A state without animations clears the display but still has its decorations rendered
			// afterwards.
			if (animations.length > 0)
			{
				for (GraphMediaAnimation animation : animations)
				{
					if (m_isCancelled)
					{
						break;
					}
	
					renderAnimation(animation, m_graphNode, m_transitions);
				}
			}
			else
			{
				// Clear the image
				renderEmptyDisplay();
			}
	
			// Render the decorations for this state
			renderPhoneDecorations(m_graphNode, m_transitions);
		}

		void cancel()
		{
			m_isCancelled = true;
		}
		
		private void renderAnimation(GraphMediaAnimation animation, GraphNode graphNode, Collection<VirtualTransition> transitions)
		{
			// A negative loop count loops until cancelled, and a count of zero plays no frames.
			// For example, a loop count of 3 plays the frame list three times.
			boolean loopInfinitely = animation.getLoopCount() < 0;
			GraphMediaFrame[] frames = PhoneScoutUtils.getOrderedFrames(animation);
			int currentLoopNumber = 0;
	
			while ((loopInfinitely || (currentLoopNumber < animation.getLoopCount())) &&
					!m_isCancelled)
			{
				currentLoopNumber++;
	
				// For each frame in this loop...render the frame
				for (GraphMediaFrame frame : frames)
				{
					if (m_isCancelled)
					{
						break;
					}
	
					BufferedImage imageToRender = retrieveImageToRender(frame, m_graphNode);

					if (imageToRender != null)
					{
						renderPhoneImage(imageToRender);
					}

					renderPhoneDecorations(graphNode, transitions);

					try
					{
						// Interrupts are ignored, so only the cancel flag, checked after the sleep
						// returns, stops playback early.
						Thread.sleep(frame.getSleepTime());
					}
					catch (InterruptedException e)
					{
						// Do nothing...
					}
				}
			}
		}
	}
}
