package com.mc.phonescout.freenav.actions;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.common.resource.Messages;
import com.mc.obmodel.Graph;
import com.mc.phonescout.freenav.GlobalFreeNavContext;

import java.awt.event.ActionEvent;

/**
 * Unloads the graph from the context of the Free-nav environment.
 */
public class TreeUnloadGraph extends ActionBase {
  private static final long serialVersionUID = -7014253654548371148L;
  
  private final GlobalFreeNavContext m_globalFreeNavContext;
  private final Graph m_graph;
  
  /**
   * Initializes the unload graph action.
   * @param globalFreeNavContext global free-nav context
   * @param graph graph to unload.
   */
  public TreeUnloadGraph(GlobalFreeNavContext globalFreeNavContext, Graph graph) {
    super(null, Messages.MSG_COMPONENT_UNLOAD_GRAPH, null);
    
    m_globalFreeNavContext = globalFreeNavContext;
    m_graph = graph;
  }
  
  /**
   * @see com.mc.classic.ui.model.action.ActionBase#execute(java.awt.event.ActionEvent)
   */
  protected void execute(ActionEvent e) {
    // The action only fires the unload event through the context, passing the graph captured at
    // construction; it keeps no other state.
    m_globalFreeNavContext.fireGraphUnloaded(m_graph);
  }
}
