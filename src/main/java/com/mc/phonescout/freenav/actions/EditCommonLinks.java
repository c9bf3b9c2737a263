/*
 * Opens an editor for the common links of either one graph or the whole program, keeping at most
 * one editor open per graph plus one global editor. The constructor used decides the scope: with a
 * graph controller execute uses graph scope, without one it uses global scope anchored on the
 * context's root graph. Static state records which editors are open, so running the action again
 * refocuses the existing dialog instead of building a second one. Each editor's dispose override
 * clears its own record, and that is what lets a later execute create a fresh dialog.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.CommonLinkController;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.phonescout.freenav.ui.dialogs.FreeNavCommonLinksEditor;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * A global link editor or a graph-local link editor
 *
 */
public class EditCommonLinks extends FreeNavActionBase {

   private static final long serialVersionUID = 1L;

   /**
    * Shared by every instance of this action and keyed by graph controller, so two menu entries
    * for the same graph find the same open editor; an entry lives from its creation in execute
    * until that dialog is disposed.
    */
   private static final Map<FreeNavGraphController, FreeNavCommonLinksEditor> s_openGraphDialogs = new HashMap<FreeNavGraphController, FreeNavCommonLinksEditor>();

   /**
    * The single global-scope editor, or null when none is open; set back to null from that
    * editor's own dispose.
    */
   private static FreeNavCommonLinksEditor s_openGlobalDialog = null;

   /**
    * Null means execute opens the global editor rather than a graph one.
    */
   private final FreeNavGraphController m_graphController;

   public EditCommonLinks( final FreeNavGraphView freeNavGraphView,
                           final FreeNavContext context,
                           final FreeNavGraphController graphController ) {
      super(
            freeNavGraphView,
            context,
            Messages.MSG_COMPONENT_EDIT_GRAPH_LINKS );
      m_graphController = graphController;
   }

   public EditCommonLinks( final FreeNavGraphView freeNavGraphView,
                           final FreeNavContext context ) {
      super(
            freeNavGraphView,
            context,
            Messages.MSG_COMPONENT_EDIT_GLOBAL_LINKS );
      m_graphController = null;
   }

   @Override
   protected void execute( final ActionEvent e ) {
      if( m_graphController != null ) {
         FreeNavCommonLinksEditor dialog = s_openGraphDialogs.get( m_graphController );
         if( dialog == null ) {
            dialog = new FreeNavCommonLinksEditor(
                                                  m_graphController,
                                                  CommonLinkController.LinkScope.GRAPH,
                                                  m_freeNavGraphView,
                                                  m_context ) {

               private static final long serialVersionUID = 1L;

               @Override
               public void dispose() {
                  super.dispose();
                  // Dropping the entry after disposal makes the next execute build a new editor
                  // instead of focusing a disposed one.
                  s_openGraphDialogs.remove( m_graphController );
               }
            };

            s_openGraphDialogs.put( m_graphController,
                                    dialog );
         }
         dialog.requestFocus();
      }
      else {
         if( s_openGlobalDialog == null ) {
            // The global editor is built on the controller of the context's root graph; if there
            // is none, no editor can be built and execute fails with IllegalStateException.
            final FreeNavGraphController rootFreeNavGraphController = FreeNavGraphController
                  .retrieveGraphController( m_context.getRootGraph(),
                                            m_context );
            if( rootFreeNavGraphController == null ) {
               throw new IllegalStateException( "No root graph controller defined" );
            }
            s_openGlobalDialog = new FreeNavCommonLinksEditor(
                                                              rootFreeNavGraphController,
                                                              CommonLinkController.LinkScope.GLOBAL,
                                                              m_freeNavGraphView,
                                                              m_context ) {

               private static final long serialVersionUID = 1L;

               @Override
               public void dispose() {
                  super.dispose();
                  s_openGlobalDialog = null;
               }
            };
         }
         s_openGlobalDialog.requestFocus();
      }
   }

}
