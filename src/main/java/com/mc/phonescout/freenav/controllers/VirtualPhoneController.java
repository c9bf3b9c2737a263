package com.mc.phonescout.freenav.controllers;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphCommonLink;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.adminconsole.graphviewer.PhoneScoutLinkListener;
import com.mc.phonescout.adminconsole.graphviewer.PhoneScoutStateListener;
import com.mc.phonescout.common.playback.VirtualPlaybackManager;
import com.mc.phonescout.common.playback.VirtualPlaybackManagerPool;
import com.mc.phonescout.common.ui.PhonescoutDeviceOuterPane;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.ui.FreeNavGraphViewer;
import com.mc.phonescout.freenav.ui.FreeNavPanelContainer;
import com.mc.phonescout.freenav.ui.components.NotLoadedNodeMessagePanel;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.SelectionListener;

import java.util.List;

/**
 * Keeps the virtual mode of the phone panel and the graph viewers in step:
 * states chosen on the phone are selected in the graph viewer, and nodes
 * selected in the graph viewer become the current virtual playback state.
 *
 */
public class VirtualPhoneController implements SelectionListener, PhoneScoutStateListener, PhoneScoutLinkListener, PhonescoutDeviceOuterPane.VirtualModeListener
{
   /**
    * Construct a VirtualPhoneController object
    *
    * @param rootGraph  The root graph
    * @param context    FreeNavContext object
    * @param graphViewerLeft 
    * @param graphViewerRight
    */
   public VirtualPhoneController( Graph rootGraph, FreeNavContext context, FreeNavGraphViewer graphViewerLeft, FreeNavGraphViewer graphViewerRight )
   {
      m_context = context;
      m_leftGraphViewer = graphViewerLeft;
      m_rightGraphViewer = graphViewerRight;
      // Until a selection arrives from the right viewer, phone-driven navigation goes to the left
      // one.
      m_currentGraphViewer = m_leftGraphViewer; //default

      // Listen for selections and set up virtual playback
      m_context.addSelectionListener( this );
      initVirtualPlaybackManager( context.getDeviceIF(), rootGraph );
   }

      // ------------------------
      // PhoneScoutStateListener
      // ------------------------
   /**
    * This is an event from a virtual mode playback manager indicating a new state
    * was selected through the phone panel.  It will contain which node should be
    * displayed.
    *
    * @param toNode    The node from the tree which should be displayed (since it
    *                     was selected from the phone panel)
    */
   public void eventChangePhoneScoutState(GraphNode toNode)
   {
      // Phone state events are dropped outside virtual mode.
      if (m_inVirtualMode)
      {
         FreeNavNodeController currentStateNode = FreeNavNodeController.retrieveNodeController(toNode, m_context);
      // A missing or unloaded node can't be selected, so a message panel fetches the graph details
      // instead, always in the left viewer.
      if ( ( currentStateNode == null ) || ( !currentStateNode.isLoaded() ) )
      {
            NotLoadedNodeMessagePanel messagePanel = new NotLoadedNodeMessagePanel(toNode.getID(), m_leftGraphViewer, m_leftGraphViewer.getWidth(), m_context);
            messagePanel.startGetGraphDetailsThread();
            m_leftGraphViewer.displayMessagePanel(messagePanel);
      }
      else
      {
         // The viewer navigates to the parent graph only when the node isn't already on screen.
         if ( !m_currentGraphViewer.nodeDisplayed( currentStateNode ) )
         {
            // Not displayed--Navigate to it
            m_currentGraphViewer.navigateTo(currentStateNode.getParentGraphController().getGraph() );
         }
         
         // selectNode calls back into controllerSelected. The counter makes that echo skip
         // setCurrentState, so the state is not sent back to the playback manager. It counts, so
         // overlapping selections each cancel one echo.
         m_ignoreNextSelect++; //don't process new selection that will happen from selectNode below
         m_currentGraphViewer.selectNode( currentStateNode, false );
      }
      }
   }

      // ---------------------------
      // PhoneScoutLinkListener
      // ---------------------------
   /**
    * Event to switch to link passed in.
    *
    * @param link    Link which was clicked on thru the phone panel
    */
   public void eventFollowPhoneScoutLink(GraphLink link)
   {
      if (m_inVirtualMode)
         handleFollowLink(link.getDestinationGraphNode(), link.getDestinationGraphNodeID(), link.getGraphTagTypeWID());
   }

   /**
    * Event to switch to link passed in.
    *
    * @param link    Link which was clicked on for the phone panel
    */
   public void eventFollowPhoneScoutLink(GraphCommonLink link)
   {
      if (m_inVirtualMode)
         handleFollowLink(link.getDestinationGraphNode(), link.getDestinationGraphNodeID(), link.getGraphTagTypeWID());
   }
   
