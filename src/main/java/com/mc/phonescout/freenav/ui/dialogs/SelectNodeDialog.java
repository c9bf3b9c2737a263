/*
 * Shows a modeless dialog that asks for a graph node id and hands the matching node controller to
 * a caller-supplied handler. The id can be typed and confirmed with Enter or the OK button, or
 * filled in by selecting a node in the graph, because the dialog listens to the context's
 * selection events. On confirmation, the id is looked up as a GraphNode through the context's data
 * access and mapped to its NodeController. If both are found, the dialog closes and the handler is
 * called; otherwise a not-found message is shown and the dialog stays open. The selection listener
 * is registered in the constructor and removed in dispose.
 */
package com.mc.phonescout.freenav.ui.dialogs;

import com.mc.common.resource.Messages;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.components.text_inputs.IntegerTextField;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.SelectionListener;
import com.mc.ui.framework.deprecated.VerticalLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SelectNodeDialog extends DialogBase implements SelectionListener {

    private static final long serialVersionUID = 1L;

    /**
     * Callback for a confirmed choice; handleNodeSelected calls it only after the dialog has been
     * disposed.
     */
    public interface NodeSelectionHandler {
        public void nodeSelected(NodeController selectedController);
    }

    private final IntegerTextField m_nodeIdField;
    private final FreeNavContext m_context;
    
    public SelectNodeDialog(
            final NodeSelectionHandler selectionHandler, 
            String title, 
            String nodeText, 
            String buttonText,
            FreeNavContext context) {
        super(context.getMainFrame(), title, false);
        m_context = context;
        
        JLabel nodeIdLabel = new JLabel(nodeText+":");
        nodeIdLabel.setVerticalTextPosition(JLabel.TOP);
        
        m_nodeIdField = new IntegerTextField();
        m_nodeIdField.setPreferredSize(new Dimension(50, 22));
        m_nodeIdField.setMaximumSize(new Dimension(50, 22));
        // Pressing Enter in the field does the same as clicking OK.
        m_nodeIdField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleNodeSelected(m_nodeIdField.intValue(), selectionHandler);
            }
        });
        
        JButton okButton = new JButton(buttonText);
        okButton.setPreferredSize(new Dimension(75, 22));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleNodeSelected(m_nodeIdField.intValue(), selectionHandler);
            }
        });
        
        JButton cancelButton = new JButton(Messages.MSG_COMPONENT_CANCEL_53);
        cancelButton.setPreferredSize(new Dimension(75, 22));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        JPanel selectPanel = new JPanel();
        selectPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        selectPanel.setAlignmentY(TOP_ALIGNMENT);
        selectPanel.add(nodeIdLabel);
        selectPanel.add(m_nodeIdField);
        
        JPanel buttonPanel = new JPanel(new VerticalLayout(5));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(9, 5, 5, 5));
        buttonPanel.setAlignmentY(TOP_ALIGNMENT);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        mainPanel.add(selectPanel);
        mainPanel.add(buttonPanel);

        this.add(mainPanel);
        
        // Registered so that selecting a node in the graph copies its id into the field.
        m_context.addSelectionListener(this);
        
        setResizable(false);
        pack();
        centerInScreen();
        setVisible(true);
        
        // Focus is requested after setVisible, because requestFocusInWindow only succeeds for a
        // component in a showing window.
        m_nodeIdField.requestFocusInWindow();
    }

    @Override
    public void controllerSelected(Object parent, Controller controller) {
        // Only NodeController selections fill the field; other selections, unselections and
        // multi-selections are ignored.
        if (controller instanceof NodeController) {
            m_nodeIdField.setIntegerValue(((NodeController)controller).getGraphNodeId());
        }
    }

    @Override
    public void controllerUnSelected(Object parent, Controller controller) {
    }

    @Override
    public void controllersSelected(Object parent, List<? extends Controller> controller) {
    }

    @Override
    public void dispose() {
        // The listener is removed before the window is disposed, so a closed dialog gets no
        // further selection events.
        m_context.removeSelectionListener(this);
        super.dispose();
    }
    
    /**
     * The dialog is disposed before the handler runs, so the handler sees it closed and
     * unregistered. If either the GraphNode or its controller is missing, the message is queued
     * with invokeLater and the dialog remains open for another id; for example, an unknown id 42
     * yields the node-not-found text containing 42.
     */
    private void handleNodeSelected(int nodeId, NodeSelectionHandler selectionHandler) {
        boolean nodeFound = false;
        GraphNode node = (GraphNode)m_context.getDataAccess().findObject(GraphNode.class, nodeId);
        if (node != null) {
            NodeController nodeController = m_context.getNodeController(node);
            if (nodeController != null) {
                dispose();
                selectionHandler.nodeSelected(nodeController);
                nodeFound = true;
            }
        }
        if (!nodeFound) {
            final String text = Messages.MSG_COMPONENT_NODE_2+nodeId+Messages.MSG_COMPONENT__NOT_FOUND;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(m_context.getMainFrame(), text);
                }
            });
        }
    }
}
