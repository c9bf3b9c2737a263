package com.mc.phonescout.adminconsole.graphviewer;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.mc.classic.ui.components.phone.PhoneSnapshot;
import com.mc.common.Log;
import com.mc.common.device_bridge.DeviceImageUtils;
import com.mc.common.event.callback.IPhoneMouseEvent;
import com.mc.common.phonescout.GraphListener;
import com.mc.common.resource.Messages;
import com.mc.net.callback.INetMessageEvent;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.studio.MainFrame;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.components.text_inputs.IntegerTextField;
import com.mc.ui.framework.utils.AutoCompletion;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoSelection;
import com.nwoods.jgo.JGoViewListener;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Panel that shows a Graph and receives document, view, mouse, key, wheel, network and phone scout
 * events for it.
 */
public class GraphViewer extends JPanel implements JGoDocumentListener,MouseListener,JGoViewListener,KeyListener,ActionListener,MouseWheelListener,INetMessageEvent, GraphListener, PhoneScoutStateListener,PhoneScoutLinkListener
{
    Graph m_graph;
    PanelParent m_parent;
    
    /**
     * The key names offered in every key combo box of the node creation dialogs.
     */
    private Vector<String> virtualKeys;

    
    /**
     * Collects a node count, orientation, enter and exit keys and a menu group flag, then hands
     * them to createListNodes. The dialog is disposed on OK or Cancel, but stays open when the
     * count is rejected.
     */
    private class CreateListNodesDialog extends DialogBase implements ActionListener,MouseListener
    {
        private final IntegerTextField m_nodeCount;
        private final JRadioButton m_orientationVertical,m_orientationHorizontal;
        private final JComboBox m_inKey,m_outKey;
        private final JCheckBox m_isMenu;
        private final JButton m_ok,m_cancel;
        
        public CreateListNodesDialog(Point p)
        {
            super(m_parent.getMainFrame(), Messages.MSG_COMPONENT_CREATE_NODE_LIST, false);
            
            JPanel            nodeCountPanel;
            JPanel            orientationSelectorPanel;
            JPanel            inKeyPanel;
            JPanel            outKeyPanel;
            JPanel            buttonPanel;
            JPanel            isMenuPanel;
            ButtonGroup       orientationGroup;

            nodeCountPanel = new JPanel();
            m_nodeCount = new IntegerTextField(0);
            m_nodeCount.setColumns(6);
            nodeCountPanel.setLayout(new VerticalFlowLayout());
            nodeCountPanel.add(m_nodeCount);
            nodeCountPanel.setBorder(BorderFactory.createTitledBorder("Number of nodes"));
            
            orientationSelectorPanel = new JPanel();
            m_orientationVertical = new JRadioButton("Vertical");
            m_orientationHorizontal = new JRadioButton("Horizontal");
            orientationGroup = new ButtonGroup();
            orientationGroup.add(m_orientationVertical);
            orientationGroup.add(m_orientationHorizontal);
            // Vertical starts selected, so createListNodes receives true for orientation unless
            // Horizontal is picked.
            m_orientationVertical.setSelected(true);
            orientationSelectorPanel.add(m_orientationVertical);
            orientationSelectorPanel.add(m_orientationHorizontal);
            orientationSelectorPanel.setBorder(BorderFactory.createTitledBorder("Node orientation"));
            
            inKeyPanel = new JPanel();
            inKeyPanel.setLayout(new VerticalFlowLayout());
            // JComboBox built from a Vector uses that Vector as its model data, so the in, out and
            // grid key boxes all read the same virtualKeys list. It must be filled before any of
            // these dialogs is built.
            m_inKey=new JComboBox(virtualKeys);
            AutoCompletion.enable(m_inKey);
            inKeyPanel.add(m_inKey);
            inKeyPanel.setBorder(BorderFactory.createTitledBorder("Key to enter node"));
            
            outKeyPanel = new JPanel();
            outKeyPanel.setLayout(new VerticalFlowLayout());
            m_outKey=new JComboBox(virtualKeys);
            AutoCompletion.enable(m_outKey);
            outKeyPanel.add(m_outKey);
            outKeyPanel.setBorder(BorderFactory.createTitledBorder("Key to exit node"));
            
            isMenuPanel = new JPanel();
            isMenuPanel.setLayout(new VerticalFlowLayout());
            m_isMenu = new JCheckBox();
            m_isMenu.setText("Create menu group");
            m_isMenu.setSelected(false);
            isMenuPanel.add(m_isMenu);
            isMenuPanel.setBorder(BorderFactory.createTitledBorder("Menu group"));
            
            m_ok = new JButton(Messages.MSG_COMPONENT_OK_13);
            m_ok.addActionListener(this);
            
            m_cancel = new JButton(Messages.MSG_COMPONENT_CANCEL_43);
            m_cancel.addActionListener(this);
            
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new java.awt.BorderLayout());
            buttonPanel.add(m_ok, java.awt.BorderLayout.WEST);
            buttonPanel.add(m_cancel, java.awt.BorderLayout.EAST);
            
