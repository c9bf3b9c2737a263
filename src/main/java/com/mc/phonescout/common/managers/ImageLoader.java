/*
 * Loads node display images in the background through ImageCache, either for every child node of a
 * graph or for a single node. loadImages runs at most one task per graph controller, tracked in
 * m_tasksInProgress, and reports progress, completion, cancellation or error to an optional
 * listener. Both paths use the static loadImage(GraphNode), which takes the last ordered frame of
 * a node's media. For dual-display devices with more than one media, it loads both a primary and a
 * secondary image. Callers show the primary image when there is one, and the secondary one
 * otherwise.
 */
package com.mc.phonescout.common.managers;

import com.mc.common.Log;
import com.mc.common.cache.ImageCache;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.resource.Messages;
import com.mc.common.util.concurrency.CancellableTaskBase;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.ui.framework.Context;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader {
    /**
     * One running task per graph for this ImageLoader instance. The entry is added with
     * putIfAbsent and removed by the task itself or by cancelLoading.
     */
    private final ConcurrentHashMap<GraphController, LoadImagesTask> m_tasksInProgress = new ConcurrentHashMap<GraphController, LoadImagesTask>();
    private Context m_context;

    public ImageLoader(Context context) {
        if (context == null) throw new IllegalArgumentException("No context specified");
        m_context = context;
    }

    /**
     * Removes the task before cancelling it, so the task's own two-argument remove at the end does
     * nothing. Nothing happens if no task is running.
     */
    public void cancelLoading(GraphController graphController) {
        if (graphController == null) throw new IllegalArgumentException("No graph specified");

        LoadImagesTask loadImagesTask = m_tasksInProgress.remove(graphController);
        if (loadImagesTask != null) {
            loadImagesTask.cancel();
        }
    }

    /**
     * Returns false without starting anything if a task for this graph is already registered. The
     * listener may be null.
     */
    public boolean loadImages(GraphController graphController, ProgressListener listener) {
        if (graphController == null) throw new IllegalArgumentException("No graph specified");

        LoadImagesTask loadImagesTask = new LoadImagesTask(graphController, listener);
        if (m_tasksInProgress.putIfAbsent(graphController, loadImagesTask) == null) {
            m_context.getBackgroundTaskManager().executeTask("Load images for " + graphController, loadImagesTask);
            return true;
        }

        return false;
    }

    /**
     * Loads one node without tracking or cancellation. A failure leaves the node's image unchanged
     * and raises a warning asking the user to refresh.
     */
    public void loadImage(final NodeController nodeController) {
        if (nodeController == null) throw new IllegalArgumentException("No node controller specified");

        m_context.getBackgroundTaskManager().executeTask("Load images for " + nodeController, new Runnable() {
            @Override
            public void run() {
                try {
                    ImageLoadResult result = loadImage(nodeController.getGraphNode());

                    // Falls back to the secondary image, which can only be set in the dual-display
                    // case.
                    BufferedImage nodeImage = (result.primaryImage != null) ? result.primaryImage : result.secondaryImage;
                    nodeController.setDisplayImage(nodeImage);
                } catch (Exception e) {
                    Log.error("Unable to load images for " + nodeController, e);
                    m_context.fireWarnMessage(nodeController, Messages.MSG_COMPONENT_UNABLE_TO_LOAD_IMAGES, Messages.MSG_COMPONENT_SOME_OF_THE_OBJECTS_ON_THE_GRAPH_MAY_BE_INCONSISTENT_IT_IS_RECOMMENDED_TO_REFRESH_CURRENT);
                }
            }
        });
    }

    /**
     * Never throws: any exception is logged and an empty result is returned. A node that is not
     * loaded, or has no media, also gives an empty result.
     */
    public static ImageLoadResult loadImage(GraphNode graphNode) {
        String imageFilename = null;

        try {
            if (graphNode.getIsLoaded() && graphNode.getGraphMedias().length != 0) {
                // Takes the dual path only if the device is known, is dual-display, and the node
                // has more than one media. A dual-display node with a single media goes through
                // the single-image path below.
                if ((graphNode.getGraph().getDevice() != null) && graphNode.getGraph().getDevice().getIsDualDisplay() && (graphNode.getGraphMedias().length != 1)) {
                    GraphMedia primaryMedia = PhoneScoutUtils.getMedia(graphNode, false);
                    GraphMedia secondaryMedia = PhoneScoutUtils.getMedia(graphNode, true);

                    String primaryMediaFilename = null;
                    String secondaryMediaFilename = null;

                    BufferedImage primaryImage = null;
                    BufferedImage secondaryImage = null;

                    if (primaryMedia != null) {
                        GraphMediaFrame[] frames = PhoneScoutUtils.getOrderedFrames(primaryMedia);
                        if (frames != null && frames.length > 0) {
                            // The last frame in the ordered frame list supplies the image file.
                            primaryMediaFilename = frames[frames.length - 1].getFilePath();
                        }

                        // A null or empty file path is skipped, so that side's image stays null.
                        if (primaryMediaFilename != null && !primaryMediaFilename.equals("")) {
                            primaryImage = loadImage(primaryMediaFilename, graphNode.getDataAccess());
                        }
                    }

                    if (secondaryMedia != null) {
                        GraphMediaFrame[] frames = PhoneScoutUtils.getOrderedFrames(secondaryMedia);
                        if (frames != null && frames.length > 0) {
                            secondaryMediaFilename = frames[frames.length - 1].getFilePath();
                        }

                        if (secondaryMediaFilename != null && !secondaryMediaFilename.equals("")) {
                            secondaryImage = loadImage(secondaryMediaFilename, graphNode.getDataAccess());
                        }
                    }

                    return new ImageLoadResult(primaryImage, secondaryImage);
                }

                // Single-display path: the same last-frame rule on the node's one media, and only
                // a primary image is returned.
                GraphMediaFrame[] frames = PhoneScoutUtils.getOrderedFrames(PhoneScoutUtils.getMedia(graphNode));

                if (frames != null && frames.length > 0) {
                    imageFilename = frames[frames.length - 1].getFilePath();
                }

                if (imageFilename != null && !imageFilename.equals("")) {
                    return new ImageLoadResult(loadImage(imageFilename, graphNode.getDataAccess()));
                }
            }
        } catch (Exception e) {
            Log.error("Unable to load image for " + graphNode, e);
        }
        return new ImageLoadResult();
    }

    /**
     * If the cached image is null or has zero width or height, it is reloaded once. The result can
     * still be null or empty.
     */
    private static BufferedImage loadImage(String filename, DataAccess dataAccess) {
        BufferedImage result = ImageCache.loadImage(filename, dataAccess).getBufferedImage();
        if (result == null || result.getWidth() == 0 || result.getHeight() == 0) {
            result = ImageCache.reloadImage(filename, dataAccess).getBufferedImage();
        }
        return result;
    }

    /**
     * An inner class so that, when it finishes, it can remove its own entry from the enclosing
     * loader's map.
     */
    private class LoadImagesTask extends CancellableTaskBase {
        private final GraphController m_graphController;
        private final ProgressListener m_listener;

        private LoadImagesTask(GraphController graphController, ProgressListener listener) {
            m_graphController = graphController;
            m_listener = listener;
        }

        @Override
        public void run() {
            try {
                List<NodeController> childNodes = m_graphController.getChildNodes();
                int length = childNodes.size();
                // Cancellation is checked before each node, so a node that is already loading
                // finishes first.
                for (int i = 0; i < length && !m_isCancelled.get(); i++) {
                    NodeController nodeController = childNodes.get(i);
                    ImageLoadResult result = loadImage(nodeController.getGraphNode());

                    BufferedImage nodeImage = (result.primaryImage != null) ? result.primaryImage : result.secondaryImage;
                    nodeController.setDisplayImage(nodeImage);
                    // The node is marked loaded even when no image was found for it.
                    nodeController.setIsLoaded(true);

                    if (m_listener != null) {
                        // Progress uses the index before the increment: with 4 nodes it reports 0,
                        // 25, 50 and 75. An empty list skips the loop and never divides by zero.
                        // Completion is signalled by notifyCompleted, not by a 100 value.
                        m_listener.notifyProgress(Math.round((i / (length * 1.0f)) * 100));
                    }
                }

                // A cancel that arrives after the last node has loaded is still reported as
                // cancelled.
                if (!m_isCancelled.get()) {
                    if (m_listener != null) {
                        m_listener.notifyCompleted();
                    }
                } else {
                    if (m_listener != null) {
                        m_listener.notifyCanceled();
                    }
                }
            } catch (Exception e) {
                Log.error("Unable to load images for " + m_graphController, e);
                if (m_listener != null) {
                    m_listener.notifyError(e.getMessage());
                }
            } finally {
                // Runs on success, cancel and error alike. The two-argument remove keeps any newer
                // task for the same graph.
                m_tasksInProgress.remove(m_graphController, this);
            }
        }
    }

    /**
     * Holds up to two images; both null means no image could be found or loaded.
     */
    public static class ImageLoadResult {
        private final BufferedImage primaryImage;
        private final BufferedImage secondaryImage;

        public ImageLoadResult() {
            this(null, null);
        }

        ImageLoadResult(BufferedImage primaryImage) {
            this(primaryImage, null);
        }

        private ImageLoadResult(BufferedImage primaryImage, BufferedImage secondaryImage) {
            this.primaryImage = primaryImage;
            this.secondaryImage = secondaryImage;
        }

        public BufferedImage getPrimaryImage() {
            return primaryImage;
        }

        public BufferedImage getSecondaryImage() {
            return secondaryImage;
        }
    }
}
