/*
 * Builds, names and inspects customer graphs held in a DataAccess. createNewGraph wires a fresh
 * Graph into a CustomerGraph for the data access's current customer. It also fills in the graph's
 * config, an active autoscout config with a back-to-root key sequence, and one value per default
 * config key. getAllGraphs collects the current customer's graphs from the tracked CustomerGraph
 * objects, and getNextAvailableName uses it with findViewNameConflict to pick a name not yet
 * taken. hasUncommittedObjects walks a GraphController tree, and normalizeGraphName reduces a name
 * to letters, digits and underscores.
 */
package com.mc.phonescout.common.helpers;

import com.mc.common.phonescout.Defines;
import com.mc.obmodel.CustomerGraph;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphAutoscoutConfig;
import com.mc.obmodel.GraphConfig;
import com.mc.obmodel.GraphConfigValue;
import com.mc.obmodel.GraphKey;
import com.mc.obmodel.GraphKeyset;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.common.controllers.NodeController;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GraphHelper
{
    /**
     * Graph type ID strings; createNewGraph stores whatever type string it is given, without
     * checking it against these.
     */
    public static final String GRAPH_TYPE_PRIMARY = "PRIMARY";
    public static final String GRAPH_TYPE_SECONDARY = "SECONDARY";
    public static final String GRAPH_TYPE_TUTORIAL = "TUTORIAL";

    /**
     * Replaces every character that is not a letter or digit with an underscore and keeps the
     * length, so "My graph-1" becomes "My_graph_1"; null or empty input gives "Unknown".
     */
    public static String normalizeGraphName (String graphName)
    {
        if ((graphName == null) || (graphName.length() < 1))
            return "Unknown";

        StringBuffer buffer = new StringBuffer (graphName.length());

        for (int i=0; i<graphName.length(); i++)
        {
            char ch = graphName.charAt (i);
            if (Character.isLetterOrDigit (ch))
                buffer.append (ch);
            else
                buffer.append ('_');
        }

        return buffer.toString();
    }

    /**
     * Returns true as soon as it finds a negative ID on the graph or on any child node, or a child
     * node whose progress percent is not zero, searching child graphs depth first with the same
     * test; only a walk of the whole tree that finds none of these returns false.
     */
    public static boolean hasUncommittedObjects (GraphController graphController) 
    {
        if (graphController == null)
            throw new IllegalArgumentException ("No graph controller specified");

        // A negative graph ID already answers true, so the children are not visited.
        if (graphController.getGraphId() < 0)
            return true;

        for (NodeController nodeController : graphController.getChildNodes())
        {
            if (nodeController.getGraphNodeId() < 0)
                return true;
            if (nodeController.getProgressPercent() != 0)
                return true;
        }

        for (GraphController childGraphController : graphController.getChildGraphs())
        {
            if (hasUncommittedObjects (childGraphController))
                return true;
        }
        return false;
    }

    public static Graph createNewGraph (String graphName, Device graphDevice, String graphType, DataAccess dataAccess)
    {
        return createNewGraph (graphName, null, graphDevice, graphType, dataAccess);
    }

    /**
     * Builds the whole object tree for one graph: the CustomerGraph owned by the current customer,
     * the Graph with a random GUID, its GraphConfig, an active autoscout config and the default
     * config values. graphLocation may be null, in which case no layout position is set.
     */
    public static Graph createNewGraph (String graphName, Point graphLocation, Device graphDevice, 
                                        String graphType, DataAccess dataAccess)
    {
        if (graphName == null)
            throw new IllegalArgumentException ("No graph name specified");
        if (graphDevice == null)
            throw new IllegalArgumentException ("No graph device specified");
        if (graphType == null)
            throw new IllegalArgumentException ("No graph type specified");
        if (dataAccess == null)
            throw new IllegalArgumentException ("No data access specified");

        CustomerGraph customerGraph = new CustomerGraph (dataAccess, true);
        customerGraph.setCustomerID (dataAccess.getCustomer().getID());

        Graph newGraph = customerGraph.newGraph();
        customerGraph.setGraph (newGraph);

        GraphConfig graphConfig = newGraph.newGraphConfig();
        newGraph.setGraphConfig (graphConfig);

        newGraph.setGuid (UUID.randomUUID().toString());
        newGraph.setDevice (graphDevice);

        newGraph.setName (graphName);
        newGraph.setGraphTypeID (graphType);
        if (graphLocation != null)
        {
            newGraph.setLayoutX (graphLocation.x);
            newGraph.setLayoutY (graphLocation.y);
        }

        GraphAutoscoutConfig autoConfig = graphConfig.newGraphAutoscoutConfig();
        autoConfig.setGraphConfig (newGraph.getGraphConfig());
        autoConfig.setIsActive (true);

        // Keys are stored in array order of the default back-to-root sequence, and each gets the
        // next keyOrder: 0, 1, 2 and so on.
        GraphKeyset keyset = graphConfig.newGraphKeyset();
        keyset.setGraphKeysetTypeID ("SEQUENCE");
        int index = 0;

        for (String key : Defines.DEFAULT_BACK_TO_ROOT_SEQUENCE)
        {
            GraphKey graphKey = keyset.newGraphKey();
            graphKey.setGraphKeyset (keyset);
            graphKey.setKeyOrder (index++);
            graphKey.setKeyVirtualID (key);
        }

        autoConfig.setBackToRootGraphKeyset (keyset);

        // s_configKeys and s_configDefaults are read at the same index as parallel arrays, so
        // s_configDefaults must be at least as long as s_configKeys.
        for (int i=0; i<Defines.s_configKeys.length; i++)
        {
            GraphConfigValue config = graphConfig.newGraphConfigValue();
            config.setGraphConfig (newGraph.getGraphConfig());
            config.setGraphConfigKeyID (Defines.s_configKeys[i]);
            config.setGraphConfigValue (Defines.s_configDefaults[i]);
        }

        return newGraph;
    }

    /**
     * Keeps only the tracked CustomerGraph entries whose customer ID matches the data access's
     * current customer, leaving out those with no graph; the result is a new list.
     */
    public static List<Graph> getAllGraphs (DataAccess dataAccess) 
    {
        List<Graph> result = new ArrayList<Graph>();
        int customerId = dataAccess.getCustomer().getID();

        for (CustomerGraph customerGraph : (CustomerGraph[]) dataAccess.getTrackingObjects (CustomerGraph.class))
        {
            if (customerGraph.getCustomerID() == customerId)
            {
                if (customerGraph.getGraph() != null)
                    result.add (customerGraph.getGraph());
            }
        }

        return result;
    }

    /**
     * Tries the base name, then "Base (2)", "Base (3)" and so on, and returns the first one no
     * current graph uses; with "Home" already taken it returns "Home (2)". The empty string comes
     * back only when every candidate below Integer.MAX_VALUE is taken.
     */
    public static String getNextAvailableName (String baseName, DataAccess dataAccess)
    {
        List<Graph> allGraphs = GraphHelper.getAllGraphs (dataAccess);
        for (int i=1; i<Integer.MAX_VALUE; i++)
        {
            String name = null;
            if (i == 1)
                name = baseName;
            else
                name = baseName + " (" + i + ")";

            if (GraphHelper.findViewNameConflict (name, allGraphs) == null)
                return name;
        }

        return "";
    }

    /**
     * Returns the first graph whose name equals searchName exactly, case included, or null if none
     * does; null entries in the list are skipped, and searchName itself must not be null.
     */
    public static Graph findViewNameConflict (String searchName, List<Graph> allGraphs)
    {
        for (Graph otherGraph : allGraphs)
        {
            if (otherGraph != null)
            {
                String viewName = otherGraph.getName();
                if (searchName.equals (viewName))
                    return otherGraph;
            }
        }

        return null;
    }
}
