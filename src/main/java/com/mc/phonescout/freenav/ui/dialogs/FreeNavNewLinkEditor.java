/*
 * Provides a modeless dialog that adds links from each source node to one destination node,
 * reusing EditLinkDialog for the key-editing UI and recording all changes in one undoable data
 * operation. The destination is picked either by selecting a node in the application, since the
 * dialog registers itself as a selection listener, or through a find dialog opened with Ctrl+F.
 * Links are created in addLinks, which does nothing until a destination is set. dispose closes the
 * find dialog, commits the operation if still open, unregisters the listener and stores the dialog
 * location.
 */
package com.mc.phonescout.freenav.ui.dialogs;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.LinkBase;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.common.ui.EditLinkDialog;
import com.mc.phonescout.freenav.FreeNavConfiguration;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavLinkController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.DataOperation;
import com.mc.ui.framework.controllers.SelectionListener;
import com.mc.ui.framework.utils.DialogUtils;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * The modeless editor for adding links from the source nodes to a selected destination node.
 */
public class FreeNavNewLinkEditor extends EditLinkDialog implements SelectionListener {

    private static final long serialVersionUID = 1L;

    private final FreeNavContext m_context;
    private final List<FreeNavNodeController> m_souceNodes;

    /**
     * Null until the user picks a node; while null, addLinks ignores every request.
     */
    private FreeNavNodeController m_destinationNode;

    /**
     * Holds the most recent find dialog; opening a new one or selecting a node disposes it first.
     */
    private FindNodeDialog m_findNodeDialog;

    /**
     * Shared by every addLinks call while the dialog is open and committed in dispose, so all
     * links added in one session undo together.
     */
    private final DataOperation m_dataOperation;

    /**
     *
     * @param context
     *            - application context
     * @param sourceNodes
     *            - link source nodes
     */
    public FreeNavNewLinkEditor(FreeNavContext context, List<FreeNavNodeController> sourceNodes) {
        // The base dialog gets no existing keys, the first available source image and a
        // destination title saying no node is selected yet.
        super(context.getMainFrame(), context.getDeviceIF(), Collections.emptySet(),
                createSourceTitle(sourceNodes), createSourceImage(sourceNodes),
                Messages.MSG_COMPONENT_DESTINATION + ": " + Messages.MSG_COMPONENT_NO_NODE_SELECTED.toLowerCase(), null,
                Messages.MSG_COMPONENT_NEW_LINK, FreeNavConfiguration.getInstance().getLinkEditorLocation());

        m_context = context;
        m_souceNodes = sourceNodes;

        m_dataOperation = context.getDataManager().createUndoableDataOperation(Messages.MSG_COMPONENT_NEW_LINK,
                "new link");

        // Registered for the dialog's lifetime and removed again in dispose.
        m_context.addSelectionListener(this);

        // The destination area starts as a text prompt instead of an image.
        m_destinationImageLabel.setIcon(null);
        m_destinationImageLabel.setText(Messages.MSG_COMPONENT_CLICK_ON_A_NODE_TO_SELECT);

        // When the dialog gains focus, for example after assignDestinationNode requests it, focus
        // moves on to the key combo box so keys can be typed directly.
        addFocusListener(new FocusListener() {

            @Override
            public void focusLost(FocusEvent e) {
            }

            @Override
            public void focusGained(FocusEvent e) {
                m_vKeyBox.requestFocusInWindow();
            }
        });

        initActions();
    }

