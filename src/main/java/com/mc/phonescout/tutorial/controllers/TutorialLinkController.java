/*
 * Controls the link between two tutorial nodes. It is built through createLinkControllerInstance
 * or retrieveLinkController, which register it with its node controllers. A tutorial link holds
 * one virtual key: setting a key reuses the first graph link and deletes the rest, or asks the
 * data manager to create a link when there is none. refreshViews builds the link view in the
 * source graph's view the first time both node views exist, then keeps its ports, label and
 * no-keys flag up to date. Unloading removes the view.
 */
package com.mc.phonescout.tutorial.controllers;

import com.mc.common.Log;
import com.mc.common.resource.Messages;
import com.mc.obmodel.GraphLink;
import com.mc.phonescout.common.controllers.LinkController;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.common.managers.PhonescoutDataManager;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;
import com.mc.phonescout.tutorial.ui.jgo.TutorialLinkView;
import com.mc.phonescout.tutorial.ui.jgo.TutorialNodeView;
import com.mc.ui.framework.controllers.DataOperation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TutorialLinkController extends LinkController
{
    private TutorialLinkView m_tutorialLinkView;
    private final TutorialContext m_context;
 
    private TutorialLinkController(
        NodeController sourceNodeController, 
        NodeController destinationNodeController,
        TutorialContext context)
    {
        super(sourceNodeController, destinationNodeController, context);
        
        m_context = context;
    }

    public String getVirualKey()
    {
        // After setNewLinkVirualKey the table holds exactly one key, so this returns that key.
        // Otherwise it returns the first key in enumeration order, or null when there are none.
        if (m_virtualKeys.size() > 0)
        {
            return m_virtualKeys.keys().nextElement();
        }
        
        return null;
    }
    
    /**
     * Sets new virtual key for the link. The first existing graph link gets
     * the new key and any remaining graph links are removed; if there are no
     * graph links yet, a new one is created.
     * @param virtualKey New virtual link key to set
     * @param dataOperation DataOperation that this change
     * will be executed in.
     */
    public void setNewLinkVirualKey(final String virtualKey, DataOperation dataOperation)
    {
        synchronized (m_graphLinks)
        {
            // The table is emptied before the new key goes in, so any earlier key is replaced
            // rather than joined.
            m_virtualKeys.clear();
            
            if (m_graphLinks.size() > 0)
            {
                Iterator<GraphLink> linkIterator = m_graphLinks.iterator();
                
                final GraphLink linkToUpdate = linkIterator.next();
                
                // The value is true when an existing graph link is reused and false when a new
                // link is requested below.
                m_virtualKeys.put(virtualKey, true);
                
                // now remove all the remaining links
                final List<GraphLink> linksToRemove = new ArrayList<GraphLink>(m_graphLinks.size() - 1);
                
                while (linkIterator.hasNext())
                {
                    GraphLink link = linkIterator.next();
                    
                    // The extra links leave m_graphLinks at once, under the lock, but the data
                    // changes only happen when the operation runs the update. For example, with
                    // three links the first gets the key and the other two are deleted later.
                    linkIterator.remove();
                    
                    linksToRemove.add(link);
                }
                
                // update data
                Runnable dataUpdate =
                    new Runnable()
                    {
                        public void run()
                        {
                            // set new data
                            linkToUpdate.setKeyVirtualID(virtualKey);
                            
                            for (GraphLink link : linksToRemove)
                            {
                                link.delete();
                            }
                        }
                    };
                    
                dataOperation.addDataUpdate(dataUpdate);
            }
            else
            {
                m_virtualKeys.put(virtualKey, false);
                ((PhonescoutDataManager)m_context.getDataManager()).createNewLink(
                    this, virtualKey, 0, dataOperation);
            }
            
            // refresh the link view
            refreshViews(false, true);
         
            Log.debug3(toString(), "Virtual key assigned: " + virtualKey);
        }
    }

    @Override
    public void addNewVirtualKey(String virtualKey, int tagType, DataOperation dataOperation)
    {
        // tagType is ignored, and the key replaces any existing key rather than adding another.
        setNewLinkVirualKey(virtualKey, dataOperation);
    }

    @Override
    public TutorialNodeController getDestinationNodeController()
    {
        return (TutorialNodeController)super.getDestinationNodeController();
    }

    @Override
    public TutorialNodeController getSourceNodeController()
    {
        return (TutorialNodeController)super.getSourceNodeController();
    }
    
    protected void handleLinkUnload()
    {
        super.handleLinkUnload();
        
        undisplayLink();
    }
    
    /**
     * Removes link view from the graph view of the source node's graph.
     */
    public void undisplayLink()
    {
        // The view is looked up through the source node's graph; a null view means no graph view
        // is open, and nothing happens.
        TutorialGraphView graphView = getSourceNodeController().getParentGraphController().getGraphView();
        
        if (graphView != null)
        {
            graphView.removeView(m_tutorialLinkView);
        }
    }
    @Override
    protected void refreshViews(boolean updateEndpoints, boolean updateView)
    {
        super.refreshViews(updateEndpoints, updateView);
        
        // Nothing is drawn for a removed link or for one that lacks either endpoint.
        if (!m_isRemoved.get() && m_sourceNodeController != null && m_destinationNodeController != null)
        {
            try
            {
                TutorialGraphView graphView = getSourceNodeController().getParentGraphController().getGraphView();
                if (graphView != null)
                {
                    TutorialNodeView sourceNode = getSourceNodeController().getNodeView();
                    TutorialNodeView destinationNode = getDestinationNodeController().getNodeView();
                    
                    if (sourceNode != null && destinationNode != null)
                    {
                        boolean newLinkAdded = false;
                        // Locking on this ensures that only one thread creates the view and sets
                        // newLinkAdded, so addLinkView runs once for each view.
                        synchronized (this)
                        {
                            if (m_tutorialLinkView == null)
                            {
                                m_tutorialLinkView = new TutorialLinkView(this);
                                newLinkAdded = true;
                            }
                        }
                        
                        // The ports are set before the first addLinkView, so a new view is added
                        // already attached to both nodes.
                        m_tutorialLinkView.updatePorts(sourceNode, destinationNode, false);

                        if (newLinkAdded)
                        {
                            graphView.addLinkView(sourceNode, destinationNode, m_tutorialLinkView);
                        }
                        
                        synchronized (m_graphLinks)
                        {
                            m_tutorialLinkView.setHasNoKeys(m_graphLinks.isEmpty());
                        }
                        
                        m_tutorialLinkView.setLinkLabel(getLinkLabel());
                        m_tutorialLinkView.updateView();
                    }
                }
            }
            catch (Exception e)
            {
                Log.error("Unable to display link view for " + this, e);
                m_context.fireWarnMessage(
                    this, 
                    TutorialUIDefines.TEXT_ERROR_UNABLE_TO_DISPLAY_OBJECT,
                    Messages.MSG_COMPONENT_SOME_OF_THE_OBJECTS_ON_THE_GRAPH_MAY_BE_INCONSISTENT_IT_IS_RECOMMENDED_TO_REFRESH_CURRENT);
            }
        }
    }
    
    /**
     * Factory method that creates a TutorialLinkController
     * object and registers it with the specified nodes.
     * @param sourceNodeController Node link originates at
     * @param destinationNodeController Node link points to
     * @param context Tutorial context this object will belong to
     * @return New instance of TutorialLinkController.
     */
    public static TutorialLinkController createLinkControllerInstance(
        NodeController sourceNodeController, 
        NodeController destinationNodeController,
        TutorialContext context)
    {
        // The destination may be null. Such a link is registered only as outgoing on its source.
        if (sourceNodeController == null)
        {
            throw new IllegalArgumentException("No source link controller specified");
        }
        
        if (context == null)
        {
            throw new IllegalArgumentException("No free-nav context specified");
        }

        TutorialLinkController newLinkController = 
            new TutorialLinkController(sourceNodeController, destinationNodeController, context);
        
        // put into the cache
        if (destinationNodeController != null)
        {
            destinationNodeController.registerIncomingLink(newLinkController);
        }

        sourceNodeController.registerOutgoingLink(newLinkController);
        
        return newLinkController;
    }
    
    /**
     * Returns the existing TutorialLinkController between the specified
     * nodes, or creates a new one if there is none.
     * @param sourceNodeController Node link originates at
     * @param destinationNodeController Node link points to
     * @param context Tutorial context this object will belong to
     * @return Instance of TutorialLinkController for the link specified.
     */  
    public static TutorialLinkController retrieveLinkController(
        TutorialNodeController sourceNodeController, 
        TutorialNodeController destinationNodeController,
        TutorialContext context)
    {
        if (sourceNodeController == null)
        {
            throw new IllegalArgumentException("No source link controller specified");
        }
        
        if (context == null)
        {
            throw new IllegalArgumentException("No free-nav context specified");
        }
        
        // The lookup uses the destination's graph node ID, or 0 when there is no destination. A
        // new controller is created and registered only if the source has no link to that ID.
        TutorialLinkController result = sourceNodeController.getLinkTo(
            destinationNodeController != null ? destinationNodeController.getGraphNodeId() : 0);

        if (result == null)
        {
            result = createLinkControllerInstance(sourceNodeController, destinationNodeController, context);
        }
        
        return result;
    }
}
