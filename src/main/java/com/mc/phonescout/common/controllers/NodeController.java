/*
 * Keeps one graph node's editing state in step with its GraphNode data object and its links.
 * Changes to the data object are not applied right away: each setter wraps the change in a
 * Runnable and queues it on the DataOperation it is given, while the cached fields (location,
 * endpoint, lock, root, progress) change at once and the views are asked to redraw. Incoming and
 * outgoing LinkController sets are each guarded by their own monitor, and callers get copies. A
 * node either wraps an existing GraphNode or starts as a placeholder at a location whose data
 * object arrives later through setDataObject. Removal runs at most once per controller, gated by
 * m_isRemoved, and unload detaches the controller from the context and its parent graph
 * controller.
 */
package com.mc.phonescout.common.controllers;

import com.mc.common.Log;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.resource.Messages;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.GraphTag;
import com.mc.phonescout.common.managers.PhonescoutContext;
import com.mc.ui.framework.controllers.DataObjectAvailableCallback;
import com.mc.ui.framework.controllers.DataObjectController;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The protected handle* methods and refreshViews(boolean, boolean) do nothing here (except
 * handleParentGraphChange) and are hooks for a view subclass; the public methods call them at
 * fixed points, often while holding a link-set lock.
 */
public class NodeController implements DataObjectController
{
    /**
     * Each set is synchronized on itself; no code here holds both locks at once, and remove takes
     * them one after the other.
     */
    protected final Set<LinkController> m_incomingLinks = new HashSet<LinkController>( 15 );
    protected final Set<LinkController> m_outgoingLinks = new HashSet<LinkController>( 15 );

    /**
     * Set only by the placeholder constructor; with the other constructor it is null, so
     * setDataObject skips the callback.
     */
    protected final DataObjectAvailableCallback m_objectAvailableCallback;
    protected final PhonescoutContext m_context;
    /**
     * Not final because setNewParentGraph and syncWithDataObject replace it when the node moves to
     * another graph.
     */
    protected GraphController m_parentGraphController;

    /**
     * Null for a placeholder controller until setDataObject supplies a GraphNode; getGraphNodeId
     * returns 0 and toString prints "none" in that state.
     */
    protected GraphNode m_graphNode;
    /**
     * remove flips this with compareAndSet, so its body runs once even under concurrent calls.
     * Once it is true, the link change and removal callbacks return early. syncBasicFields and
     * syncWithDataObject also set it from the node's deleted flag.
     */
    protected final AtomicBoolean m_isRemoved = new AtomicBoolean( false );
    
    protected Point m_currentLocation;
    protected boolean m_isEndpoint;
    protected boolean m_isRoot;
    protected boolean m_imageMissing;
    protected BufferedImage m_displayImage;
    /**
     * Set by objectCommitError; nothing in this class resets it.
     */
    protected boolean m_commitError = false;
    protected boolean m_isLoaded;
    protected boolean m_isLocked;
    /**
     * Progress fields are shown only while m_showProgress is true; clearProgress hides them but
     * keeps the last percent and caption.
     */
    protected boolean m_showProgress;
    protected int m_progress;
    protected String m_progressCaption;
    
    /**
     * Wraps an existing GraphNode. The node must be non-null because syncBasicFields reads its
     * layout and flags.
     */
    protected NodeController( GraphNode node, GraphController parentGraphController, PhonescoutContext context )
    {
        m_graphNode = node;
        m_context = context;
        m_imageMissing = false;
        m_isLocked = false;
        m_isRoot = false;
        
        // Runs before the parent check, so a null node fails here with a NullPointerException
        // rather than the IllegalStateException below.
        syncBasicFields();
        
        m_objectAvailableCallback = null;
        m_parentGraphController = parentGraphController;
        
        if ( m_parentGraphController == null )
            throw new IllegalStateException( "Programming error: " + this + " doesn't have a parent graph" ); 
    }

    /**
     * Placeholder constructor for a node with no data object yet. The location is stored as given,
     * without the clamping setNewLocation applies. The image is marked missing until one is set.
     */
    protected NodeController( GraphController parentGraph, Point location, PhonescoutContext context, 
                              DataObjectAvailableCallback dataObjectAvailableCallback )
    {
        m_graphNode = null;
        m_context = context;
        m_currentLocation = location;
        m_isEndpoint = false;
        m_isRoot = false;
        m_isLocked = false;
        m_imageMissing = true;
        
        m_objectAvailableCallback = dataObjectAvailableCallback;
        m_parentGraphController = parentGraph;
        
        if ( m_parentGraphController == null )
            throw new IllegalStateException( "Programming error: " + this + " doesn't have a parent graph" ); 
     }

