/*
 * Opens the find-node dialog and reacts to its result through a callback built fresh on each
 * execute. When a loaded node is found, the viewer navigates to that node's parent graph and then
 * selects the node. When the node is not loaded, a message panel is shown that starts fetching the
 * graph details for that id. Only one find dialog is kept: a static reference holds the latest
 * one, and any earlier dialog is disposed before a new one is built.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.FreeNavGraphViewer;
import com.mc.phonescout.freenav.ui.components.NotLoadedNodeMessagePanel;
import com.mc.phonescout.freenav.ui.dialogs.FindNodeDialog;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 *
 * Displays the find node dialog and handles anything relating to the selection of a
 * node.
 *
 */
public class FindNode extends FreeNavActionBase {

   private static final long serialVersionUID = 1L;

   /**
    * Most recent find dialog across all instances of this action.
    */
   private static FindNodeDialog s_openDialog = null;

   private final FreeNavGraphViewer m_currentGraphViewer;

   public FindNode(
                    final FreeNavGraphViewer currentGraphViewer,
                    final FreeNavGraphView freeNavGraphView,
                    final FreeNavContext context ) {
      super(
            freeNavGraphView,
            context,
            Messages.MSG_COMPONENT_FIND_NODE_2 );
      m_currentGraphViewer = currentGraphViewer;
   }

   @Override
   protected void execute( final ActionEvent e ) {
      final FindNodeDialog.NodeFoundCallback callback = new FindNodeDialog.NodeFoundCallback() {
         @Override
         public void nodeFound( final NodeController foundNodeController ) {
            if( foundNodeController != null ) {
               m_currentGraphViewer.navigateTo( foundNodeController.getParentGraphController().getGraph() );
               // Deferring the selection lets it run after the current event has finished,
               // following the graph switch made by navigateTo.
               SwingUtilities.invokeLater( new Runnable() {
                  @Override
                  public void run() {
                     // The cast relies on the dialog reporting FreeNav node controllers.
                     m_currentGraphViewer.selectNode( (FreeNavNodeController)foundNodeController,
                                                      true );
                  }
               } );
            }
         }

         @Override
         public void notLoadedNodeFound( final int nodeId ) {
            final NotLoadedNodeMessagePanel messagePanel = new NotLoadedNodeMessagePanel(
                                                                                          nodeId,
                                                                                          m_currentGraphViewer,
                                                                                          m_currentGraphViewer
                                                                                                .getWidth(),
                                                                                          m_context );
            // The viewer's current width is passed to the panel, and the panel's details thread is
            // started before the panel is shown.
            messagePanel.startGetGraphDetailsThread();
            m_currentGraphViewer.displayMessagePanel( messagePanel );
         }
      };

      if( s_openDialog != null ) {
         s_openDialog.dispose();
      }

      // The dialog is placed from the graph view's on-screen location, which AWT can supply only
      // while that view is showing.
      s_openDialog = new FindNodeDialog(
                                         callback,
                                         m_freeNavGraphView.getLocationOnScreen(),
                                         m_context );
   }

}
