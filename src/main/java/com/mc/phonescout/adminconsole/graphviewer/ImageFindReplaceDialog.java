/*
 * Non-modal dialog that finds a selected region of one phone-screen image in the graph's media
 * frames and swaps in a region taken from a second snapshot. The user sets up the match snapshot,
 * either from a live capture or from a node's media via setSelectedNode, and selects the region to
 * find. Find and Replace passes that region, the threshold and the confirm flag to
 * ImageProcessingManager, which calls back through progressUpdate and confirmImageReplace. The
 * frames it returns are kept in m_replacedFrames. Review previews those frames rewritten, and
 * Commit writes them as PNGs in one transaction, so both depend on a prior search.
 */
package com.mc.phonescout.adminconsole.graphviewer;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;
import com.mc.classic.ui.components.phone.PhoneSnapshot;
import com.mc.common.Log;
import com.mc.common.cache.ImageCache;
import com.mc.common.device_bridge.DeviceImageUtils;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.resource.Messages;
import com.mc.obmodel.DataCollection;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.components.text_inputs.IntegerTextField;
import com.mc.ui.framework.deprecated.table_layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;

public class ImageFindReplaceDialog extends DialogBase implements ImageProcessingListener {
	private static final long serialVersionUID = 2L;

	/**
	 * Frames picked by the last Find and Replace run, replaced as a whole on each run and read by
	 * Review and Commit; it starts empty, so Commit before any search writes no frame.
	 */
	private Set<GraphMediaFrame> m_replacedFrames = new HashSet<GraphMediaFrame>();

	private MainFrame m_mainFrame;

	private GraphViewer m_graphViewer;

	private Graph m_graph;

	/**
	 * Null when built from a whole graph, in which case the search covers the entire graph instead
	 * of these nodes.
	 */
	private List<GraphNode> m_nodes;

	/**
	 * Current container of the match area; setSelectedNode swaps it for a media panel and a live
	 * match snapshot swaps a plain snapshot panel back in, so it always names whichever panel is
	 * shown.
	 */
	private JPanel m_matchPanel;

	private PhoneSnapshot m_matchSnapshot;

	private PhoneSnapshot m_replaceSnapshot;

	private IntegerTextField m_threshold;

	private JCheckBox m_confirm;

	/**
	 * Placeholder so progressUpdate has a monitor before any search; each Find and Replace run
	 * replaces it with a 0 to 100 monitor.
	 */
	private ProgressMonitor m_progress = new ProgressMonitor(this, "", "", 0, 0);

	public ImageFindReplaceDialog(MainFrame mainFrame, Graph graph, GraphViewer graphViewer, Point p) {
		super(mainFrame, "Image Find/Replace", false);
		m_graph = graph;
		m_mainFrame = mainFrame;
		m_graphViewer = graphViewer;

		initPanels(p);
	}

	public ImageFindReplaceDialog(MainFrame mainFrame, List<GraphNode> nodes, GraphViewer graphViewer, Point p) {
		super(mainFrame, "Image Find/Replace", false);
		if (nodes.size() > 0) {
			// The graph is taken from the first node, and initPanels needs it to size the
			// snapshots from its device.
			m_graph = nodes.get(0).getGraph();
		}
		m_nodes = nodes;
		m_mainFrame = mainFrame;
		m_graphViewer = graphViewer;

		initPanels(p);
	}