    public GraphController getParentGraphController()
    {
        return m_parentGraphController;
    }

    /**
     * 0 stands for "no data object"; onIncomingLinkChanged and onOutgoingLinkChanged compare
     * against this value.
     */
    public int getGraphNodeId()
    {
        return m_graphNode != null ? m_graphNode.getID() : 0;
    }
    
    public GraphNode getGraphNode()
    {
        return m_graphNode;
    }

    public boolean isRoot()
    {
        return m_isRoot;
    }
    
    public boolean isLocked()
    {
        return m_isLocked;
    }
    
    /**
     * Tests m_displayImage rather than m_imageMissing, so it stays true until setDisplayImage
     * receives a non-null image.
     */
    public boolean isMediaMissing()
    {
        return m_displayImage == null;
    }
    
    public Point getCurrentLocation()
    {
        // Returns a copy so callers cannot move the node without going through setNewLocation.
        return new Point( m_currentLocation );
    }

    /**
     * The copy is taken under the lock, so callers can iterate or trigger link changes without
     * holding the lock or hitting a ConcurrentModificationException.
     */
    public Set<? extends LinkController> getOutgoingLinks()
    {
        Set<LinkController> result;
        
        synchronized ( m_outgoingLinks )
        {
            result = new HashSet<LinkController>( m_outgoingLinks.size() );
            result.addAll( m_outgoingLinks );
        }
        
        return result;
    }

    public Set<? extends LinkController> getIncomingLinks()
    {
        Set<LinkController> result;
        
        synchronized ( m_incomingLinks )
        {
            result = new HashSet<LinkController>( m_incomingLinks.size() );
            result.addAll( m_incomingLinks );
        }
        
        return result;
    }

    /**
     * Linear scan of the outgoing links that returns the first match, or null if none matches. If
     * several links share a target, which one comes back depends on HashSet order.
     */
    public LinkController getLinkTo( final int targetNodeId )
    {
        synchronized ( m_outgoingLinks ) 
        {
            for ( LinkController linkController : m_outgoingLinks )
                if ( linkController.getDestinationNodeId() == targetNodeId )
                    return linkController;
        }

        return null;
    }

    public BufferedImage getDisplayImage()
    {
        return m_displayImage;
    }

    public PhonescoutContext getContext()
    {
        return m_context;
    }

    /**
     * Stores the image, lets the subclass react, then redraws only the node (refreshLinks false).
     */
    public void setDisplayImage( BufferedImage imageToDisplay )
    {
        m_displayImage = imageToDisplay;
        handleDisplayImageChange();
        refreshViews( true, false );
    }

    public void setLocked( boolean isLocked )
    {
        m_isLocked = isLocked;
        refreshViews( true, false );
    }

    /**
     * The context is notified only on the transition to loaded; setting false just redraws.
     */
    public void setIsLoaded( boolean isLoaded )
    {
        m_isLoaded = isLoaded;
        
        if ( m_isLoaded )
            m_context.fireControllerLoaded( this );
        
        refreshViews( true, false );
    }

    /**
     * Clamps the percent to 0..100; for example 150 becomes 100 and -5 becomes 0. A null caption
     * becomes an empty string.
     */
    public void setProgress( String caption, int percent )
    {
        m_showProgress = true;
        m_progressCaption = caption != null ? caption : "";
        m_progress = Math.max( 0, Math.min( 100, percent ) ); 
        
        refreshViews( true, false );
    }

    /**
     * Reports 0 while progress is hidden, even though m_progress still holds the last value.
     */
    public int getProgressPercent()
    {
        return m_showProgress ? m_progress : 0;
    }
    
    public void clearProgress()
    {
        m_showProgress = false;
        refreshViews( true, false );
    }

    /**
     * Adding a link already in the set leaves the set unchanged, but handleNewIncomingLink still
     * runs. Unlike registerOutgoingLink, no refresh follows.
     */
    public void registerIncomingLink( LinkController linkController )
    {
        if ( linkController == null )
            throw new IllegalArgumentException( "No link specified" );
        
        synchronized ( m_incomingLinks )
        {
            m_incomingLinks.add( linkController );
        }
        
        handleNewIncomingLink( linkController );
    }
    
