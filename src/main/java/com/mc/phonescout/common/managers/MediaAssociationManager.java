/*
 * Turns device video frames, or one supplied image, into media frames attached to a graph node.
 * For a frame range, associateMedia builds a fetch request. The fetcher feeds each frame to a
 * NodeFrameProcessor, which rotates it, checksums it, saves it as a PNG under the graph's cache
 * folder and records a FrameDefiniton. When fetching ends, the processor adds one data update to
 * the caller's DataOperation that creates the animation and all its frames. A wrapping progress
 * listener mirrors progress, errors and cancellation onto the node controller, while a single
 * image goes through the same save-and-create steps in a background task.
 */
package com.mc.phonescout.common.managers;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.FrameData;
import com.mc.common.ensemble.FrameFetcher;
import com.mc.common.ensemble.PhoneImageState;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.resource.Messages;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.GraphMediaAnimation;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.common.helpers.GraphHelper;
import com.mc.phonescout.common.helpers.MediaAssociationHelper;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class MediaAssociationManager
{
  /**
   * Added to every frame index before it reaches a FrameFetcher, in both associateMedia and
   * fetchImage, so caller index 250 is requested as 150.
   */
  public static final int FRAME_IMAGE_ADJUSTMENT = -100;

  private static final String OUTPUT_IMAGE_FORMAT = "png";

  private final PhonescoutContext m_context;
  private final DeviceIF m_deviceIF;
  private final FrameFetcher m_frameFetcher;
  /**
   * Root folder for cached images; getMediaFolderLocation appends a per-graph subfolder to it.
   */
  private final String m_mediaCachePath;


  /**
   * Both arguments are required and a null one throws IllegalArgumentException; the device
   * interface is read from the context once and shared by the single FrameFetcher kept for range
   * requests.
   */
  public MediaAssociationManager(PhonescoutContext context, String mediaCachePath)
  {
    if (context == null)
    {
      throw new IllegalArgumentException("No context specified");
    }
    if (mediaCachePath == null)
    {
      throw new IllegalArgumentException("No media cache path specified");
    }

    m_context = context;
    m_deviceIF = context.getDeviceIF();
    m_mediaCachePath = mediaCachePath;
    m_frameFetcher = new FrameFetcher(m_deviceIF);
  }


  /**
   * Fetches frames startFrameIndex to endFrameIndex and queues their association with the node on
   * dataOperation; the model objects exist only once that operation runs its updates. Indexes must
   * satisfy 0 <= start <= end, and progressListener may be null.
   */
  public void associateMedia(final NodeController nodeController, final int startFrameIndex, final int endFrameIndex,
      final PhoneImageState imageState, final int frameRate, final DataOperation dataOperation, ProgressListener progressListener)
  {
    if (nodeController == null)
    {
      throw new IllegalArgumentException("No node controller specified");
    }
    if (endFrameIndex < 0)
    {
      throw new IllegalArgumentException("Invalid end frame index: " + endFrameIndex);
    }
    if (imageState == null)
    {
      throw new IllegalArgumentException("No image state specified");
    }
    if (dataOperation == null)
    {
      throw new IllegalArgumentException("No data operation specified");
    }

    // Validate the start frame index
    if ((startFrameIndex < 0) || (startFrameIndex > endFrameIndex))
    {
      throw new IllegalArgumentException("Invalid start frame index: " + startFrameIndex);
    }

    // First, calculate the step size for the selected frame rate
    nodeController.setProgress(Messages.MSG_COMPONENT_PREPARING, 30);
    // Integer division, so a frameRate of 25 gives a step of 4 and 30 gives 3; rates above 100
    // give 0, and a frameRate of 0 throws ArithmeticException.
    int stepSize = 100 / frameRate;

    // Determine the media folder that holds the cached images
    String mediaFolderLocation = getMediaFolderLocation(nodeController);

    // Create the frame fetch request
    FrameFetcher.FrameFetchRequest frameFetchRequest = new FrameFetcher.FrameFetchRequest(startFrameIndex + FRAME_IMAGE_ADJUSTMENT,
        endFrameIndex + FRAME_IMAGE_ADJUSTMENT, stepSize, true);

    // The processor holds per-request state, the collected frames and the last image, so each call
    // builds a new one.
    NodeFrameProcessor nodeFrameProcessor = new NodeFrameProcessor(nodeController, mediaFolderLocation, frameRate, imageState,
        dataOperation);

    // Wrap the caller's progress listener so that we can perform additional behavior via callbacks
    MediaAssociationProgressListener mediaAssociationProgressListener = new MediaAssociationProgressListener(progressListener,
        nodeController);

    // Fetch the frames!
    m_frameFetcher.requestFrames(frameFetchRequest, nodeFrameProcessor, mediaAssociationProgressListener);

    // Set once the request has been handed to the fetcher; later updates come through the wrapper
    // under the adding-media message.
    nodeController.setProgress(Messages.MSG_COMPONENT_PREPARING, 60);
  }


  /**
   * Attaches one image to the node as a single-frame animation with order 0 and frame rate 0.
   * Rotation, saving and the model change run in a background task, and the model change is
   * committed by the data manager as its own operation, not added to a caller's DataOperation.
   */
  public void associateMedia(final NodeController nodeController, final BufferedImage image, final PhoneImageState imageState)
  {
    if (nodeController == null)
    {
      throw new IllegalArgumentException("No node controller specified");
    }

    Runnable assignFrameTask = new Runnable()
    {
      public void run()
      {
        String mediaFolderLocation = getMediaFolderLocation(nodeController);
        BufferedImage bufferedImage = MediaAssociationHelper.rotateIfRequired(image, imageState, m_deviceIF);

        // The same checksum is passed to saveImage and stored on the new frame, so both come from
        // the rotated image.
        final long checksum = PhoneScoutUtils.calculateRegionalChecksum((int[][]) null, bufferedImage, null);
        final String filePath = MediaAssociationHelper.saveImage(bufferedImage, checksum, OUTPUT_IMAGE_FORMAT,
            m_context.getDataAccess(), mediaFolderLocation);

        Runnable dataUpdate = new Runnable()
        {
          public void run()
          {
            GraphMediaAnimation newAnimation = MediaAssociationHelper.createGraphMediaAnimation(nodeController.getGraphNode(),
                imageState);

            MediaAssociationHelper.createNewMediaFrame(nodeController.getGraphNode(), newAnimation, 0, checksum, filePath, 0);
          }
        };

        // Not so sure we want to allow an undo after adding a frame...
        m_context.getDataManager().commitOperation("assign frame", dataUpdate);
      }
    };

    m_context.getBackgroundTaskManager().executeTask("assign frame", assignFrameTask);

    // Runs on the calling thread right after the task is submitted, and shows the image as passed
    // in rather than the rotated copy the task saves.
    nodeController.setDisplayImage(image);
  }


  /**
   * Returns one frame rotated per imageState, or null when the fetcher returns no data for the
   * adjusted index; a new FrameFetcher is built for each call.
   */
  public BufferedImage fetchImage(int frameIndex, boolean fullSize, PhoneImageState imageState)
  {
    FrameFetcher frameFetcher = new FrameFetcher(m_deviceIF);
    FrameData result = frameFetcher.retrieveVideoFrame(frameIndex + FRAME_IMAGE_ADJUSTMENT, fullSize);

    if (result != null)
    {
      BufferedImage frameImage = MediaAssociationHelper.toBufferedImage(result);
      return MediaAssociationHelper.rotateIfRequired(frameImage, imageState, m_deviceIF);
    }

    return null;
  }


  public DeviceIF getDeviceIF()
  {
    return m_deviceIF;
  }


  /**
   * Joins the cache path and the normalized name of the node's parent graph with a backslash, so
   * path X and normalized name N give X\N; the node must have a parent graph controller.
   */
  public String getMediaFolderLocation(NodeController nodeController)
  {
    String normalizedGraphName = GraphHelper.normalizeGraphName(nodeController.getParentGraphController().getGraphName());
    return m_mediaCachePath + '\\' + normalizedGraphName;
  }


  /**
   * Keeps what processFrame learned about one saved frame until processingFinished turns it into a
   * model frame; order is the frame number reported by the fetcher.
   */
  private final static class FrameDefiniton
  {
    private final long checksum;
    private final String filePath;
    private final int order;

    private FrameDefiniton(long checksum, String filePath, int order)
    {
      this.checksum = checksum;
      this.filePath = filePath;
      this.order = order;
    }
  }


  /**
   * A wrapper for progress callbacks for a media association operation.
   * 
   * The callbacks are forwarded to the wrapped progress listener. 
   */
  private class MediaAssociationProgressListener implements ProgressListener
  {
    /**
     * May be null; each callback first updates the node controller, then forwards only if this is
     * set.
     */
    private final ProgressListener m_progressListener;
    private final NodeController m_nodeController;


    private MediaAssociationProgressListener(ProgressListener progressListener, NodeController nodeController)
    {
      m_progressListener = progressListener;
      m_nodeController = nodeController;
    }


    @Override
    public void notifyCompleted()
    {
      m_nodeController.clearProgress();

      if (m_progressListener != null)
      {
        m_progressListener.notifyCompleted();
      }
    }


    @Override
    public void notifyError(String message)
    {
      m_nodeController.clearProgress();
      // Errors and, below, cancellations are also raised as context messages against the node.
      m_nodeController.getContext().fireErrorMessage(m_nodeController, message, null);

      if (m_progressListener != null)
      {
        m_progressListener.notifyError(message);
      }
    }


    @Override
    public void notifyProgress(int percent)
    {
      m_nodeController.setProgress(Messages.MSG_COMPONENT_ADDING_MEDIA, percent);

      if (m_progressListener != null)
      {
        m_progressListener.notifyProgress(percent);
      }
    }


    @Override
    public void notifyCanceled()
    {
      m_nodeController.clearProgress();
      m_nodeController.getContext().fireWarnMessage(m_nodeController, Messages.MSG_COMPONENT_ADDING_MEDIA_CANCELED, null);

      if (m_progressListener != null)
      {
        m_progressListener.notifyCanceled();
      }
    }
  }


  /**
   * A frame processor used by associateMedia for a NodeController.
   */
  private class NodeFrameProcessor implements FrameFetcher.FrameProcessor
  {
    private final NodeController m_nodeController;
    private final int m_frameRate;
    private final String m_mediaFolderLocation;
    private final PhoneImageState m_imageState;
    private final DataOperation m_dataOperation;
    /**
     * Filled by processFrame in call order and read once by the data update built in
     * processingFinished.
     */
    private final List<FrameDefiniton> m_frameDefinitions;
    private final DataAccess m_dataAccess;
    /**
     * Latest non-null frame image; stays null if every frame delivered was null.
     */
    private BufferedImage m_lastImage = null;


    private NodeFrameProcessor(NodeController nodeController, String mediaFolderLocation, int frameRate,
        PhoneImageState imageState, DataOperation dataOperation)
    {
      m_nodeController = nodeController;
      m_frameRate = frameRate;
      m_imageState = imageState;
      m_dataOperation = dataOperation;
      m_mediaFolderLocation = mediaFolderLocation;

      m_dataAccess = m_nodeController.getContext().getDataAccess();
      m_frameDefinitions = new ArrayList<MediaAssociationManager.FrameDefiniton>();
    }


    /**
     * A null frame is skipped, leaving no file and no definition. Every other frame is written to
     * disk at once, while its model object is deferred.
     */
    @Override
    public void processFrame(FrameData frameData, int frameNumber)
    {
      if (frameData != null)
      {
        BufferedImage bufferedImage = MediaAssociationHelper.rotateIfRequired(MediaAssociationHelper.toBufferedImage(frameData),
            m_imageState, m_deviceIF);
        final long checksum = PhoneScoutUtils.calculateRegionalChecksum((int[][]) null, bufferedImage, null);

        // Add the image file. This doesn't create DataObject yet, but will be done afterwards in processingFinished 
        final String filePath = MediaAssociationHelper.saveImage(bufferedImage, checksum, OUTPUT_IMAGE_FORMAT, m_dataAccess,
            m_mediaFolderLocation);

        // Add the frame. This doesn't create DataObject yet, but will be done at the end of the group of frames
        m_frameDefinitions.add(new FrameDefiniton(checksum, filePath, frameNumber));

        // Assuming last image will be the one that's desired displayed when everything's finished.
        m_lastImage = bufferedImage;
      }
    }


    /**
     * When the operation runs the update, it creates one GraphMediaAnimation and one frame per
     * collected definition, in collection order and at the request's frame rate; with no frames
     * collected it still creates an empty animation.
     */
    @Override
    public void processingFinished()
    {
      // As a performance short-cut, instead of requesting NodeController to retrieve the current image
      // from cache, simply set the last image on the NodeController
      if (m_lastImage != null)
      {
        m_nodeController.setDisplayImage(m_lastImage);
      }

      Runnable dataUpdate = new Runnable()
      {
        public void run()
        {
          GraphMediaAnimation newAnimation = MediaAssociationHelper.createGraphMediaAnimation(m_nodeController.getGraphNode(),
              m_imageState);

          // Now actually add the frame (GraphMedia) objects of the GraphMediaAnimation (group of frames)
          for (FrameDefiniton frameDefiniton : m_frameDefinitions)
          {
            MediaAssociationHelper.createNewMediaFrame(m_nodeController.getGraphNode(), newAnimation, frameDefiniton.order,
                frameDefiniton.checksum, frameDefiniton.filePath, m_frameRate);
          }
        }
      };

      // Add all frames as one data update to the data operation
      m_dataOperation.addDataUpdate(dataUpdate);
    }

  }
}
