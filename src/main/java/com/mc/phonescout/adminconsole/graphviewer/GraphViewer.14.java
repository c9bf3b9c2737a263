package com.mc.phonescout.adminconsole.graphviewer;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;
import com.mc.classic.ui.components.phone.PhoneSnapshot;
import com.mc.common.cache.ImageCache;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.event.callback.IPhoneMouseEvent;
import com.mc.common.phonescout.GraphListener;
import com.mc.common.resource.Messages;
import com.mc.net.callback.INetMessageEvent;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.components.text_inputs.IntegerTextField;
import com.mc.ui.framework.utils.AutoCompletion;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoViewListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class GraphViewer extends JPanel implements JGoDocumentListener, MouseListener, JGoViewListener,KeyListener, ActionListener, MouseWheelListener, INetMessageEvent, GraphListener, PhoneScoutStateListener, PhoneScoutLinkListener
{
	Graph m_graph;
    PanelParent m_parent;

	private Vector<String> virtualKeys;

    /**
     * Dialog that edits a graph object (a link or a node), with its media frames,
     * touchscreen regions and buttons.
     */
    private class GraphObjectDialog extends DialogBase implements ActionListener, MouseListener, IPhoneMouseEvent
    {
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
		private List<GraphMediaFrame> m_deletedFrames;

		private JLabel m_touchLinkLabel;
		private PhoneSnapshot m_touchLinkImage;
		private JPanel m_touchLinksPanel;
		private JLabel m_dragLabel;

		private BufferedImage m_image;
		private int m_currentFrame;
		private JLabel m_tagLabel;
		private JLabel m_objectLabel;
		private JLabel m_mediaLabel;
		private JLabel m_animationLabel;
		private JLabel m_frameLabel;
		private JLabel m_checksumLabel1;
		private JTextField m_checksumLabel2;

        private GraphObjectDialog(GraphLink link, JGoLabeledLink jgoLink, GraphNode graphNode, Node node, Point p)
		{
			// Builds and shows the editor. When link is non-null it is edited and graphNode is
			// only used for the node-only parts; with both null a RuntimeException is thrown. The
			// dialog is non-modal and opens with its right edge at p.x.
			super(m_parent.getMainFrame(),"Editor",false);

			m_link = link;
			m_jgoLink = jgoLink;
			m_graphNode = graphNode;
			m_node = node;
			// Frames removed in the dialog are collected here, apart from m_frames.
			m_deletedFrames = new ArrayList<GraphMediaFrame>();

			JSplitPane mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			JSplitPane topSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			topSplit.setDividerSize(0);

			JPanel leftPanel = new JPanel();
			leftPanel.setLayout(new VerticalFlowLayout());
			topSplit.setLeftComponent(leftPanel);

			GraphMedia media = null;

			if (link!=null)
			{
				m_dataObject = link;
				media = PhoneScoutUtils.getMedia(m_link);
				// Copied into an ArrayList because the list from Arrays.asList is fixed-size and
				// would throw on remove.
				m_frames = new ArrayList<GraphMediaFrame>(Arrays.asList(PhoneScoutUtils.getOrderedFrames(media)));

				if (PhoneScoutUtils.isTouchScreenLink(link.getKeyVirtualID()))
				{
					JPanel rightPanel = new JPanel();
					rightPanel.setLayout(new VerticalFlowLayout());
					topSplit.setRightComponent(rightPanel);
					
					m_touchLinkLabel = new JLabel(Messages.MSG_COMPONENT_TOUCHSCREEN_LINK_REGION);
					
					if (PhoneScoutUtils.isTouchScreenDragLink(link.getKeyVirtualID()))
					{
						m_dragLabel = new JLabel(Messages.MSG_COMPONENT_DRAG+PhoneScoutUtils.getTouchScreenDragDirection(link.getKeyVirtualID())); 
					}
					else
					{
						m_dragLabel = new JLabel(Messages.MSG_COMPONENT_DRAG_NONE); 
					}

					Device device = m_graph.getDevice();
					DeviceIF deviceIF = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(device);

					Rectangle rect = PhoneScoutUtils.getTouchScreenRegion(link.getKeyVirtualID());
					GraphMediaFrame[] frames = PhoneScoutUtils.getOrderedFrames(PhoneScoutUtils.getMedia(link.getSourceGraphNode()));
					// The region is drawn over the last ordered frame of the source node, so that
					// node's media must have at least one frame or this index is -1.
					BufferedImage image = ImageCache.loadImage(frames[frames.length-1].getFilePath(), m_dataObject.getDataAccess()).getBufferedImage();

					Graphics g = image.getGraphics();

					// A self-loop (destination equals source) is marked magenta, a link to another
					// node green.
					if (link.getDestinationGraphNode()==link.getSourceGraphNode())
						g.setColor(Color.MAGENTA);
					else
						g.setColor(Color.GREEN);

					// Regions under 10 px in a dimension are widened to 10 px around the same
					// centre and marked with an 11 px dot. Example: x=20, width=4 gives x=17,
					// width=10, centre still 22.
					if (rect.height<10 || rect.width < 10)
					{

						if (rect.width<10)
						{
							rect.x -= (5-rect.width/2);
							rect.width=10;
						}

						if (rect.height<10)
						{
							rect.y -= (5-rect.height/2);
							rect.height=10;
						}

						g.fillOval(rect.x+(rect.width/2)-5,rect.y+(rect.height/2)-5,11,11);
					}
					else
					{
						g.drawRect(rect.x,rect.y,rect.width,rect.height);
					}

					// Pixels are copied row-major as [y][x]; getRGB takes (x, y), hence (j, i).
					int[][] imageData = new int[image.getHeight()][image.getWidth()];

					for (int i=0;i<image.getHeight();i++)
					{
						for (int j=0;j<image.getWidth();j++)
						{
							imageData[i][j] = image.getRGB(j,i);
						}
					}

					m_touchLinkImage = new PhoneSnapshot(deviceIF,imageData,image.getWidth(),image.getHeight(),true,rect,this);

					rightPanel.add(m_touchLinkLabel);
					rightPanel.add(m_dragLabel);
					JPanel imagePanel = new JPanel();
					imagePanel.setLayout(new XYLayout());
					imagePanel.add(m_touchLinkImage,new XYConstraints(0,0,m_touchLinkImage.getImageWidth(),m_touchLinkImage.getImageHeight()));
					m_touchLinkImage.setVisible(true);
					m_touchLinkImage.setAlignmentX(JPanel.CENTER_ALIGNMENT);

					rightPanel.add(imagePanel);
				}
			}
			else if (graphNode != null)
			{
				m_dataObject = graphNode;
				media = PhoneScoutUtils.getMedia(m_graphNode);
				m_frames = new ArrayList<GraphMediaFrame>(Arrays.asList(PhoneScoutUtils.getOrderedFrames(media)));

				if (media != null)
				{
					m_isFlipClosed = new JCheckBox();
					m_isFlipClosed.setText(Messages.MSG_COMPONENT_FILP_CLOSED);
					// The box is ticked only when the media's LCD index is 2.
					m_isFlipClosed.setSelected(media.getLcdIndex()==2);	
					leftPanel.add(m_isFlipClosed);
				}
			}
			else
				throw new RuntimeException(Messages.MSG_COMPONENT_INVALID_INPUTS_TO_GRAPHOBJECTEDITOR_BOTH_DATA_OBJECTS_ARE_NULL);

			if (graphNode != null && graphNode.getFunctionalGraphTag()!=null)
			{
				m_tagLabel = new JLabel(Messages.MSG_COMPONENT_TAG+graphNode.getFunctionalGraphTag().getTagID());
				leftPanel.add(m_tagLabel);
			}

			if (m_frames.size()>0)
			{
				// The dialog starts on the last ordered frame, the same one the touch regions are
				// drawn on.
				m_currentFrame = m_frames.size()-1;

				m_mediaLabel = new JLabel(Messages.MSG_COMPONENT_MEDIA+media.getID());
				m_animationLabel = new JLabel(Messages.MSG_COMPONENT_ANIMATION+m_frames.get(m_currentFrame).getGraphMediaAnimationID()); 
				m_frameLabel = new JLabel(Messages.MSG_COMPONENT_FRAME+m_frames.get(m_currentFrame).getID());
				// Set once here; the label shows the frame index picked above.
				m_checksumLabel1 = new JLabel("checksum (frame "+m_currentFrame+"):");
				m_checksumLabel2 = new JTextField(""+m_frames.get(m_currentFrame).getChecksum());
				m_checksumLabel2.setEditable(false);
				m_checksumLabel2.setBorder(null);

				leftPanel.add(m_checksumLabel1);
				leftPanel.add(m_checksumLabel2);

				m_image = ImageCache.loadImage(m_frames.get(m_currentFrame).getFilePath(), m_dataObject.getDataAccess()).getBufferedImage();
				JPanel imagePanel =	new JPanel()
				{
					@Override
					public void paint(Graphics g)
					{
						g.drawImage(m_image,0,0,m_image.getWidth(),m_image.getHeight(),null);
					}
				};
				imagePanel.setPreferredSize(new Dimension(m_image.getWidth(),m_image.getHeight()));
				imagePanel.addMouseListener(this);
				imagePanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
				leftPanel.add(imagePanel);

				leftPanel.add(m_frameLabel);
				leftPanel.add(m_animationLabel);
				leftPanel.add(m_mediaLabel);				
			}

			if (m_graphNode != null)
			{
				m_graph.getDevice();
				boolean hasTSLinks=false;

				// Only checks whether any outgoing touchscreen link exists; the loop below draws
				// all of them.
				for (GraphLink testLink:PhoneScoutUtils.getSourceGraphLinks(m_graphNode))
				{
					if (PhoneScoutUtils.isTouchScreenLink(testLink.getKeyVirtualID()))
					{
						hasTSLinks=true;
						break;
					}
				}

				if (hasTSLinks)
				{
					JPanel rightPanel = new JPanel();
					rightPanel.setLayout(new VerticalFlowLayout());
					topSplit.setRightComponent(rightPanel);

					m_touchLinkLabel = new JLabel(Messages.MSG_COMPONENT_TOUCHSCREEN_LINK_REGION_2); 
					JLabel spacer = new JLabel(" ");
					m_dragLabel = new JLabel(Messages.MSG_COMPONENT_CLICK_ON_A_REGION_TO_FOLLOW_THE_LINK); 

					// Uses the node's last frame, so reaching here needs m_frames to be non-empty.
					BufferedImage image = ImageCache.loadImage(m_frames.get(m_frames.size()-1).getFilePath(), m_dataObject.getDataAccess()).getBufferedImage();

					Graphics g = image.getGraphics();

					for (GraphLink testLink:PhoneScoutUtils.getSourceGraphLinks(m_graphNode))
					{
						if (PhoneScoutUtils.isTouchScreenLink(testLink.getKeyVirtualID()))
						{
							// Same colour rule as for a single link: magenta when the link returns
							// to this node.
							if (testLink.getDestinationGraphNode() == m_graphNode)
							{
								g.setColor(Color.MAGENTA);
							}
							else
							{
								g.setColor(Color.GREEN);
							}
							
							// Small regions get the same 10 px widening and 11 px dot as in the
							// single-link view.
							Rectangle rect = PhoneScoutUtils.getTouchScreenRegion(testLink.getKeyVirtualID());

							if (rect.height<10 || rect.width < 10)
							{
								if (rect.width<10)
								{
									rect.x -= (5-rect.width/2);
									rect.width=10;
								}

								if (rect.height<10)
								{
									rect.y -= (5-rect.height/2);
									rect.height=10;
								}

								g.fillOval(rect.x+(rect.width/2)-5,rect.y+(rect.height/2)-5,11,11);
							}
							else
							{
								g.drawRect(rect.x,rect.y,rect.width,rect.height);
							}
						}
					}
					
					rightPanel.add(m_touchLinkLabel);
					rightPanel.add(spacer);
					rightPanel.add(m_dragLabel);


					// Clicks on this panel reach the dialog's MouseListener, which follows the
					// clicked region's link.
					m_touchLinksPanel = new JPanel()
					{
						@Override
						public void paint(Graphics g)
						{
							g.drawImage(image,0,0,image.getWidth(),image.getHeight(),null);
						}
					};
					m_touchLinksPanel.addMouseListener(this);
					m_touchLinksPanel.setPreferredSize(new Dimension(image.getWidth(),image.getHeight()));
					m_touchLinksPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
					
					rightPanel.add(m_touchLinksPanel);
				}
			}

			m_objectLabel = new JLabel(Messages.MSG_COMPONENT_OBJECT+m_dataObject.getObjectID());
			leftPanel.add(m_objectLabel);

			if (m_graphNode!=null)
			{
				m_textField = new IntegerTextField();

				// The loop count is shown only when the current frame has an animation; otherwise
				// the field stays empty.
				if (m_frames.size()>0 && m_frames.get(m_currentFrame).getGraphMediaAnimation() != null)
				{
					m_textField.setText(""+m_frames.get(m_currentFrame).getGraphMediaAnimation().getLoopCount());
				}
				else
				{
					m_textField.setText("");
				}

				leftPanel.add(m_textField);
			}

			// Delete needs at least one frame and split at least two.
			if (m_frames.size()>0)
			{
				m_deleteFrame = new JButton(Messages.MSG_COMPONENT_DELETE_FRAME); 
				m_deleteFrame.addActionListener(this);
				m_deleteFrame.setHorizontalAlignment(JButton.CENTER);
				leftPanel.add(m_deleteFrame);
			}

			if (m_frames.size()>1)
			{
				m_splitFrames = new JButton(Messages.MSG_COMPONENT_SPLIT_FRAMES); 
				m_splitFrames.addActionListener(this);
				m_splitFrames.setHorizontalAlignment(JButton.CENTER);
				leftPanel.add(m_splitFrames);
			}

			if (m_link!=null)
			{
				m_goToSource = new JButton(Messages.MSG_COMPONENT_GO_TO_SOURCE); 
				m_goToDestination = new JButton(Messages.MSG_COMPONENT_GO_TO_DESTINATION); 
				m_goToSource.addActionListener(this);
				m_goToDestination.addActionListener(this);
				// Offers the outer viewer's virtual key list, with the link's current key
				// preselected.
				m_keyEntry =new JComboBox(virtualKeys);
				AutoCompletion.enable(m_keyEntry);
				m_keyEntry.setSelectedItem(m_link.getKeyVirtualID());
				leftPanel.add(m_goToSource);
				leftPanel.add(m_goToDestination);
				leftPanel.add(m_keyEntry);
			}

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new BorderLayout());
			m_deleteObject = new JButton(Messages.MSG_COMPONENT_DELETE_OBJECT); 
			m_deleteObject.addActionListener(this);
			buttonPanel.add(m_deleteObject,BorderLayout.WEST);
			m_ok = new JButton(Messages.MSG_COMPONENT_OK_15); 
			m_ok.addActionListener(this);
			m_cancel = new JButton(Messages.MSG_COMPONENT_CANCEL_45); 
			m_cancel.addActionListener(this);
			buttonPanel.add(m_ok,BorderLayout.EAST);
			buttonPanel.add(m_cancel,BorderLayout.CENTER);
			buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

			mainSplit.setTopComponent(topSplit);
			mainSplit.setBottomComponent(buttonPanel);

			add(mainSplit);

			// pack() must run before the width is read below, or getWidth() would not give the
			// laid-out size.
			doLayout();
			validate();
			pack();

			// Moves p left by the dialog width, so the caller's Point is changed too.
			p.x-=getWidth();

			setLocation(p);
			setVisible(true);
			
			// For a link Enter confirms and focus goes to the key box. For a node Enter cancels.
			if (m_link!=null)
			{
				getRootPane().setDefaultButton(m_ok);
				m_keyEntry.requestFocus();
			}
			else
			{
				getRootPane().setDefaultButton(m_cancel);
			}
		}
    }
}
