/*
 * Merges a node the user picks into the node given at construction: each link into or out of the
 * picked node is rebuilt on the kept node, and then the picked node is removed. Execute disposes
 * any earlier dialog held in the shared static reference and opens a node selection dialog whose
 * handler performs the merge. Each outgoing link becomes a new link from the kept node to the same
 * destination, and each incoming link becomes a new link from the same source into the kept node,
 * copying every virtual key; each original is removed after its copy. All steps share one undoable
 * data operation committed last, so the merge undoes as one step.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.obmodel.GraphLink;
import com.mc.phonescout.common.controllers.LinkController;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavLinkController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.dialogs.SelectNodeDialog;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.event.ActionEvent;

public class MergeNodeWith extends FreeNavActionBase {

   private static final long serialVersionUID = 1L;

   /**
    * Latest merge dialog across all instances, so only one stays open at a time.
    */
   private static SelectNodeDialog s_openDialog = null;

   /**
    * Node that survives the merge; a null value makes execute do nothing.
    */
   private FreeNavNodeController m_nodeController;

   public MergeNodeWith( final FreeNavGraphView freeNavGraphView,
                         final FreeNavContext context,
                         final FreeNavNodeController nodeController ) {
      super(
            freeNavGraphView,
            context,
            Messages.MSG_COMPONENT_MERGE_WITH );
      m_nodeController = nodeController;
   }

   @Override
   protected void execute( final ActionEvent e ) {
      if( m_nodeController != null ) {
         if( s_openDialog != null ) {
            s_openDialog.dispose();
         }
         final SelectNodeDialog.NodeSelectionHandler mergeOperation = new SelectNodeDialog.NodeSelectionHandler() {
            @Override
            public void nodeSelected( final NodeController nodeController ) {
               // Created for each choice so that added keys, removed links and the removed node
               // are undone together.
               final DataOperation dataOperation = createUndoableDataOperation( "Merge node with" );
               for( final LinkController linkController : nodeController.getOutgoingLinks() ) {
                  // Create new link controller from outgoing...
                  final FreeNavLinkController newLinkController = FreeNavLinkController
                        .createLinkControllerInstance(
                                                       m_nodeController,
                                                       linkController.getDestinationNodeController(),
                                                       m_context );
                  for( final GraphLink graphLink : linkController.getGraphLinks() ) {
                     newLinkController.addNewVirtualKey( graphLink.getKeyVirtualID(),
                                                         graphLink.getGraphTagTypeWID(),
                                                         dataOperation );
                  }
                  // Remove old link controller...
                  linkController.remove( dataOperation );
               }
               // Incoming links are handled after outgoing ones; the old source is kept and the
               // kept node becomes the destination.
               for( final LinkController linkController : nodeController.getIncomingLinks() ) {
                  // Create new link controller from incoming...
                  final FreeNavLinkController newLinkController = FreeNavLinkController
                        .createLinkControllerInstance(
                                                       linkController.getSourceNodeController(),
                                                       m_nodeController,
                                                       m_context );
                  for( final GraphLink graphLink : linkController.getGraphLinks() ) {
                     newLinkController.addNewVirtualKey( graphLink.getKeyVirtualID(),
                                                         graphLink.getGraphTagTypeWID(),
                                                         dataOperation );
                  }
                  // Remove old link controller...
                  linkController.remove( dataOperation );
               }
               // Finally remove the old node controller....
               nodeController.remove( dataOperation );
               // The commit comes only after the picked node itself has been removed, once each of
               // its links has been moved.
               dataOperation.commit();
            }
         };
         s_openDialog = new SelectNodeDialog(
                                              mergeOperation,
                                              Messages.MSG_COMPONENT_MERGE_NODE,
                                              Messages.MSG_COMPONENT_MERGE_WITH_2,
                                              Messages.MSG_COMPONENT_MERGE,
                                              m_context );
      }
   }
}