   // ---------------------------
   // VirtualModeListener
   // ---------------------------
   public void notifyVirtualModeState( boolean virualModeEnabled )
   {
      m_inVirtualMode = virualModeEnabled;

      // When virtual mode is switched on, the first node already selected in the left viewer
      // becomes the playback state; any other selected nodes are ignored.
      if ( m_inVirtualMode && m_leftGraphViewer.getCurrentGraphView() != null )
      {
         //determine if there was a selected node
         List<FreeNavNodeController> selectedNodes = m_leftGraphViewer.getCurrentGraphView().getSelectedNodes();
         if ( selectedNodes.size() > 0  )
         {
            controllerSelected( m_leftGraphViewer.getCurrentGraphView(), selectedNodes.get( 0 ) ); //process selected node
         }
      }
   }

   @Override
   public void controllerSelected(Object parent, Controller controller)
   {
      if (m_inVirtualMode && controller instanceof FreeNavNodeController)
      {
         // The viewer is tracked even for ignored selections, so later phone events go to the
         // viewer the user last selected in.
         m_currentGraphViewer = selectGraphViewer( parent ); //track the graph viewer the user is working with
         FreeNavNodeController nodeController = (FreeNavNodeController)controller;

         if (m_ignoreNextSelect <= 0)
         {
            if ( m_virtualPlaybackManager != null )
            {
               m_virtualPlaybackManager.setCurrentState(nodeController.getGraphNode());
            }
            else
            {
               m_context.fireWarnMessage(nodeController, Messages.MSG_COMPONENT_UNABLE_TO_INITIALIZE_VIRUAL_MODE, 
                     Messages.MSG_COMPONENT_TRY_AGAIN_AFTER_SEVERAL_SECONDS_IF_ISSUE_PERSISTS_TRY_RESTARTING_DA_STUDIO_TO_RESOLVE_THI);
            }
         }
         else
         {
            // Each echoed selection consumes one pending ignore.
            m_ignoreNextSelect--;
         }
      }
   }

   @Override
   public void controllerUnSelected(Object parent, Controller controller)
   {
      // Ignored
   }

   /**
    * A multi-selection never changes the playback state.
    */
   @Override
   public void controllersSelected(Object parent, List<? extends Controller> controller)
   {
      // Ignored
   }

   private void handleFollowLink(GraphNode node, int destNodeID, int linkType)
   {
      // A message panel is shown only for an unloaded destination with a nonzero ID whose link
      // type is neither 2 nor 3; every other link does nothing here.
      if ( ( node == null ) && ( destNodeID != 0 ) && ( linkType != 2 ) && ( linkType != 3 ) )
      {
         NotLoadedNodeMessagePanel messagePanel = new NotLoadedNodeMessagePanel(destNodeID, m_leftGraphViewer, m_leftGraphViewer.getWidth(), m_context);
         messagePanel.startGetGraphDetailsThread();
         m_leftGraphViewer.displayMessagePanel(messagePanel);
      }
   }
   
   /**
    * Returns the graph viewer whose current view is the given parent, or the left one otherwise.
    */
   private FreeNavGraphViewer selectGraphViewer( Object parent )
   {
      // Views are compared by identity. A parent matching neither viewer's current view falls back
      // to the left viewer.
      if ( parent == m_leftGraphViewer.getCurrentGraphView() )
      {
         return m_leftGraphViewer;
      }
      else if ( parent == m_rightGraphViewer.getCurrentGraphView() )
      {
         return m_rightGraphViewer;
      }

      //no matching viewer, default to the left one
      return m_leftGraphViewer;
   }

   private void initVirtualPlaybackManager(DeviceIF deviceIF, Graph rootGraph)
   {
      // Init the virtual playback manager...
      m_virtualPlaybackManager = new VirtualPlaybackManager( deviceIF, rootGraph );
      m_virtualPlaybackManager.addPhoneScoutStateListener(this);
      m_virtualPlaybackManager.addPhoneScoutLinkListener(this);
      // Listeners are attached before the manager is put in the pool under the root graph's panel
      // ID, so it is already wired to this controller when it can be looked up.
      VirtualPlaybackManagerPool.registerVirtualPlaybackManager( FreeNavPanelContainer.getPanelID(rootGraph), m_virtualPlaybackManager );

   }

   private final FreeNavContext        m_context;
   private VirtualPlaybackManager   m_virtualPlaybackManager;
   private final FreeNavGraphViewer    m_leftGraphViewer; //primary graph viewer
   private final FreeNavGraphViewer    m_rightGraphViewer; //secondary graph viewer
   private boolean                  m_inVirtualMode      = false;
   private FreeNavGraphViewer          m_currentGraphViewer; //keep track of the currently selected graph viewer (split screen)
   private int                      m_ignoreNextSelect   = 0;

}
