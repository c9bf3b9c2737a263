/*
 * Selects the root node of one graph in a viewer. Unlike the other actions here, it extends
 * ActionBase directly and takes the main frame from the context. The action is enabled only if the
 * graph had a root node when the action was built, and execute checks again because the root may
 * have changed since then.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.FreeNavGraphViewer;

import java.awt.event.ActionEvent;

/**
 *
 * Responsible for finding the root node of the calling FreeNavGraphController.
 *
 */
public class FindRootNode extends ActionBase {

   private static final long serialVersionUID = 1L;

   private final FreeNavGraphController m_graphController;

   private final FreeNavGraphViewer m_freeNavGraphViewer;

   public FindRootNode( final FreeNavGraphController graphController,
                        final FreeNavGraphViewer freeNavGraphViewer,
                        final FreeNavContext context ) {
      super(
            context.getMainFrame(),
            Messages.MSG_COMPONENT_JUMP_TO_ROOT_NODE,
            null );
      m_graphController = graphController;
      m_freeNavGraphViewer = freeNavGraphViewer;
      // Enablement is decided once, from the root node present at construction, and is not updated
      // later by this class.
      setEnabled( m_graphController.getRootNode() != null );
   }

   protected void execute( final ActionEvent e ) {
      final NodeController rootNode = m_graphController.getRootNode();
      if( rootNode != null ) {
         // The cast relies on the graph's root node being a FreeNav node controller.
         m_freeNavGraphViewer.selectNode( (FreeNavNodeController)rootNode,
                                          true );
      }
   }

}
