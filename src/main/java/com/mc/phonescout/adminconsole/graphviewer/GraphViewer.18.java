package com.mc.phonescout.adminconsole.graphviewer;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.mc.common.Log;
import com.mc.common.phonescout.GraphListener;
import com.mc.common.resource.Messages;
import com.mc.net.callback.INetMessageEvent;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphNode;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoLinkLabel;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPort;
import com.nwoods.jgo.JGoViewListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import org.jdesktop.swingx.HorizontalLayout;

/**
 * Panel that shows a Graph through JGo objects and reacts to view, input, network and graph
 * events; several dialogs below share its maps and the single open object editor.
 */
public class GraphViewer extends JPanel
     implements JGoDocumentListener, MouseListener, JGoViewListener, KeyListener, ActionListener, MouseWheelListener, INetMessageEvent, GraphListener, PhoneScoutStateListener, PhoneScoutLinkListener
{
	Graph m_graph;
	PanelParent m_parent;
	GraphObjectDialog m_objectEditor;
	/**
	 * Maps each model node to the view node drawn for it; a GraphNode with no entry has no Node in
	 * this view.
	 */
	HashMap<GraphNode, Node> m_nodeMap = new HashMap<GraphNode, Node>();
	/**
	 * Maps each drawn link back to its model link; JGo links absent here are skipped by the
	 * dialogs below.
	 */
	HashMap<JGoLink, GraphLink> m_linkMap = new HashMap<JGoLink, GraphLink>();

	/** Dialog which lists timeout links. */
	private class TimeoutDialog extends DialogBase implements ActionListener, MouseListener, ListSelectionListener
	{
		/** OK button */
		private JButton m_ok;

		/** List of links */
		private JList m_linkList;

		/**
		 * Backs the JList; addLink and deleteLink edit it and then push it back with setListData.
		 */
		private Vector<JGoLabeledLink> m_listData;
		
		/**
		 * Constructor
		 * @param node null if we are looking for all links.
		 */
		public TimeoutDialog( Node node, Point p )
		{
			super( m_parent.getMainFrame(), "Timeout Links", false );

			// A set, so a link reached from both of its end nodes is listed only once.
			HashSet<JGoLabeledLink> links = new HashSet<JGoLabeledLink>();

			// If a node was specified, get its links
			if ( node != null )
			{
				for ( JGoListPosition listPos = node.getPort().getFirstLinkPos(); listPos != null; listPos = node.getPort().getNextLinkPos( listPos ) )
				{
					JGoLink link = node.getPort().getLinkAtPos( listPos );
					if ( link instanceof JGoLabeledLink )
					{
						JGoLabeledLink labeledLink = (JGoLabeledLink)link;
						String str = ((JGoLinkLabel)labeledLink.getToLabel()).getText();
						// A link counts as a timeout link only when its to-label text starts with
						// "Timeout".
						if ( str.startsWith( "Timeout" ) )
							links.add( labeledLink );
					}
				}
			}
			// Otherwise, get ALL link map links.
			else
			{
				// With no node given, collects timeout links graph by graph, stopping after a
				// TUTORIAL graph or the top graph.
				Graph currentGraph = m_graph;

				// Walk up the parent graphs until a tutorial graph or the top is reached.
				while ( currentGraph != null ) 
				{
					for( GraphNode graphNode : m_graph.getGraphNodes() )
					{
						Node n = m_nodeMap.get( graphNode );
						if ( n != null )
						{
							for ( JGoListPosition listPos = n.getPort().getFirstLinkPos(); listPos != null; listPos = n.getPort().getNextLinkPos( listPos ) )
							{
								JGoLink link = n.getPort().getLinkAtPos( listPos );
								if ( link instanceof JGoLabeledLink )
								{
									JGoLabeledLink labeledLink = (JGoLabeledLink)link;
									String str = ((JGoLinkLabel)labeledLink.getToLabel()).getText();
									if ( str.startsWith( "Timeout" ) )
										links.add( labeledLink );
								}
							}
						}
					}
					
					// A TUTORIAL graph ends the walk, so its parent graphs are never visited.
					if ( "TUTORIAL".equals( currentGraph.getGraphTypeID() ) )
					{
						currentGraph = null;
					}
					// Go to the parent graph.
					else
					{
						currentGraph = currentGraph.getParentGraph();
					}
				}
			}
					
			// The list order follows the HashSet's iteration order, not the graph order.
			m_listData = new Vector<JGoLabeledLink>( links );
			m_linkList = new JList( m_listData );
			m_linkList.setCellRenderer( new ListCellRenderer() 
			{
				// Builds a new label for each cell.
				public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
				{
					// Values that are not JGoLabeledLink fall back to their toString text.
					JLabel label = new JLabel( value.toString() );
					if ( value instanceof JGoLabeledLink )
					{
						JGoLabeledLink link = (JGoLabeledLink)value;
						// Assumes both ends of the link belong to Node objects; the text reads
						// "source to destination (label)".
						label.setText( ((Node)link.getFromPort().getParentNode()).getGraphNode().getObjectID() + " to " + 
								((Node)link.getToPort().getParentNode()).getGraphNode().getObjectID() + " (" +
								((JGoLinkLabel)link.getToLabel()).getText() + ")" );

						setBackground( isSelected ? Color.red : Color.white); 
						setForeground( isSelected ? Color.white : Color.black); 
						label.setBorder( cellHasFocus ? BorderFactory.createLineBorder( Color.BLACK ) : BorderFactory.createEmptyBorder() ); 
					}
					return label;
				}
			});

			m_linkList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			m_linkList.addListSelectionListener( this );
			m_linkList.setSize( this.getWidth(), this.getHeight() );

			JPanel mainPanel = new JPanel();
			mainPanel.add( m_linkList );

			// An empty list gets a label so the dialog does not open blank.
			if ( m_listData.size() == 0 )
				mainPanel.add( new JLabel( "No timeout links found." ) );

			// Ok button
			m_ok = new JButton( Messages.MSG_COMPONENT_OK_19 );
			m_ok.addActionListener( this );
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout( new BorderLayout() );
			buttonPanel.add( m_ok, BorderLayout.CENTER );

			m_linkList.addMouseListener( this );


			// Assemble dialog.
			setLayout( new VerticalFlowLayout() );
			add( mainPanel );
			add( buttonPanel );
			this.getRootPane().setDefaultButton( m_ok );
			this.doLayout();
			this.validate();
			this.pack();

			// Shifts the dialog left by its own width so its right edge lands at p; this changes
			// the caller's Point.
			p.x -= this.getWidth();
			this.setLocation( p );
			this.setVisible(true);
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			if ( e.getSource() == m_ok )
			{
				setVisible( false );
				dispose();
			}
		}

		public void mouseClicked(MouseEvent e) 
		{
			if ( e.getSource() == m_linkList )
			{
				// The event is not read, so null is passed; a click on the already-selected row
				// still reopens the editor.
				valueChanged( null );
				m_linkList.requestFocus();
			}
		}

		/** (non-Javadoc)
		 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
		 */
		public void mouseEntered(MouseEvent e) 
		{
			// NOP
		}

		/** (non-Javadoc)
		 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
		 */
		public void mouseExited(MouseEvent e) 
		{
			// NOP
		}

		/** (non-Javadoc)
		 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
		 */
		public void mousePressed(MouseEvent e) 
		{
			// NOP
		}

		/** (non-Javadoc)
		 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
		 */
		public void mouseReleased(MouseEvent e) 
		{
			// NOP
		}


		/**
		 * Opens the object editor for the selected link, closing any editor already open so only
		 * one exists.
		 */
		public void valueChanged(ListSelectionEvent e)
		{
			int index = m_linkList.getSelectedIndex();
			if( index >= 0 )
			{
				JGoLabeledLink link = (JGoLabeledLink)m_linkList.getModel().getElementAt( index );

				if ( m_objectEditor != null)
					m_objectEditor.dispose();

				// Links with no model entry or whose model object is deleted are not selected or
				// edited.
				if ( link != null && m_linkMap.get( link ) != null && !m_linkMap.get( link ).isDeletedObject() )
				{
					m_viewPane.selectObject( link );
					m_objectEditor = new GraphObjectDialog( m_linkMap.get( link ), link, getLocation() );
				}
			}
		}

		/**
		 * Add the link to the list
		 * @param link
		 */
		public void addLink( JGoLabeledLink link ) 
		{
			// The contains check keeps each link in the list at most once.
			if ( !m_listData.contains( link ) )
			{
				m_listData.add( link );
				m_linkList.setListData( m_listData );
				m_linkList.repaint();
			}
		}


		/**
		 * delete the link from the list
		 * @param link
		 */
		public void deleteLink( JGoLabeledLink link )
		{
			if ( m_listData.contains( link ) )
			{
				m_listData.remove( link );
				m_linkList.setListData( m_listData );
				m_linkList.repaint();
			}
		}
	}

	/**
	 * Lists the dynamic links of one node as checkboxes; checked links can be removed together.
	 */
	private class DynamicLinksDialog extends DialogBase implements ActionListener {
		/** OK button */
		private JButton m_ok;
		/** Remove button */
		private JButton m_remove;
		
		private List<GraphLink> m_links;
			
		private List<GraphLink> m_removed_links;
			
		private List<JCheckBox> m_linkBoxes = new LinkedList<JCheckBox>();
		
		public DynamicLinksDialog(Node node, Point p) {
			super(m_parent.getMainFrame(), "Dynamic Links", false);
		
			
			m_ok = new JButton(Messages.MSG_COMPONENT_OK_20);
			m_ok.addActionListener(this);
			m_remove = new JButton("Remove selected");
			m_remove.addActionListener(this);
			m_remove.setEnabled(false);
			
			// node must not be null here, unlike in TimeoutDialog.
			m_links = getDynamicLinks(node.getGraphNode());
			// Holds the links currently checked; each checkbox adds or removes its own link, so
			// the order follows the clicks.
			m_removed_links = new ArrayList<GraphLink>(m_links.size());
			JPanel linksPanel = new JPanel();
			linksPanel.setLayout( new VerticalFlowLayout() );
			linksPanel.setBorder(BorderFactory.createTitledBorder("Dynamic links"));
			for (final GraphLink link : m_links){
				// Final copy captured by the checkbox listener below.
				final GraphLink linkReference = link;
				final String linkType = getTagTypeName( link.getGraphTagTypeWID() );
				String caption = link.getID()+" - "+linkType+" - "+link.getKeyVirtualID();
				final JCheckBox currentBox = new JCheckBox(caption);
				currentBox.setSelected(false);
				currentBox.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (currentBox.isSelected()){
							m_removed_links.add(linkReference);
						}
						else{
							m_removed_links.remove(linkReference);
						}
						// Remove is enabled only while at least one box is checked.
						m_remove.setEnabled(!m_removed_links.isEmpty());
					}
				} );
				m_linkBoxes .add( currentBox );
				linksPanel.add(currentBox);
			}
			if (m_links.size() == 0){
				linksPanel.add(new JLabel(Messages.MSG_COMPONENT_NO_DYNAMIC_LINKS_FOUND));
				m_remove.setEnabled(false);
			}

			JPanel buttonsPanel = new JPanel(new BorderLayout());
			buttonsPanel.add(m_ok, BorderLayout.EAST);
			buttonsPanel.add( new JPanel(), BorderLayout.CENTER );
			buttonsPanel.add(m_remove, BorderLayout.WEST);
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout( new BorderLayout() );
			buttonPanel.add( buttonsPanel, BorderLayout.CENTER );

			setLayout( new VerticalFlowLayout() );
			add( linksPanel );
			add( buttonPanel );
			
			getRootPane().setDefaultButton( m_ok );
			
			setResizable(false);
			
			this.doLayout();
			this.validate();
			this.pack();

			p.x -= this.getWidth();
			this.setLocation( p );
			this.setVisible(true);
				
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			if ( e.getSource() == m_ok )
			{
				setVisible( false );
				dispose();
			} else if (e.getSource() == m_remove){
				if (!m_removed_links.isEmpty()){
					// Removal runs on a new thread so the dialog closes without waiting; the
					// checked list is not changed after this point.
					new Thread()
					{
						public void run()
						{
							for (GraphLink link : m_removed_links){
								removeLink(link);
							}
						}
					}.start();
				}
				setVisible( false );
				dispose(); 
			}
		}
	}
	/**
	 * Looks up a node or link by object ID and, when it is found, selects it, scrolls to it and
	 * opens its editor.
	 */
	private class FindObjectDialog extends DialogBase implements ActionListener
	{
		/**
		 * Searches for a link or a node based on the number.
		 */

		private JButton m_go;
		private JComboBox m_listBox;
		private JTextField m_objectId;
		
		public FindObjectDialog( Point p )
		{
			super( m_parent.getMainFrame(), "Find Object", false );

			m_listBox = new JComboBox( new String[] {"Node", "Link"} );
			m_objectId = new JTextField( 20 );
			
			m_go = new JButton( "Go" );
			m_go.addActionListener(this);

			setLayout( new VerticalFlowLayout() );
			add( m_listBox );
			
			JPanel idPanel = new JPanel( new HorizontalLayout() );
			idPanel.add( new JLabel( "Object ID: " ) );
			idPanel.add( m_objectId );
			add( idPanel );
			add( m_go );
			
			getRootPane().setDefaultButton( m_go );

			this.doLayout();
			this.validate();
			this.pack();

			p.x -= this.getWidth();
			this.setLocation( p );
			this.setVisible(true);
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			if ( e.getSource() == m_go )
			{
				JGoObject foundObject = null;
				
				// Clean up the text field.
				int objectId = 0;
				try
				{
					// Text that is not an integer is logged and searched as ID 0.
					objectId = Integer.parseInt( m_objectId.getText() );
				}
				catch ( NumberFormatException ex )
				{
					Log.error( ex );
				}
				// Writes the parsed value back, so bad input shows as 0.
				m_objectId.setText( "" + objectId );
				
				
				// These strings must match the combo items created in the constructor.
				if ( m_listBox.getSelectedItem().equals( "Link" )  )
				{
					GraphLink link = (GraphLink)m_graph.getDataAccess().findObject( GraphLink.class, objectId );
	
					if ( link != null )
					{
						Node src = m_nodeMap.get( link.getSourceGraphNode() );
						Node dst = m_nodeMap.get( link.getDestinationGraphNode() );
						
						if ( src != null && dst != null )
						{
							for ( JGoListPosition listPos = src.getPort().getFirstLinkPos(); listPos != null; listPos = src.getPort().getNextLinkPos( listPos ) )
		    				{
								// Compares model links by identity; the first drawn link from the
								// source port that maps to the found link is used.
								if ( m_linkMap.get( src.getPort().getLinkAtPos( listPos ) ) == link )
								{
									foundObject = (JGoObject)src.getPort().getLinkAtPos( listPos );
									break;
								}
							}
						}
					}
				
				}
				else if ( m_listBox.getSelectedItem().equals( "Node" )  )
				{
					GraphNode node = (GraphNode)m_graph.getDataAccess().findObject( GraphNode.class, objectId );
					
					// A missing node gives a null key, and HashMap returns null for it, so nothing
					// is selected.
					foundObject = m_nodeMap.get( node );
				}
				
				
				// Select the link/node.
				if ( foundObject != null )
				{
					m_viewPane.selectObject( foundObject );
					m_viewPane.scrollRectToVisible( foundObject.getBoundingRect() );


					if ( m_objectEditor != null)
						m_objectEditor.dispose();


					if ( foundObject instanceof JGoLabeledLink )
						m_objectEditor = new GraphObjectDialog( m_linkMap.get( (JGoLabeledLink)foundObject ), (JGoLabeledLink)foundObject, m_viewPane.getLocationOnScreen() );
					else if ( foundObject instanceof Node )
						m_objectEditor = new GraphObjectDialog( ((Node)foundObject).getGraphNode(), (Node) foundObject, m_viewPane.getLocationOnScreen() );
					
					// The dialog stays open when nothing is found, so the ID can be edited and
					// tried again.
					setVisible( false );
					dispose();  
				}
			}
		}
	}

	/**
	 * A dialog window that lists all the links that exist between two ports.
	 */
	private class SelectLinkDialog extends DialogBase implements ActionListener
	{
		private Map<JButton, JGoLabeledLink> m_buttons = new HashMap<JButton, JGoLabeledLink>();
		private JPanel m_panel = new JPanel();

		public SelectLinkDialog( GraphNode source, GraphNode dest, Point p )
		{
			super( m_parent.getMainFrame(), "Select Link", false );

			Node nodeSrc = m_nodeMap.get( source );
			Node nodeDst = m_nodeMap.get( dest );

			if ( nodeSrc != null && nodeDst != null )
				init( nodeSrc.getPort(), nodeDst.getPort(), p );
		}


		public SelectLinkDialog( JGoLabeledLink link, Point clickPoint )
		{
			super( m_parent.getMainFrame(), "Select Link", false );

			init( link.getFromPort(), link.getToPort(), clickPoint );
		}

		/**
		 * Adds one button per distinct model link between the two ports, in either direction.
		 */
		private void init( JGoPort srcPort, JGoPort dstPort, Point p )
		{
			m_panel.setLayout( new VerticalFlowLayout() );

			// Find all links from source to destination.
			Set<Integer> objectIDs = new HashSet<Integer>();
		    for ( JGoListPosition listPos = srcPort.getFirstLinkPos(); listPos != null; listPos = srcPort.getNextLinkPos( listPos ) )
		    {
		    	JGoLink jgoLink = srcPort.getLinkAtPos( listPos );
		    	GraphLink link = m_linkMap.get( jgoLink );
		    	
		    	// Only links that end at dstPort and have a model entry are listed.
		    	if ( jgoLink.getToPort() == dstPort && link != null && !objectIDs.contains( link.getObjectID() ) )
	    		{
					String linkString = "   " + link.getKeyVirtualID() + " (" + link.getObjectID() + ") >>";
					
					JButton button = new JButton( linkString );
					m_buttons.put( button, (JGoLabeledLink)jgoLink );
					m_panel.add( button );
					button.addActionListener( this );
					objectIDs.add( link.getObjectID() );
	    		}
		    }
		    
		    // Find all links from destination to source.
		    for ( JGoListPosition listPos = dstPort.getFirstLinkPos(); listPos != null; listPos = dstPort.getNextLinkPos( listPos ) )
		    {
		    	JGoLink jgoLink = dstPort.getLinkAtPos( listPos );
		    	GraphLink link = m_linkMap.get( jgoLink );
		    	if ( jgoLink.getToPort() == srcPort && link != null && !objectIDs.contains( link.getObjectID() ) )
	    		{
		    		String linkString = "<< " + link.getKeyVirtualID() + " (" + link.getObjectID() + ")";

					JButton button = new JButton( linkString );
					m_buttons.put( button, (JGoLabeledLink)jgoLink );
					m_panel.add( button );
					button.addActionListener( this );
					objectIDs.add( link.getObjectID() );
	    		}
		    }
		    
		    // If only one link exists, don't show a dialog, just show the editor.
		    if ( m_buttons.size() == 1 )
		    {
				JGoLabeledLink link = m_buttons.values().iterator().next();
				GraphLink graphLink = m_linkMap.get( link );

				// Show the link in question.
				if ( link != null && graphLink != null )
				{
					if ( m_objectEditor != null)
						m_objectEditor.dispose();

					m_objectEditor = new GraphObjectDialog( graphLink, link, p );
				}
				
				dispose();
		    }
		    else
		    {
				add( m_panel );
				
				this.doLayout();
				this.validate();
				this.pack();
	
				p.x -= this.getWidth();
				this.setLocation( p );
				this.setVisible(true);
		    }
		}
		

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			if ( m_buttons.containsKey( e.getSource() ))
			{
				JGoLabeledLink link = m_buttons.get( e.getSource() );
				GraphLink graphLink = m_linkMap.get( link );

				// Show the link in question.
				if ( link != null && graphLink != null )
				{
					if ( m_objectEditor != null)
						m_objectEditor.dispose();

					m_objectEditor = new GraphObjectDialog( graphLink, link, getLocation() );
				}
			}
		}


		public void removeLink(GraphLink link)
		{
			// Iterates over a copy of the keys so that buttons can be removed from m_buttons
			// inside the loop.
			for ( JButton button : m_buttons.keySet().toArray( new JButton[0] ))
			{
				JGoLabeledLink jgoLink = m_buttons.get( button );
				// Also drops buttons whose drawn link no longer has a model entry.
				if ( jgoLink == null || m_linkMap.get( jgoLink ) == null ||  
					m_linkMap.get( jgoLink ).getObjectID() == link.getObjectID() )
				{
					m_buttons.remove( button );
					m_panel.remove( button );
				}
			}
			
			// Removing and re-adding the panel, then packing, resizes the dialog to the buttons
			// that remain.
			remove( m_panel );
			add( m_panel );
	
			doLayout();
			
			pack();
			
			validate();
			repaint();
		}
	}
}