    public void registerOutgoingLink( LinkController linkController )
    {
        if ( linkController == null )
            throw new IllegalArgumentException( "No link specified" );
        
        synchronized ( m_outgoingLinks )
        {
            m_outgoingLinks.add( linkController );
        }

        handleNewOutgoingLink( linkController );
        refreshViews( true, true );
    }
    
    /**
     * The data-side move is queued on dataOperation, but the controller switches parents
     * immediately. This method does not unregister the node from the old GraphController or
     * register it with the new one.
     */
    public void setNewParentGraph( final GraphController newParent, DataOperation dataOperation )
    {
        if ( newParent == null )
            throw new IllegalArgumentException( "No parent graph specified" );
        
        if ( dataOperation == null )
            throw new IllegalArgumentException( "No data operation specified" );
        
        final Runnable dataUpdate = new Runnable()
        {
            public void run()
            {
                final GraphNode graphNode = getGraphNode();

                if ( graphNode != null )
                {
                    // Must run before setGraph: getGraph() still returns the old graph here, so it
                    // is the graph the node leaves that gets its modification time updated.
                    graphNode.getGraph().setLastModifiedOn();
                    graphNode.setGraph( newParent.getGraph() );
                }
                else
                    throw new IllegalStateException( "Programming error: node doesn't have a data object" );
            }
            
        };
        
        dataOperation.addDataUpdate( dataUpdate );
        // Updated before handleParentGraphChange so the hook and the refresh see the new parent.
        m_parentGraphController = newParent;
        handleParentGraphChange();
        refreshViews( true, true );
        Log.debug3( toString(), "Parent graph changed to " + newParent );
    }
    
    /**
     * Tag type 2 is handled by setNewGraphTag as a group tag and also fills the functional tag; 3
     * is subgroup and 4 is menu.
     */
    public void setNewGroupTag( String newTag, DataOperation dataOperation )
    {
        setNewGraphTag( newTag, 2, dataOperation );
    }
    
    public void setNewSubGroupTag( String newTag, DataOperation dataOperation )
    {
        setNewGraphTag( newTag, 3, dataOperation);
    }

    public void setNewMenuTag( String newTag, DataOperation dataOperation )
    {
        setNewGraphTag( newTag, 4, dataOperation );
    }

    /**
     * No cached field or view refresh here; only the queued update and a log entry.
     */
    public void setIsOverlay( final boolean isOverlay, DataOperation dataOperation )
    {
        if ( dataOperation == null )
            throw new IllegalArgumentException( "No data operation specified" );
        
        final Runnable dataUpdate = new Runnable()
        {
            public void run()
            {
                final GraphNode graphNode = getGraphNode();

                if ( graphNode != null )
                    graphNode.setIsOverlay( isOverlay );
                else
                    throw new IllegalStateException( "Programming error: node doesn't have a data object" );
            }
            
        };
        
        dataOperation.addDataUpdate( dataUpdate );
        Log.debug3( toString(), "Overlay flag changed to \"" + isOverlay + "\"" );
    }

    /**
     * The cached flag changes now, while the GraphNode changes only when the queued update runs.
     */
    public void setIsEndpoint( final boolean isEndpoint, DataOperation dataOperation )
    {
        if ( dataOperation == null )
            throw new IllegalArgumentException( "No data operation specified" );
        
        final Runnable dataUpdate = new Runnable()
        {
            public void run()
            {
                final GraphNode graphNode = getGraphNode();

                if ( graphNode != null )
                    graphNode.setIsEndpoint( isEndpoint );
                else
                    throw new IllegalStateException( "Programming error: node doesn't have a data object" );
            }
        };
        
        dataOperation.addDataUpdate( dataUpdate );
        m_isEndpoint = isEndpoint;
        refreshViews( true, false );
        Log.debug3( toString(), "Endpoint flag changed to \"" + isEndpoint + "\"" );
    }

