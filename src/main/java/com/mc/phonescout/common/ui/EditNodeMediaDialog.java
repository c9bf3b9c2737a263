/*
 * Edits the frames of a graph node's first media in a non-modal dialog with up to three tabs: view
 * and delete frames, change playback speed and loop count, or replace all frames by recording from
 * the device, taking a snapshot or importing PNG/JPEG files. Edits are kept in dialog state
 * (removed frames, speed steps, loop count, capture indexes, imported images), and the node is not
 * touched until commitChanges runs from OK, Enter, Ctrl+Enter or Ctrl+T. Two flags,
 * m_mediaCaptured and m_mediaImported, choose how commitChanges writes back: reorder and prune the
 * existing frames, associate a captured frame range through the MediaAssociationManager, or save
 * imported images as a new animation. Device queries and file decoding run as background tasks,
 * which hand their UI changes back to the Swing event thread.
 */
package com.mc.phonescout.common.ui;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.mc.common.Config;
import com.mc.common.Log;
import com.mc.common.cache.ImageCache;
import com.mc.common.device_bridge.Orientation;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.PhoneImageState;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.resource.Messages;
import com.mc.common.util.ImageSizeHelper;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.common.util.concurrency.ProgressListenerAdapter;
import com.mc.common.util.file.SimpleFileFilter;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaAnimation;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.actions.ExportNodeFrames;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.common.helpers.MediaAssociationHelper;
import com.mc.phonescout.common.helpers.PhoneImageHelper;
import com.mc.phonescout.common.managers.MediaAssociationManager;
import com.mc.phonescout.common.managers.PhonescoutContext;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.controllers.DataOperation;
import com.mc.ui.framework.deprecated.VerticalLayout;
import com.mc.ui.framework.deprecated.table_layout.TableLayout;
import com.mc.ui.framework.utils.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

public class EditNodeMediaDialog extends DialogBase {
	private static final long serialVersionUID = 1L;

	/**
	 * commitChanges checks this against m_captureStartTime, so a recording is measured from when
	 * it started, not from when it stopped; 1000*60*10 ms is 600,000 ms.
	 */
	private static final long CAPTURE_MEDIA_TIMEOUT = 1000 * 60 * 10; // ten minutes
	private static final Icon s_stopListening = new ImageIcon(UIDefines.IMG_PHONE_PAUSE16);
	private static final Icon s_startListening = new ImageIcon(UIDefines.IMG_PHONE_PLAY16);
	private static final Icon s_takeSnapshot = new ImageIcon(UIDefines.IMG_CAMERA);
	private static final Icon s_importMedia = new ImageIcon(UIDefines.IMG_IMAGE);
	private static final Icon s_importedImages = new ImageIcon(UIDefines.IMG_IMAGE48);
	private static final Icon s_recording = new ImageIcon(UIDefines.IMG_RECORD48);
	private static final Icon s_movie = new ImageIcon(UIDefines.IMG_MOVIE48);
	private static final Icon s_noImage = new ImageIcon(UIDefines.IMG_DOCUMENT_PLAIN48);
	/**
	 * Static, so every dialog instance opens the import chooser in the last directory approved in
	 * any of them during the session.
	 */
	private static File s_lastImportDirectory = null;

	private final NodeController m_nodeController;
	private final DataOperation m_dataOperation;
	private final MediaAssociationManager m_mediaAssociationManager;
	private final DeviceIF m_deviceIF;
	private final PhonescoutContext m_context;
	private final String m_mediaFolderLocation;
	private final int m_frameRate;

	/**
	 * Frames in play order, fixed at construction; deletions never shrink this array but go into
	 * m_removedFrames, and visible lists are rebuilt by filtering against that set.
	 */
	private final GraphMediaFrame[] m_frames;
	private final Dimension m_previewDimension;
	/**
	 * Frames deleted in the dialog; they are only deleted from the model when createMediaUpdate
	 * runs on commit, so Cancel leaves them intact.
	 */
	private final Set<GraphMediaFrame> m_removedFrames = new HashSet<GraphMediaFrame>();

	/**
	 * -1 means loop forever; any other value is the finite count from the spinner or the stored
	 * animation.
	 */
	private int m_loopCount = 1;
	/**
	 * Multiplier applied to each frame's sleep time on commit; below 1 shortens sleeps (faster),
	 * above 1 lengthens them (slower).
	 */
	private float m_speedRatio = 1.0f;
	/**
	 * Signed count of Faster/Slower clicks: +n gives ratio 1/n, -n gives ratio n, 0 gives 1.
	 */
	private int m_speedTimes = 0;

	/**
	 * Wall-clock bounds of the latest capture; both stay -1 until a recording or snapshot starts.
	 */
	private long m_captureStartTime = -1;
	private long m_captureEndTime = -1;
	/**
	 * Device video frame IDs bounding the range passed to associateMedia; a snapshot sets both to
	 * the same ID.
	 */
	private int m_startIndex = 0;
	private int m_endIndex = 0;
	private PhoneImageState m_phoneImageState = new PhoneImageState(false,Orientation.OPEN);

