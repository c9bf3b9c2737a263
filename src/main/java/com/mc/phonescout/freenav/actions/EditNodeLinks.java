/*
 * Opens the links editor for one node: either the node given at construction or, when none was
 * given, the single node selected in the graph view at the moment execute runs. Open editors sit
 * in a static map keyed by node controller, so running the action again for the same node
 * refocuses its editor, and each editor removes its own entry when disposed.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.dialogs.FreeNavNodeLinksEditor;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Displays the main link editing dialog.
 *
 */
public class EditNodeLinks extends FreeNavActionBase {

   private static final long serialVersionUID = 1L;

   private static final Map<FreeNavNodeController, FreeNavNodeLinksEditor> s_openDialogs = new HashMap<FreeNavNodeController, FreeNavNodeLinksEditor>();

   private final FreeNavNodeController m_nodeController;

   public EditNodeLinks( final FreeNavGraphView parent,
                         final FreeNavContext context,
                         final FreeNavNodeController nodeController ) {
      super(
            parent,
            context,
            Messages.MSG_COMPONENT_EDIT_LINKS );
      m_nodeController = nodeController;
   }

   public EditNodeLinks( final FreeNavGraphView parent,
                         final FreeNavContext context ) {
      super(
            parent,
            context,
            Messages.MSG_COMPONENT_EDIT_LINKS );
      // With no fixed node, the target is worked out again on each execute from the current
      // selection.
      m_nodeController = null;

   }

   @Override
   protected void execute( final ActionEvent e ) {

      FreeNavNodeController nodeController;
      if( m_nodeController == null ) {
         // getSelectedNode gives null unless exactly one node is selected, and then nothing opens.
         nodeController = getSelectedNode();
      }
      else {
         nodeController = m_nodeController;
      }
      if( nodeController != null ) {
         FreeNavNodeLinksEditor dialog = s_openDialogs.get( nodeController );
         if( dialog == null ) {
            dialog = new FreeNavNodeLinksEditor(
                                                m_freeNavGraphView,
                                                m_context,
                                                nodeController ) {

               private static final long serialVersionUID = 1L;

               @Override
               public void dispose() {
                  super.dispose();
                  // Removes the entry for the node found in this execute call, which the anonymous
                  // class captures, rather than the field, which may be null.
                  s_openDialogs.remove( nodeController );
               }
            };
            s_openDialogs.put( nodeController,
                               dialog );
         }
         dialog.requestFocus();
      }
   }

}
