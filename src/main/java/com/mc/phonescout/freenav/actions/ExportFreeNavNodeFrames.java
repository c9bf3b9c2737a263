/*
 * Supplies the frames and node id for the shared frame-export action, taken from the graph view's
 * selection. Both overrides go through the private getSelectedNode, so they see a node only when
 * exactly one is selected; otherwise the frames are null and the node id is 0.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.obmodel.GraphMediaFrame;
import com.mc.phonescout.common.actions.ExportNodeFrames;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;

import java.util.List;
import java.util.Set;

public class ExportFreeNavNodeFrames extends ExportNodeFrames {

   private static final long serialVersionUID = 1L;

   /**
    * Kept here because the base class is built from the context alone and has no view to read a
    * selection from.
    */
   private final FreeNavGraphView m_graphView;

   public ExportFreeNavNodeFrames( final FreeNavGraphView freeNavGraphView,
                                   final FreeNavContext context ) {
      super(
            context );
      m_graphView = freeNavGraphView;
   }

   @Override
   protected Set<GraphMediaFrame> getFramesToExport() {
      final NodeController selectedNode = getSelectedNode();
      // getFrames comes from the base export action and is called only when a single node is
      // selected.
      final Set<GraphMediaFrame> frames = selectedNode != null ? getFrames( selectedNode ) : null;
      return frames;
   }

   @Override
   protected int getNodeId() {
      final NodeController selectedNode = getSelectedNode();
      final int result = selectedNode != null ? selectedNode.getGraphNodeId() : 0;
      return result;
   }

   /**
    * @return the single selected node, or null unless exactly one node is selected
    */
   private FreeNavNodeController getSelectedNode() {
      final List<FreeNavNodeController> selectedNodes = m_graphView.getSelectedNodes();
      if( selectedNodes.size() == 1 ) {
         return selectedNodes.get( 0 );
      }
      return null;
   }
}