	private BufferedImage[] m_importedImages = null;
	private String[] m_importedImageTypes = null;

	/**
	 * Each path that sets one of these flags clears the other, so at most one is true; the pair
	 * picks the branch in commitChanges and updateDisplayImage.
	 */
	private boolean m_mediaCaptured = false;
	private boolean m_mediaImported = false;

	// UI Controls
	protected final JTabbedPane m_tabbedPane = new JTabbedPane();
	protected final JLabel m_speedLabel = new JLabel();
	protected final JLabel m_imageLabel = new JLabel(Messages.MSG_COMPONENT_NO_IMAGE, s_noImage, SwingConstants.CENTER);
	protected final JButton m_takeSnapshotButton = new JButton();

	// UI panels
	private final ListFramesPanel m_listFramesPanel;
	private final MediaPlaybackPanel m_mediaPlaybackPanel;

	public EditNodeMediaDialog(final NodeController nodeController,
	                           final DataOperation dataOperation,
	                           final MediaAssociationManager mediaAssociationManager,
	                           final DeviceIF deviceIF,
	                           final PhonescoutContext context,
	                           final String mediaFolder,
	                           final int frameRate,
	                           final Dimension previewDimention,
	                           final Point location) {
		// createWindowTitle must be static because it runs inside the super call, before any field
		// is assigned; false makes the dialog non-modal.
		super(context.getMainFrame(), createWindowTitle(nodeController), false);
		this.m_nodeController = nodeController;
		this.m_dataOperation = dataOperation;
		this.m_mediaAssociationManager = mediaAssociationManager;
		this.m_deviceIF = deviceIF;
		this.m_context = context;
		this.m_frameRate = frameRate;
		this.m_previewDimension = previewDimention;
		// Frames and loop count are read before the panels are built, because both panels and the
		// tab setup below depend on them.
		this.m_frames = getOrderedFrames(m_nodeController.getGraphNode());
		this.m_loopCount = getLoopCount(m_nodeController.getGraphNode());
		this.m_mediaFolderLocation = mediaAssociationManager.getMediaFolderLocation(nodeController);

		setLocation(location);

		//Toolbar
		final ActionListener okActionListener = new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// commitChanges returns false only when a capture has expired; the dialog then
				// stays open so the user can record again.
				final boolean canClose = commitChanges();
				if (canClose) {
					dispose();
				}
			}
		};
		final ActionListener cancelActionListener = new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Cancel just disposes, dropping all pending edits, since nothing is written to
				// the node before commitChanges.
				dispose();
			}
		};
		final DefaultToolbar toolBar = new DefaultToolbar(okActionListener, cancelActionListener);

		//List frames panel
		this.m_listFramesPanel = new ListFramesPanel(
				m_frames,
				previewDimention.width,
				previewDimention.height,
				s_noImage,
				m_context);

		//Media playback panel
		this.m_mediaPlaybackPanel = new MediaPlaybackPanel(m_frames, m_context.getDataAccess(), m_speedRatio, m_loopCount, previewDimention.width, previewDimention.height);

		//Tabs
		initActions();
		final JPanel viewFramesPanel = createViewFramesPanel();
		// The playback builder calls updateSpeedRatio, which uses m_mediaPlaybackPanel, so the
		// panels must be created before these builders run.
		final JPanel playbackFramesPanel = createPlaybackFramesPanel();
		final JPanel recordFramesPanel = createRecordFramesPanel();

		m_tabbedPane.addTab(
				Messages.MSG_COMPONENT_EDIT_FRAMES,
				new ImageIcon(Config.getFullUrl(Messages.MSG_COMPONENT_IMAGESTOOLS16PNG)),
				viewFramesPanel,
				Messages.MSG_COMPONENT_VIEW_AND_EDIT_MEDIA_FRAMES);
		m_tabbedPane.addTab(
				Messages.MSG_COMPONENT_EDIT_PLAYBACK,
				new ImageIcon(UIDefines.IMG_MOVIE16),
				playbackFramesPanel,
				Messages.MSG_COMPONENT_EDIT_PLAYBACK_SPEED_AND_LOOP_COUNT);
		m_tabbedPane.addTab(
				Messages.MSG_COMPONENT_RECORD_FRAMES,
				new ImageIcon(UIDefines.IMG_RECORD16),
				recordFramesPanel,
				Messages.MSG_COMPONENT_RERECORD_ALL_FRAMES);

		// The record tab is selected while it still sits at index 2, before the playback tab is
		// possibly removed below.
		if (m_frames == null || m_frames.length == 0) {
			// no frames yet, show record tab
			m_tabbedPane.setSelectedIndex(2);
		}

		// Once the playback tab is removed the record tab moves to index 1; the tab-disabling code
		// elsewhere checks getTabCount() > 2 so it never disables the record tab in that layout.
		if (m_frames == null || m_frames.length < 2) {
			// fewer than two frames, remove playback tab
			m_tabbedPane.removeTabAt(1);
		}

		//Main panel
		final JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(toolBar, BorderLayout.NORTH);
		mainPanel.add(m_tabbedPane, BorderLayout.CENTER);

		add(mainPanel);

		setResizable(true);
		pack();
		setResizable(false);

		setVisible(true);
	}

	public void requestFocus() {
		super.requestFocus();
		// Any tab other than the first, including the playback tab when present, passes focus to
		// the snapshot button.
		if (m_tabbedPane.getSelectedIndex() > 0) {
			m_takeSnapshotButton.requestFocus();
		}
	}

	private JPanel createViewFramesPanel() {
		final JButton deleteFramesBtn = new JButton();
		deleteFramesBtn.setIcon(new ImageIcon(UIDefines.IMG_EDIT_DELETE));
		deleteFramesBtn.setText(Messages.MSG_COMPONENT_DELETE_SELECTED);
		deleteFramesBtn.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		deleteFramesBtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				deleteSelectedFrames();
			}
		});

		final JButton exportFramesBtn = new JButton();
		exportFramesBtn.setIcon(new ImageIcon(UIDefines.IMG_IMAGE));
		// With one frame the button exports it without a selection, matching exportFrames; with no
		// frames it is disabled.
		exportFramesBtn.setText(m_frames.length > 1 ? Messages.MSG_COMPONENT_EXPORT_SELECTED : Messages.MSG_COMPONENT_EXPORT_FRAME);
		exportFramesBtn.setEnabled(m_frames.length > 0);
		exportFramesBtn.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		exportFramesBtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				try {
					// The wait cursor is reset in finally, so it returns to default even when the
					// export throws.
					m_context.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

					exportFrames();
				} catch (Exception e1) {
					Log.error("Unable to export frames for " + m_nodeController, e1);
				} finally {
					m_context.getMainFrame().setCursor(Cursor.getDefaultCursor());
				}
			}
		});

		final JPanel deleteButtonPanel = new JPanel();
		deleteButtonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
		deleteButtonPanel.add(deleteFramesBtn);

		final JPanel imageFramesPanel = new JPanel();
		imageFramesPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		imageFramesPanel.add(m_listFramesPanel);

		final JPanel viewFramesPanel = new JPanel(new VerticalLayout(3));
		viewFramesPanel.add(deleteButtonPanel);
		viewFramesPanel.add(imageFramesPanel);
		viewFramesPanel.add(exportFramesBtn);

		return viewFramesPanel;
	}

	private JPanel createPlaybackFramesPanel() {
		final JPanel playbackPanel = new JPanel();
		playbackPanel.setBorder(BorderFactory.createTitledBorder(Messages.MSG_COMPONENT_PREVIEW_PLAYBACK));
		playbackPanel.add(m_mediaPlaybackPanel);

		// Sets the label text and the preview speed from the current m_speedTimes (0 on first
		// build) before the buttons can change it.
		updateSpeedRatio();
		// Speed and loop panels are twice the preview width; the label gets half of that, leaving
		// room for the two buttons.
		int panelWidth = 2 * m_previewDimension.width;

		final JButton fasterButton = new JButton();
		fasterButton.setText(Messages.MSG_COMPONENT_FASTER);
		fasterButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// e.g. two Faster clicks from the start give m_speedTimes 2 and ratio 0.5; one
				// Slower click then gives 1, ratio 1.0, labelled "1x faster".
				m_speedTimes ++;
				updateSpeedRatio();
			}
		});

		final JButton slowerButton = new JButton();
		slowerButton.setText(Messages.MSG_COMPONENT_SLOWER);
		slowerButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				m_speedTimes --;
				updateSpeedRatio();
			}
		});

		m_speedLabel.setPreferredSize(new Dimension(panelWidth / 2, m_speedLabel.getPreferredSize().height));
		m_speedLabel.setMinimumSize(new Dimension(panelWidth / 2, m_speedLabel.getPreferredSize().height));

		final JPanel speedPanel = new JPanel();
		speedPanel.setPreferredSize(new Dimension(panelWidth, 70));
		speedPanel.setMinimumSize(new Dimension(panelWidth, 70));
		speedPanel.setBorder(BorderFactory.createTitledBorder(Messages.MSG_COMPONENT_PLAYBACK_SPEED));
		speedPanel.add(slowerButton);
		speedPanel.add(m_speedLabel);
		speedPanel.add(fasterButton);


		// Finite loop counts are limited to 1..100 in steps of 1, starting at 1.
		final SpinnerModel spinnerModel = new SpinnerNumberModel(1, 1, 100, 1);
		final JSpinner spinner = new JSpinner(spinnerModel);
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				// The preview panel picks up the new count at once; the node only receives it on
				// commit.
				m_loopCount = ((Integer)spinner.getValue()).intValue();
				updateLoopCount();
			}
		});

		final JRadioButton buttonFiniteLoop = new JRadioButton();
		buttonFiniteLoop.setText(Messages.MSG_COMPONENT_LOOP_COUNT);
		buttonFiniteLoop.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				spinner.setEnabled(true);
				m_loopCount = ((Integer)spinner.getValue()).intValue();
				updateLoopCount();
			}
		});

		final JRadioButton buttonInfiniteLoop = new JRadioButton();
		buttonInfiniteLoop.setText(Messages.MSG_COMPONENT_LOOP_INFINITELY);
		buttonInfiniteLoop.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				spinner.setEnabled(false);
				// -1 is the infinite marker that createMediaUpdate writes to the animation on
				// commit.
				m_loopCount = -1;
				updateLoopCount();
			}
		});

		// A stored negative count selects the infinite option and disables the spinner; otherwise
		// the spinner shows the stored count.
		if (m_loopCount >= 0) {
			spinner.setValue(m_loopCount);
			buttonFiniteLoop.setSelected(true);
			buttonInfiniteLoop.setSelected(false);
		}
		else {
			spinner.setEnabled(false);
			buttonFiniteLoop.setSelected(false);
			buttonInfiniteLoop.setSelected(true);
		}

		// Grouping makes the two radio buttons mutually exclusive.
		final ButtonGroup group = new ButtonGroup();
		group.add(buttonFiniteLoop);
		group.add(buttonInfiniteLoop);

		final JPanel loopCountPanel = new JPanel(new TableLayout(new double[] {TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL}, new double[] {TableLayout.PREFERRED, TableLayout.PREFERRED}));
		loopCountPanel.setPreferredSize(new Dimension(panelWidth, 80));
		loopCountPanel.setMinimumSize(new Dimension(panelWidth, 80));
		loopCountPanel.setBorder(BorderFactory.createTitledBorder(Messages.MSG_COMPONENT_LOOP_COUNT_2));
		loopCountPanel.add(buttonFiniteLoop, "0,0");
		loopCountPanel.add(spinner, "1,0");
		loopCountPanel.add(buttonInfiniteLoop, "0,1");

		final JPanel editorPanel = new JPanel();
		editorPanel.setLayout(new VerticalFlowLayout(5));
		editorPanel.add(speedPanel);
		editorPanel.add(loopCountPanel);

		final JPanel mainPanel = new JPanel(new TableLayout(new double[] {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL}, new double[] {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL}));
		mainPanel.add(playbackPanel, "1,1");
		mainPanel.add(editorPanel, "2,1");

		final JPanel mainPanelWrapper = new JPanel();
		mainPanelWrapper.add(mainPanel);
		return mainPanelWrapper;
	}

	private JPanel createRecordFramesPanel() {
		final int labelWidth = m_previewDimension.width;
		final int labelHeight = m_previewDimension.height;

		m_imageLabel.setOpaque(true);
		m_imageLabel.setBackground(UIDefines.COLOR_ALMOST_WHITE);
		m_imageLabel.setPreferredSize(new Dimension(labelWidth + 10, labelHeight + 10));
		m_imageLabel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		m_imageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
		m_imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);

		final JButton toggleRecording = new JButton();
		toggleRecording.setText(Messages.MSG_COMPONENT_START_RECORDING_5);
		toggleRecording.setIcon(s_startListening);
		toggleRecording.setAlignmentX(0.5f);
		toggleRecording.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		toggleRecording.addActionListener(new ActionListener(){
			// The recording state lives in this listener, so each click flips between starting and
			// stopping a capture.
			private boolean isListening = false;
			public void actionPerformed(ActionEvent e){
				isListening = !isListening;
				if  (isListening) {
					toggleRecording.setText(Messages.MSG_COMPONENT_STOP_RECORDING_6);
					toggleRecording.setIcon(s_stopListening);
				}
				else {
					toggleRecording.setText(Messages.MSG_COMPONENT_START_RECORDING_5);
					toggleRecording.setIcon(s_startListening);
				}
				notifyToggleListenState(isListening, m_imageLabel);
			}
		});

		final Dimension buttonDimention = new Dimension(150, 20);
		m_takeSnapshotButton.setText(Messages.MSG_COMPONENT_TAKE_SNAPSHOT_3);
		m_takeSnapshotButton.setIcon(s_takeSnapshot);
		m_takeSnapshotButton.setPreferredSize(buttonDimention);
		m_takeSnapshotButton.setAlignmentX(0.5f);
		m_takeSnapshotButton.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		m_takeSnapshotButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// takeSnapshot queries the device and fetches an image, so it runs as a background
				// task and posts its own UI updates to the event thread.
				m_context.getBackgroundTaskManager().executeTask("TakeSnapshot", new Runnable(){
					public void run(){
						takeSnapshot();
					}
				});
			}
		});

		final JButton importMedia = new JButton();
		importMedia.setText(Messages.MSG_COMPONENT_IMPORT_FRAMES);
		importMedia.setIcon(s_importMedia);
		importMedia.setPreferredSize(buttonDimention);
		importMedia.setAlignmentX(0.5f);
		importMedia.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		importMedia.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				final FileFilter pngFilter = new SimpleFileFilter(new String[] { "png" }, "PNG (*.png)");
				final FileFilter jpegFilter = new SimpleFileFilter(new String [] { "jpg", "jpeg" }, "JPEG (*.jpg, *.jpeg)");

				final JFileChooser fileChooser = new JFileChooser();
				fileChooser.addChoosableFileFilter(pngFilter);
				fileChooser.addChoosableFileFilter(jpegFilter);
				// Only the PNG and JPEG filters are offered, with PNG preselected.
				fileChooser.setAcceptAllFileFilterUsed(false);
				fileChooser.setFileFilter(pngFilter);
				fileChooser.setMultiSelectionEnabled(true);
				if (s_lastImportDirectory != null) {
					fileChooser.setCurrentDirectory(s_lastImportDirectory);
				}

				int result = fileChooser.showDialog(m_context.getMainFrame(), Messages.MSG_COMPONENT_OK_24);
				if (result == JFileChooser.APPROVE_OPTION) {
					// The directory is remembered only when the user approves the choice.
					s_lastImportDirectory = fileChooser.getCurrentDirectory();

					// disable other tabs
					m_tabbedPane.setEnabledAt(0, false);
					if (m_tabbedPane.getTabCount() > 2) {
						m_tabbedPane.setEnabledAt(1, false);
					}

					m_context.getBackgroundTaskManager().executeTask("Import images from file", new Runnable() {
						public void run() {
							try {
								File[] files = fileChooser.getSelectedFiles();
								// Sorting by abstract path makes frame order follow file names,
								// e.g. a.png before b.png, whatever order the files were picked
								// in.
								Arrays.sort(files, new Comparator<File>() {
									public int compare(File o1, File o2) {
										return o1.compareTo(o2);
									}
								});

								// The arrays are sized by the number of selected files and filled
								// in path order after the sort. An entry stays null when ImageIO
								// finds no reader for the file or cannot read it, and its type
								// then stays null too.
								final BufferedImage[] importedImages = new BufferedImage[files.length];
								final String[] importedImageTypes = new String[files.length];
								boolean decoded = false;
								for (int i = 0; i < files.length; i++) {
									try {
										importedImages[i] = ImageIO.read(files[i]);
									} catch (Exception ex) {
										Log.error("Unable to import " + files[i] + " for " + m_nodeController, ex);
									}
									if (importedImages[i] != null) {
										// The type is the text after the last dot of the absolute
										// path, e.g. "/x/shot.jpeg" gives "jpeg", stored as "jpg";
										// saveImage later receives it per image.
										importedImageTypes[i] = files[i].getAbsolutePath().substring(files[i].getAbsolutePath().lastIndexOf('.') + 1);
										if (importedImageTypes[i].equals("jpeg")) {
											// store the jpeg extension as jpg
											importedImageTypes[i] = "jpg";
										}
										decoded = true;
									}
								}

								// Copied into a final local so the event-thread runnable can read
								// it.
								final boolean anyDecoded = decoded;
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										// The arrays are published on the event thread only after
										// every file has been tried.
										m_importedImages = importedImages;
										m_importedImageTypes = importedImageTypes;
										// If no file decoded, the arrays are still stored but the
										// flags and phone image state are left as they were.
										if (anyDecoded) {
											m_mediaCaptured = false;
											m_mediaImported = true;
											// The phone image state is read from the device at
											// import time and later passed to
											// createGraphMediaAnimation on commit.
											m_phoneImageState = PhoneImageHelper.getPhoneImageState(m_deviceIF);
										}

										try {
											// A single file previews the image scaled into the
											// label; several files show a count with a generic
											// icon.
											if (importedImages.length == 1) {
												m_imageLabel.setText("");
												m_imageLabel.setIcon(new ImageIcon(ImageSizeHelper.resizeToFit(importedImages[0], labelWidth, labelHeight)));
											}
											else {
												m_imageLabel.setText(importedImages.length + Messages.MSG_COMPONENT__IMAGES_IMPORTED);
												m_imageLabel.setIcon(s_importedImages);
											}
										} catch (Exception ex) {
											Log.error("Unable to import media for " + m_nodeController, ex);
										}
									}
								});
							} catch (Exception e) {
								Log.error("Unable to import media for " + m_nodeController, e);
							}
						}
					});
				}
			}
		});

		final JPanel mainPanel = new JPanel(new VerticalLayout(5));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPanel.add(m_imageLabel);
		mainPanel.add(toggleRecording);
		mainPanel.add(m_takeSnapshotButton);
		mainPanel.add(importMedia);

		final JPanel mainPanelWrapper = new JPanel();
		mainPanelWrapper.add(mainPanel);
		return mainPanelWrapper;
	}

	private void takeSnapshot() {
		// This method runs on a background thread, so label and tab changes go through
		// invokeLater.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				m_imageLabel.setText(Messages.MSG_COMPONENT_TAKING_SNAPSHOT);
				m_imageLabel.setIcon(null);

				// disable other tabs
				m_tabbedPane.setEnabledAt(0, false);
				if (m_tabbedPane.getTabCount() > 2) {
					m_tabbedPane.setEnabledAt(1, false);
				}
			}
		});

		// A snapshot is a one-frame capture: start and end index coincide and both times are now,
		// so the expiry check in commitChanges counts from this moment.
		m_startIndex = m_deviceIF.getVideoFrameID() - 50;
		m_endIndex = m_startIndex;
		m_captureStartTime = System.currentTimeMillis();
		m_captureEndTime = System.currentTimeMillis();
		m_phoneImageState = PhoneImageHelper.getPhoneImageState(m_deviceIF);
		final BufferedImage image = m_mediaAssociationManager.fetchImage(
				m_startIndex,
				true,
				m_phoneImageState);
		// If no image comes back, the flags stay unchanged and the label keeps its "taking
		// snapshot" text.
		if (image != null) {
			m_mediaCaptured = true;
			m_mediaImported = false;

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					m_imageLabel.setText("");
					m_imageLabel.setIcon(new ImageIcon(ImageSizeHelper.resizeToFit(image, m_previewDimension.width, m_previewDimension.height)));
				}
			});
		}
	}

	private void updateLoopCount(){
		m_mediaPlaybackPanel.setLoopCount(m_loopCount);
	}

	private void updateSpeedRatio(){
		if (m_speedTimes == 0) {
			m_speedRatio = 1.0f;
			m_speedLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			m_speedLabel.setHorizontalAlignment(SwingConstants.CENTER);
			m_speedLabel.setText(Messages.MSG_COMPONENT_ORIGINAL_SPEED);
		}
		else if (m_speedTimes > 0) {
			// Positive n gives ratio 1/n, e.g. 4 clicks give a 0.25 sleep multiplier.
			m_speedRatio = 1.0f / (float)m_speedTimes;
			m_mediaPlaybackPanel.setPlaybackSpeed(m_speedRatio);
			m_speedLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
			m_speedLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			m_speedLabel.setText(m_speedTimes + "x " + Messages.MSG_COMPONENT_FASTER);
		}
		else {
			// Negative n gives ratio |n|, e.g. -3 gives a multiplier of 3.
			m_speedRatio = (float)Math.abs(m_speedTimes);
			m_mediaPlaybackPanel.setPlaybackSpeed(m_speedRatio);
			m_speedLabel.setHorizontalTextPosition(SwingConstants.LEFT);
			m_speedLabel.setHorizontalAlignment(SwingConstants.LEFT);
			m_speedLabel.setText(Math.abs(m_speedTimes) + "x " + Messages.MSG_COMPONENT_SLOWER);
		}

		// Applied after every branch, so the zero case also resets the preview to normal speed.
		m_mediaPlaybackPanel.setPlaybackSpeed(m_speedRatio);
	}

	private void notifyToggleListenState(boolean isListening, JLabel imageLabel) {
		if (isListening) {
			// Disable other tabs
			m_tabbedPane.setEnabledAt(0, false);
			if (m_tabbedPane.getTabCount() > 2) {
				m_tabbedPane.setEnabledAt(1, false);
			}

			// Start time and frame ID are taken when recording starts, end values when it stops;
			// commit associates the frames between these IDs.
			m_captureStartTime = System.currentTimeMillis();
			m_startIndex = m_deviceIF.getVideoFrameID();
			m_phoneImageState = PhoneImageHelper.getPhoneImageState(m_deviceIF);
			imageLabel.setIcon(s_recording);
			imageLabel.setText(Messages.MSG_COMPONENT_RECORDING_2);
		}
		else {
			// A capture counts as done only when recording stops, which is where the captured flag
			// is set.
			m_mediaCaptured = true;
			m_mediaImported = false;

			m_endIndex = m_deviceIF.getVideoFrameID();
			m_captureEndTime = System.currentTimeMillis();

			// e.g. 2,500 ms gives 2.5 s and "2.50" seconds text; 90,000 ms gives 90 s, shown as
			// "1.50" minutes by toString.
			final double recordedSeconds = (m_captureEndTime - m_captureStartTime) / 1000.0;
			imageLabel.setText(toString(recordedSeconds));
			imageLabel.setIcon(s_movie);
		}
	}

	private void initActions() {
		final Action actionDeleteFrames = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(final ActionEvent e) {
				deleteSelectedFrames();
			}
		};
		final Action actionSelectAllFrames = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(final ActionEvent e) {
				m_listFramesPanel.selectAll();
			}
		};
		final Action actionSaveAndExit = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(final ActionEvent e) {
				if (commitChanges()) {
					dispose();
				}
			}
		};
		// Ctrl+T takes a snapshot and then commits and closes, both in one background task, so the
		// save runs after the snapshot's fetch returns.
		final Action takeSnapshot = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(final ActionEvent e) {
				m_context.getBackgroundTaskManager().executeTask("Take snapshot", new Runnable() {
					public void run() {
						takeSnapshot();
						actionSaveAndExit.actionPerformed(e);
					}
				});
			}
		};

		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
		// Each action object is its own key in the action map, linking the input-map keystroke to
		// it.
		getRootPane().getActionMap().put(actionDeleteFrames, actionDeleteFrames);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, actionDeleteFrames);
		// Plain Enter and Ctrl+Enter both save and close.
		stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		getRootPane().getActionMap().put(actionSaveAndExit, actionSaveAndExit);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, actionSaveAndExit);
		stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK);
		getRootPane().getActionMap().put(actionSaveAndExit, actionSaveAndExit);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, actionSaveAndExit);
		stroke = KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_MASK);
		getRootPane().getActionMap().put(takeSnapshot, takeSnapshot);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, takeSnapshot);
		stroke = KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK);
		getRootPane().getActionMap().put(actionSelectAllFrames, actionSelectAllFrames);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, actionSelectAllFrames);
	}

	/**
	 * Only the first media of the node is edited; a node without media yields an empty array.
	 */
	private GraphMediaFrame[] getOrderedFrames(final GraphNode graphNode) {
		GraphMedia[] medias = graphNode.getGraphMedias();
		if (medias != null && medias.length > 0) {
			return PhoneScoutUtils.getOrderedFrames(medias[0]);
		}
		return new GraphMediaFrame[0];
	}

	/**
	 * Returns 1 when the node has no media or no animations array; otherwise returns the first
	 * animation's count.
	 */
	private int getLoopCount(final GraphNode graphNode) {
		GraphMedia[] medias = graphNode.getGraphMedias();
		if (medias != null && medias.length > 0) {
			GraphMediaAnimation[] animations = medias[0].getGraphMediaAnimations();
			if (animations != null) {
				return animations[0].getLoopCount();
			}
		}

		return 1;
	}

	private void deleteSelectedFrames() {
		final Set<GraphMediaFrame> selectedFrames = m_listFramesPanel.getSelectedFrames();
		// Deletion is deferred: frames only join the removed set, and the panels are rebuilt from
		// it.
		m_removedFrames.addAll(selectedFrames);

		//Scroll target: the frame just before the first selected one (after the first frame)
		GraphMediaFrame firstVisibleFrame = null;
		for (int i = 1; i < m_frames.length; i++) {
			if (selectedFrames.contains(m_frames[i])) {
				firstVisibleFrame = m_frames[i - 1];
				break;
			}
		}

		// The panels are refreshed before scrolling so getFramePosition reads the rebuilt list.
		refreshPanels();

		if (firstVisibleFrame != null) {
			m_listFramesPanel.scrollToPosition(m_listFramesPanel.getFramePosition(firstVisibleFrame));
		}
	}

	private void exportFrames() {
		Set<GraphMediaFrame> selectedFrames = null;
		// A single frame is exported whatever the selection; otherwise only the selected frames
		// are.
		if (m_frames.length == 1) {
			selectedFrames = new HashSet<GraphMediaFrame>(1);
			selectedFrames.add(m_frames[0]);
		}
		else {
			selectedFrames = m_listFramesPanel.getSelectedFrames();
		}

		final ExportNodeFrames exportNodeFrames = new ExportNodeFrames(m_context, m_nodeController.getGraphNodeId(), selectedFrames);
		// Runs the export action directly with a synthetic event whose source is this dialog.
		exportNodeFrames.actionPerformed(new ActionEvent(this, 0, ""));
	}

	private void refreshPanels() {
		// e.g. 5 frames with 2 removed give an array of 3, filled in original order; the guard
		// keeps the size from going negative.
		final int newFramesCount = (m_frames.length > m_removedFrames.size()) ? m_frames.length - m_removedFrames.size() : 0;
		final GraphMediaFrame[] visibleFrames = new GraphMediaFrame[newFramesCount];
		if (visibleFrames.length > 0) {
			int count = 0;
			for (int i = 0; i < m_frames.length; i++) {
				if (!m_removedFrames.contains(m_frames[i])) {
					visibleFrames[count ++] = m_frames[i];
				}
			}
		}

		m_listFramesPanel.setFrames(visibleFrames);
		m_mediaPlaybackPanel.setFrames(visibleFrames);
	}

	private boolean commitChanges() {
		if (m_mediaCaptured) {
			//A capture older than CAPTURE_MEDIA_TIMEOUT is rejected
			if ((System.currentTimeMillis() - m_captureStartTime) >= CAPTURE_MEDIA_TIMEOUT) {
				DialogUtils.showError(Messages.MSG_COMPONENT_RECORDING_HAS_EXPIRED_PLEASE_MAKE_A_NEW_RECORDING_OR_SNAPSHOT_AND_BE_SURE_TO_SAVE_IT_WITH, m_context.getMainFrame());
				return false;
			}
		}

		// The node's display image is set before the data update is queued or committed.
		updateDisplayImage();

		// With neither flag set, existing frames are reordered and pruned and the speed and loop
		// changes are written.
		if (!m_mediaCaptured && !m_mediaImported) {
			m_dataOperation.addDataUpdate(createMediaUpdate());
			m_dataOperation.commit();
		}
		else if (m_mediaCaptured) {
			// For a capture, the commit waits until associateMedia reports completion through this
			// listener, so this method returns true before the data is committed.
			final ProgressListener progressListener = new ProgressListenerAdapter() {
				public void notifyCompleted() {
					m_dataOperation.commit();
				}
			};

			m_mediaAssociationManager.associateMedia(
					m_nodeController,
					m_startIndex,
					m_endIndex,
					m_phoneImageState,
					m_frameRate,
					m_dataOperation,
					progressListener);
		}
		else if (m_mediaImported) {
			// Imported images are saved into a new animation built inside the update runnable.
			m_dataOperation.addDataUpdate(createImportedMediaUpdate());
			m_dataOperation.commit();
		}

		return true;
	}

	private Runnable createMediaUpdate() {
		return new Runnable() {
			public void run() {
				//Update media playback loop count
				final GraphMedia[] medias = m_nodeController.getGraphNode().getGraphMedias();
				if (medias != null && medias.length > 0) {
					final GraphMediaAnimation[] animations = medias[0].getGraphMediaAnimations();
					if (animations != null) {
						// Only the first animation's loop count is set.
						animations[0].setLoopCount(m_loopCount);
					}
				}

				//Update frames order
				int frameOrder = 0;
				for (int i = 0; i < m_frames.length; i++) {
					final GraphMediaFrame frame = m_frames[i];
					if (!m_removedFrames.contains(frame)) {
						frame.setFrameOrder(frameOrder ++);
						if (m_speedRatio != 1.0f) {
							// e.g. sleep 9 with ratio 0.5 gives round(10*0.5) = 5, and with ratio
							// 2 gives 20; at ratio 1.0 sleep times are left as they are.
							frame.setSleepTime(Math.round((frame.getSleepTime() + 1) * m_speedRatio));
						}
					}
					else {
						// frame was removed in the dialog
						frame.delete();
					}
				}
			}
		};
	}

	private void updateDisplayImage() {
		if (!m_mediaCaptured && !m_mediaImported) {
			// The last surviving frame in play order becomes the node's image; if every frame was
			// removed the image is cleared.
			GraphMediaFrame lastFrame = null;
			for (int i = 0; i < m_frames.length; i++) {
				final GraphMediaFrame frame = m_frames[i];
				if (!m_removedFrames.contains(frame)) {
					lastFrame = frame;
				}
			}

			if (lastFrame != null) {
				final BufferedImage image = ImageCache.loadImage(lastFrame.getFilePath(), lastFrame.getDataAccess()) .getBufferedImage();
				m_nodeController.setDisplayImage(image);
			}
			else {
				m_nodeController.setDisplayImage(null);
			}
		}
		else if (m_mediaCaptured) {
			// Uses the end index, so a recording shows its last frame and a snapshot shows the
			// same frame as its preview.
			final BufferedImage image = m_mediaAssociationManager.fetchImage(
					m_endIndex,
					true,
					m_phoneImageState);
			if (image != null) {
				m_nodeController.setDisplayImage(image);
			}
		}
		else if (m_mediaImported && m_importedImages != null && m_importedImages.length > 0) {
			// The last imported image, in path order, becomes the display image.
			m_nodeController.setDisplayImage(m_importedImages[m_importedImages.length - 1]);
		}
	}

	private Runnable createImportedMediaUpdate() {
		return new Runnable() {
			public void run() {
				if (m_importedImages != null && m_importedImages.length > 0) {
					// A single new animation is created per commit and holds all the imported
					// frames.
					final GraphMediaAnimation newAnimation = MediaAssociationHelper.createGraphMediaAnimation(
							m_nodeController.getGraphNode(),
							m_phoneImageState);

					for (int i = 0; i < m_importedImages.length; i++) {
						try {
							// The checksum is computed with null region arguments and passed both
							// to saveImage and to the new frame.
							long checksum = PhoneScoutUtils.calculateRegionalChecksum((int[][])null, m_importedImages[i], null);

							String filePath = MediaAssociationHelper.saveImage(
									m_importedImages[i],
									checksum,
									m_importedImageTypes[i],
									m_context.getDataAccess(),
									m_mediaFolderLocation);

							// A frame is created only when saveImage returns a path; each image
							// has its own try, so one failure is logged and the loop goes on.
							if (filePath != null) {
								// fixed sleep time for imported frames
								MediaAssociationHelper.createNewMediaFrame(
										m_nodeController.getGraphNode(),
										newAnimation,
										i,
										checksum,
										filePath,
										10);
							}
						} catch (Throwable e) {
							Log.error("Unable to process imported image", e);
						}
					}
				}
			}
		};
	}

	/**
	 * Under 1 s gives a fixed message; over 60 s shows minutes with two decimals, e.g. 90 s gives
	 * "1.50"; otherwise seconds, e.g. 12.3 s gives "12.30".
	 */
	private String toString(final double recordingTime) {
		if (recordingTime < 1) {
			return Messages.MSG_COMPONENT_LESS_THEN_ONE_SECOND_RECORDED;
		}
		else if (recordingTime > 60) {
			return String.format("%.2f%n", recordingTime / 60) + Messages.MSG_COMPONENT__MINUTES_RECORDED;
		}

		return String.format("%.2f%n", recordingTime) + Messages.MSG_COMPONENT__SECONDS_RECORDED;
	}

	private static String createWindowTitle(final NodeController nodeController) {
		// The title is the media-editor message followed by the node name in lower case.
		return Messages.MSG_COMPONENT_MEDIA_EDITOR + ": " + nodeController.getName().toLowerCase();
	}
}