    /**
     * Both coordinates are clamped to at least 10 on the caller's own Point. For example, (3, 40)
     * becomes (10, 40). If the clamped point equals the current location, nothing is queued and no
     * views refresh.
     */
    public void setNewLocation( final Point newLocation, DataOperation dataOperation )
    {
        if ( newLocation == null )
            throw new IllegalArgumentException( "No location specified" );
        
        if ( dataOperation == null )
            throw new IllegalArgumentException( "No data operation specified" );
        
        newLocation.x = Math.max( 10, newLocation.x );
        newLocation.y = Math.max( 10, newLocation.y );
        
        if ( newLocation.x == m_currentLocation.x && newLocation.y == m_currentLocation.y )
            return;
        
        // The Runnable reads newLocation when it runs, so the values written are whatever the
        // Point holds at that time.
        final Runnable dataUpdate = new Runnable()
        {
            public void run()
            {
                final GraphNode graphNode = getGraphNode();

                if ( graphNode != null )
                {
                    graphNode.setLayoutX(newLocation.x);
                    graphNode.setLayoutY(newLocation.y);
                }
                else
                    throw new IllegalStateException( "Programming error: node doesn't have a data object" );
            }
        };
        
        dataOperation.addDataUpdate( dataUpdate );
        // The caller's Point object itself becomes the cached location; getCurrentLocation hands
        // out copies of it.
        m_currentLocation = newLocation;
        refreshViews( true, true );
        Log.debug3( toString(), "Node location changed to " + newLocation );
    }
    
    /**
     * The index range 1..4 is checked before the DataOperation, so an out-of-range index throws
     * even when dataOperation is null.
     */
    public void setNewLcdIndex( final int newLcdIndex, DataOperation dataOperation )
    {
        if ( newLcdIndex < 1 || newLcdIndex > 4 )
            throw new IllegalArgumentException( "Illegal LCD index specified: " + newLcdIndex );
        
        if ( dataOperation == null )
            throw new IllegalArgumentException( "No data operation specified" );
        
        final Runnable dataUpdate = new Runnable()
        {
            public void run()
            {
                final GraphNode graphNode = getGraphNode();

                if ( graphNode != null )
                {
                    final GraphMedia media = PhoneScoutUtils.getMedia( graphNode );
                    if ( media != null ) // the node may have no media
                        media.setLcdIndex( newLcdIndex ); 
                }
                else
                    throw new IllegalStateException( "Programming error: node doesn't have a data object" );
            }
        };
        
        dataOperation.addDataUpdate( dataUpdate );
        Log.debug3( toString(), "Node LCD index changed to " + newLcdIndex );
    }
    
    /**
     * Only the cached flag and the view change; the data-side root is set through the parent graph
     * controller, as remove does with setNewRootNode.
     */
    public void onBecameRootNode( boolean isRoot )
    {
        m_isRoot = isRoot;
        refreshViews( true, false );
    }

    /**
     * A link this node does not hold is ignored apart from the final refresh. A held link is
     * dropped if it no longer ends at this node (no destination controller, or a different
     * destination id); otherwise the change hook runs. Both hooks run while the incoming-link lock
     * is held.
     */
    public void onIncomingLinkChanged ( LinkController linkController )
    {
        if ( linkController == null )
            throw new IllegalArgumentException( "No link specified" );
        
        if ( m_isRemoved.get() )
            return;

        synchronized ( m_incomingLinks )
        {
            if ( m_incomingLinks.contains( linkController ) )
            {
                if ( linkController.getDestinationNodeController() == null ||
                     getGraphNodeId() != linkController.getDestinationNodeId() )
                {
                    m_incomingLinks.remove( linkController );
                    handleIncomingLinkRemoved( linkController );
                }
                else
                    handleIncomingLinkChanged( linkController );
            }
        }

        refreshViews( true, true );
    }

    /**
     * Unlike the incoming case, membership is not checked first, so handleOutgoingLinkRemoved can
     * run for a link this node never held. Ownership is judged by the source controller's node id.
     */
    public void onOutgoingLinkChanged( LinkController linkController )
    {
        if ( linkController == null )
            throw new IllegalArgumentException( "No link specified" );

        if ( m_isRemoved.get() )
            return;
        
        synchronized ( m_outgoingLinks ) 
        {
            
            if ( linkController.getSourceNodeController() == null ||
                 getGraphNodeId() != linkController.getSourceNodeController().getGraphNodeId() )
            {
                m_outgoingLinks.remove( linkController );
                handleOutgoingLinkRemoved( linkController );
            }
            else
                handleOutgoingLinkChanged( linkController );
        }
        
        refreshViews( true, true );
    }
    
