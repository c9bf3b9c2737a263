/*
 * Shows a non-modal editor for the virtual key of one tutorial link between a source node and a
 * destination node. The constructor reads both nodes' display images from the link controller. It
 * shows the source as a clickable phone snapshot with the link's touch or drag area marked, the
 * destination as a scaled preview, and a virtual-key combo box between them. Clicking an area in
 * the snapshot replaces the marked area and selects the matching key in the combo box. OK (toolbar
 * button or Ctrl+Enter) passes the selected key to the link controller inside an undoable data
 * operation; Cancel (toolbar button or Esc) leaves the link unchanged. Closing stores the dialog's
 * position in TutorialConfiguration, and the next editor opens at that position.
 */
package com.mc.phonescout.tutorial.ui.dialogs;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;
import com.mc.classic.ui.model.action.ActionBase;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.resource.Messages;
import com.mc.common.util.ImageSizeHelper;
import com.mc.phonescout.common.DragArea;
import com.mc.phonescout.common.LinkBase;
import com.mc.phonescout.common.TouchArea;
import com.mc.phonescout.common.VirtualKeysCache;
import com.mc.phonescout.common.controllers.LinkController;
import com.mc.phonescout.common.helpers.PhoneImageHelper;
import com.mc.phonescout.common.ui.DefaultToolbar;
import com.mc.phonescout.common.ui.PhoneLinksImage;
import com.mc.phonescout.tutorial.TutorialConfiguration;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialLinkController;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.components.images.SelectableImage;
import com.mc.ui.framework.controllers.DataOperation;
import com.mc.ui.framework.deprecated.VerticalLayout;
import com.mc.ui.framework.utils.AutoCompletion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class TutorialEditLinkDialog extends DialogBase {

	private static final long serialVersionUID = 1L;
	
	// consts
    protected static final Icon s_noImage = new ImageIcon(UIDefines.IMG_DOCUMENT_PLAIN48);

    /**
     * Upper bound for the destination preview: a destination image is scaled to fit inside it, and
     * the no-image placeholder is capped at it.
     */
    protected static final Dimension s_maxDestinationImageSize = new Dimension(500, 500);
    
    private final TutorialContext m_context;
	
	// fields
	private final TutorialLinkController m_linkController;

	// defaults
    protected static final int DEFAULT_WIDTH = 200;
    /**
     * These placeholder sizes apply only when neither node has a display image.
     */
    protected static final int DEFAULT_HEIGHT = 300;
	
    // link mapping
    protected final Map<String, LinkBase> m_linkMapping = new HashMap<String, LinkBase>();

    // snapshot panel
    protected final JLabel m_destinationTitleLabel;
    /**
     * Set once in the constructor, either to the scaled destination image or to a no-image
     * placeholder.
     */
    protected final JLabel m_destinationImageLabel;
    
    // vkey selection
    protected final JComboBox m_vKeyBox;
    /**
     * Null when the source node has no display image; then no area can be clicked and the key can
     * only be changed through the combo box.
     */
    protected final PhoneLinksImage m_sourceSnapshot;

    // links
	protected boolean m_changesSaved = false;
	
	/**
	 * Constructs the link editor dialog and shows it
	 */
	public TutorialEditLinkDialog(TutorialLinkController linkController, TutorialContext context) {
		// createTitle is static because it runs inside the super call, before any instance field
		// is assigned.
		super(context.getMainFrame(), createTitle(linkController), false);
		
		m_linkController = linkController;				
		m_context = context;

		// get an image
        BufferedImage sourceImage = linkController.getSourceNodeController().getDisplayImage();
        final BufferedImage destinaitonImage = linkController.getDestinationNodeController().getDisplayImage();

        // get size of image
        int defaultWidth;
        int defaultHeight;
        // Placeholder size comes from the source image first, then the destination image, then the
        // defaults. Example: no source image and a 480x800 destination gives 480x800 placeholders.
        if (sourceImage != null) {
        	defaultWidth = sourceImage.getWidth();
        	defaultHeight = sourceImage.getHeight();
        } else if (destinaitonImage != null) {
        	defaultWidth = destinaitonImage.getWidth();
        	defaultHeight = destinaitonImage.getHeight();
        } else {
        	defaultWidth = DEFAULT_WIDTH;        	
        	defaultHeight = DEFAULT_HEIGHT;
        }
        
        // build vkey table for editing
        Vector<String> virtualKeys = VirtualKeysCache.getVirtualKeys(m_context.getDeviceIF());
        // This is the link's first virtual key, or null if the link has none.
        String currentKey = getVKey(linkController);
        // A key missing from the device's list is appended so that the combo box contains it and
        // can show it selected.
        if (currentKey != null && !virtualKeys.contains(currentKey)) {
        	virtualKeys.add(currentKey);
        }

        m_vKeyBox = new JComboBox(virtualKeys);
        // With a null key, no entry is selected.
        m_vKeyBox.setSelectedItem(currentKey);

        // create source image snapshot
        if (sourceImage != null) {
        	// The snapshot takes its size from the touchable image, not from the raw source image.
        	BufferedImage touchableImage = PhoneImageHelper.getTouchablePhoneImage(sourceImage, m_context.getDeviceIF().getDevice());
            m_sourceSnapshot = new PhoneLinksImage(new Dimension(touchableImage.getWidth(null), touchableImage.getHeight(null)));
            m_sourceSnapshot.setImage(touchableImage);
            // Single selection matches handleAreaSelected, which keeps exactly one marked area.
            m_sourceSnapshot.setAllowMultiSelect(false);
            // Only keys recognised as touch-screen or drag links get a marked area; any other key
            // leaves the snapshot unmarked.
            if (currentKey != null) {
            	// a link exists in this image
            	if (PhoneScoutUtils.isTouchScreenLink(currentKey)) {
            		m_sourceSnapshot.addActiveArea(new TouchArea(currentKey));
            	} else if (PhoneScoutUtils.isTouchScreenDragLink(currentKey)) {
            		m_sourceSnapshot.addActiveArea(new DragArea(currentKey));
            	}
            }
            
            m_sourceSnapshot.addActionListenter(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Other action events from the snapshot are ignored, and the selected area is
					// handed on as a TouchArea.
					if (e instanceof SelectableImage.AreaSelectedEvent) {
						SelectableImage.AreaSelectedEvent areaEvent = (SelectableImage.AreaSelectedEvent) e;
						handleAreaSelected((TouchArea) areaEvent.getActiveArea());
					}
				} });
        } else {
        	// The explicit null is required because the field is final and must be assigned on
        	// every path through the constructor.
        	m_sourceSnapshot = null;
        }
        
        // create components
        JLabel sourceLabel = new JLabel();
        sourceLabel.setText(com.mc.common.resource.Messages.MSG_COMPONENT_SOURCE + ": " + com.mc.common.resource.Messages.MSG_COMPONENT_NODE + " " + linkController.getSourceNodeController().getGraphNodeId());

        // left side of dialog
        JPanel maskSnapshotPanel = new JPanel();
		maskSnapshotPanel.setLayout(new XYLayout());
        maskSnapshotPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        
        if (m_sourceSnapshot != null) {
        	// XYLayout places the snapshot at the panel's top-left corner at the snapshot's own
        	// size.
        	maskSnapshotPanel.add(m_sourceSnapshot, new XYConstraints(0, 0, m_sourceSnapshot.getWidth(), m_sourceSnapshot.getHeight()));
        } else {
        	JLabel noImageLabel = new JLabel(com.mc.common.resource.Messages.MSG_COMPONENT_NO_IMAGE, s_noImage, SwingConstants.CENTER);
        	noImageLabel.setPreferredSize(new Dimension(defaultWidth, defaultHeight));
        	noImageLabel.setBackground(UIDefines.COLOR_ALMOST_WHITE);
        	noImageLabel.setIconTextGap(10);
        	maskSnapshotPanel.add(noImageLabel);
        }
        
        // right side of dialog
        m_destinationTitleLabel = new JLabel();
        m_destinationTitleLabel.setText(com.mc.common.resource.Messages.MSG_COMPONENT_DESTINATION + ": " + com.mc.common.resource.Messages.MSG_COMPONENT_NODE + " " + linkController.getDestinationNodeController().getGraphNodeId());
        
        // destination image
        if (destinaitonImage != null) {
        	// The image is scaled down to fit within 500 by 500 before it is wrapped in an icon.
        	BufferedImage resizedImage = ImageSizeHelper.resizeToFit(destinaitonImage, s_maxDestinationImageSize.width, s_maxDestinationImageSize.height);
        	m_destinationImageLabel = new JLabel("", new ImageIcon(resizedImage), SwingConstants.CENTER);
        } else {
           	m_destinationImageLabel = new JLabel(com.mc.common.resource.Messages.MSG_COMPONENT_NO_IMAGE, s_noImage, SwingConstants.CENTER);
        	m_destinationImageLabel.setPreferredSize(new Dimension(defaultWidth, defaultHeight));
        	m_destinationImageLabel.setMaximumSize(s_maxDestinationImageSize);
        }
        m_destinationImageLabel.setVerticalTextPosition(JLabel.BOTTOM);
        m_destinationImageLabel.setHorizontalTextPosition(JLabel.CENTER);
        m_destinationImageLabel.setBackground(UIDefines.COLOR_ALMOST_WHITE);
        m_destinationImageLabel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

        // create actions
        ActionListener okActionListener =new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
        		// handle OK button event
        		commitChanges();
        		// The commit runs first; dispose then records the window position.
        		dispose();		
            }
        };
		
        ActionListener cancelActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	// cancel changes
            	cancelChanges();
            	
            	// Cancel makes no change to the link. cancelChanges is empty here, but it is
            	// protected, so a subclass may override it.
            	dispose();
            }
        };
        
        
        // toolbar
        DefaultToolbar toolBar = new DefaultToolbar(okActionListener, cancelActionListener);
        
        // setup actions
        initActions(okActionListener, cancelActionListener);
        
        // center panel - vkey combo box
		JPanel vKeyEditPanel = createVKeyEditPanel(m_vKeyBox, m_sourceSnapshot, m_linkController);
        
		// left side panel
		JPanel leftPanel = new JPanel(new VerticalFlowLayout(5));
        leftPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        leftPanel.add(sourceLabel);
        leftPanel.add(maskSnapshotPanel);

		JPanel rightPanel = new JPanel(new VerticalFlowLayout(5));
        rightPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        rightPanel.add(m_destinationTitleLabel);
        rightPanel.add(m_destinationImageLabel);
        
        // main panel
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(toolBar, BorderLayout.NORTH);
		// The source goes west, the key editor in the center, and the destination east.
		mainPanel.add(leftPanel, BorderLayout.WEST);
		mainPanel.add(vKeyEditPanel, BorderLayout.CENTER);
        mainPanel.add(rightPanel, BorderLayout.EAST);
        
        // wrap with scrollpane
        JScrollPane mainPaneWrapper = new JScrollPane(mainPanel);
        
        // add to dialog
        setLayout(new BorderLayout());
        // Wrapping the whole panel in a scroll pane lets the content scroll if the dialog ends up
        // smaller than its packed size.
        add(mainPaneWrapper, BorderLayout.CENTER);
		
        // set up dialog
		setLocation(TutorialConfiguration.getInstance().getLinkEditorLocation());
		pack();
		// Focus is requested only after the dialog is shown, because requestFocusInWindow fails
		// for a component that is not yet showing.
		setVisible(true);
		
		// set focus
		m_vKeyBox.requestFocusInWindow();
	}

    @Override
	public void dispose() {
		// The location is read after super.dispose, so the value saved is wherever the dialog was
		// when it closed. Both the OK and Cancel paths pass through here.
		super.dispose();
		
		TutorialConfiguration.getInstance().updateLinkEditorLocation(getLocation());
	}

    
	// --------------------------------------------------------- 
	// getters & setters
	// --------------------------------------------------------- 
    private String getVKey(LinkController linkController) {
 		// Returns null for a link with no virtual keys; when a link has several keys, only the
 		// first one is edited.
 		return linkController.getVirtualKeys().isEmpty() ? null : linkController.getVirtualKeys().get(0);
	}

	public void eventHoverColor(int rgb) {
		// not supported yet
	}

	public void eventSetColor(int rgb) {
		// not supported yet		
	}
	
	
	// --------------------------------------------------------- 
	// support methods
	// --------------------------------------------------------- 
	/**
	 * Commit any changes
	 */
	protected void commitChanges() {
		// The operation is labelled with the link editor message. The controller records the key
		// change in it, and the operation is then committed. A null selection is passed on
		// unchanged.
		DataOperation dataOperation = m_context.getDataManager().createUndoableDataOperation(
				Messages.MSG_COMPONENT_LINK_EDITOR_2, "edit tutorial link");

		// get text
		String newVKey = (String) m_vKeyBox.getSelectedItem();

		// update link
		m_linkController.setNewLinkVirualKey(newVKey, dataOperation);
		
		// commit controller changes
		dataOperation.commit();
	}

	/**
	 * Cancel any changes
	 */
	protected void cancelChanges() {
		// nothing to do here
	}
	
	/**
	 * Replaces whatever area was marked with the clicked one and syncs the combo box, so OK
	 * commits the key of the last clicked area.
	 */
	private void handleAreaSelected(TouchArea touchArea) {
		// update link
		m_sourceSnapshot.clearActiveAreas();
		m_sourceSnapshot.addActiveArea(touchArea);
		
		// update combo box
		m_vKeyBox.setSelectedItem(touchArea.toVKey());
	}

	// --------------------------------------------------------- 
	// setup methods
	// --------------------------------------------------------- 
	/**
	 * @param okActionListener
	 * @param cancelActionListener
	 * 
	 * Add Esc = Cancel and Ctrl+Enter = OK actions
	 */
	private void initActions(final ActionListener okActionListener, final ActionListener cancelActionListener) {
		// OK action, independent of the toolbar button
		Action okAction = new ActionBase()
		{
            @Override
			protected void execute(ActionEvent e)
            {
                // Delegates to the same listener as the toolbar OK button, so the keyboard path
                // and the button both commit and then dispose.
                okActionListener.actionPerformed(e);   
            }
		};
	    
		// give a stroke (key)
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_MASK);
		// And a input map. input map converts stroke to action and then actions work
		getRootPane().getActionMap().put(okAction, okAction);
		// WHEN_IN_FOCUSED_WINDOW makes Ctrl+Enter work whichever child has focus, including the
		// combo box. The action object itself serves as its action-map key.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, okAction);
		
		// Cancel action, independent of the toolbar button
	    Action cancelAction = new ActionBase()
	    {
            @Override
			protected void execute(ActionEvent e)
            {
                cancelActionListener.actionPerformed(e);   
            }
	    };
	    // give a stroke (key)
	    stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// And a input map. input map converts stroke to action and then actions work
	    getRootPane().getActionMap().put(cancelAction, cancelAction);
	    // Esc runs the toolbar's cancel listener in the same way.
	    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, cancelAction);
	}

	
	// --------------------------------------------------------- 
	// static methods
	// --------------------------------------------------------- 
	public static JPanel createVKeyEditPanel(JComboBox vKeyBox, PhoneLinksImage phoneSnapshot, LinkController linkController) {
        // enhanced edit - allow users to choose link
        AutoCompletion.enable(vKeyBox);
        // Equal minimum, preferred and maximum sizes pin the combo box at 250 by 25, so the
        // surrounding layouts do not stretch or shrink it.
        vKeyBox.setMinimumSize(new Dimension(250, 25));
        vKeyBox.setPreferredSize(new Dimension(250, 25));
        vKeyBox.setMaximumSize(new Dimension(250, 25));
        
        JLabel caption = new JLabel();
        caption.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        caption.setText(com.mc.common.resource.Messages.MSG_COMPONENT_VIRTUAL_KEY);
        caption.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        JPanel centerPanel = new JPanel(new VerticalLayout(3, 2));
        centerPanel.add(caption);
        centerPanel.add(vKeyBox);
        
        // put in vertical layout to center in page
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Glue above and below the caption and combo box centers them vertically in the available
        // height.
        mainPanel.add(Box.createVerticalGlue());
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        mainPanel.add(Box.createVerticalGlue());
        
        // done
		return mainPanel;
	}


	/**
	 * The title is built from the two nodes' node numbers, whereas the labels inside the dialog
	 * show graph node ids.
	 */
	private static String createTitle(TutorialLinkController linkController) {
		// e.g. "<link editor> - node 1 to node 2"
		StringBuffer result = new StringBuffer(com.mc.common.resource.Messages.MSG_COMPONENT_LINK_EDITOR_2);
		result.append(" - ");
		result.append(com.mc.common.resource.Messages.MSG_COMPONENT_NODE.toLowerCase());
		result.append(" ");
		result.append(linkController.getSourceNodeController().getNodeNumber());
		result.append(" to ");
		result.append(com.mc.common.resource.Messages.MSG_COMPONENT_NODE.toLowerCase());
		result.append(" ");
		result.append(linkController.getDestinationNodeController().getNodeNumber());
		return result.toString();
	}
}
