/*
 * Base for the FreeNav actions; it stores the graph view, context and action name, which
 * subclasses read directly. It also provides shared helpers: a single-selection lookup, and
 * factories for plain and undoable data operations from the context's data manager. The undoable
 * operation is labelled with the action name minus any trailing ellipsis.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.phonescout.common.actions.PhonescoutActionBase;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.ui.framework.controllers.DataOperation;

import java.util.List;

/**
 *
 * Responsible for holding and disseminating the context and graph view that a given action
 * operates upon. Most actions in this package require the node controller, etc.
 *
 */
public abstract class FreeNavActionBase extends PhonescoutActionBase {

   private static final long serialVersionUID = 1L;

   protected final FreeNavGraphView m_freeNavGraphView;

   protected final FreeNavContext m_context;

   protected final String m_actionName;

   public FreeNavActionBase( final FreeNavGraphView freeNavGraphView,
                             final FreeNavContext context,
                             final String actionName ) {
      super(
            context,
            actionName,
            null );

      m_freeNavGraphView = freeNavGraphView;
      m_context = context;
      m_actionName = actionName;
   }

   /**
    * Returns null for an empty or multiple selection, so callers act only when exactly one node is
    * selected.
    */
   protected FreeNavNodeController getSelectedNode() {
      final List<FreeNavNodeController> selectedNodes = m_freeNavGraphView.getSelectedNodes();
      if( selectedNodes.size() == 1 ) {
         final FreeNavNodeController nodeController = selectedNodes.get( 0 );
         return nodeController;
      }
      return null;
   }

   protected DataOperation createDataOperation( final String name ) {
      return m_context.getDataManager().createDataOperation( name );
   }

   protected DataOperation createUndoableDataOperation( final String debugName ) {
      return m_context.getDataManager().createUndoableDataOperation(
                                                                     getUndoPresentationName(),
                                                                     debugName );
   }

   protected String getUndoPresentationName() {
      // A name such as "Merge with..." becomes "Merge with" for the undo label; 3 is the length of
      // the ellipsis.
      if( m_actionName.endsWith( "..." ) ) {
         return m_actionName.substring( 0,
                                        m_actionName.length() - 3 );
      }
      return m_actionName;
   }

}