            setLayout(new VerticalFlowLayout());
            add(nodeCountPanel);
            add(orientationSelectorPanel);
            add(inKeyPanel);
            add(outKeyPanel);
            add(isMenuPanel);
            add(buttonPanel);
            // Pressing Enter anywhere in the dialog triggers OK.
            getRootPane().setDefaultButton(m_ok);
            doLayout();
            validate();
            pack();
            // Shifts the dialog left by its own width, so its right edge lands on the requested
            // point. For example, p.x = 800 with a packed width of 300 places the left edge at
            // 500. This must follow pack(), because getWidth() only reports the real size after
            // pack.
            p.x -= getWidth();
            setLocation(p);
            setVisible(true);
        }

        public void actionPerformed(ActionEvent e)
        {
            // Cancel closes the dialog without creating any nodes.
            if(e.getSource()==m_cancel)
            {
                setVisible(false);
                dispose();
            }
            else if(e.getSource()==m_ok)
            {
                final int nodeCount;
                
                nodeCount=Integer.parseInt(m_nodeCount.getText());
                
                // Zero and negative counts are rejected before any node is created.
                if(nodeCount<=0)
                {
                    // The error box is queued with invokeLater, so it opens after this action
                    // event finishes. Returning here skips dispose(), which keeps the dialog open
                    // so the count can be corrected.
                    SwingUtilities.invokeLater
                    (
                        new Runnable()
                        {
                            public void run()
                            {
                                JOptionPane.showMessageDialog(CreateListNodesDialog.this, Messages.MSG_COMPONENT_INVALID_NUMBER_OF_VERTICAL_NODES);
                            }
                        }
                    );
                    
                    return;
                }
                
                // The 150 x 150 size is used when the graph has no device or the device has no
                // type. Otherwise the device's LCD image size replaces both values.
                int imageHeight = 150;
                int imageWidth = 150;
                
                // The device and its device type must both be non-null before the LCD size is
                // looked up.
                if (m_graph.getDevice() != null && m_graph.getDevice().getDeviceType() != null) {
                    Dimension screenSize = DeviceImageUtils.getLcdImageSize(m_graph.getDevice());
                    imageHeight = screenSize.height;
                    imageWidth = screenSize.width;
                }
                
                // String.valueOf turns a null selection into the text "null" rather than throwing,
                // so an empty key box still reaches createListNodes as a string.
                createListNodes(nodeCount, imageHeight, imageWidth, m_orientationVertical.isSelected(), String.valueOf(m_inKey.getSelectedItem()), String.valueOf(m_outKey.getSelectedItem()), m_isMenu.isSelected());
                setVisible(false);
                dispose();
            }
        }
        
        public void mouseClicked(MouseEvent e){}

        public void mouseEntered(MouseEvent e){}

        public void mouseExited(MouseEvent e){}

        public void mousePressed(MouseEvent e){}