	/**
	 * Builds the two snapshots, the options row, the two snapshot columns and the button row, then
	 * packs and shows the dialog at p; it runs last in each constructor because snapshot setup
	 * reads m_graph and m_mainFrame.
	 */
	private void initPanels(Point p) {
		m_matchSnapshot = initPhoneSnapshot();
		m_replaceSnapshot = initPhoneSnapshot();

		JButton ok = new JButton("Commit");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				commitUpdates();
				dispose();

			}
		});

		final JButton review = new JButton(Messages.MSG_COMPONENT_REVIEW_CHANGES);

		review.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Review only previews and saves nothing: each frame's stored image is reloaded
				// and the replace snapshot's selected region is pasted in, the same steps Commit
				// takes before writing.
				BufferedImage[] newImages = new BufferedImage[m_replacedFrames.size()];

				BufferedImage replace = m_replaceSnapshot.getImageBuffer();
				Rectangle selection = m_replaceSnapshot.getSelection();

				int i = 0;
				Iterator<GraphMediaFrame> iter = m_replacedFrames.iterator();
				while (iter.hasNext()) {
					GraphMediaFrame frame = iter.next();

					DataCollection collection = frame.getParentCollection();
					if (collection instanceof GraphNode) {
						String filePath = frame.getFilePath();

						//1)	load orig image
						BufferedImage orig = ImageCache.loadImage(filePath, m_graph.getDataAccess()).getBufferedImage();

						BufferedImage newImage = ImageProcessingManager.replaceRegion(orig, replace, selection);
						newImages[i++] = newImage;
					}
				}

				JPanel panel = new GraphMediaPanel(m_mainFrame, m_graph, newImages, null, false);

				JOptionPane.showMessageDialog(ImageFindReplaceDialog.this, panel, "Review Matches", JOptionPane.INFORMATION_MESSAGE);

			}

		});
		// Enabled only once a search returns at least one frame.
		review.setEnabled(false);

		JButton cancel = new JButton(Messages.MSG_COMPONENT_CANCEL_49);
		cancel.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		JButton findReplace = new JButton(Messages.MSG_COMPONENT_FIND_AND_REPLACE_NOW);
		findReplace.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// A fresh monitor per run; findReplaceImages reports through progressUpdate, which
				// returns false after the user cancels this monitor.
				m_progress = new ProgressMonitor(ImageFindReplaceDialog.this, "Find and replace images", "Find and replace images", 0, 100);

				Set<GraphMediaFrame> replacedFrames = null;
				if (m_nodes != null) {
					//perform replace on all nodes
					replacedFrames = ImageProcessingManager.findReplaceImages(m_graph, m_nodes, m_matchSnapshot.getImageBuffer(), m_matchSnapshot.getSelection(), Integer.parseInt(m_threshold.getText()), m_confirm.isSelected(), ImageFindReplaceDialog.this);
				}

				else {
					//perform replace on entire graph
					replacedFrames = ImageProcessingManager.findReplaceImages(m_graph, m_matchSnapshot.getImageBuffer(), m_matchSnapshot.getSelection(), Integer.parseInt(m_threshold.getText()), m_confirm.isSelected(), ImageFindReplaceDialog.this, false);
				}

				m_progress.close();

				// Example: one frame gives "1 image will be changed", three give "3 images will be
				// changed"; nothing is written until Commit.
				JOptionPane.showMessageDialog(ImageFindReplaceDialog.this, replacedFrames.size() + (replacedFrames.size() == 1 ? " image " : " images ") + "will be changed\nPress 'Commit' to save changes", "Find/Replace Images", JOptionPane.INFORMATION_MESSAGE);

				m_replacedFrames = replacedFrames;
				// Review is never disabled again here, so after an empty run it stays in whatever
				// state the previous run left.
				if (m_replacedFrames.size() > 0) {
					review.setEnabled(true);
				}
			}

		});

		JPanel optionsPanel = new JPanel(new GridLayout(1, 3, 30, 5));
		// Threshold starts at 0 and confirmation of matches starts on.
		m_threshold = new IntegerTextField(0, false);
		m_threshold.setColumns(5);
		m_confirm = new JCheckBox();
		m_confirm.setSelected(true);

		JPanel thresholdPanel = new JPanel();
		thresholdPanel.add(new JLabel(Messages.MSG_COMPONENT_MATCH_THRESHOLD));
		thresholdPanel.add(m_threshold);
		JPanel confirmPanel = new JPanel();
		confirmPanel.add(new JLabel(Messages.MSG_COMPONENT_CONFIRM_MATCHES));
		confirmPanel.add(m_confirm);

		optionsPanel.add(thresholdPanel);
		optionsPanel.add(confirmPanel);
		optionsPanel.add(findReplace);
		optionsPanel.setBorder(BorderFactory.createTitledBorder("Options"));

		m_matchPanel = new JPanel();
		m_matchPanel.setLayout(new XYLayout());
		m_matchPanel.add(m_matchSnapshot, new XYConstraints(0, 0, m_matchSnapshot.getWidth(), m_matchSnapshot.getHeight()));
		m_matchSnapshot.setVisible(true);

		m_matchPanel.setBorder(BorderFactory.createEmptyBorder(5, 2, 2, 2));

		JPanel leftPanel = new SnapshotPanel(m_matchPanel, m_matchSnapshot, "Select region to find:");

		JPanel replacePanel = new JPanel();
		replacePanel.setLayout(new XYLayout());
		replacePanel.add(m_replaceSnapshot, new XYConstraints(0, 0, m_replaceSnapshot.getWidth(), m_replaceSnapshot.getHeight()));
		m_replaceSnapshot.setVisible(true);
		replacePanel.setBorder(BorderFactory.createEmptyBorder(5, 2, 2, 2));

		JPanel rightPanel = new SnapshotPanel(replacePanel, m_replaceSnapshot, "Select region to replace:");

		JPanel buttonsPanel = new JPanel(new BorderLayout());
		buttonsPanel.add(cancel, BorderLayout.WEST);
		buttonsPanel.add(review, BorderLayout.CENTER);
		buttonsPanel.add(ok, BorderLayout.EAST);
		buttonsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// Columns are 5-pixel gaps around two preferred-width columns; rows are the options row,
		// the snapshot row that takes spare height, and the button row, with options and buttons
		// spanning columns 1 to 3.
		JPanel mainPanel = new JPanel(new TableLayout(new double[][] { { 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5 }, { 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5 } }));

		mainPanel.add(optionsPanel, "1,1,3,1");
		mainPanel.add(leftPanel, "1,3");
		mainPanel.add(rightPanel, "3,3");
		mainPanel.add(buttonsPanel, "1,5,3,5");

		add(mainPanel);
		setResizable(false);
		pack();
		setLocation(p);

		setVisible(true);
	}

	/**
	 * Shows node's media in place of the match area, handing over m_matchSnapshot; the old panel
	 * is removed from whatever parent holds it and the new one is added there before the dialog
	 * repacks.
	 */
	public void setSelectedNode(GraphNode node) {
		Container parent = m_matchPanel.getParent();
		parent.remove(m_matchPanel);
		m_matchPanel = new GraphMediaPanel(m_mainFrame, node, PhoneScoutUtils.getMedia(node), m_matchSnapshot, false);
		parent.add(m_matchPanel);

		pack();
		validate();
	}

	/**
	 * Creates a snapshot sized to the LCD image of m_graph's device, with no initial pixels and
	 * the selection cleared.
	 */
	private PhoneSnapshot initPhoneSnapshot() {
		Device device = m_graph.getDevice();
		DeviceIF deviceIF = m_mainFrame.getEnsembleManager().getDeviceInterface(device);

		Dimension screenSize = DeviceImageUtils.getLcdImageSize(device);

		int width = screenSize.width;
		int height = screenSize.height;

		PhoneSnapshot snapshot = new PhoneSnapshot(deviceIF, (int[][]) null, width, height, true, new Rectangle(0, 0), null);
		snapshot.clearSelection();
		return snapshot;
	}

	/**
	 * All rewritten frames are saved in one transaction. Any exception rolls back every write and
	 * is logged and reported to the user, and the dialog is disposed either way.
	 */
	private void commitUpdates() {
		// The same replace image and selection are pasted into every frame.
		BufferedImage replace = m_replaceSnapshot.getImageBuffer();
		Rectangle selection = m_replaceSnapshot.getSelection();

		try {
			m_graph.getDataAccess().beginTransaction("create frames");
			for (GraphMediaFrame frame : m_replacedFrames) {
				DataCollection collection = frame.getParentCollection();
				if (collection instanceof GraphNode) {
					String filePath = frame.getFilePath();

					//1)	load orig image
					BufferedImage orig = ImageCache.loadImage(filePath, m_graph.getDataAccess()).getBufferedImage();

					BufferedImage newImage = ImageProcessingManager.replaceRegion(orig, replace, selection);

					//2)	write to the db or file system
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ImageIO.write(newImage, "png", baos);

					// Example: "a.jpg" becomes "a.png", "a" becomes "a.png", and a path already
					// ending in ".png" is kept.
					if (!filePath.endsWith(".png")) {
						if (filePath.contains(".")) {
							filePath = filePath.substring(0, filePath.lastIndexOf("."));
						}
						filePath = filePath + ".png";
					}
					// The frame's path is changed before the save so it names the PNG bytes
					// written just below.
					frame.setFilePath(filePath);

					ImageCache.saveImage(filePath, m_graph.getDataAccess(), baos.toByteArray());
				}
			}
			m_graph.getDataAccess().commit();
		} catch (Exception e) {
			m_graph.getDataAccess().rollback();
			Log.error(e);
			JOptionPane.showMessageDialog(this, "The image changes could not be saved:\n" + e.getMessage(), "Find/Replace Images", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Shows one modal OK/Cancel dialog that pages through srcImages for obj, starting each frame
	 * from proposedReplacement and letting the user flip it; returns the edited flags on OK and
	 * null for any other outcome. proposedReplacement must have at least srcImages.length entries.
	 */
	public boolean[] confirmImageReplace(DataObject obj, BufferedImage[] srcImages, boolean[] proposedReplacement) {
		// Index of the frame the media panel shows, kept in a mutable box so the anonymous
		// listeners and drawFrame can share it.
		final IntegerHolder currentFrame = new IntegerHolder(0);

		// Copied so the caller's proposals are left unchanged; only the returned array carries the
		// user's edits.
		final boolean[] doReplace = new boolean[srcImages.length];
		for (int i = 0; i < doReplace.length; i++) {
			doReplace[i] = proposedReplacement[i];
		}

		final JButton forceMatch = new JButton(Messages.MSG_COMPONENT_FORCE_MATCH);
		final JButton overrideMatch = new JButton(Messages.MSG_COMPONENT_OVERRIDE_MATCH);
		final JLabel matchLabel = new JLabel(Messages.MSG_COMPONENT_THIS_IMAGE_WILL_BE_REPLACED);

		forceMatch.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Marks the shown frame for replacement and swaps which button is enabled, so each
				// button is usable only when it would change the flag.
				doReplace[currentFrame.getValue()] = true;
				forceMatch.setEnabled(false);
				overrideMatch.setEnabled(true);
				matchLabel.setText(Messages.MSG_COMPONENT_THIS_IMAGE_WILL_BE_REPLACED_2);
			}
		});

		overrideMatch.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				doReplace[currentFrame.getValue()] = false;
				// Having just set the flag to false, these lines always enable Force and disable
				// Override.
				forceMatch.setEnabled(!doReplace[currentFrame.getValue()]);
				overrideMatch.setEnabled(doReplace[currentFrame.getValue()]);
				matchLabel.setText("This image will not be replaced");
			}

		});

		JPanel overridePanel = new JPanel(new BorderLayout(5, 15));
		overridePanel.add(forceMatch, BorderLayout.WEST);
		overridePanel.add(overrideMatch, BorderLayout.EAST);
		overridePanel.add(matchLabel, BorderLayout.SOUTH);
		matchLabel.setHorizontalAlignment(SwingConstants.CENTER);

		// Gives both buttons the same width.
		forceMatch.setPreferredSize(overrideMatch.getPreferredSize());

		JPanel confirmationPanel = new JPanel(new VerticalFlowLayout());

		JPanel mediaPanel = new GraphMediaPanel(m_mainFrame, obj, srcImages) {
			// Runs each time the panel shows a frame, so the buttons and label follow the flag of
			// the newly shown frame.
			protected void drawFrame() {
				super.drawFrame();

				// sync the buttons and label with the replace state of the shown frame
				currentFrame.setValue(m_currentFrame);
				forceMatch.setEnabled(!doReplace[currentFrame.getValue()]);
				overrideMatch.setEnabled(doReplace[currentFrame.getValue()]);

				if (doReplace[currentFrame.getValue()]) {
					matchLabel.setText("This image will be replaced");
				} else {
					matchLabel.setText(Messages.MSG_COMPONENT_THIS_IMAGE_WILL_NOT_BE_REPLACED);
				}

			}
		};
		mediaPanel.setBorder(BorderFactory.createEtchedBorder());
		confirmationPanel.add(mediaPanel);

		confirmationPanel.add(overridePanel);

		JOptionPane optionPane = new JOptionPane();
		optionPane.setMessage(new Object[] { confirmationPanel });
		optionPane.setMessageType(JOptionPane.QUESTION_MESSAGE);
		optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = optionPane.createDialog(m_mainFrame, "Confirm Match");

		dialog.setVisible(true);
		Integer choice = (Integer) optionPane.getValue();
		// Only the OK button returns the flags; Cancel or closing the window returns null.
		if (choice != null && choice.intValue() == JOptionPane.OK_OPTION) {
			return doReplace;
		} else {
			return null;
		}

	}

	/**
	 * Moves the current monitor to pct and returns false once the user has cancelled it, which
	 * tells the caller to stop.
	 */
	public boolean progressUpdate(int pct) {
		m_progress.setProgress(pct);
		return (!m_progress.isCanceled());
	}

	/**
	 * A column with a caption, a live-snapshot button and the snapshot area, followed by an empty
	 * panel.
	 */
	private class SnapshotPanel extends JPanel {
		public SnapshotPanel(JPanel contents, final PhoneSnapshot snapshot, String text) {
			super(new VerticalFlowLayout());

			final JPanel phoneGroup = new JPanel(new VerticalFlowLayout());
			JButton takeSnapshot = new JButton(Messages.MSG_COMPONENT_TAKE_LIVE_SNAPSHOT);
			takeSnapshot.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					snapshot.takeImageSnapshot();

					// Only for the match snapshot: if setSelectedNode had put a node's media in
					// its place, a live capture puts a plain snapshot panel back so the new
					// capture is shown.
					if (snapshot == m_matchSnapshot && m_matchPanel instanceof GraphMediaPanel) {
						phoneGroup.remove(m_matchPanel);
						m_matchPanel = new JPanel();
						m_matchPanel.setLayout(new XYLayout());
						m_matchPanel.add(m_matchSnapshot, new XYConstraints(0, 0, m_matchSnapshot.getWidth(), m_matchSnapshot.getHeight()));

						m_matchPanel.setBorder(BorderFactory.createEmptyBorder(5, 2, 2, 2));
						phoneGroup.add(m_matchPanel);
						pack();
						validate();
					}
				}
			});

			phoneGroup.add(new JLabel(text));
			phoneGroup.add(takeSnapshot);
			phoneGroup.add(contents);
			phoneGroup.setBorder(BorderFactory.createEtchedBorder());

			add(phoneGroup);
			add(new JPanel());
		}
	}

	/**
	 * Mutable int box, needed because anonymous classes cannot assign to captured local variables.
	 */
	private static class IntegerHolder {
		int m_value = 0;

		public IntegerHolder(int initialValue) {
			m_value = initialValue;
		}

		public void setValue(int value) {
			m_value = value;
		}

		public int getValue() {
			return m_value;
		}
	}
}
