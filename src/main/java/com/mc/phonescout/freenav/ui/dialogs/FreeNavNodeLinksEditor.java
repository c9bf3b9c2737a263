/*
 * Shows a modeless dialog for editing the outgoing links of one free-navigation graph node. The
 * constructor builds a phone snapshot of the node, turns each GraphLink of the node's outgoing
 * link controllers into a LinkBase, and gives them to a LinkEditorPanel. The panel calls back
 * through the GraphInteractionInterface methods to check ids, list virtual keys, select or
 * highlight graph items, and add, update or remove links. Each edit runs inside one undoable
 * DataOperation that is committed before the source node's views are refreshed. The dialog
 * registers as a selection listener on the context so that selecting a node in the graph fills in
 * the destination, and dispose undoes that registration.
 */
package com.mc.phonescout.freenav.ui.dialogs;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;
import com.mc.classic.ui.components.phone.PhoneSnapshot;
import com.mc.common.cache.ImageCache;
import com.mc.common.device_bridge.DeviceImageUtils;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.resource.Messages;
import com.mc.obmodel.Device;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.LinkBase;
import com.mc.phonescout.common.VirtualKeysCache;
import com.mc.phonescout.common.controllers.LinkController;
import com.mc.phonescout.common.ui.LinkEditorPanel;
import com.mc.phonescout.freenav.FreeNavConfiguration;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavLinkController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.DataOperation;
import com.mc.ui.framework.controllers.SelectionListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class FreeNavNodeLinksEditor extends DialogBase implements LinkEditorPanel.GraphInteractionInterface, SelectionListener {

    private static final long serialVersionUID = 1L;

    private final MainFrame m_mainFrame;
    private final FreeNavGraphView m_freeNavGraphView;
    private final FreeNavContext m_context;
    /**
     * Source node of every link edited here; getLinkTo(destinationId) on it finds the existing
     * link controller for a destination.
     */
    private final FreeNavNodeController m_currentNode;
    /**
     * Set by initPhoneSnapshot, then shown in the left panel and also passed to the
     * LinkEditorPanel.
     */
    private PhoneSnapshot m_currentSnapshot;
    private LinkEditorPanel m_linkEditorPanel;

    public FreeNavNodeLinksEditor(final FreeNavGraphView freeNavGraphView, FreeNavContext context, FreeNavNodeController currentNode) {
        super(context.getMainFrame(), Messages.MSG_COMPONENT_LINK_EDITOR_FOR_NODE + " " + currentNode.getGraphNodeId(), false);
        m_context = context;
        m_mainFrame = context.getMainFrame();
        m_freeNavGraphView = freeNavGraphView;
        m_currentNode = currentNode;

        // Must run before the LinkEditorPanel is built, because the panel takes m_currentSnapshot,
        // which is still null until this call.
        initPhoneSnapshot();
        final List<LinkBase> links = initLinks();
        m_linkEditorPanel = new LinkEditorPanel(links, m_currentSnapshot, this, m_mainFrame);

        JButton goToSource = new JButton(Messages.MSG_COMPONENT_GO_TO_SOURCE_NODE_2);
        goToSource.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                freeNavGraphView.selectNode(m_currentNode.getNodeInstance(freeNavGraphView), false);
            }
        });

        initActions();
        addFocusListener(new FocusListener() {

            @Override
            public void focusLost(FocusEvent e) {
            }

            @Override
            public void focusGained(FocusEvent e) {
                // Whenever the dialog gains focus, focus moves on to the panel's OK button;
                // controllerSelected calls requestFocus, so selecting a node in the graph ends
                // with the OK button focused.
                m_linkEditorPanel.focusOkButton();
            }
        });

        m_context.addSelectionListener(this);

        JPanel snapshotPanel = new JPanel();
        snapshotPanel.setLayout(new XYLayout());
        // XYLayout places the snapshot at the origin with its own width and height, so it is shown
        // at the size of the image or LCD chosen in initPhoneSnapshot.
        snapshotPanel.add(m_currentSnapshot, new XYConstraints(0, 0, m_currentSnapshot.getWidth(), m_currentSnapshot.getHeight()));
        m_currentSnapshot.setVisible(true);
        snapshotPanel.setBorder(BorderFactory.createEmptyBorder(5, 2, 2, 2));

        JPanel leftPanel = new JPanel(new VerticalFlowLayout());
        JPanel phoneGroup = new JPanel(new VerticalFlowLayout());
        phoneGroup.add(new JLabel(Messages.MSG_COMPONENT_NODE + " " + m_currentNode.getGraphNodeId()));
        phoneGroup.add(snapshotPanel);
        phoneGroup.add(goToSource);
        phoneGroup.setBorder(BorderFactory.createEtchedBorder());
        leftPanel.add(phoneGroup);
        leftPanel.add(new JPanel());

        JPanel rightPanel = new JPanel();
        rightPanel.add(m_linkEditorPanel);
        rightPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(leftPanel, BorderLayout.WEST);
        mainPanel.add(rightPanel, BorderLayout.CENTER);

        add(mainPanel);
        setResizable(false);
        pack();

        // The location saved by dispose is reused here, so the dialog reopens where the last one
        // was closed.
        setLocation(FreeNavConfiguration.getInstance().getNodeLinkEditorLocation());
        setVisible(true);
    }

    /**
     * The selection callbacks pass 0 to clear the destination; createLink gives destination 0 its
     * own tag type.
     */
    public void setDestinationNode(int nodeId) {
        m_linkEditorPanel.setDestinationNode(nodeId);
    }

    @Override
    public boolean isValidNode(final int nodeId) {
        if (nodeId < 0) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(m_mainFrame, Messages.MSG_COMPONENT_INAVLID_NODE + ": " + nodeId);
                }
            });

            return false;
        }

        if (m_context.resolveGraphNode(nodeId) == null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(m_mainFrame, Messages.MSG_COMPONENT_INAVLID_NODE + ": " + nodeId);
                }
            });

            return false;
        }

        return true;
    }

    @Override
    public Vector<String> getVirtualKeys() {
        return VirtualKeysCache.getVirtualKeys(m_context.getDeviceIF());
    }

    @Override
    public void selectNode(int nodeId) {
        // The id is resolved to a GraphNode and then to its controller; if no controller is found,
        // the graph selection is left unchanged.
        FreeNavNodeController nodeToSelect = m_context.getNodeController(m_context.resolveGraphNode(nodeId));
        if (nodeToSelect != null) {
            m_freeNavGraphView.selectNode(nodeToSelect.getNodeInstance(m_freeNavGraphView), false);
        }
    }

    @Override
    public void highlightLink(GraphLink link) {
        // The controller is looked up by the link's destination only, so the highlight applies to
        // the whole link controller to that destination, which every GraphLink to that node
        // shares.
        FreeNavLinkController linkController = getFreeNavLinkController(link);
        if (linkController != null) {
            linkController.setHighlighted(true);
        }
    }

    @Override
    public void unhighlightLink(GraphLink link) {
        FreeNavLinkController linkController = getFreeNavLinkController(link);
        if (linkController != null) {
            linkController.setHighlighted(false);
        }
    }


    @Override
    public void controllerSelected(Object parent, Controller controller) {
        // A single node selected in the graph becomes the destination, and the dialog takes focus.
        if (controller != null && controller instanceof FreeNavNodeController) {
            setDestinationNode(((FreeNavNodeController) controller).getGraphNodeId());
            requestFocus();
        }
    }
    @Override
    public void controllersSelected(Object parent, List<? extends Controller> controller) {
        // Only the first selected controller is checked; a multi-selection that starts with a node
        // clears the destination to 0.
        if (controller != null && controller.get(0) instanceof FreeNavNodeController) {
            setDestinationNode(0);
        }
    }

    @Override
    public void controllerUnSelected(Object parent, Controller controller) {
        if (controller != null && controller instanceof FreeNavNodeController) {
            setDestinationNode(0);
        }
    }

    @Override
    public void dispose() {
        // After closing, links the panel highlighted are unhighlighted so they do not stay marked
        // in the graph. The listener is removed so later graph selections no longer reach this
        // dialog, and the location is stored for the next editor.
        super.dispose();
        if (m_linkEditorPanel != null) {
            m_linkEditorPanel.unhighlightLinks();
        }
        m_context.removeSelectionListener(this);
        FreeNavConfiguration.getInstance().updateNodeLinkEditorLocation(getLocation());
    }

    /**
     * Flattens the outgoing links: one controller can carry several GraphLinks, and each becomes
     * its own LinkBase. For example, two controllers with 3 and 1 graph links give 4 entries, so
     * the initial capacity is only a lower bound.
     */
    private List<LinkBase> initLinks() {
        Set<? extends LinkController> links = m_currentNode.getOutgoingLinks();
        List<LinkBase> result = new ArrayList<LinkBase>(links.size());

        for (LinkController link : links) {
            for (GraphLink graphLink : link.getGraphLinks()) {
                result.add(new LinkBase(graphLink));
            }
        }

        return result;
    }

    /**
     * Builds the snapshot from the last of the node's ordered media frames. With no frames, the
     * image data is null and the size is taken from the device's LCD image size.
     */
    private void initPhoneSnapshot() {
        GraphNode graphNode = m_currentNode.getGraphNode();
        Device device = graphNode.getGraph().getDevice();
        DeviceIF deviceIF = m_mainFrame.getEnsembleManager().getDeviceInterface(device);
        GraphMediaFrame[] frames = PhoneScoutUtils.getOrderedFrames(PhoneScoutUtils.getMedia(graphNode));

        final int[][] imageData;
        final int width;
        final int height;

        if (frames != null && frames.length > 0) {
            final BufferedImage image = ImageCache.loadImage(frames[frames.length - 1].getFilePath(), graphNode.getDataAccess()).getBufferedImage();
            imageData = new int[image.getHeight()][image.getWidth()];
            for (int i = 0; i < image.getHeight(); i++) {
                for (int j = 0; j < image.getWidth(); j++) {
                    // Rows are indexed by y and columns by x, so getRGB receives (j, i); each
                    // entry holds the pixel's packed RGB int.
                    imageData[i][j] = image.getRGB(j, i);
                }
            }
            width = image.getWidth();
            height = image.getHeight();
        } else {
            Dimension screenSize = DeviceImageUtils.getLcdImageSize(device);
            imageData = null;
            width = screenSize.width;
            height = screenSize.height;
        }

        m_currentSnapshot = new PhoneSnapshot(deviceIF, imageData, width, height, true, new Rectangle(0, 0), null);
        m_currentSnapshot.setVisible(true);
    }

    private void initActions() {
        Action exit = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent arg0) {
                dispose();
            }
        };
        // Ctrl+Enter anywhere in the focused window closes the dialog through dispose; the action
        // object itself serves as its action-map key.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_MASK);
        getRootPane().getActionMap().put(exit, exit);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, exit);
    }

    @Override
    public void addLink(LinkBase link) {
        DataOperation dataOperation = m_context.getDataManager().createUndoableDataOperation(Messages.MSG_COMPONENT_NEW_LINK, "create new node link");
        createLink(link.getDestinationNodeId(), link.getVKey(), link.getTagTypeId(), dataOperation);
        dataOperation.commit();
        m_currentNode.refreshViews();
    }

    @Override
    public void updateLink(LinkBase oldLink, LinkBase newLink) {
        if (oldLink != null) {
            DataOperation dataOperation = m_context.getDataManager().createUndoableDataOperation(Messages.MSG_COMPONENT_LINK_EDITOR_3, "update node link");
            if (oldLink.getParentLink() != null) {
                removeLink(oldLink.getParentLink(), dataOperation);
            } else {
                FreeNavLinkController linkController = m_currentNode.getLinkTo(oldLink.getDestinationNodeId());
                if (linkController != null) {
                    linkController.removeVirualKey(oldLink.getVKey(), dataOperation);
                }
            }
            createLink(newLink.getDestinationNodeId(), newLink.getVKey(), newLink.getTagTypeId(), dataOperation);
            dataOperation.commit();
            m_currentNode.refreshViews();
        }
    }

    @Override
    public void removeLink(LinkBase link) {
        DataOperation dataOperation = m_context.getDataManager().createUndoableDataOperation(Messages.MSG_COMPONENT_REMOVE_LINKS, "remove node link");
        if (link != null && link.getParentLink() != null) {
            removeLink(link.getParentLink(), dataOperation);
        } else if (link != null) {
            FreeNavLinkController linkController = m_currentNode.getLinkTo(link.getDestinationNodeId());
            if (linkController != null) {
                linkController.removeVirualKey(link.getVKey(), dataOperation);
            }
        }
        dataOperation.commit();
        m_currentNode.refreshViews();
    }

    private void createLink(int destinationNodeId, String key, int tagType, DataOperation dataOperation) {
        // Destination 0 overrides the caller's tag type with 3. An existing controller to the
        // destination is reused; otherwise a new one is created. For example, adding a second key
        // toward node 7 adds it to the existing link controller for node 7 instead of creating a
        // second link.
        if (destinationNodeId == 0) {
            tagType = 3;
        }

        FreeNavNodeController destinationController = m_context.getNodeController(m_context.resolveGraphNode(destinationNodeId));
        FreeNavLinkController linkController = m_currentNode.getLinkTo(destinationNodeId);
        if (linkController == null) {
            linkController = FreeNavLinkController.createLinkControllerInstance(m_currentNode, destinationController, m_context);
        }
        linkController.addNewVirtualKey(key, tagType, dataOperation);
    }

    private void removeLink(GraphLink link, DataOperation dataOperation) {
        // Removes the GraphLink's virtual key from the controller to its destination; if no such
        // controller exists, nothing is removed.
        FreeNavLinkController linkController = getFreeNavLinkController(link);
        if (linkController != null) {
            linkController.removeVirualKey(link.getKeyVirtualID(), dataOperation);
        }
    }

    /**
     * The lookup depends only on the destination id, so every GraphLink to the same node maps to
     * the same controller.
     */
    private FreeNavLinkController getFreeNavLinkController(GraphLink graphLink) {
        return m_currentNode.getLinkTo(graphLink.getDestinationGraphNodeID());
    }

}