    /**
     * Null links and calls after removal are silently ignored. The hook runs before the link
     * leaves the set, so it still sees the link registered.
     */
    public void onIncomingLinkRemoved( LinkController linkController )
    {
        if ( linkController != null )
        {
            if ( !m_isRemoved.get() )
            {
                handleIncomingLinkRemoved( linkController );
                
                synchronized ( m_incomingLinks )
                {
                    m_incomingLinks.remove( linkController );
                }
    
                refreshViews( true, true );
            }
        }
    }
    
    /**
     * Same order as onIncomingLinkRemoved: the hook runs first, then the link leaves the outgoing
     * set, then links and node redraw.
     */
    public void onOutgoingLinkRemoved( LinkController linkController )
    {
        if ( linkController != null )
        {
            if ( !m_isRemoved.get() )
            {
                handleOutgoingLinkRemoved( linkController );
                
                synchronized ( m_outgoingLinks ) 
                {
                    m_outgoingLinks.remove( linkController );
                }
                
                refreshViews( true, true );
            }
        }
    }

    /**
     * Delegates to the context's image loader with this controller; the loaded image is expected
     * to arrive back through setDisplayImage.
     */
    public void reloadImage()
    {
        m_context.getImageLoader().loadImage( this );
    }

    /**
     * Order of steps: delete the data object (if asked), run the hook, unload, remove the attached
     * links, clear the root if this node was it, then record the removal in the context. On any
     * exception the error is logged and reported, but m_isRemoved stays true, so calling remove
     * again does nothing.
     */
    public void remove( DataOperation dataOperation, boolean removeDataObject )
    {
        if ( m_isRemoved.compareAndSet( false, true ) )
        {
            try
            {
                if ( removeDataObject )
                    m_context.getDataManager().removeDataObjects( dataOperation, new DataObject[] { m_graphNode } );
                
                handleNodeRemoved( dataOperation );
                
                // unload already unloads the outgoing links and unregisters this controller before
                // the links are removed below.
                unload();
                
                // Remove related links after the node itself
                
                List<LinkController> toRemove = new ArrayList<LinkController>();
                
                synchronized ( m_incomingLinks )
                {
                    toRemove.addAll( m_incomingLinks );
                }
                
                synchronized ( m_outgoingLinks )
                {
                    toRemove.addAll( m_outgoingLinks );
                }
                
                for (LinkController linkController : toRemove )
                    linkController.remove( dataOperation, false );
                
                // Reference comparison; only the exact controller registered as root clears the
                // graph's root.
                if ( m_parentGraphController.getRootNode() == this )
                    m_parentGraphController.setNewRootNode( null, dataOperation  );
                
                // Uses the GraphNode even when removeDataObject is false.
                m_context.addRemovedObject( m_graphNode, this );
                Log.debug3( toString(), "Controller removed" );
            }
            catch ( Exception e )
            {
                Log.error( "Unable to remove " + this, e );
                m_context.fireErrorMessage( this,
                                            Messages.MSG_COMPONENT_UNABLE_REMOVE_OBJECT,
                                            Messages.MSG_COMPONENT_DISPLAYED_GRAPH_MAY_BE_INCONSISTENT_WITH_THE_DATABASE_TRY_REFRESHING_CURRENT_GRAPH );
            }
        }
    }

    @Override
    public String toString()
    {
        // Safe to call before a data object exists, which is why the constructors can use it in
        // their exception messages.
        return "[Node: id: " + ( m_graphNode != null ? m_graphNode.getID() : "none" ) + "]";
    }

    @Override
    public void refreshViews()
    {
        refreshViews( true, true );
    }

    // DataObjectController methods
    
