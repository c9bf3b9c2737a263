/*
 * Copies the outgoing links of a node the user picks onto each node in a list fixed at
 * construction. Execute disposes any earlier dialog held in the shared static reference, then
 * opens a node selection dialog with a handler. When a source is chosen, the handler walks each
 * outgoing link of the source and, for each target node, adds that link's virtual keys to a link
 * from the target to the same destination. All additions go into one undoable data operation
 * committed at the end, so the import undoes as a single step.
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
import java.util.List;

/**
 *
 * Responsible for bringing up the link importing dialog.
 *
 */
public class ImportLinks extends FreeNavActionBase {

   private static final long serialVersionUID = 1L;

   /**
    * Latest selection dialog across all instances, so only one import dialog stays open at a time.
    */
   private static SelectNodeDialog s_openDialog = null;

   /**
    * Nodes that receive the copied links, fixed when the action is built rather than read from the
    * selection at execute time.
    */
   private List<FreeNavNodeController> m_nodeControllers;

   public ImportLinks(
                       final FreeNavGraphView freeNavGraphView,
                       final FreeNavContext context,
                       final List<FreeNavNodeController> nodeControllers ) {
      super(
            freeNavGraphView,
            context,
            Messages.MSG_COMPONENT_IMPORT_LINKS_2 );
      m_nodeControllers = nodeControllers;
   }

   @Override
   protected void execute( final ActionEvent e ) {
      // Must guard against no nodes selected event
      if( m_nodeControllers != null && m_nodeControllers.size() > 0 ) {
         if( s_openDialog != null ) {
            s_openDialog.dispose();
         }
         final SelectNodeDialog.NodeSelectionHandler importLinkOperation = new SelectNodeDialog.NodeSelectionHandler() {
            @Override
            public void nodeSelected( final NodeController sourceNodeController ) {
               if( sourceNodeController != null ) {
                  // One operation covers every copy; it is created only once a source is chosen,
                  // so a null choice creates nothing.
                  final DataOperation dataOperation = createUndoableDataOperation( "Import node links" );
                  for( final LinkController sourceLink : sourceNodeController.getOutgoingLinks() ) {

                     final FreeNavNodeController linkDestinationNode = (FreeNavNodeController)sourceLink.getDestinationNodeController();
                     // With two targets and a source that has three outgoing links, this body runs
                     // six times, each time copying every key of the current link.
                     for( final FreeNavNodeController destinationNode : m_nodeControllers ) {

                        // A source link without a destination node gets a new link controller with
                        // a null destination on each target.
                        if( linkDestinationNode == null ) {
                           final FreeNavLinkController newLinkController = FreeNavLinkController
                                 .createLinkControllerInstance(
                                                                destinationNode,
                                                                null,
                                                                m_context );
                           for( final GraphLink oldDynamicLink : sourceLink.getGraphLinks() ) {
                              newLinkController.addNewVirtualKey( oldDynamicLink.getKeyVirtualID(),
                                                                  oldDynamicLink.getGraphTagTypeWID(),
                                                                  dataOperation );
                           }

                        }
                        else {
                           // A link with a destination gets a link controller from the target to
                           // that same destination, obtained through retrieveLinkController, and
                           // the keys are added to it.
                           final FreeNavLinkController newLinkController = FreeNavLinkController
                                 .retrieveLinkController(
                                                          destinationNode,
                                                          linkDestinationNode,
                                                          m_context );
                           for( final GraphLink oldRegularLink : sourceLink.getGraphLinks() ) {
                              newLinkController.addNewVirtualKey( oldRegularLink.getKeyVirtualID(),
                                                                  oldRegularLink.getGraphTagTypeWID(),
                                                                  dataOperation );
                           }
                        }
                     }
                  }
                  // Committing after all the loops applies the whole import at once.
                  dataOperation.commit();
               }
            }
         };
         s_openDialog = new SelectNodeDialog(
                                              importLinkOperation,
                                              Messages.MSG_COMPONENT_IMPORT_LINKS,
                                              Messages.MSG_COMPONENT_IMPORT_FROM,
                                              Messages.MSG_COMPONENT_IMPORT_2,
                                              m_context );
      }
   }
}
