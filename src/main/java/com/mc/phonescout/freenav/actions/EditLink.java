/*
 * Opens an editor for an existing link and keeps at most one such editor per link controller, held
 * in a static map shared by all instances. Execute looks in the map first and builds a dialog only
 * on a miss. The dialog's dispose override removes its entry, so a later execute can open a new
 * one; a null link controller makes execute do nothing.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavLinkController;
import com.mc.phonescout.freenav.ui.dialogs.FreeNavExistingLinkEditor;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

public class EditLink extends FreeNavActionBase {

   private static final long serialVersionUID = 1L;

   /**
    * Open editors keyed by link controller; an entry lives from its creation in execute until that
    * dialog's dispose.
    */
   private static final Map<FreeNavLinkController, FreeNavExistingLinkEditor> s_openDialogs = new HashMap<FreeNavLinkController, FreeNavExistingLinkEditor>();

   private final FreeNavLinkController m_linkController;

   public EditLink( final FreeNavGraphView parent,
                    final FreeNavContext context,
                    final FreeNavLinkController linkController ) {
      super(
            parent,
            context,
            Messages.MSG_COMPONENT_EDIT_LINK_3 );
      m_linkController = linkController;
   }

   @Override
   protected void execute( final ActionEvent e ) {
      if( m_linkController != null ) {
         FreeNavExistingLinkEditor dialog = s_openDialogs.get( m_linkController );
         if( dialog == null ) {
            dialog = new FreeNavExistingLinkEditor(
                                                   m_context,
                                                   m_linkController ) {
               private static final long serialVersionUID = 1L;

               @Override
               public void dispose() {
                  super.dispose();
                  s_openDialogs.remove( m_linkController );
               }
            };
            s_openDialogs.put( m_linkController,
                               dialog );
         }
         dialog.requestFocus();
      }

   }

}
