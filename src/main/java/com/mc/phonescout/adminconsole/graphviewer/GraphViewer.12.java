package com.mc.phonescout.adminconsole.graphviewer;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.mc.common.Log;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.phonescout.GraphListener;
import com.mc.common.resource.Messages;
import com.mc.net.callback.INetMessageEvent;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphNode;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.components.text_inputs.IntegerTextField;
import com.mc.ui.framework.utils.AutoCompletion;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoLinkLabel;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoSelection;
import com.nwoods.jgo.JGoViewListener;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Panel that shows a Graph through JGo view objects and hosts the dialogs for adding links between
 * its nodes.
 */
public class GraphViewer extends JPanel implements JGoDocumentListener, MouseListener, JGoViewListener, KeyListener, ActionListener, MouseWheelListener, INetMessageEvent, GraphListener, PhoneScoutStateListener, PhoneScoutLinkListener {

    Graph m_graph;
    PanelParent m_parent;
    /**
     * Maps each model node to its view node. Links get attached to ports only for nodes that have
     * an entry here.
     */
    HashMap<GraphNode, Node> m_nodeMap = new HashMap<GraphNode, Node>();
    /**
     * Shared list of virtual key IDs. Each dialog builds its key combo boxes from it when it
     * opens, so it must be filled before a dialog is created.
     */
    private Vector<String> virtualKeys;

    /**
     * Creates regular or dynamic links from the given source nodes.
     */
    private class CreateLinkDialog extends DialogBase implements ActionListener, MouseListener {

        private static final String MENU_ITEM_GROUP_LINK = "Group";

        private static final String MENU_ITEM_SUBGROUP_LINK = "Sub-Group";

        private final JPanel m_regularLinkPanel;
        private final JPanel m_dynamicLinkPanel;
        private final JRadioButton m_regularLink;
        private final JRadioButton m_dynamicLink;

        private JButton m_ok;
        private JButton m_cancel;

        private final JComboBox m_dynamicLinkType;

        private IntegerTextField m_nodeEntry;

        /**
         * Number of key combo boxes shown. It also serves as the initial capacity of m_keyEntry.
         */
        private int m_numKeys = 12;

        private Vector<JComboBox> m_keyEntry = new Vector<JComboBox>(m_numKeys);

        private List<GraphNode> m_sourceNodes;

        /**
         * selectedNodes becomes the source list used when OK is pressed.
         */
        public CreateLinkDialog(Point p, List<GraphNode> selectedNodes) {

            super(GraphViewer.this.m_parent.getMainFrame(), "Link Creation Editor", false);

            setLayout(new VerticalFlowLayout());

            m_sourceNodes = selectedNodes;

            m_nodeEntry = new IntegerTextField(0);
            m_nodeEntry.setColumns(6);

            ButtonGroup buttonGroup = new ButtonGroup();
            m_regularLink = new JRadioButton("Regular Link");
            m_dynamicLink = new JRadioButton("Dynamic Link");
            m_regularLink.addActionListener(this);
            m_dynamicLink.addActionListener(this);
            buttonGroup.add(m_regularLink);
            buttonGroup.add(m_dynamicLink);

            m_regularLink.setSelected(true);

            JPanel linkTypePanel = new JPanel();
            linkTypePanel.setLayout(new VerticalFlowLayout());
            linkTypePanel.add(m_regularLink);
            linkTypePanel.add(m_dynamicLink);
            linkTypePanel.setBorder(BorderFactory.createTitledBorder("Link Type"));

            JPanel destPanel = new JPanel();
            destPanel.setLayout(new VerticalFlowLayout());
            destPanel.add(m_nodeEntry);
            destPanel.setBorder(BorderFactory.createTitledBorder("Destination"));

            JPanel entryPanel = new JPanel();
            entryPanel.setLayout(new VerticalFlowLayout());
            for (int i = 0; i < m_numKeys; i++) {
                JComboBox entry = new JComboBox(virtualKeys);
                AutoCompletion.enable(entry);
                entryPanel.add(entry);
                m_keyEntry.add(entry);
            }
            entryPanel.setBorder(BorderFactory.createTitledBorder("VKeys:"));

            m_regularLinkPanel = new JPanel();
            m_regularLinkPanel.setLayout(new VerticalFlowLayout());
            m_regularLinkPanel.add(destPanel);
            m_regularLinkPanel.setBorder(BorderFactory.createTitledBorder("Regular Link Properties"));
            m_regularLinkPanel.setVisible(true);

            m_dynamicLinkType = new JComboBox();
            m_dynamicLinkType.addItem(MENU_ITEM_GROUP_LINK);
            m_dynamicLinkType.addItem(MENU_ITEM_SUBGROUP_LINK);
            m_dynamicLinkType.setEditable(false);

            JPanel dynamicLinkTypePanel = new JPanel();
            dynamicLinkTypePanel.setLayout(new VerticalFlowLayout());
            dynamicLinkTypePanel.add(m_dynamicLinkType);
            dynamicLinkTypePanel.setBorder(BorderFactory.createTitledBorder("Dynamic Link Type"));

            m_dynamicLinkPanel = new JPanel();
            m_dynamicLinkPanel.setLayout(new VerticalFlowLayout());
            m_dynamicLinkPanel.add(dynamicLinkTypePanel);
            m_dynamicLinkPanel.setBorder(BorderFactory.createTitledBorder("Dynamic Link Properties"));
            m_dynamicLinkPanel.setVisible(false);

            m_ok = new JButton(Messages.MSG_COMPONENT_OK_12);
            m_ok.addActionListener(this);
            m_cancel = new JButton(Messages.MSG_COMPONENT_CANCEL_42);
            m_cancel.addActionListener(this);

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BorderLayout());
            buttonPanel.add(m_ok, BorderLayout.WEST);
            buttonPanel.add(m_cancel, BorderLayout.EAST);

