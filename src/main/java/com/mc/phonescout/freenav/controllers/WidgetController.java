/*
 * Ties one widget implementation to the graph controller of the graph that widget builds, and
 * supplies the widget's icon plus two progress listeners that drive that graph's progress bar and
 * lock state. Instances come only from retrieveWidgetController, which reuses the controller
 * already registered in the context for the widget. setGraphController links the graph, and for a
 * ConcreteWidget it also installs graph and crawl helpers bound to that graph. Every listener
 * callback does nothing until a graph controller is set.
 */
package com.mc.phonescout.freenav.controllers;

import com.mc.common.Config;
import com.mc.common.resource.Messages;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.obmodel.Widget;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.helpers.FreeNavWidgetCrawlHelper;
import com.mc.phonescout.freenav.helpers.FreeNavWidgetGraphHelper;
import com.mc.phonescout.widgets.ConcreteWidget;
import com.mc.phonescout.widgets.WidgetImplementation;
import com.mc.ui.framework.UIDefines;

import java.awt.Image;

import javax.swing.ImageIcon;

public class WidgetController
{
   /**
    * Shared by all controllers: the normal icon, and a gray icon used while the widget's graph is
    * missing or not loaded.
    */
   public static final Image s_widgetImage = new ImageIcon(UIDefines.IMG_COMPONENT100).getImage();
   public static final Image s_notLoadedWidgetImage = new ImageIcon(UIDefines.IMG_GRAY_COMPONENT100).getImage();

   /**
    * Private so that callers go through retrieveWidgetController, which keeps one registered
    * controller per widget.
    */
   private WidgetController(WidgetImplementation widgetImplementation, FreeNavContext context)
   {
      m_context = context;
      m_widget = widgetImplementation;
   }

   public Widget getWidget()
   {
      return (m_widget != null) ? m_widget.getWidget() : null;
   }

   public WidgetImplementation getWidgetImplementation()
   {
      return m_widget;
   }

   public FreeNavGraphController getGraphController()
   {
      return m_graphController;
   }

   /**
    * The gray image is returned without being cached, so a later call made after the graph loads
    * can still pick the real icon. Once the graph is loaded, the widget's own icon path is
    * resolved through Config.getFullUrl and cached; a null or empty path falls back to
    * s_widgetImage. After caching, the load state is not checked again.
    */
   public Image getWidgetImage()
   {
      if (m_widgetImage == null)
      {
         if ( ( m_graphController == null ) || ( !m_graphController.isLoaded() ) )
         {
            return s_notLoadedWidgetImage;
         }

         m_widgetImage = s_widgetImage;

         if (m_widget != null)
         {
            String imagePath = m_widget.getIconPath();
            if ((imagePath != null) && (imagePath.length() > 0))
               m_widgetImage = new ImageIcon(Config.getFullUrl(imagePath)).getImage();
         }
      }

      return m_widgetImage;
   }

   public ProgressListener getGraphCreationProgressListener()
   {
      return m_graphCreationProgressListener;
   }

   public ProgressListener getPhoneCrawlerProgressListener()
   {
      return m_phoneCrawlerProgressListener;
   }

   /**
    * Passing null only clears the link; the helpers are replaced only for a non-null graph
    * controller and a ConcreteWidget. Changing the graph controller does not reset an image
    * already cached by getWidgetImage.
    */
   public void setGraphController(FreeNavGraphController graphController)
   {
      m_graphController = graphController;

      if ( ( m_graphController != null ) && ( m_widget instanceof ConcreteWidget ) )
      {
         ConcreteWidget widget = (ConcreteWidget)m_widget;
         widget.setGraphHelper(new FreeNavWidgetGraphHelper(m_graphController, m_context));
         widget.setCrawlHelper(new FreeNavWidgetCrawlHelper(m_context));
      }
   }

   /**
    * Null arguments throw IllegalArgumentException. A second call for the same widget returns the
    * controller registered by the first call instead of creating a new one.
    */
   public static WidgetController retrieveWidgetController(WidgetImplementation widget, FreeNavContext context)
   {
      if ( widget == null )
         throw new IllegalArgumentException( "No widget object specified" );

      if ( context == null )
         throw new IllegalArgumentException( "No free-nav context specified" );

      // Look for an already registered widget controller
      WidgetController result = context.getWidgetController(widget);
      if ( result == null )
      {
         result = new WidgetController(widget, context);
         context.registerWidgetController(result);
      }

      return result;
   }

   /**
    * Completion and cancellation both unlock the graph, clear its progress and refresh its views.
    * An error instead removes the graph through an auto-commit data operation.
    */
   private class GraphCreationProgressListener implements ProgressListener
   {
      @Override
      public void notifyProgress( int percentComplete )
      {
         if ( m_graphController != null )
            m_graphController.setProgress( Messages.MSG_COMPONENT_CREATING_GRAPH, percentComplete );
      }

      @Override
      public void notifyCompleted()
      {
         if ( m_graphController != null )
         {
            m_graphController.setLocked(false);
            m_graphController.clearProgress();
            m_graphController.refreshViews();
            // The generator may have written media (cloned screens) that no node shows yet
            for ( NodeController nodeController : m_graphController.getChildNodes() )
               if ( nodeController.getGraphNode().getGraphMedias().length != 0 )
                  nodeController.reloadImage();
         }
      }

      @Override
      public void notifyCanceled()
      {
         if ( m_graphController != null )
         {
            m_graphController.setLocked(false);
            m_graphController.clearProgress();
            m_graphController.refreshViews();
         }
      }

      @Override
      public void notifyError( String errorMessage )
      {
         if ( m_graphController != null )
         {
            m_graphController.remove( m_context.getDataManager().createAutoCommitDataOperation( "Remove bad widget graph" ) );
         }
      }
   }

   /**
    * Only shows and clears the crawl progress; unlike graph creation, it never changes the lock
    * and never removes the graph, whatever the outcome.
    */
   private class PhoneCrawlerProgressListener implements ProgressListener
   {
      @Override
      public void notifyProgress( int percentComplete )
      {
         if ( m_graphController != null )
            m_graphController.setProgress( Messages.MSG_COMPONENT_CRAWLING_PHONE + "...", percentComplete );
      }

      @Override
      public void notifyCompleted()
      {
         if ( m_graphController != null )
         {
            m_graphController.clearProgress();
         }
      }

      @Override
      public void notifyCanceled()
      {
         if ( m_graphController != null )
         {
            m_graphController.clearProgress();
         }
      }

      @Override
      public void notifyError( String errorMessage )
      {
         if ( m_graphController != null )
         {
            m_graphController.clearProgress();
         }
      }
   }

   private final FreeNavContext            m_context;

   private FreeNavGraphController          m_graphController;
   private WidgetImplementation            m_widget;
   private Image                        m_widgetImage;

   /**
    * Both listeners are inner-class instances that read m_graphController at callback time, so a
    * listener obtained before setGraphController still reports to the graph set later.
    */
   private final ProgressListener          m_graphCreationProgressListener = new GraphCreationProgressListener();
   private final ProgressListener          m_phoneCrawlerProgressListener = new PhoneCrawlerProgressListener();
}
