/*
 * Runs each image request on one shared daemon thread, in the order the requests arrive. It hands
 * the requester a result holding the primary and secondary images that ImageLoader produced for
 * the node. The listener is called on that worker thread, not on the Swing event thread.
 */
package com.mc.common.phonescout;

import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.managers.ImageLoader;

import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads node images in the background, through ImageLoader, and calls the requester back.
 */
public class ImageLoadManager
{
   private static final ImageLoadManager s_instance = new ImageLoadManager();

   /**
    * A single thread means one load at a time; daemon, so a pending load does not keep the JVM
    * alive.
    */
   private final ExecutorService m_executor = Executors.newSingleThreadExecutor(r -> {
      Thread thread = new Thread(r, "ImageLoadManager");
      thread.setDaemon(true);
      return thread;
   });

   public static ImageLoadManager getInstance()
   {
      return s_instance;
   }

   public void requestImage(final GraphNode graphNode, final ImageLoadedListener listener)
   {
      m_executor.execute(() -> {
         ImageLoader.ImageLoadResult result = ImageLoader.loadImage(graphNode);
         listener.notifyImageLoaded(new ImageLoadResult(result.getPrimaryImage(), result.getSecondaryImage()));
      });
   }

   public interface ImageLoadedListener
   {
      void notifyImageLoaded(ImageLoadResult loadedImageResult);
   }

   public static class ImageLoadResult
   {
      private final BufferedImage m_primaryImage;
      private final BufferedImage m_secondaryImage;

      ImageLoadResult(BufferedImage primaryImage, BufferedImage secondaryImage)
      {
         m_primaryImage = primaryImage;
         m_secondaryImage = secondaryImage;
      }

      /**
       * A result with only a secondary image still counts as loaded; both null means nothing was
       * loaded.
       */
      public boolean isLoaded()
      {
         return m_primaryImage != null || m_secondaryImage != null;
      }

      public boolean isDualScreen()
      {
         return m_secondaryImage != null;
      }

      public BufferedImage getPrimaryImage()
      {
         return m_primaryImage;
      }

      public BufferedImage getSecondaryImage()
      {
         return m_secondaryImage;
      }
   }
}