    @Override
    public void dispose() {
        super.dispose();

        if (m_findNodeDialog != null) {
            m_findNodeDialog.dispose();
        }

        // Commits only if not yet committed, which finalises the session's links as the dialog
        // closes.
        if (!m_dataOperation.isComitted()) {
            m_dataOperation.commit();
        }

        m_context.removeSelectionListener(this);

        // Saves the position that both link editors read back through getLinkEditorLocation when
        // they open.
        FreeNavConfiguration.getInstance().updateLinkEditorLocation(getLocation());
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.mc.ui.framework.controllers.SelectionListener#controllerSelected(java.lang.Object,
     * com.mc.ui.framework.controllers.Controller)
     */
    @Override
    public void controllerSelected(Object parent, Controller controller) {
        // Any selected node controller becomes the destination; other controller types are
        // ignored.
        if (controller instanceof FreeNavNodeController) {
            if (m_findNodeDialog != null) {
                m_findNodeDialog.dispose();
            }

            assignDestinationNode((FreeNavNodeController) controller);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.mc.ui.framework.controllers.SelectionListener#controllerUnSelected(java.lang.Object,
     * com.mc.ui.framework.controllers.Controller)
     */
    @Override
    public void controllerUnSelected(Object parent, Controller controller) {
        // Ignore
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.mc.ui.framework.controllers.SelectionListener#controllersSelected(java.lang.Object,
     * java.util.List)
     */
    @Override
    public void controllersSelected(Object parent, List<? extends Controller> controller) {
        // Ignore
    }

    /**
     * For each source node and each link, looks up the source's link to the destination's graph
     * node id, creates a controller when there is none, and adds the link's key and tag type
     * through the shared data operation. A source node's views refresh once after all its links
     * are added, so two sources and three links give six key additions and two refreshes.
     */
    @Override
    public void addLinks(List<LinkBase> links) {
        if (m_destinationNode != null) {
            for (FreeNavNodeController sourceFreeNavNodeController : m_souceNodes) {
                for (LinkBase link : links) {

                    FreeNavLinkController linkController = sourceFreeNavNodeController
                            .getLinkTo(m_destinationNode.getGraphNodeId());
                    if (linkController == null) {
                        linkController = FreeNavLinkController.createLinkControllerInstance(
                                sourceFreeNavNodeController, m_destinationNode, m_context);
                    }
                    linkController.addNewVirtualKey(link.getVKey(), link.getTagTypeId(), m_dataOperation);
                } // for(links)

                sourceFreeNavNodeController.refreshViews();
            }
        }
    }

    @Override
    public void removeLinks(List<LinkBase> links) {
        // Ignore
    }

    /**
     * Shows the node's display image, or the no-image icon and text when it has none; focus is
     * requested only in the image case. The title then shows the lowercase node word and the graph
     * node id.
     */
    private void assignDestinationNode(FreeNavNodeController nodeController) {
        m_destinationNode = nodeController;

        if (m_destinationNode.getDisplayImage() != null) {
            m_destinationImageLabel.setIcon(new ImageIcon(m_destinationNode.getDisplayImage()));
            m_destinationImageLabel.setText("");

            requestFocus();
        } else {
            m_destinationImageLabel.setIcon(s_noImage);
            m_destinationImageLabel.setText(Messages.MSG_COMPONENT_NO_IMAGE);
        }

        m_destinationTitleLabel.setText(Messages.MSG_COMPONENT_DESTINATION + ": "
                + Messages.MSG_COMPONENT_NODE.toLowerCase() + " " + m_destinationNode.getGraphNodeId());
    }

    /**
     * Ctrl+F opens a FindNodeDialog at this dialog's screen position, first closing any open one.
     * A found FreeNavNodeController becomes the destination, other or null results are ignored,
     * and a node in a graph that is not loaded produces an error dialog over the main frame.
     */
    private void initActions() {
        ActionBase findNodeAction = new ActionBase() {

            @Override
            protected void execute(ActionEvent e) {
                if (m_findNodeDialog != null) {
                    m_findNodeDialog.dispose();
                }

                FindNodeDialog.NodeFoundCallback callback = new FindNodeDialog.NodeFoundCallback() {

                    @Override
                    public void nodeFound(NodeController foundNodeController) {
                        if (foundNodeController != null && foundNodeController instanceof FreeNavNodeController) {
                            assignDestinationNode((FreeNavNodeController) foundNodeController);
                        }
                    }

                    @Override
                    public void notLoadedNodeFound(int nodeId) {
                        final String text = "Node " + nodeId + " belongs to not loaded graph";
                        DialogUtils.showError(text, m_context.getMainFrame());
                    }
                };

                m_findNodeDialog = new FindNodeDialog(callback, getLocationOnScreen(), m_context);
            }

        };

        // install accelerators
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK);
        getRootPane().getActionMap().put(findNodeAction, findNodeAction);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, findNodeAction);
    }

    /**
     * A single source is titled by its lowercased name rather than its graph node id; any other
     * count gives the count and the lowercase nodes word.
     */
    private static String createSourceTitle(List<FreeNavNodeController> nodeControllers) {
        if (nodeControllers.size() == 1) {
            return Messages.MSG_COMPONENT_SOURCE + ": " + nodeControllers.get(0).getName().toLowerCase();
        }

        return Messages.MSG_COMPONENT_SOURCE + ": " + nodeControllers.size() + " "
                + Messages.MSG_COMPONENT_NODES.toLowerCase();
    }

    /**
     * Returns the first non-null display image in list order, or null for an empty list or when no
     * node has one.
     */
    private static BufferedImage createSourceImage(List<FreeNavNodeController> nodeControllers) {
        BufferedImage result = null;

        for (FreeNavNodeController node : nodeControllers) {
            if (node.getDisplayImage() != null) {
                result = node.getDisplayImage();
                break;
            }
        }

        return result;
    }
}
