/*
 * Builds a modeless dialog that adds virtual-key links to every given source node as one undoable
 * data operation. The constructor shows the first source node's display image as a clickable phone
 * snapshot, or a placeholder label when there is none, next to a virtual-key editor panel.
 * Clicking a touch area on the snapshot selects the matching virtual key in the combo box. OK
 * (toolbar or Ctrl+Enter) runs commitChanges and closes the dialog, while Cancel (toolbar or
 * Escape) runs cancelChanges and closes it without committing.
 */
package com.mc.phonescout.freenav.ui.dialogs;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;
import com.mc.classic.ui.model.action.ActionBase;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.TouchArea;
import com.mc.phonescout.common.VirtualKeysCache;
import com.mc.phonescout.common.helpers.PhoneImageHelper;
import com.mc.phonescout.common.ui.DefaultToolbar;
import com.mc.phonescout.common.ui.EditLinkDialog;
import com.mc.phonescout.common.ui.PhoneLinksImage;
import com.mc.phonescout.common.ui.VKeysEditor;
import com.mc.phonescout.freenav.FreeNavConfiguration;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavLinkController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.components.images.SelectableImage;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * The modeless editor for adding dynamic links to the source nodes.
 */
public class FreeNavNewDynamicLinkEditor extends DialogBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Icon for the placeholder label shown when the first source node has no display image.
	 */
	protected static final Icon s_noImage = new ImageIcon(UIDefines.IMG_DOCUMENT_PLAIN48);

	/**
	 * Fallback placeholder size in pixels, used only when there is no source image to take the
	 * size from.
	 */
	protected static final int DEFAULT_WIDTH = 200;
	protected static final int DEFAULT_HEIGHT = 300;

	protected final FreeNavContext m_context;
	/**
	 * Nodes that receive the new keys; only element 0 supplies the image shown, while all of them
	 * are changed on commit.
	 */
	protected final List<FreeNavNodeController> m_sourceNodes;

	protected final JComboBox m_vKeyBox;
	protected final VKeysEditor m_vKeysEditor;

	/**
	 * Touchable snapshot of the first source node's image; null when that node has no image or the
	 * list is empty, and then area selection is never wired up.
	 */
	protected final PhoneLinksImage m_sourceSnapshot;

	protected boolean m_changesSaved = false;

	/**
	 * Collects every addNewVirtualKey change made by commitChanges so the batch forms one undo
	 * step, committed at the end of commitChanges.
	 */
	private final DataOperation m_dataOperation;

	/**
	 * Creates new mask dynamic link editor.
	 *
	 * @param context
	 *            - application context
	 * @param sourceNodes
	 *            - link source nodes
	 */
	public FreeNavNewDynamicLinkEditor(FreeNavContext context, List<FreeNavNodeController> sourceNodes) {
		super(context.getMainFrame(), Messages.MSG_COMPONENT_NEW_DYNAMIC_LINK, false);

		m_context = context;
		m_sourceNodes = sourceNodes;

		// Created before any UI is built, so commitChanges always has an operation to record into
		// and commit.
		m_dataOperation = context.getDataManager().createUndoableDataOperation(
				Messages.MSG_COMPONENT_NEW_DYNAMIC_LINK, "new dynamic link");

		setLocation(FreeNavConfiguration.getInstance().getLinkEditorLocation());

		final int defaultWidth;
		final int defaultHeight;

		// Only the first node's image is consulted; an empty list or a missing image leaves it
		// null and the placeholder falls back to 200 x 300.
		final BufferedImage sourceImage = sourceNodes.size() > 0 ? sourceNodes.get(0).getDisplayImage() : null;
		if (sourceImage != null) {
			defaultWidth = sourceImage.getWidth();
			defaultHeight = sourceImage.getHeight();
		} else {
			defaultWidth = DEFAULT_WIDTH;
			defaultHeight = DEFAULT_HEIGHT;
		}

		m_vKeyBox = new JComboBox(VirtualKeysCache.getVirtualKeys(m_context.getDeviceIF()));
		m_vKeysEditor = new VKeysEditor();

		// Mask image
		if (sourceImage != null) {
			// The snapshot is sized from the touchable image derived for the current device, not
			// from the raw display image.
			final BufferedImage touchableImage = PhoneImageHelper.getTouchablePhoneImage(sourceImage,
					m_context.getDeviceIF().getDevice());
			m_sourceSnapshot = new PhoneLinksImage(new Dimension(touchableImage.getWidth(null),
					touchableImage.getHeight(null)));
			m_sourceSnapshot.setImage(touchableImage);
			// Only AreaSelectedEvent instances reach handleAreaSelected; other action events from
			// the snapshot are ignored.
			m_sourceSnapshot.addActionListenter(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (e instanceof SelectableImage.AreaSelectedEvent) {
						final SelectableImage.AreaSelectedEvent areaEvent = (SelectableImage.AreaSelectedEvent) e;
						handleAreaSelected((TouchArea) areaEvent.getActiveArea());
					}
				}

			}); // for active area
		} else {
			m_sourceSnapshot = null;
		}

		final JLabel sourceLabel = new JLabel();
		sourceLabel.setText(createSourceTitle(sourceNodes));

		final JPanel maskSnapshotPanel = new JPanel();
		maskSnapshotPanel.setLayout(new XYLayout());
		maskSnapshotPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

		if (m_sourceSnapshot != null) {
			maskSnapshotPanel.add(m_sourceSnapshot,
					new XYConstraints(0, 0, m_sourceSnapshot.getWidth(), m_sourceSnapshot.getHeight()));
			m_sourceSnapshot.setVisible(true);
			// Starts with no selected area, so no touch area is marked when the dialog opens.
			m_sourceSnapshot.clearSelection();
		} else {
			final JLabel noImageLabel = new JLabel(Messages.MSG_COMPONENT_NO_IMAGE, s_noImage, SwingConstants.CENTER);
			noImageLabel.setPreferredSize(new Dimension(defaultWidth, defaultHeight));
			noImageLabel.setBackground(UIDefines.COLOR_ALMOST_WHITE);
			noImageLabel.setIconTextGap(10);

			maskSnapshotPanel.add(noImageLabel);
		}

		// The toolbar buttons and the keyboard accelerators share these two listeners, so OK and
		// Cancel behave the same however they are triggered.
		final ActionListener okActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				commitChanges();
				dispose();
			}
		};
		final ActionListener cancelActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelChanges();
				dispose();
			}
		};

		final DefaultToolbar toolBar = new DefaultToolbar(okActionListener, cancelActionListener);
		initActions(okActionListener, cancelActionListener);

		final JPanel vKeyEditPanel = EditLinkDialog.createVKeyEditPanel(m_vKeysEditor, m_vKeyBox, m_sourceSnapshot,
				Collections.emptyMap());

		final JPanel leftPanel = new JPanel(new VerticalFlowLayout(5));
		leftPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		leftPanel.add(sourceLabel);
		leftPanel.add(maskSnapshotPanel);

		final JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(toolBar, BorderLayout.NORTH);
		mainPanel.add(leftPanel, BorderLayout.WEST);
		mainPanel.add(vKeyEditPanel, BorderLayout.CENTER);

		add(mainPanel);

		// Packing while resizable lets the layout compute its natural size around the snapshot,
		// after which the size is locked.
		setResizable(true);
		pack();
		setResizable(false);
		setVisible(true);

		// Focus goes to the key box after the dialog is visible, so keyboard entry can start at
		// once.
		m_vKeyBox.requestFocusInWindow();
	}

	/**
	 * Handles area selected on source snapshot
	 *
	 * @param touchArea
	 *            - selected touch area
	 */
	private void handleAreaSelected(final TouchArea touchArea) {
		// clear selection
		m_sourceSnapshot.clearActiveAreas();
		// set new one
		m_sourceSnapshot.addActiveArea(touchArea);
		// set corresponding vkey
		m_vKeyBox.setSelectedItem(touchArea.toVKey());
	}

	/**
	 * For each source node, takes the link returned by getLinkTo(0), creating a controller with a
	 * null destination when there is none, then adds each editor key the link does not already
	 * have, with tag type 3. With two nodes and keys {A, B}, where node 1 already has A, node 1
	 * gets B and node 2 gets A and B. The operation is committed even when the key set is null or
	 * empty.
	 */
	protected void commitChanges() {
		final Set<String> newVKeys = m_vKeysEditor.getVKeys();

		if (newVKeys != null && !newVKeys.isEmpty()) {
			for (FreeNavNodeController nodeController : m_sourceNodes) {
				FreeNavLinkController linkController = nodeController.getLinkTo(0);
				if (linkController == null) {
					linkController = FreeNavLinkController.createLinkControllerInstance(nodeController, null, m_context);
				}

				for (String vKey : newVKeys) {
					// - check for existing link
					if (linkController.getGraphLink(vKey) == null) {
						linkController.addNewVirtualKey(vKey, 3, m_dataOperation);
					}
				}
			}
		}
		m_dataOperation.commit();
	}

	/**
	 * Nothing is recorded into the data operation before commitChanges runs, so cancelling has
	 * nothing to undo.
	 */
	protected void cancelChanges() {
	}

	/**
	 * Binds Ctrl+Enter to OK and Escape to Cancel on the root pane for the whole focused window;
	 * each action object serves as its own action-map key.
	 */
	private void initActions(final ActionListener okActionListener, final ActionListener cancelActionListener) {
		Action okAction = new ActionBase() {

			@Override
			protected void execute(ActionEvent e) {
				okActionListener.actionPerformed(e);
			}
		};

		Action cancelAction = new ActionBase() {

			@Override
			protected void execute(ActionEvent e) {
				cancelActionListener.actionPerformed(e);
			}
		};

		// install accelerators
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK);
		getRootPane().getActionMap().put(okAction, okAction);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, okAction);

		stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().getActionMap().put(cancelAction, cancelAction);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, cancelAction);

	}

	/**
	 * One node gives the source word, the lowercase node word and its graph node id; any other
	 * count gives the source word, the count and the lowercase nodes word, so three nodes read
	 * like "<source>: 3 <nodes>" and an empty list shows a count of 0.
	 */
	private static String createSourceTitle(List<FreeNavNodeController> nodeControllers) {
		if (nodeControllers.size() == 1) {
			return Messages.MSG_COMPONENT_SOURCE + ": " + Messages.MSG_COMPONENT_NODE.toLowerCase() + " "
					+ nodeControllers.get(0).getGraphNodeId();
		}
		return Messages.MSG_COMPONENT_SOURCE + ": " + nodeControllers.size() + " "
				+ Messages.MSG_COMPONENT_NODES.toLowerCase();
	}
}
