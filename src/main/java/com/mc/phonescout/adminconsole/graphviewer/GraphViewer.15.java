package com.mc.phonescout.adminconsole.graphviewer;
import com.mc.classic.ui.components.phone.PhoneSnapshot;
import com.mc.common.Log;
import com.mc.common.cache.ImageCache;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.event.callback.IPhoneMouseEvent;
import com.mc.common.phonescout.GraphListener;
import com.mc.common.resource.Messages;
import com.mc.net.callback.INetMessageEvent;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.GraphAlert;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaAnimation;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoLinkLabel;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoViewListener;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;

public class GraphViewer extends JPanel implements JGoDocumentListener, MouseListener, JGoViewListener, KeyListener, ActionListener, MouseWheelListener, INetMessageEvent, GraphListener, PhoneScoutStateListener, PhoneScoutLinkListener
{	
	////////////////////////////////////////////////
	// FIELDS
	////////////////////////////////////////////////
	
	JList m_alertsList = new JList<>();
	GraphObjectDialog m_objectEditor;
	SelectLinkDialog m_linkSelector;
	/**
	 * Maps the model node to its view Node.
	 */
	HashMap<GraphNode, Node> m_nodeMap = new HashMap<>();
	/**
	 * Unlike m_nodeMap, this maps the view link to its model link.
	 */
	HashMap<JGoLink, GraphLink> m_linkMap = new HashMap<>();
	
	////////////////////////////////////////////////
	// CLASSES
	////////////////////////////////////////////////
	

	private class GraphObjectDialog extends DialogBase implements ActionListener, MouseListener, IPhoneMouseEvent
	{
		/**
		 * The link or node this dialog edits. Frame deletions on OK run in its transaction.
		 */
		private DataObject m_dataObject;
		private JTextField m_textField;
		private JComboBox m_keyEntry;
		private JButton m_goToSource;
		private JButton m_goToDestination;
		private JButton m_deleteObject;
		private JButton m_deleteFrame;
		private JButton m_splitFrames;
		private JButton m_ok;
		private JButton m_cancel;
		private JCheckBox m_isFlipClosed;
		private GraphLink m_link;
		private JGoLabeledLink m_jgoLink;
		private GraphNode m_graphNode;
		private Node m_node;
		private List<GraphMediaFrame> m_frames;
		/**
		 * Frames marked for deletion. They are a subset of m_frames and are only removed from
		 * storage on OK.
		 */
		private List<GraphMediaFrame> m_deletedFrames;
		private PhoneSnapshot m_touchLinkImage;
		private JPanel m_touchLinksPanel;
		private BufferedImage m_image;
		/**
		 * An index into m_frames that also counts deleted frames.
		 */
		private int m_currentFrame;
		private JLabel m_animationLabel;
		private JLabel m_frameLabel;
		private JLabel m_checksumLabel1;
		private JTextField m_checksumLabel2;
		