    public void setDataObject( DataObject dataObject )
    {
        // Anything other than a GraphNode is ignored without error. The loaded flag is taken from
        // the node rather than kept from before.
        if ( dataObject instanceof GraphNode )
        {
            GraphNode graphNode = ( GraphNode ) dataObject;
            
            m_graphNode = graphNode;
            m_isLoaded = m_graphNode.getIsLoaded();
            
            handleDataObjectSet();
            
            // A failing callback is reported as an error message, but registration and refresh
            // below still happen.
            if ( m_objectAvailableCallback != null )
                try
                {
                    m_objectAvailableCallback.dataObjectAvailable( this );
                }
                catch ( Exception e )
                {
                    Log.error( "Unable to notify object callback for " + this, e );
                    
                    m_context.fireErrorMessage( this,
                                                Messages.MSG_COMPONENT_UNABLE_TO_HANDLE_NEW_DATA_OBJECT,
                                                Messages.MSG_COMPONENT_DISPLAYED_GRAPH_MAY_BE_INCONSISTENT_WITH_THE_DATABASE_TRY_REFRESHING_CURRENT_GRAPH );
                }

            // Registration comes after the callback, so the context learns of the controller only
            // once it has its data object.
            m_context.registerNodeController( this );

            refreshViews( true, false );
            
            Log.debug3( toString(), "Node data object avaiable" );
        }
    }

    public void remove( DataOperation dataOperation )
    {
        // The single-argument form always deletes the data object as well.
        remove( dataOperation, true );
    }

    /**
     * Detaches from the context and the parent graph and unloads outgoing links only; incoming
     * links are left to their own source nodes. Failures become a warning rather than an error,
     * and the steps after the failing one are skipped.
     */
    public void unload()
    {
        try
        {
            m_context.unregisterNodeController( this );
            m_parentGraphController.unregisterChildNode( this );
            
            // unload all outgoing links
            for ( LinkController linkController : getOutgoingLinks() )
                linkController.unload();
            
            handleNodeUnload();

            m_context.fireControllerUnloaded( this );

            Log.debug3( toString(), "Node controller unloaded" );
        }
        catch ( Exception e )
        {
            Log.error( "Unable to unload " + this, e );
            
            m_context.fireWarnMessage( this,
                                       Messages.MSG_COMPONENT_UNABLE_TO_UNLOAD_THE_OBJECT,
                                       Messages.MSG_COMPONENT_SOME_OF_THE_OBJECTS_ON_THE_GRAPH_MAY_BE_INCONSISTENT_IT_IS_RECOMMENDED_TO_REFRESH_CURRENT );
        }
    }

    /**
     * Reports the failure with the advice message to recreate the node, then flags the controller
     * and redraws it.
     */
    public void objectCommitError( String errorMessage )
    {
        Log.error( toString(), "Unable to commit " + this + ": " + errorMessage );
        
        m_context.fireErrorMessage( this,
                                    errorMessage,
                                    Messages.MSG_COMPONENT_TRY_REMOVING_THIS_NODE_AND_CREATING_A_NEW_ONE );
        m_commitError = true;
        refreshViews( true, false );
    }

    public void objectComitted()
    {
        refreshViews( true, false );
    }
    
    /**
     * Re-reads the cached fields from the GraphNode. If the node's graph differs (by reference)
     * from the parent's, the controller moves to the GraphController the context holds for that
     * graph. The node is then registered with the parent, whether or not it moved. A deleted node
     * is marked removed and unloaded instead. A controller without a data object throws.
     */
    @Override
    public void syncWithDataObject()
    {
        if ( m_graphNode != null )
        {
            if ( !m_graphNode.isDeletedObject() )
            {
                syncBasicFields();
                
                if ( m_graphNode.getGraph() != m_parentGraphController.getGraph() )
                {
                    m_parentGraphController.unregisterChildNode( this );
                    
                    // new parent graph
                    final GraphController graphController = m_context.getGraphController( m_graphNode.getGraph() );
                    
                    m_parentGraphController = graphController;
                    handleParentGraphChange();
                }
                
                // Runs on every sync, so registerChildNode can be called repeatedly for the same
                // controller.
                m_parentGraphController.registerChildNode( this );
            }
            else
            {
                // Marks the node removed without going through remove, so a later remove call
                // returns at once and the data object is not deleted again.
                m_isRemoved.set( true );
                m_parentGraphController.unregisterChildNode( this );
                // unload calls unregisterChildNode again on the same parent.
                unload();
            }
        }
        else
            throw new IllegalStateException( "Controller doesn't have a data object to sync with " );
    }
    
    @Override
    public String getName()
    {
        // Uses getGraphNodeId, so a placeholder is named with id 0.
        return Messages.MSG_COMPONENT_NODE + " " + getGraphNodeId();
    }

    // ////////////////////////////////////////////////////////////////////////
    // Protected methods
    // ////////////////////////////////////////////////////////////////////////

