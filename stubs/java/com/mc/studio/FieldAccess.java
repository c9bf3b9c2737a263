// Stand-in for the Studio host's field lookups: single fields of model objects read by id.
package com.mc.studio;

import com.mc.obmodel.DataAccess;

/**
 * One public field per model class, named after it: {@code getFieldAccess().GraphNode.getGraphID(id)}.
 */
public class FieldAccess
{
    public final GraphNodeFields GraphNode;

    FieldAccess(DataAccess dataAccess)
    {
        GraphNode = new GraphNodeFields(dataAccess);
    }

    public static class GraphNodeFields
    {
        private final DataAccess m_dataAccess;

        GraphNodeFields(DataAccess dataAccess)
        {
            m_dataAccess = dataAccess;
        }

        /** The id of the graph that owns the node, or 0 when there is no such node. */
        public int getGraphID(int nodeId)
        {
            // Answered from the store (as the server would), also for nodes of graphs not loaded here.
            for (com.mc.obmodel.GraphNode node : (com.mc.obmodel.GraphNode[]) m_dataAccess.getTrackingObjects(com.mc.obmodel.GraphNode.class))
                if (node.getID() == nodeId)
                    return node.getGraphID();
            return 0;
        }
    }
}