        public void mouseReleased(MouseEvent e){}
    }
    
    /**
     * Collects row and column counts, four navigation keys and a menu group flag, then hands them
     * to createGridNodes. The dialog stays open when either count is rejected.
     */
    private class CreateNodeGridDialog extends DialogBase implements ActionListener,MouseListener
    {
        private final IntegerTextField m_verticalNodeCount;
        private final IntegerTextField m_horizontalNodeCount;
        private final JComboBox m_upKey,m_downKey,m_leftKey,m_rightKey;
        private final JCheckBox m_isMenu;
        private final JButton m_ok,m_cancel;
        
        public CreateNodeGridDialog(Point p)
        {
            super(m_parent.getMainFrame(), Messages.MSG_COMPONENT_CREATE_NODE_GRID, false);
            
            JPanel verticalNodeCountPanel;
            JPanel horizontalNodeCountPanel;
            JPanel downKeyPanel;
            JPanel upKeyPanel;
            JPanel rightKeyPanel;
            JPanel leftKeyPanel;
            JPanel keysPanel;
            JPanel buttonPanel;
            JPanel isMenuPanel;
            
            verticalNodeCountPanel = new JPanel();
            horizontalNodeCountPanel = new JPanel();
            m_verticalNodeCount = new IntegerTextField(0);
            m_verticalNodeCount.setColumns(6);
            m_horizontalNodeCount = new IntegerTextField(0);
            m_horizontalNodeCount.setColumns(6);
            verticalNodeCountPanel.setLayout(new VerticalFlowLayout());
            horizontalNodeCountPanel.setLayout(new VerticalFlowLayout());
            verticalNodeCountPanel.add(m_verticalNodeCount);
            verticalNodeCountPanel.setBorder(BorderFactory.createTitledBorder("Number of vertical nodes"));
            horizontalNodeCountPanel.add(m_horizontalNodeCount);
            horizontalNodeCountPanel.setBorder(BorderFactory.createTitledBorder("Number of horizontal nodes"));
            
            upKeyPanel = new JPanel();
            upKeyPanel.setLayout(new VerticalFlowLayout());
            m_upKey=new JComboBox(virtualKeys);
            AutoCompletion.enable(m_upKey);
            upKeyPanel.add(m_upKey);
            upKeyPanel.setBorder(BorderFactory.createTitledBorder(Messages.MSG_COMPONENT_UP_KEY));
            
            downKeyPanel = new JPanel();
            downKeyPanel.setLayout(new VerticalFlowLayout());
            m_downKey=new JComboBox(virtualKeys);
            AutoCompletion.enable(m_downKey);
            downKeyPanel.add(m_downKey);
            downKeyPanel.setBorder(BorderFactory.createTitledBorder(Messages.MSG_COMPONENT_DOWN_KEY));
            
            rightKeyPanel = new JPanel();
            rightKeyPanel.setLayout(new VerticalFlowLayout());
            m_rightKey=new JComboBox(virtualKeys);
            AutoCompletion.enable(m_rightKey);
            rightKeyPanel.add(m_rightKey);
            rightKeyPanel.setBorder(BorderFactory.createTitledBorder(Messages.MSG_COMPONENT_RIGHT_KEY));
            
            leftKeyPanel = new JPanel();
            leftKeyPanel.setLayout(new VerticalFlowLayout());
            m_leftKey=new JComboBox(virtualKeys);
            AutoCompletion.enable(m_leftKey);
            leftKeyPanel.add(m_leftKey);
            leftKeyPanel.setBorder(BorderFactory.createTitledBorder(Messages.MSG_COMPONENT_LEFT_KEY));
            
            keysPanel = new JPanel(new java.awt.BorderLayout());
            keysPanel.add(upKeyPanel, java.awt.BorderLayout.NORTH);
            keysPanel.add(downKeyPanel, java.awt.BorderLayout.SOUTH);
            keysPanel.add(rightKeyPanel, java.awt.BorderLayout.EAST);
            keysPanel.add(leftKeyPanel, java.awt.BorderLayout.WEST);
            
            // keysPanel has not been laid out yet at this point, so getSize() reports its current
            // size rather than its packed size.
            upKeyPanel.setMaximumSize(new Dimension(keysPanel.getSize().width/2, upKeyPanel.getSize().height));
            downKeyPanel.setMaximumSize(new Dimension(keysPanel.getSize().width/2, downKeyPanel.getSize().height));
            
            keysPanel.setBorder(BorderFactory.createTitledBorder("Navigation keys"));
            
            isMenuPanel = new JPanel();
            isMenuPanel.setLayout(new VerticalFlowLayout());
            m_isMenu = new JCheckBox();
            m_isMenu.setText("Create menu group");
            m_isMenu.setSelected(false);
            isMenuPanel.add(m_isMenu);
            isMenuPanel.setBorder(BorderFactory.createTitledBorder("Menu group"));
            
            m_ok = new JButton(Messages.MSG_COMPONENT_OK_14);
            m_ok.addActionListener(this);
            
            m_cancel = new JButton(Messages.MSG_COMPONENT_CANCEL_44);
            m_cancel.addActionListener(this);
            
            
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new java.awt.BorderLayout());
            buttonPanel.add(m_ok, java.awt.BorderLayout.WEST);
            buttonPanel.add(m_cancel, java.awt.BorderLayout.EAST);
            
            setLayout(new VerticalFlowLayout());
            add(verticalNodeCountPanel);
            add(horizontalNodeCountPanel);
            add(keysPanel);
            add(isMenuPanel);
            add(buttonPanel);
            getRootPane().setDefaultButton(m_ok);
            doLayout();
            validate();
            pack();
            // Same placement as the list dialog: the right edge lands on p.x, which relies on
            // pack() having already sized the dialog.
            p.x -= getWidth();
            setLocation(p);
            setVisible(true);
        }

        public void actionPerformed(ActionEvent e)
        {
            if(e.getSource()==m_cancel)
            {
                setVisible(false);
                dispose();
            }
            else if(e.getSource()==m_ok)
            {
                final int horizontalNodes;
                final int verticalNodes;
                int imageHeight;
                int imageWidth;
                
                
                horizontalNodes=Integer.parseInt(m_horizontalNodeCount.getText());
                verticalNodes=Integer.parseInt(m_verticalNodeCount.getText());
                
                // Horizontal is checked before vertical, and each failure returns at once, so only
                // one error message shows per OK press.
                if(horizontalNodes<=0)
                {
                    SwingUtilities.invokeLater
                    (
                        new Runnable()
                        {
                            public void run()
                            {
                                JOptionPane.showMessageDialog(CreateNodeGridDialog.this, Messages.MSG_COMPONENT_INVALID_NUMBER_OF_HORIZONTAL_NODES);
                            }
                        }
                    );
                    
                    return;
                }
                
                if(verticalNodes<=0)
                {
                    SwingUtilities.invokeLater
                    (
                        new Runnable()
                        {
                            public void run()
                            {
                                JOptionPane.showMessageDialog(CreateNodeGridDialog.this, Messages.MSG_COMPONENT_INVALID_NUMBER_OF_VERTICAL_NODES_2);
                            }
                        }
                    );
                    
                    return;
                }
                
                // Same defaults and device override as in the list dialog.
                imageHeight = 150;
                imageWidth = 150;
                
                if (m_graph.getDevice() != null && m_graph.getDevice().getDeviceType() != null) {
                    Dimension screenSize = DeviceImageUtils.getLcdImageSize(m_graph.getDevice());
                    imageHeight = screenSize.height;
                    imageWidth = screenSize.width;
                }
                
                // The keys are passed in the order up, down, right, left, which differs from the
                // order the fields are declared; keep this order in step with the createGridNodes
                // parameters.
                createGridNodes(horizontalNodes, verticalNodes, imageHeight, imageWidth, String.valueOf(m_upKey.getSelectedItem()), String.valueOf(m_downKey.getSelectedItem()),String.valueOf(m_rightKey.getSelectedItem()), String.valueOf(m_leftKey.getSelectedItem()), m_isMenu.isSelected());
                setVisible(false);
                dispose();
            }
        }
        
        public void mouseClicked(MouseEvent e){}

        public void mouseEntered(MouseEvent e){}

        public void mouseExited(MouseEvent e){}

        public void mousePressed(MouseEvent e){}

        public void mouseReleased(MouseEvent e){}

    }
    
    /**
     * Directory chooser that saves the media of every selected node. Showing it is done through
     * setVisible(true); setVisible(false) does nothing.
     */
    private class SaveNodeImageDialog extends JFileChooser
    {
        private final MainFrame p_mainFrame;
        private SaveNodeImageDialog(MainFrame p_mainFrame)
        {
            this.p_mainFrame=p_mainFrame;
            
            setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            setMultiSelectionEnabled(false);
            setAcceptAllFileFilterUsed(true);
        }

        /**
         * Showing this chooser opens a save dialog that blocks until it is closed. Only an
         * approved choice does any work, and a cancelled chooser leaves without a message.
         */
        @Override
        public void setVisible(boolean p_bVisible)
        {
            try    {
                    if (p_bVisible && showSaveDialog(p_mainFrame) == JFileChooser.APPROVE_OPTION) {
                        final File directoryToSave;

                        directoryToSave = this.getSelectedFile();

                        // The error message appears only when the approved choice is not an
                        // existing directory.
                        if (directoryToSave != null && directoryToSave.isDirectory()) {
                            final JGoSelection selection;
                            JGoListPosition listPos;
                            JGoObject o;

                            selection = m_viewPane.getSelection();
                            listPos = selection.getFirstObjectPos();
                            // Walks the view's selection through JGo list positions;
                            // getNextObjectPos returns null after the last object, which ends the
                            // loop.
                            while (listPos != null) {
                                o = selection.getObjectAtPos(listPos);

                                // Only Node objects carry graph node media. Links and other
                                // selected JGo objects are skipped.
                                if (o instanceof Node) {
                                    saveNodeMedia(directoryToSave.getAbsolutePath(), ((Node) o).getGraphNode(), p_mainFrame);
                            }

                            listPos = selection.getNextObjectPos(listPos);
                        }
                    } else {
                        JOptionPane.showMessageDialog(p_mainFrame, Messages.MSG_COMPONENT_INVALID_FOLDER_SELECTED, "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            } catch (Exception e) {
                Log.error("Unable to export current node image: " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * Edits either a link or a node, never both. Each public constructor passes null for the half
     * it does not use.
     */
    private class GraphObjectDialog extends DialogBase implements ActionListener,MouseListener, IPhoneMouseEvent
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
        
        /**
         * Node form: the link and its JGo link are null.
         */
        public GraphObjectDialog(GraphNode graphNode, Node node, Point p)
        {
            this(null, null, graphNode, node, p);
        }
        
        /**
         * Link form: the graph node and its view node are null.
         */
        public GraphObjectDialog(GraphLink link, JGoLabeledLink jgoLink, Point p)
        {
            this(link, jgoLink, null, null, p);
        }
}
}