    protected void refreshViews( boolean refreshNode, boolean refreshLinks )
    {
        // method to override in view class
    }
    
    protected void handleDisplayImageChange()
    {
        // method to override in view class
    }
    
    protected void handleNewIncomingLink( LinkController linkController )
    {
        // method to override in view class
    }

    protected void handleNewOutgoingLink( LinkController linkController )
    {
        // method to override in view class
    }

    /**
     * Not empty like the other hooks: it redraws the source node of each incoming link so their
     * links follow the move. Overrides need to call super to keep this. The refresh calls run
     * while the incoming-link lock is held.
     */
    protected void handleParentGraphChange()
    {
        // method to override in view class

        // refresh the source nodes of the incoming links
        synchronized ( m_incomingLinks )
        {
            for ( LinkController linkController : m_incomingLinks )
                linkController.getSourceNodeController().refreshViews();
        }
    }

    protected void handleIncomingLinkChanged( LinkController linkController )
    {
        // method to override in view class
    }
    
    protected void handleOutgoingLinkChanged( LinkController linkController )
    {
        // method to override in view class
    }
    
    protected void handleOutgoingLinkRemoved( LinkController linkController )
    {
        // method to override in view class
    }
    
    protected void handleIncomingLinkRemoved( LinkController linkController )
    {
        // method to override in view class
    }
    
    protected void handleDataObjectSet()
    {
        // method to override in view class
    }
    
    protected void handleNodeRemoved( DataOperation dataOperation )
    {
        // method to override in view class
    }

    protected void handleNodeUnload()
    {
        // method to override in view class
    }
    
    /**
     * Requires a non-null m_graphNode. A node already deleted in the data marks this controller
     * removed, which disables the link callbacks and remove.
     */
    protected void syncBasicFields()
    {
        m_currentLocation = new Point( m_graphNode.getLayoutX(), m_graphNode.getLayoutY() );
        m_isEndpoint = m_graphNode.getIsEndpoint();
        m_isRemoved.set( m_graphNode.isDeletedObject() );
    }

    /**
     * The tag is resolved when the queued update runs, not when this method is called. A null or
     * empty tagId clears the slot by passing null to the setter. A tag type other than 1 to 4 is
     * accepted here and throws only inside the Runnable, after this method has already logged the
     * change.
     */
    protected void setNewGraphTag( final String tagId, final int tagType, DataOperation dataOperation )
    {
        if ( dataOperation == null )
            throw new IllegalArgumentException( "No data operation specified" );
        
        final Runnable dataUpdate = new Runnable()
        {
            public void run()
            {
                final GraphNode graphNode = getGraphNode();

                if ( graphNode != null )
                {
                    GraphTag graphTag = null;
                    
                    if ( tagId != null && tagId.length() > 0 )
                    {
                        // try to find if this tag exists
                        for ( GraphTag tag : graphNode.getDataAccess().getCustomer().allGraphTag() )
                            if ( tag.getTagID().equals( tagId ) )
                                graphTag = tag;
                            
                        // A missing tag is created on the customer with the id also used as its
                        // display name and the requested type. For example, "Billing" with type 3
                        // creates a subgroup tag named "Billing".
                        if ( graphTag == null )
                        {
                            graphTag = graphNode.getDataAccess().getCustomer().newGraphTag();
                            graphTag.setTagID( tagId );
                            graphTag.setDisplayName( tagId );
                            graphTag.setGraphTagTypeID( tagType );
                        }
                    }
                    
                    // Types 1 and 2 both set the functional and the group tag to the same value;
                    // setNewGroupTag reaches this branch with type 2.
                    if ( tagType == 2 || tagType == 1 )
                    {
                         graphNode.setFunctionalGraphTag( graphTag );
                         graphNode.setGroupGraphTag( graphTag );
                    }
                    else if ( tagType == 3 )
                        graphNode.setSubgroupGraphTag( graphTag );
                    else if ( tagType == 4 )
                        graphNode.setMenuGraphTag( graphTag );
                    else
                        throw new IllegalArgumentException( "Unknown tag type: " + tagType );
                }
                else
                    throw new IllegalStateException( "Programming error: node doesn't have a data object" );
            }
        };
        
        dataOperation.addDataUpdate( dataUpdate );
        Log.debug3( toString(), "Node tag of type \"" + tagType + "\" changed to \"" + tagId + "\"" );
    }
}
