/*
 * Opens a media editing dialog for one node and remembers where the dialog was last placed. The
 * target is the node given at construction or else the sole selected node. Open dialogs are kept
 * in a static map keyed by node controller, so repeated requests refocus the existing dialog. Each
 * new dialog gets its own undoable data operation and a screen position cascaded from the
 * configured editor location. On dispose it drops its map entry and saves its final location to
 * the configuration, and disposeDialog lets other code close a node's dialog from outside.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.common.ui.EditNodeMediaDialog;
import com.mc.phonescout.freenav.FreeNavConfiguration;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditNodeMedia extends FreeNavActionBase {

   private static final long serialVersionUID = 1L;

   private static FreeNavConfiguration s_configuration = FreeNavConfiguration.getInstance();

   /**
    * Open dialogs per node; the map's size also sets the cascade offset of the next new dialog.
    */
   private static final Map<FreeNavNodeController, EditNodeMediaDialog> s_openDialogs = new HashMap<FreeNavNodeController, EditNodeMediaDialog>();

   /**
    * Pixel step added to both x and y for each dialog already open.
    */
   private static final int OFFSET = 20;

   private final FreeNavNodeController m_nodeController;

   public EditNodeMedia( final FreeNavGraphView parent,
                         final FreeNavContext context,
                         final FreeNavNodeController nodeController ) {
      super(
            parent,
            context,
            Messages.MSG_COMPONENT_EDIT_MEDIA );
      m_nodeController = nodeController;
   }

   public EditNodeMedia( final FreeNavGraphView parent,
                         final FreeNavContext context ) {
      super(
            parent,
            context,
            Messages.MSG_COMPONENT_EDIT_MEDIA );
      m_nodeController = null;
   }

   @Override
   protected void execute( final ActionEvent e ) {

      FreeNavNodeController nodeController;
      if( m_nodeController == null ) {
         final List<FreeNavNodeController> selectedNodes = m_freeNavGraphView.getSelectedNodes();
         // When zero or several nodes are selected there is no target, so nothing opens.
         if( selectedNodes.size() == 1 ) {
            nodeController = selectedNodes.get( 0 );
         }
         else {
            nodeController = null;
         }
      }
      else {
         nodeController = m_nodeController;
      }
      if( nodeController != null ) {
         EditNodeMediaDialog dialog = s_openDialogs.get( nodeController );
         if( dialog == null ) {
            final DataOperation dataOperation = createUndoableDataOperation( "edit node media" );
            // Cascades new dialogs: with a configured location of (100, 50) and two dialogs
            // already open, the new one is placed at (140, 90).
            final Point location = new Point( s_configuration.getNodeMediaEditorLocation().x + s_openDialogs.size()
                  * OFFSET, s_configuration.getNodeMediaEditorLocation().y + s_openDialogs.size() * OFFSET );
            dialog = new EditNodeMediaDialog(
                                             nodeController,
                                             dataOperation,
                                             m_context.getMediaAssociationManager(),
                                             m_context.getDeviceIF(),
                                             m_context,
                                             s_configuration.getMediaCachePath(),
                                             s_configuration.getFrameRate(),
                                             new Dimension(
                                                           s_configuration.getPreviewImageWidth(),
                                                           s_configuration.getPreviewImageHeight() ),
                                             location ) {
               private static final long serialVersionUID = 1L;

               @Override
               public void dispose() {
                  super.dispose();
                  s_openDialogs.remove( nodeController );
                  // Saving the location on close means the next dialog opened when no others are
                  // open appears where this one was left.
                  s_configuration.updateNodeMediaEditorLocation( getLocation() );
               }
            };
            s_openDialogs.put( nodeController,
                               dialog );
         }
         dialog.requestFocus();
      }
   }

   public static void disposeDialog( final FreeNavNodeController nodeController ) {
      // The entry is removed before dispose, so the remove inside the dispose override finds
      // nothing; a node with no open dialog is ignored.
      final EditNodeMediaDialog dialog = s_openDialogs.remove( nodeController );
      if( dialog != null ) {
         dialog.dispose();
      }
   }

}
