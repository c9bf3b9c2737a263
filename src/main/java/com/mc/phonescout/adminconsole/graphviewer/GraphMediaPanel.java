/*
 * A Swing panel that shows a sequence of image frames on a phone-screen snapshot and lets the user
 * step through them. The constructors collect the frames into m_allFrames, either as images, as
 * GraphMediaFrame objects or as the ordered frames of a GraphMedia, and start on the last one.
 * initPanel then resolves the graph, builds the snapshot, the navigation row, the frame label and,
 * if editable, the editing row. Each navigation button only changes m_currentFrame and calls
 * drawFrame, which clamps the index, shows that frame's image and refreshes the label.
 */
package com.mc.phonescout.adminconsole.graphviewer;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;
import com.mc.classic.ui.components.phone.PhoneSnapshot;
import com.mc.common.cache.ImageCache;
import com.mc.common.device_bridge.DeviceImageUtils;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.resource.Messages;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.deprecated.table_layout.TableLayout;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.eclipse.osgi.util.NLS;

public class GraphMediaPanel 
extends JPanel 

{


	MainFrame m_mainFrame;
	Graph m_graph;
	GraphNode m_node;
	GraphLink m_link;
	GraphMedia m_media;
	PhoneSnapshot m_snapshot;
	boolean m_editable = true;
	
	/**
	 * Zero-based index into m_allFrames; the buttons may push it out of range, and drawFrame pulls
	 * it back before use.
	 */
	protected int m_currentFrame = 0;
	
	JLabel m_frameLabel;
	
	//Media frames must be drawn in order
	List <Object> m_allFrames = new ArrayList <Object> (); 

	Set <Object> m_deletedFrames = new HashSet <Object> ();



	/**
	 * obj sets at most one of m_node, m_link or m_graph; any other DataObject type leaves all
	 * three null. paramFrames must be non-null, since Arrays.asList is applied to it directly.
	 */
	public GraphMediaPanel(MainFrame mainFrame,  DataObject obj, Object[] paramFrames, PhoneSnapshot phoneSnapshot, boolean editable) {
		if (obj instanceof GraphNode) {		
			m_node = (GraphNode)obj;
		}
		else if (obj instanceof GraphLink) { 
			m_link = (GraphLink)obj;
		}
		else if (obj instanceof  Graph) {			
			m_graph = (Graph)obj;
		}
		m_editable = editable;
		m_snapshot = phoneSnapshot;
		m_mainFrame = mainFrame;
		m_allFrames.addAll(Arrays.asList(paramFrames));

		// Opens on the last frame; with 5 frames the index is 4 and the label reads 5 of 5.
		if (m_allFrames.size() > 0) {
			m_currentFrame = m_allFrames.size() - 1; 
		}

		initPanel();	
	}

	public GraphMediaPanel(MainFrame mainFrame,  DataObject obj, Object[] paramFrames) {
		this(mainFrame, obj, paramFrames, null, false);	
	}
	
	public GraphMediaPanel(MainFrame mainFrame,  DataObject obj, BufferedImage[] paramFrames) {
		this(mainFrame, obj, (Object [])paramFrames, null, false);	
	}
	
	/**
	 * m_media is assigned only after the delegated constructor returns, so it is still null during
	 * initPanel and the first drawFrame.
	 */
	public GraphMediaPanel(MainFrame mainFrame,  DataObject obj, GraphMedia media, PhoneSnapshot phoneSnapshot, boolean editable) {
		this(mainFrame, obj, PhoneScoutUtils.getOrderedFrames(media) , phoneSnapshot, editable);
		m_media = media;
	}


	private void initPanel() {

		// The graph comes from the node, or else from the link's source node, unless one was
		// passed in directly.
		GraphNode node = m_node;

		if (node == null && m_link != null) {
			node = m_link.getSourceGraphNode();		
		}

		if (m_graph == null && node != null) {
			m_graph = node.getGraph();
		}


		// A blank snapshot sized to the device's LCD image is built only when none was supplied;
		// with neither a graph nor a snapshot, m_snapshot stays null and drawFrame draws nothing.
		if (m_graph != null && m_snapshot == null) {

			Device device = m_graph.getDevice();
			DeviceIF dev = m_mainFrame.getEnsembleManager().getDeviceInterface(device);

			Dimension screenSize = DeviceImageUtils.getLcdImageSize(device);
			int width = screenSize.width; 
			int height = screenSize.height;
			m_snapshot = new PhoneSnapshot(dev, (int[][]) null, width, height, true, new Rectangle(0,0), null);
			m_snapshot.clearSelection();
		}

		JPanel phoneSnapshotPanel = new JPanel();
		phoneSnapshotPanel.setLayout(new XYLayout());

		if (m_snapshot != null) {
			phoneSnapshotPanel.add(m_snapshot, new XYConstraints(0,0, m_snapshot.getWidth(),m_snapshot.getHeight() ));
			m_snapshot.setVisible(true);
		}

		//Navigation buttons

		JButton tenFramesBack = new JButton(" |< "); //1st button
		JButton threeFramesBack = new JButton(" << "); //2nd button
		JButton oneFrameBack = new JButton(" < "); //3rd button
		JButton oneFrameFwd = new JButton(" > "); //4th button
		JButton threeFramesFwd = new JButton(" >> "); //5th button
		JButton tenFramesFwd = new JButton(Messages.MSG_COMPONENT__); //6th button

		tenFramesBack.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The first button goes straight to the first frame.
				m_currentFrame = 0;
				drawFrame();

			}
		});

		threeFramesBack.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The jump is a tenth of the frame count but never less than 3: 45 frames jump 4,
				// and 20 frames give 2, which is raised to 3.
				int numFramesToJump = m_allFrames.size()/10; //ten percent of all frames
				if (numFramesToJump < 3) { numFramesToJump = 3; }
				m_currentFrame -= numFramesToJump;
				drawFrame();

			}
		});

		oneFrameBack.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_currentFrame -= 1;
				drawFrame();

			}
		});

		oneFrameFwd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				m_currentFrame += 1;
				drawFrame();

			}
		});
		threeFramesFwd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Same jump size as the backward button, so the two large steps mirror each other.
				int numFramesToJump = m_allFrames.size()/10; //ten percent of all frames
				if (numFramesToJump < 3) { numFramesToJump = 3; }

				m_currentFrame += numFramesToJump;
				drawFrame();

			}
		});
		tenFramesFwd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// Setting the index to the frame count is one past the end; drawFrame clamps it to
				// the last frame.
				m_currentFrame = m_allFrames.size();
				drawFrame();

			}
		});


		JPanel navPanel = new JPanel(new TableLayout(new double[][]{{5,TableLayout.PREFERRED,5,TableLayout.PREFERRED,5,TableLayout.PREFERRED,5,TableLayout.PREFERRED,5,TableLayout.PREFERRED,5,TableLayout.PREFERRED,5},{5,TableLayout.PREFERRED,5}}));
		navPanel.add(tenFramesBack,		"1,1");
		navPanel.add(threeFramesBack,	"3,1");
		navPanel.add(oneFrameBack,		"5,1");
		navPanel.add(oneFrameFwd,			"7,1");
		navPanel.add(threeFramesFwd,		"9,1");
		navPanel.add(tenFramesFwd,		"11,1");




		JPanel frameInfoPanel = new JPanel(); 
		// This initial text is replaced by drawFrame at the end of initPanel.
		String frameTxt = NLS.bind(Messages.MSG_COMPONENT_FRAME_0_OF__1, (m_currentFrame +1), m_allFrames.size());		
		m_frameLabel = new JLabel(frameTxt);
		frameInfoPanel.add(m_frameLabel);
		m_frameLabel.setHorizontalAlignment(SwingConstants.CENTER);

		//Frame editing buttons
		JButton exportFrame = new JButton(Messages.MSG_COMPONENT_EXPORT_4);
		JButton importFrame = new JButton(Messages.MSG_COMPONENT_IMPORT);
		JButton splitFrame = new JButton(Messages.MSG_COMPONENT_SPLIT);	
		JButton deleteFrame = new JButton(Messages.MSG_COMPONENT_DELETE_5); 


		JPanel frameEditingPanel = new JPanel(new TableLayout(new double[][]{{5,TableLayout.PREFERRED,5,TableLayout.PREFERRED,5,TableLayout.PREFERRED,5,TableLayout.PREFERRED,5},{5,TableLayout.PREFERRED,5}}));

		frameEditingPanel.add(exportFrame,		"1,1");
		frameEditingPanel.add(importFrame,		"3,1");
		frameEditingPanel.add(splitFrame,			"5,1");	
		frameEditingPanel.add(deleteFrame,			"7,1");


		this.setLayout(new VerticalFlowLayout()); 
		this.add(phoneSnapshotPanel);
		this.add(navPanel); //navigation panel
		this.add(frameInfoPanel);
		// The editing row is added only when the panel was built as editable; the shorter
		// constructors always pass false.
		if (m_editable) { this.add(frameEditingPanel);  }


		// Needs m_frameLabel to exist already, so it runs after the label is created.
		drawFrame(); //draws the current frame (or a blank image if none exists)

	}

	protected void drawFrame() {

		if (m_snapshot != null) {

			// With no frames a black image of the snapshot's size is shown; the index is left as
			// is, so the label reads 1 of 0.
			if (m_allFrames.size() == 0) {				
				BufferedImage blankImage = new BufferedImage(m_snapshot.getWidth(), m_snapshot.getHeight(), BufferedImage.TYPE_INT_RGB);
				
				m_snapshot.setImageData(blankImage);
			}
			else {

				// Clamping keeps the index valid before the list lookup: with 10 frames, 12
				// becomes 9 and -2 becomes 0.
				if (m_currentFrame >= m_allFrames.size()) {
					m_currentFrame = m_allFrames.size() - 1; 
				}
				else if (m_currentFrame < 0) {
					m_currentFrame = 0;
				}

				
				Object o = m_allFrames.get(m_currentFrame);
				BufferedImage img = null;
				// A GraphMediaFrame is loaded through ImageCache from its file path using the
				// graph's data access, so m_graph must be resolved here; any other element is cast
				// to BufferedImage and must be one.
				if (o instanceof GraphMediaFrame) {
					img = ImageCache
							.loadImage(((GraphMediaFrame) o).getFilePath(),
									m_graph.getDataAccess()).getBufferedImage();
				}
				else {
					img = (BufferedImage)o;
				}

				m_snapshot.setImageData(img);

			}
			// The label is refreshed only inside the snapshot check, so without a snapshot it
			// keeps its initial text.
			String frameTxt = NLS.bind(Messages.MSG_COMPONENT_FRAME_0_OF_1, (m_currentFrame +1), m_allFrames.size());	
			if (m_frameLabel != null) {
				m_frameLabel.setText(frameTxt);
			}
			
		}

	}
	





}
