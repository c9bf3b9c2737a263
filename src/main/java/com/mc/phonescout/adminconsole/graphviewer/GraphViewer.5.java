package com.mc.phonescout.adminconsole.graphviewer;

import com.mc.classic.ui.ClassicUICommons;
import com.mc.classic.ui.deviceaccess.devicemodel.model.LegacyDeviceModel;
import com.mc.classic.ui.deviceaccess.devicemodel.ui.menu.actions.ActionHWDisableFlipClosed;
import com.mc.classic.ui.deviceaccess.devicemodel.ui.menu.actions.ActionHWEnableFlipClosed;
import com.mc.classic.ui.deviceaccess.devicemodel.ui.menu.actions.DeviceAction;
import com.mc.common.Log;
import com.mc.common.cache.ImageCache;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.phonescout.GraphListener;
import com.mc.common.resource.Messages;
import com.mc.net.callback.INetMessageEvent;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphAlert;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaAnimation;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.studio.MainFrame;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoSelection;
import com.nwoods.jgo.JGoViewListener;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class GraphViewer extends JPanel implements JGoDocumentListener, MouseListener, JGoViewListener, KeyListener, ActionListener, MouseWheelListener, INetMessageEvent, GraphListener, PhoneScoutStateListener, PhoneScoutLinkListener
{
	/**
	 * Starts as a thread that is never started, so isAlive() is false until a layout thread is
	 * assigned and running. The key, wheel and click handlers all ignore input while it runs.
	 */
	Thread m_layoutThread = new Thread();
	JList m_alertsList = new JList();
	JPopupMenu m_alertsMenu = new JPopupMenu();
	
	Graph m_graph;
	PanelParent m_parent;
	GraphObjectDialog m_objectEditor;
	Point m_rightClickPoint = new Point(0,0);
	
	HashMap<GraphNode, Node> m_nodeMap = new HashMap<GraphNode, Node>();
	HashMap<JGoLink, GraphLink> m_linkMap = new HashMap<JGoLink, GraphLink>();

    public void keyPressed(KeyEvent e)
	{
        if( m_layoutThread.isAlive() )
        {
            return;
        }

        switch(e.getKeyCode())
		{
            case KeyEvent.VK_DELETE :
            {
                JGoSelection selection = m_viewPane.getSelection();
                Set<String> nodesBeingDeleted = new HashSet<String>();
                Set<String> linksBeingDeleted = new HashSet<String>();
                
                // Walks the selection until the object at the position is null.
                for(JGoListPosition pos = selection.getFirstObjectPos(); selection.getObjectAtPos(pos) != null; pos = selection.getNextObjectPos(pos) )
                {
                    Object o = selection.getObjectAtPos(pos);
                    
                    if( o instanceof Node )
                    {
                        Node node = (Node)o;
                        // Nodes are listed by their text and links by their GraphLink ID. The sets
                        // merge duplicates, and a link with no m_linkMap entry is not counted.
                        nodesBeingDeleted.add(node.getText());
                    }
                    else if( o instanceof JGoLink )
                    {
                        JGoLink link = (JGoLink)o;
                        GraphLink graphLink = m_linkMap.get(link);
                        if( graphLink != null )
                        {
                            linksBeingDeleted.add(String.valueOf(graphLink.getID()));
                        }                            
                    }
                }
                
                int nodesNo = nodesBeingDeleted.size();
                int linksNo = linksBeingDeleted.size();
                
                String messageHeader = Messages.MSG_COMPONENT_ARE_YOU_SURE_YOU_WANT_TO_DELETE_THESE_OBJECTS_NR;
                String messageFooter = Messages.MSG_COMPONENT_NR_THIS_OPERATION_CANNOT_BE_UNDONE;
                String message;
                
                // Fewer than 20 objects are listed by name, e.g. "Nodes: A,B, Links: 7". Larger
                // selections show only counts, e.g. "25 nodes, 3 links".
                if( nodesNo + linksNo < 20 )
                {
                    StringBuffer messageBuffer = new StringBuffer();
                    if( nodesNo > 0 )
                    {
                        messageBuffer.append("Nodes: ");
                        for( String nodeId : nodesBeingDeleted)
                        {
                            messageBuffer.append(nodeId).append(",");
                        }
                        // Drops the trailing comma left by the loop.
                        messageBuffer.setLength( messageBuffer.length() - 1 );
                    }
                    if( nodesNo > 0 && linksNo > 0 )
                    {
                        messageBuffer.append(", ");
                    }
                    
                    if( linksNo > 0 )
                    {
                        messageBuffer.append("Links: ");
                        for( String linkId : linksBeingDeleted)
                        {
                            messageBuffer.append(linkId).append(",");
                        }
                        messageBuffer.setLength( messageBuffer.length() - 1 );
                    }
                    
                    message = messageBuffer.toString();
                }
                else
                {
                    message = (nodesNo > 0 ? nodesNo + " nodes" : "" ) +
                              (nodesNo > 0 && linksNo > 0 ? ", " : "" ) +
                              (linksNo > 0 ? linksNo + " links" : "" );
                }

                int response = JOptionPane.showConfirmDialog(this, messageHeader + message + messageFooter, "Delete Objects", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                
                if( response == JOptionPane.OK_OPTION )
                {
                    // Deletes the whole view selection, including any objects the message did not
                    // count.
                    m_viewPane.deleteSelection();
                }

                break;
            }

            case KeyEvent.VK_C:
            {
                // Plain C without Ctrl does nothing. With Ctrl it falls through to the copy case.
                if( (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == 0 )
                {
                    break;
                }
            }
            // Ctrl+C falls through to the copy key
			case KeyEvent.VK_COPY:
			{
    			copySelectedNodes();
				break;
			}
			
            case KeyEvent.VK_V:
			{
                // Plain V without Ctrl does nothing. With Ctrl it falls through to the paste case.
                if( (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == 0 )
                {
                    break;
                }
			}
            // Ctrl+V falls through to the paste key
            case KeyEvent.VK_PASTE:
            {
                // Keyboard pastes use the fixed point (15,15) instead of the last right-click
                // point.
                m_rightClickPoint = new Point(15, 15);
    			pasteCopiedNodes();
				break;
            }

            case KeyEvent.VK_I:
            {

                if( (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) > 0 )
                {
                    MainFrame mainFrame = m_parent.getMainFrame();
                    DeviceIF deviceIF = mainFrame.getEnsembleManager().getDeviceInterface( m_graph.getDevice() );
                    
                    if( deviceIF != null && deviceIF.getIsLockedPrimary() == false )
                    {
                    }
                }
                break;
            }
            
            case KeyEvent.VK_F:
            {

                if( (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) > 0 )
                {
    				MainFrame mainFrame = m_parent.getMainFrame();
    				DeviceIF deviceIF = mainFrame.getEnsembleManager().getDeviceInterface( m_graph.getDevice() );
    				
    				// Flip state is toggled only on a device that is locked primary. A closed flip
    				// gets the disable action and an open one gets the enable action.
    				if( deviceIF != null && deviceIF.getIsLockedPrimary() )
    				{
        				LegacyDeviceModel deviceModel = ClassicUICommons.getInstance().getGlobalDeviceModelSupport().getDeviceModel( deviceIF.getDeviceID() );
        				DeviceAction action;
        				
        				if( deviceIF.getFlipClosed() )
        				{
        				    action = new ActionHWDisableFlipClosed(mainFrame);
        				}
        				else
        				{
        	                action = new ActionHWEnableFlipClosed(mainFrame);
        				}
        				action.setDeviceModel(deviceModel);
        				// Runs the action directly with a synthetic event that has ID 0 and an
        				// empty command.
        				action.actionPerformed( new ActionEvent(this, 0, "") );
    				}
                }
                break;
            }

            case KeyEvent.VK_T:
            {

                if( (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) > 0 )
                {
                    JGoSelection selection = m_viewPane.getSelection();
                    
                    // Only the first selected object is used. Nothing happens unless it is a Node.
                    Object obj = selection.getObjectAtPos( selection.getFirstObjectPos() );
                    
                    if( obj != null && obj instanceof Node )
                    {
                        GraphNode graphNode = ((Node)obj).getGraphNode();
                        DeviceIF deviceIF = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface( m_graph.getDevice() );
                        // A snapshot is taken only when the device is locked primary.
                        if( deviceIF.getIsLockedPrimary() == false )
                        {
                            return;
                        }

                        // Captures the currently visible device image and saves it as a JPEG.
                        BufferedImage image = deviceIF.getImageManager().getVisibleImage().getBufferedImage();
                        takeSnapshot(graphNode, deviceIF, image, "jpg");
                    }
                }
                break;
            }

            default:
                break;
		}
	}

    /**
     * Replaces every media item on the node with one single-frame animation of the image. This
     * takes two transactions: the first commit gives the new records their IDs, and the second
     * stores the file path and checksum, which are built from those IDs. If the ID wait fails or
     * is interrupted, the first commit stays in place and the frames have no file path. Any
     * exception rolls back the open transaction and is logged.
     */
    private void takeSnapshot(GraphNode graphNode, DeviceIF deviceIF, BufferedImage image, String imageType)
    {
        final String MEDIA_LABEL = "associate media";
        
        try
        {
            graphNode.getDataAccess().beginTransaction(MEDIA_LABEL);

            if( graphNode.getGraphMedias().length != 0 )
            {
                for( GraphMedia media : graphNode.getGraphMedias() )
                {
                    media.delete();
                }
            }
            
            final GraphMedia media = graphNode.newGraphMedia();
            media.setGraphMediaTypeID("animation");
            media.setGraphNode(graphNode);
            // Uses LCD index 2 when the flip is closed and 1 otherwise.
            media.setLcdIndex( deviceIF.getFlipClosed() ? 2 : 1 );

            final GraphMediaAnimation animation = graphNode.newGraphMediaAnimation();
            animation.setGraphMedia( media );
            animation.setLoopCount(1);
    
            // With one frame the loop creates a single frame with order 0. Frame orders run from 0
            // to numFrames-1.
            int numFrames = 1;
            
            
            List<GraphMediaFrame> frameList = new ArrayList<GraphMediaFrame>(numFrames);
            
            for(int i=0; i<numFrames; i++)
            {
                GraphMediaFrame frame = graphNode.newGraphMediaFrame();
                frame.setGraphMediaAnimation(animation);
                frame.setFrameOrder(i);
                frameList.add(frame);
            }

            // This commit has to come before the files are written, because the media and frame
            // IDs are part of each file name.
            graphNode.getDataAccess().commit();
    
            // Wait until the committed media and frames have received their IDs
            int timeout = 0;
            boolean foundIDs = false;
            
            // Polls up to 100 times with a 1 s sleep, so it waits about 100 s at most. An ID of 0
            // or less counts as not assigned yet.
            while( foundIDs == false && timeout++ < 100 )
            {
                foundIDs = true;
                
                for( GraphMediaFrame frame : frameList )
                {
                    if( frame.getID() <= 0 )
                    {
                        foundIDs = false;
                        break;
                    }
                }
                
                if( media.getID() <= 0 )
                foundIDs = false;
                
                if( foundIDs == false )
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ex)
                    {
                        // Keeps the interrupt flag set and returns without the error dialog.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
            
            if( foundIDs == false )
            {
                m_parent.getMainFrame().getDialogCommon().errorMessage("Associate Media",  Messages.MSG_COMPONENT_COULD_NOT_RETRIEVE_ID_FOR_GRAPH_MEDIA_AND_GRAPH_MEDIA_FRAME_OBJECTS );
                Log.error("Could not retrieve ID for graph media and graph media frame objects");
                return;
            }

            graphNode.getDataAccess().beginTransaction(MEDIA_LABEL);
            
            for(int i=0; i<frameList.size(); i++)
            {
                GraphMediaFrame frame = frameList.get(i);

                // The whole image is used with null region arguments, so every frame gets the same
                // checksum.
                long checksum = PhoneScoutUtils.calculateRegionalChecksum((int[][]) null, image, null);
                String graphName = graphNode.getGraph().getName();
                // The graph name becomes a folder. For example, graph "Main", media 12, frame 34
                // and type "jpg" give C:\MediaCache\Main\12-frame-34.jpg.
                String filename = "C:\\MediaCache\\" + graphName + "\\" + media.getID() + "-frame-" + frame.getID() + "." + imageType;
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // imageType serves as both the ImageIO format name and the file extension.
                ImageIO.write(image, imageType, baos);
                ImageCache.saveImage(filename, graphNode.getDataAccess(), baos.toByteArray() );
                
                frame.setFilePath(filename);
                frame.setChecksum(checksum + "");
            }
            
            graphNode.getDataAccess().commit();
        }
        catch( Exception ex )
        {
            graphNode.getDataAccess().rollback();
            Log.error(ex);
        }
        

    }

    public void keyReleased(KeyEvent e)
	{
	}

    public void keyTyped(KeyEvent e)
	{
	}

    public void mouseWheelMoved(MouseWheelEvent e)
    {
        if( m_layoutThread.isAlive() )
        {
            return;
        }
        // A positive rotation zooms in and a negative one zooms out. Zero does nothing.
        if( e.getWheelRotation() > 0 )
        {
            zoomIn();
        }
        else if( e.getWheelRotation() < 0 )
        {
            zoomOut();
        }
    }

    public void mouseClicked(MouseEvent e)
	{
	    
        if( m_layoutThread.isAlive() )
	    {
	        return;
	    }
	    // A double-click on exactly one alert selects its object in the view and opens an editor
	    // for it.
	    if( e.getSource() == m_alertsList && e.getClickCount() > 1 && m_alertsList.getSelectedValues().length == 1 )
	    {
    	        GraphAlert alert = (GraphAlert)m_alertsList.getSelectedValues()[0];
    
                // objClass stays null when the alert type is neither GraphNode nor GraphLink.
                Class<? extends DataObject> objClass = null;
    	        if( alert.getDataObjectType().equals( GraphNode.class.getSimpleName() ) )
    	        {
    	            objClass = GraphNode.class;
    	        }
    	        if( alert.getDataObjectType().equals( GraphLink.class.getSimpleName() ) )
    	        {
    	            objClass = GraphLink.class;
                }

    	        Object graphObject = m_graph.getDataAccess().findObject(objClass, alert.getDataObjectID());

    	        if( graphObject != null )
    	        {
	    	        if( graphObject instanceof GraphNode )
	    	        {
	                    // Nothing happens if the node has no view object in m_nodeMap.
	                    Node node = m_nodeMap.get( (GraphNode)graphObject );
	                    if( node != null )
	                    {
	        	            m_viewPane.selectObject(node);
	        	            m_viewPane.scrollRectToVisible(node.getBoundingRect());
	        
	        	            if( m_objectEditor != null )
	        	            {
	        	                // Only one editor dialog is kept open, so the previous one is
	        	                // disposed first.
	        	                m_objectEditor.dispose();
	        	            }
	
		                    m_objectEditor = new GraphObjectDialog( node.getGraphNode(), node, m_viewPane.getLocationOnScreen() );
	                    }
	    	        }
	                else if( graphObject instanceof GraphLink )
	                {
	                    GraphLink graphLink = (GraphLink)graphObject;
	                    JGoLabeledLink link = null;
	    	            Node sourceNode = m_nodeMap.get( graphLink.getSourceGraphNode() );
                        if( sourceNode != null )
                        {
                            // Searches the source node's port links for the view link whose mapped
                            // GraphLink is this exact object. The comparison is by reference.
                            for(JGoListPosition listPos = sourceNode.getPort().getFirstLinkPos(); 
                                sourceNode.getPort().getLinkAtPos(listPos) != null; listPos = sourceNode.getPort().getNextLinkPos(listPos) )
                            {
                                if( m_linkMap.get( sourceNode.getPort().getLinkAtPos(listPos) ) == graphLink )
                                {
                                    // The cast requires the matched link to be a JGoLabeledLink.
                                    link = (JGoLabeledLink)sourceNode.getPort().getLinkAtPos(listPos);
                                    break;
                                }
                            }
                        }
                        if( link != null )
                        {
                            try
                            {
                                m_viewPane.selectObject(link);
                                m_viewPane.scrollRectToVisible(link.getBoundingRect());
                
                                if( m_objectEditor != null )
                                {
                                    m_objectEditor.dispose();
                                }
        
                                m_objectEditor = new GraphObjectDialog( graphLink, link, m_viewPane.getLocationOnScreen() );
                            }
                            catch( NullPointerException ex )
                            {
                                Log.error(ex);
                            }
                        }
	                }
    	        }
	    }
	    else if( e.getSource() == m_alertsList && (e.getButton() == MouseEvent.BUTTON2 || e.getButton() == MouseEvent.BUTTON3)  && e.getClickCount() == 1)
	    {
	        // A middle or right click with nothing selected first selects the item under the
	        // pointer. The menu opens only if something ended up selected.
	        if( m_alertsList.getSelectedValues().length == 0 )
	        {
	            m_alertsList.setSelectedIndex( m_alertsList.locationToIndex( e.getPoint() ) );
	        }
	        if( m_alertsList.getSelectedValues().length > 0 )
	        {
	            m_alertsMenu.show( m_alertsList, e.getX(), e.getY() );
	        }
	    }
	}

    public void mouseEntered(MouseEvent e)
	{
	}

    public void mouseExited(MouseEvent e)
	{
	}

    public void mousePressed(MouseEvent e)
	{
	}

    public void mouseReleased(MouseEvent e)
	{
	}
	
}