		/**
		 * One handler serves every button, branching on the event source.
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if(e.getSource() == m_goToSource)
			{
				if(m_link != null)
				{
					GraphNode graphNode = m_link.getSourceGraphNode();
					Node node = m_nodeMap.get(graphNode);
					
					// The location is read before dispose so the next dialog opens just to the
					// right of this one.
					Point p = this.getLocation();
					p.x += this.getWidth();
					
					if(graphNode != null && node != null)
					{
						// The old dialog is disposed before its replacement is stored in
						// m_objectEditor, so at most one editor stays referenced.
						this.dispose();
						
						m_viewPane.selectObject(node);
						m_viewPane.scrollRectToVisible(node.getBoundingRect());
			
						m_objectEditor = new GraphObjectDialog(graphNode, node, p);	
					}
				}
			}
			else if(e.getSource() == m_goToDestination)
			{
				if(m_link != null)
				{
					GraphNode graphNode = m_link.getDestinationGraphNode();
					Node node = m_nodeMap.get(graphNode);
					
					Point p = this.getLocation();
					p.x += this.getWidth();
					
					if(graphNode != null && node != null)
					{
						this.dispose();
						
						m_viewPane.selectObject(node);
						m_viewPane.scrollRectToVisible(node.getBoundingRect());
						
						m_objectEditor = new GraphObjectDialog(graphNode, node, p);
					}
				}
			}
			else if(e.getSource() == m_deleteObject)
			{
				String objectName = (m_link != null) ? "link" : "node";
				
				int option = JOptionPane.showConfirmDialog(this, Messages.MSG_COMPONENT_ARE_YOU_SURE_YOU_WANT_TO_DELETE_THIS + objectName + "?", "Graph Object Deletion",JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
				// 1 is NO_OPTION, so answering No leaves the object untouched.
				if(option == 1) return;
				
				if(m_link != null)
				{
					try
					{
						m_link.getDataAccess().beginTransaction("delete graph link");
						
						ListModel model = m_alertsList.getModel();
						// A set keeps each alert only once before removeAlerts takes them out of
						// the list.
						Collection<GraphAlert> toRemove = new HashSet<GraphAlert>();
						for(int i = 0; i < model.getSize(); i++)
						{
							if(model.getElementAt(i) instanceof GraphAlert)
							{
								GraphAlert alert = (GraphAlert) model.getElementAt(i);
								// Alerts are matched by the object's simple class name and ID.
								// They are deleted in the same transaction as the object, so a
								// rollback also undoes them.
								if(alert.getDataObjectType().equals(m_link.getClass().getSimpleName()) &&
								   alert.getDataObjectID() == m_link.getID())
								{
									toRemove.add(alert);
									alert.delete();
								}
							}
						}
						removeAlerts(toRemove);
						
						m_link.delete();
						m_link.getDataAccess().commit();
					}
					catch(Exception ex)
					{
						Log.error(ex);
						m_link.getDataAccess().rollback();
					}
					
					// If the link selection dialog is currently visible, remove this link from its list
					if(m_linkSelector != null &&
					   m_linkSelector.isVisible())
					{
						m_linkSelector.removeLink(m_link);
					}
					
					this.dispose();
					m_objectEditor = null;
				}
				else if(m_graphNode != null)
				{
					try
					{
						m_graphNode.getDataAccess().beginTransaction(Messages.MSG_COMPONENT_DELETE_GRAPH_NODE);
						
						ListModel model = m_alertsList.getModel();
						Collection<GraphAlert> toRemove = new HashSet<GraphAlert>();
						for(int i = 0; i < model.getSize(); i++)
						{
							if(model.getElementAt(i) instanceof GraphAlert)
							{
								GraphAlert alert = (GraphAlert) model.getElementAt(i);
								if(alert.getDataObjectType().equals(m_graphNode.getClass().getSimpleName()) &&
								   alert.getDataObjectID() == m_graphNode.getID())
								{
									toRemove.add(alert);
									alert.delete();
								}
							}
						}
						removeAlerts(toRemove);
						
						m_graphNode.delete();
						m_graphNode.getDataAccess().commit();
					}
					catch(Exception ex)
					{
						Log.error(ex);
						m_graphNode.getDataAccess().rollback();
					}
					
					this.dispose();
					m_objectEditor = null;
				}
			}
			else if(e.getSource() == m_cancel)
			{
				this.dispose();
				m_objectEditor = null;
			}
			else if(e.getSource() == m_deleteFrame)
			{	
				// A node must keep at least one frame that is not deleted. With 3 frames and 2
				// already marked, the delete is refused. A link's last frame can still be deleted.
				if(m_frames.size() - m_deletedFrames.size() <= 1 && m_graphNode != null)
				{
					SwingUtilities.invokeLater(
						new Runnable()
						{
							@Override
							public void run()
							{
								JOptionPane.showMessageDialog(GraphObjectDialog.this,"Cannot delete the last remaining frame for a node");
							}
						});
					return;
				}
				
				// Deletion is only recorded here. The frame stays in m_frames until OK is pressed,
				// and Cancel discards the marks.
				m_deletedFrames.add(m_frames.get(m_currentFrame));
				showPreviousFrame();
				
				// This compares an index with a count of remaining frames. With 4 frames and frame
				// 0 deleted, the previous step wraps to index 3. Since 3 equals 4-1, the view
				// moves forward to index 1 instead.
				if(m_currentFrame == m_frames.size() - m_deletedFrames.size())
				{
					showNextFrame();
				}
			}
			else if(e.getSource() == m_splitFrames)
			{
				// Create a new node for all frames occurring after this one
				if(m_currentFrame < m_frames.size() - 1)
				{
					// The frames after the current one move to a new node. The dialog closes only
					// when at least one frame follows the current one.
					splitFramesIntoNewNode(m_graphNode, m_currentFrame + 1);
					
					// Get rid of this dialog box
					this.dispose();
					m_objectEditor = null;
				}
				
				if(m_frames.size() - m_deletedFrames.size() <= 1 && m_graphNode != null)
				{
					SwingUtilities.invokeLater(
						new Runnable()
						{
							@Override
							public void run()
							{
								JOptionPane.showMessageDialog(GraphObjectDialog.this,Messages.MSG_COMPONENT_CANNOT_DELETE_THE_LAST_REMAINING_FRAME_FOR_A_NODE);
							}
						});
					return;
				}
				
				m_deletedFrames.add(m_frames.get(m_currentFrame));
				showPreviousFrame();
				
				if(m_currentFrame == m_frames.size() - m_deletedFrames.size())
				{
					showNextFrame();
				}
			}
			else if(e.getSource() == m_ok)
			{
				// Commit changes to link
				if(m_link != null)
				{
					try
					{
						m_link.getDataAccess().beginTransaction("modify graph link");
						
						// A changed key is stored exactly as chosen and the touch selection is
						// ignored. Only an unchanged touch key is rebuilt from the selected
						// rectangle.
						if(!m_keyEntry.getSelectedItem().equals(m_link.getKeyVirtualID()))
						{
							m_link.setKeyVirtualID(String.valueOf(m_keyEntry.getSelectedItem()));
						}
						else if(PhoneScoutUtils.isTouchScreenLink(m_link.getKeyVirtualID()))
						{
							Rectangle rect = m_touchLinkImage.getSelection();

							if(PhoneScoutUtils.isTouchScreenDragLink(m_link.getKeyVirtualID()))
							{
								// Same corner format as a touch key, with the existing drag
								// direction appended as a fifth field.
								m_link.setKeyVirtualID("Drag:" + rect.x + "," + rect.y + "," + (rect.x + rect.width) + "," + (rect.y + rect.height) + "," + PhoneScoutUtils.getTouchScreenDragDirection(m_link.getKeyVirtualID()));
							}
							else
							{
								// The key stores corners, not a size. A rectangle at x=10, y=20
								// that is 30 wide and 40 high gives "Touch:10,20,40,60".
								m_link.setKeyVirtualID("Touch:" + rect.x + "," + rect.y + "," + (rect.x + rect.width) + "," + (rect.y + rect.height));
							}
						}
						
						((JGoLinkLabel)m_jgoLink.getToLabel()).setText("" + m_link.getKeyVirtualID());
						
						m_link.getDataAccess().commit();
					}
					catch(Exception ex)
					{
						Log.error(ex);
						m_link.getDataAccess().rollback();
					}
				}
				
				// Commit changes to node
				if(m_graphNode != null)
				{
					try
					{
						m_graphNode.getDataAccess().beginTransaction("modify graph node");
					
						// Guards the index before reading the animation. Text that is not a number
						// makes parseInt throw, which rolls the node transaction back.
						if(m_frames.size() >= m_currentFrame + 1 && m_frames.get(m_currentFrame).getGraphMediaAnimation() != null)
						{
							m_frames.get(m_currentFrame).getGraphMediaAnimation().setLoopCount(Integer.parseInt(m_textField.getText()));
						}
						
						m_graphNode.getDataAccess().commit();
					}
					catch(Exception ex)
					{
						Log.error(ex);
						m_graphNode.getDataAccess().rollback();
					}
					
					// Reload the image of this node
					if(m_nodeMap.get(m_graphNode) != null)
					{
						// The node's image is reloaded after the commit so the view shows the
						// saved frames.
						m_nodeMap.get(m_graphNode).loadImage();
					}
					
			        GraphMedia media = PhoneScoutUtils.getMedia(m_graphNode);
			        if(media != null && m_isFlipClosed != null)
			        {
			        	// This runs in its own transaction outside the try block, after the node
			        	// commit. Checked stores 2 and unchecked stores 1.
			        	m_graphNode.getDataAccess().beginTransaction("modify graph media");
			        	media.setLcdIndex(m_isFlipClosed.isSelected() ? 2 : 1);
			        	m_graphNode.getDataAccess().commit();
			        }
				}						
				
				// Pending frame deletions are applied for both links and nodes, through whichever
				// object the dialog edits.
				try
				{
					// Delete the frames marked for deletion and renumber the frames following them
					m_dataObject.getDataAccess().beginTransaction("delete frames");
					for(int i = 0; i < m_frames.size(); i++)
					{
						GraphMediaFrame frame = m_frames.get(i);
						
						if(m_deletedFrames.contains(frame))
						{
							GraphMediaAnimation animation = frame.getGraphMediaAnimation();
							
							// Frames after a deleted one in the same animation move down by one,
							// as long as their order keeps rising. For example, orders 0,1,2,3
							// with order 1 deleted become 0,1,2. lastIndex holds each frame's
							// order before it is decremented.
							int lastIndex = frame.getFrameOrder();
							int offset = 1;
							while(i+offset < m_frames.size() &&
							      m_frames.get(i+offset).getGraphMediaAnimation() == animation &&
							      m_frames.get(i+offset).getFrameOrder() > lastIndex)
							{
								lastIndex = m_frames.get(i+offset).getFrameOrder();
								m_frames.get(i+offset).setFrameOrder(lastIndex - 1);
								offset++;
							}
							deleteFrameImage(m_graphNode, m_link, frame);
							frame.delete();
						}
					}
					m_dataObject.getDataAccess().commit();
				}
				catch(Exception ex)
				{
					Log.error(ex);
					m_dataObject.getDataAccess().rollback();
				}
				
				this.dispose();
				m_objectEditor = null;
			}
		}
		
		public void showNextFrame()
		{
			// Show the next non-deleted frame
			m_currentFrame++;
			if(m_currentFrame >= m_frames.size()) m_currentFrame = 0;
			
			// The size check stops the loop from cycling forever once every frame is marked
			// deleted.
			while(m_deletedFrames.size() != m_frames.size() && m_deletedFrames.contains(m_frames.get(m_currentFrame)))
			{
				m_currentFrame++;
				if(m_currentFrame >= m_frames.size()) m_currentFrame = 0;
			}
			
			displayImage();
		}
		
		public void showPreviousFrame()
		{
			// Show the previous non-deleted frame
			m_currentFrame--;
			if(m_currentFrame < 0) m_currentFrame = m_frames.size() - 1;
			
			while(m_deletedFrames.size() < m_frames.size() && m_deletedFrames.contains(m_frames.get(m_currentFrame)))
			{
				m_currentFrame--;
				if(m_currentFrame < 0) m_currentFrame = m_frames.size() - 1;
			}
			
			displayImage();
		}
		
		public void displayImage()
		{
			// Calculate the frame number without counting deleted frames
			int frameNumber = m_currentFrame;
			// This is the frame's position among frames that are not deleted. At index 3 with one
			// earlier frame deleted, it shows frame 2.
			for(int i = 0; i < m_currentFrame; i++)
			{
				if(m_deletedFrames.contains(m_frames.get(i)))
				{
					frameNumber--;
				}
			}
			
			m_image = ImageCache.loadImage(m_frames.get(m_currentFrame).getFilePath(), m_dataObject.getDataAccess()).getBufferedImage();
			m_animationLabel.setText("animation: " + m_frames.get(m_currentFrame).getGraphMediaAnimationID());
			m_frameLabel.setText("frame: " + m_frames.get(m_currentFrame).getID());
			m_checksumLabel1.setText("checksum (frame " + frameNumber + "):");
			m_checksumLabel2.setText(m_frames.get(m_currentFrame).getChecksum());
			
			if(m_graphNode != null)
			{
				if(m_frames.get(m_currentFrame).getGraphMediaAnimation() != null)
				{
					m_textField.setText("" + m_frames.get(m_currentFrame).getGraphMediaAnimation().getLoopCount());
				}
				else
				{
					m_textField.setText("");
				}
			}
			
			if(m_splitFrames != null)
			{
				// Only enable the split frames button if there are remaining frames
				if(m_currentFrame == m_frames.size() - 1)
				{
					m_splitFrames.setEnabled(false);
				}
				else
				{
					m_splitFrames.setEnabled(true);
				}
			}
			
			repaint();
		}
		
		/**
		 * Handles clicks on the touch links panel (popup menu or following a link) and
		 * frame navigation clicks elsewhere.
		 * 
		 * @param e	Contains mouse information (such as source and which button is pressed)
		 */
		@Override
		public void mouseClicked(MouseEvent e)
		{
			if(e.getSource() == m_touchLinksPanel)
			{
				Point p = e.getPoint();
				
				for(final GraphLink link : PhoneScoutUtils.getSourceGraphLinks(m_graphNode))
				{
					Rectangle bounds = PhoneScoutUtils.getTouchScreenRegion(link.getKeyVirtualID());
					// Touch regions smaller than 10 pixels grow to 10 and stay roughly centred.
					// For a width of 4, x moves left by 3, so the region covers x-3 to x+7.
					if(bounds.width < 10)
					{
						bounds.x -= 5 - (bounds.width / 2);
						bounds.width = 10;
					}
					if(bounds.height < 10)
					{
						bounds.y -= 5 - (bounds.height / 2);
						bounds.height = 10;
					}
					// An outcode of 0 means the click point lies inside the region.
					if(bounds.outcode(p) == 0)
					{
						// Bring up the popup menu if the user hit the right mouse button
						if(e.getButton() == MouseEvent.BUTTON3)
						{
							JPopupMenu menu = new JPopupMenu();
							JMenuItem deleteLink = new JMenuItem(Messages.MSG_COMPONENT_DELETE_LINK);
							
							deleteLink.addActionListener(
								new ActionListener()
								{
									@Override
									public void actionPerformed(ActionEvent e)
									{
										try
										{
											link.getDataAccess().beginTransaction("delete link");
											link.delete();
											link.getDataAccess().commit();
										}
										catch(Exception ex)
										{
											ex.printStackTrace();
											link.getDataAccess().rollback();
										}
										
										Point p = GraphObjectDialog.this.getLocation();
										p.x += GraphObjectDialog.this.getWidth();
										
										GraphObjectDialog.this.dispose();
										m_objectEditor = new GraphObjectDialog(m_graphNode, m_node, p);
									}
								});

							JMenuItem followLink = new JMenuItem(Messages.MSG_COMPONENT_EDIT_LINK_2);
							
							followLink.addActionListener(
								new ActionListener()
								{
									@Override
									public void actionPerformed(ActionEvent e)
									{
										// Find the link JGo object for the link that we want to edit
										JGoLabeledLink foundLink = null;
										// The view link is found by walking the source node's port
										// and mapping each link back through m_linkMap. The match
										// is by identity.
										Node n = m_nodeMap.get(link.getSourceGraphNode());
										for(JGoListPosition listPos = n.getPort().getFirstLinkPos(); listPos != null; listPos = n.getPort().getNextLinkPos(listPos))
										{
											JGoLink jgoLink = n.getPort().getLinkAtPos(listPos);
											if(m_linkMap.get(jgoLink) == link)
											{
												foundLink = (JGoLabeledLink) jgoLink;
												break;
											}
										}
										
										Point p = GraphObjectDialog.this.getLocation();
										p.x += GraphObjectDialog.this.getWidth();
										if(link != null && foundLink != null)
										{
											GraphObjectDialog.this.dispose();
											m_objectEditor = new GraphObjectDialog(link, foundLink, p);
										}
									}
								});
							
							menu.add(deleteLink);
							menu.addSeparator();
							menu.add(followLink);
	
							menu.show(m_touchLinksPanel, p.x, p.y);
						}
						// Follow the link that the position was over
						else if(link.getDestinationGraphNode() != m_graphNode)
						{
							GraphNode graphNode = link.getDestinationGraphNode();
							Node node = m_nodeMap.get(graphNode);
							
							p = this.getLocation();
							p.x += this.getWidth();
							
							if(graphNode != null && node != null)
							{
								GraphObjectDialog.this.dispose();
								
								m_viewPane.selectObject(node);
								m_viewPane.scrollRectToVisible(node.getBoundingRect());
								
								m_objectEditor = new GraphObjectDialog(graphNode, node, p);
							}
						}
						
						// Only the first link whose region contains the point is handled, so where
						// regions overlap the earlier link in the list wins.
						return;
					}
				}
					
			}
			else if(e.getButton() == MouseEvent.BUTTON1)
			{
				showNextFrame();
			}
			else if(e.getButton() == MouseEvent.BUTTON2 || e.getButton() == MouseEvent.BUTTON3)
			{
				showPreviousFrame();
			}
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
			// not implemented
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			// not implemented
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			// not implemented
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			// not implemented
		}
		
		public void eventHoverColor(int rgb)
		{
			// not implemented
		}

		public void eventSetColor(int rgb)
		{
			// not implemented
		}

		public void eventSetVisibleRegion(Rectangle visibleRegion)
		{
			// Update the link
			String oldLink = String.valueOf(m_keyEntry.getSelectedItem());
			// Only keys with a single colon are rewritten. The first four fields become the
			// region's corners and any later fields, such as a drag direction, are kept. For
			// example, "Touch:1,2,3,4" with a region at x=5, y=6, 10 wide and 20 high becomes
			// "Touch:5,6,15,26".
			String[] split1 = oldLink.split(":");
			if(split1.length == 2)
			{
				String[] split2 = split1[1].split(",");
				if(split2.length >= 4)
				{
					split2[0] = "" + visibleRegion.x;
					split2[1] = "" + visibleRegion.y;
					split2[2] = "" + (visibleRegion.x + visibleRegion.width);
					split2[3] = "" + (visibleRegion.y + visibleRegion.height);
					
					m_keyEntry.setSelectedItem(split1[0] + ":" + StringUtils.join(split2, ","));
				}
			}
		}
	}
}