            setLayout(new VerticalFlowLayout());
            add(linkTypePanel);
            add(m_dynamicLinkPanel);
            add(m_regularLinkPanel);
            add(entryPanel);
            add(buttonPanel);
            getRootPane().setDefaultButton(m_ok);

            doLayout();
            validate();
            pack();

            // The dialog is shifted left by its own width so its right edge sits at the requested
            // point. For example, p.x = 800 and a packed width of 300 place it at x = 500. This
            // must run after pack(), because the width is not final until then. The caller's Point
            // is changed in place.
            p.x = p.x - getWidth();
            setLocation(p);

            setVisible(true);

        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // Handles every button and radio button, telling them apart by event source.
            if (e.getSource() == m_cancel) {
                setVisible(false);
                dispose();
            } else if (e.getSource() == m_regularLink) {
                m_regularLinkPanel.setVisible(true);
                m_dynamicLinkPanel.setVisible(false);
                pack();
            } else if (e.getSource() == m_dynamicLink) {
                m_regularLinkPanel.setVisible(false);
                m_dynamicLinkPanel.setVisible(true);
                pack();
            } else if (e.getSource() == m_ok) {
                // Stays null for dynamic links, so the duplicate check below compares existing
                // links against a null destination.
                GraphNode destinationNode = null;
                int nodeId = 0;
                if (m_regularLink.isSelected()) {

                    String errorMsg = null;

                    try {
                        // If parsing fails, nodeId stays 0 and the lookup still runs with it. The
                        // user sees an error only if that lookup finds no node.
                        nodeId = Integer.parseInt(m_nodeEntry.getText());
                    } catch (NumberFormatException ex) {
                        Log.error(ex);
                        // We will handle this below by notifying the user
                    }

                    // Matches by ID across the data access layer, so a node found there may still
                    // belong to another graph. The next check rejects it in that case.
                    destinationNode = (GraphNode) (m_graph.getDataAccess().findObject(GraphNode.class, nodeId));
                    if (destinationNode != null && !GraphViewer.this.isGraphOfInterest(destinationNode.getGraph())) {
                        destinationNode = null;
                    }
                    if (destinationNode == null) {
                        errorMsg = "Could not find destination node";
                    }

                    if (errorMsg != null) {
                        final String finalErrorMsg = errorMsg;
                        // The message is shown after the current event finishes. Returning here
                        // skips dispose(), so the dialog stays open for correction.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(CreateLinkDialog.this, finalErrorMsg);
                            }
                        });
                        return;
                    }
                }

                // Stays -1 for regular links. Dynamic links use 2 for Group and 3 for Sub-Group.
                int linkTagType = -1;

                if (m_dynamicLink.isSelected()) {
                    // The combo box is not editable and holds only the two constants, so the else
                    // branch is reached only if another item is added there.
                    if (m_dynamicLinkType.getSelectedItem().equals(MENU_ITEM_GROUP_LINK)) {
                        linkTagType = 2;
                    } else if (m_dynamicLinkType.getSelectedItem().equals(MENU_ITEM_SUBGROUP_LINK)) {
                        linkTagType = 3;
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(CreateLinkDialog.this, "Invalid dynamic link type: " + m_dynamicLinkType.getSelectedItem());
                            }
                        });
                        return;
                    }
                }

                // Every non-blank key entry is combined with every source node. For example, 3
                // sources and 2 filled keys give up to 6 new links.
                for (JComboBox keyField : m_keyEntry) {
                    String keyVirtualID = String.valueOf(keyField.getSelectedItem());

                    if (keyVirtualID != null && !keyVirtualID.equals("")) {

                        for (GraphNode sourceNode : m_sourceNodes) {

                            // A link counts as existing only if it has the same destination object
                            // (identity, not equality) and the same virtual key. Matching links
                            // are skipped rather than duplicated.
                            boolean linkExists = false;
                            for (GraphLink existingLink : PhoneScoutUtils.getSourceGraphLinks(sourceNode)) {
                                if (existingLink.getDestinationGraphNode() == destinationNode && existingLink.getKeyVirtualID().equals(keyVirtualID)) {
                                    linkExists = true;
                                }
                            }

                            if (!linkExists) {

                                if (m_regularLink.isSelected()) {
                                    createRegularLink(sourceNode, destinationNode, keyVirtualID);
                                } else if (m_dynamicLink.isSelected()) {
                                    createDynamicLink(sourceNode, keyVirtualID, linkTagType);
                                }
                            }
                        }
                    }
                }

                setVisible(false);
                dispose();
            }
        }

        /**
         * Only fills the text field. The ID is parsed and checked when OK is pressed.
         */
        public void setDestinationNodeID(int nodeID) {
            m_nodeEntry.setText("" + nodeID);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

    }


    /**
     * Adds one labeled link per source node, all going to a single destination under one virtual
     * key. The links go straight into the view document instead of through createRegularLink.
     */
    private class DistributeLinkDialog extends DialogBase implements ActionListener, MouseListener {

        private JButton m_ok;
        private JButton m_cancel;

        private JRadioButton m_allExceptRoot;
        private JRadioButton m_selectedNodes;

        private JRadioButton m_useRoot;
        private JRadioButton m_useSelected;
        private JRadioButton m_enterNodeID;

        private IntegerTextField m_nodeEntry;

        private JComboBox m_keyEntry;

        public DistributeLinkDialog(Point p) {
            super(GraphViewer.this.m_parent.getMainFrame(), Messages.MSG_COMPONENT_LINK_DISTRIBUTION_EDITOR, false);

            // Build source panel

            ButtonGroup sourceGroup = new ButtonGroup();
            m_allExceptRoot = new JRadioButton(Messages.MSG_COMPONENT_ALL_EXCEPT_ROOT);
            m_selectedNodes = new JRadioButton("Selected nodes");
            sourceGroup.add(m_allExceptRoot);
            sourceGroup.add(m_selectedNodes);

            m_selectedNodes.setSelected(true);

            // Build destination panel

            ButtonGroup destGroup = new ButtonGroup();
            m_useRoot = new JRadioButton("Root node");
            m_useSelected = new JRadioButton("Selected node");
            m_enterNodeID = new JRadioButton("Node ID: ");
            destGroup.add(m_useRoot);
            destGroup.add(m_useSelected);
            destGroup.add(m_enterNodeID);

            m_useRoot.setSelected(true);
            
            m_nodeEntry = new IntegerTextField(0);
            m_nodeEntry.setColumns(6);
            m_nodeEntry.addKeyListener(new KeyListener() {
                @Override
                public void keyTyped(KeyEvent e) {
                }

                @Override
                public void keyPressed(KeyEvent e) {
                    // Typing in the ID field selects the "Node ID" option, so the typed value is
                    // the one used.
                    m_enterNodeID.setSelected(true);
                }

                @Override
                public void keyReleased(KeyEvent e) {
                }
            });

            JPanel sourcePanel = new JPanel();
            sourcePanel.setLayout(new VerticalFlowLayout());
            sourcePanel.add(m_allExceptRoot);
            sourcePanel.add(m_selectedNodes);
            sourcePanel.setBorder(BorderFactory.createTitledBorder("Source"));
            
            JPanel entryPanel = new JPanel();
            entryPanel.setLayout(new BorderLayout());
            entryPanel.add(m_enterNodeID, BorderLayout.WEST);
            entryPanel.add(m_nodeEntry, BorderLayout.EAST);

            JPanel destPanel = new JPanel();
            destPanel.setLayout(new VerticalFlowLayout());
            destPanel.add(m_useRoot);
            destPanel.add(m_useSelected);
            destPanel.add(entryPanel);
            destPanel.setBorder(BorderFactory.createTitledBorder("Destination"));

            // Build VirtualKey selection panel
            JLabel keyLabel = new JLabel("VKey: ");

            m_keyEntry = new JComboBox(virtualKeys);
            AutoCompletion.enable(m_keyEntry);
            
            JPanel keyPanel = new JPanel();
            keyPanel.setLayout(new BorderLayout());
            keyPanel.add(keyLabel, BorderLayout.WEST);
            keyPanel.add(m_keyEntry, BorderLayout.EAST);

            // Build ok and cancel buttons
            m_ok = new JButton(Messages.MSG_COMPONENT_OK_11);
            m_ok.addActionListener(this);
            m_cancel = new JButton(Messages.MSG_COMPONENT_CANCEL_41);
            m_cancel.addActionListener(this);

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BorderLayout());
            buttonPanel.add(m_ok, BorderLayout.WEST);
            buttonPanel.add(m_cancel, BorderLayout.EAST);

            // Add the panels to the dialog

            setLayout(new VerticalFlowLayout());
            add(sourcePanel);
            add(destPanel);
            add(keyPanel);
            add(buttonPanel);
            // Pressing Enter in this dialog triggers Cancel, not OK.
            getRootPane().setDefaultButton(m_cancel);

            doLayout();
            validate();
            pack();
            
            p.x = p.x - getWidth();
            
            setLocation(p);

            setVisible(true);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            if (e.getSource() == m_cancel) {
                setVisible(false);
                dispose();
            } else if (e.getSource() == m_ok) {
                String errorMsg = null;

                // m_useSelected uses the selected node as the destination,
                // m_selectedNodes uses the selected nodes as the sources.
                
                Set<GraphNode> selectedNodes = new HashSet<GraphNode>();
                // The view selection is read when OK is pressed, not when the dialog opens. It is
                // read only if a source or destination option depends on it.
                if (m_useSelected.isSelected() || m_selectedNodes.isSelected()) {
                    JGoSelection selection = m_viewPane.getSelection();
                    // Iteration stops at the first position that has no object.
                    for (JGoListPosition listPos = selection.getFirstObjectPos(); selection.getObjectAtPos(listPos) != null; listPos = selection.getNextObjectPos(listPos)) {
                        JGoObject jgoObject = selection.getObjectAtPos(listPos);
                        // Only view nodes count; selected links and labels are ignored. The set
                        // removes duplicates.
                        if (jgoObject instanceof Node) {
                            selectedNodes.add(((Node)jgoObject).getGraphNode());
                        }
                    }
                }

                // Attempt to find the node the user entered.
                GraphNode enteredNode = null;
                int nodeId = 0;
                if (m_enterNodeID.isSelected()) {
                    try {
                        nodeId = Integer.parseInt(m_nodeEntry.getText());
                    } catch (NumberFormatException ex) {
                        Log.error(ex);
                        // We will handle this below by notifying the user
                    }
                    enteredNode = (GraphNode) (m_graph.getDataAccess().findObject(GraphNode.class, nodeId));
                    // Rejects IDs that resolve to a node outside this graph.
                    if (enteredNode != null && !isNodeInGraph(enteredNode)) {
                        enteredNode = null;
                    }
                }

                Set<GraphNode> sourceNodes = null;
                if (m_selectedNodes.isSelected()) {
                    sourceNodes = selectedNodes;
                } else if (m_allExceptRoot.isSelected()) {
                    sourceNodes = new HashSet<GraphNode>();
                    // All nodes except the root. If there is no root, nothing is removed.
                    sourceNodes.addAll(Arrays.asList(m_graph.getGraphNodes()));
                    sourceNodes.remove(getRootNode());
                }

                GraphNode destinationNode = null;
                if (m_useRoot.isSelected()) {
                    destinationNode = getRootNode();
                } else if (m_useSelected.isSelected() && selectedNodes.size() == 1) {
                    destinationNode = (GraphNode) selectedNodes.toArray()[0];
                } else if (m_enterNodeID.isSelected()) {
                    destinationNode = enteredNode;
                }

                // Validate user input before creating the links.
                String keyVirtualID = String.valueOf(m_keyEntry.getSelectedItem());
                // Checks run in order, and only the first failure is reported. Nothing is created
                // unless all of them pass.
                if (keyVirtualID == null || keyVirtualID.equals("")) {
                    errorMsg = Messages.MSG_COMPONENT_PLEASE_ENTER_A_VIRTUAL_KEY;
                } else if (m_useSelected.isSelected() && m_selectedNodes.isSelected()) {
                    errorMsg = "Both source and destination cannot use current node selection";
                } else if (m_selectedNodes.isSelected() && selectedNodes.size() == 0) {
                    errorMsg = "No nodes are selected";
                } else if (m_useSelected.isSelected() && selectedNodes.size() != 1) {
                    errorMsg = "Only one node may be selected as the destination";
                } else if (m_enterNodeID.isSelected() && enteredNode == null) {
                    errorMsg = "Could not find node in this graph with ID [" + nodeId + "]; please enter a valid node ID";
                } else if (sourceNodes == null || sourceNodes.size() == 0) {
                    errorMsg = "Could not find any source nodes";
                } else if (destinationNode == null) {
                    errorMsg = "Could not find destination node";
                }

                if (errorMsg != null) {
                    final String finalErrorMsg = errorMsg;
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(DistributeLinkDialog.this, finalErrorMsg);
                        }
                    });
                    return;
                }
                
                // The same identity-plus-key duplicate check as in CreateLinkDialog applies to
                // each source.
                for (GraphNode node : sourceNodes) {

                    boolean linkExists = false;
                    for (GraphLink existingLink : PhoneScoutUtils.getSourceGraphLinks(node)) {
                        if (existingLink.getDestinationGraphNode() == destinationNode && existingLink.getKeyVirtualID().equals(keyVirtualID)) {
                            linkExists = true;
                        }
                    }

                    if (!linkExists) {
                        JGoLabeledLink jgoLink = new JGoLabeledLink();
                        jgoLink = new JGoLabeledLink();

                        jgoLink.setAvoidsNodes(true);
                        jgoLink.setJumpsOver(true);

                        // An end is attached only when that node has a view. Otherwise the link is
                        // added with that end unset.
                        if (m_nodeMap.get(node) != null) {
                            jgoLink.setFromPort(m_nodeMap.get(node).getPort());
                        }
                        if (m_nodeMap.get(destinationNode) != null) {
                            jgoLink.setToPort(m_nodeMap.get(destinationNode).getPort());
                        }

                        JGoLinkLabel label = new JGoLinkLabel();
                        label.setText("" + keyVirtualID);
                        jgoLink.setToLabel(label);
                        // Added first, then sent to the back so nodes are drawn over the links.
                        m_viewPane.getDocument().addObjectAtTail(jgoLink);
                        m_viewPane.getDocument().sendObjectToBack(jgoLink);

                    }
                }

                setVisible(false);
                dispose();
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

    }

}
