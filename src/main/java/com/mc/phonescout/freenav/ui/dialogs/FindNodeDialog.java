/*
 * Shows a small dialog that asks for a node id and reports what it finds through a
 * NodeFoundCallback. Pressing Enter in the field or clicking Find calls findNode, which remembers
 * the id, shows a wait cursor and hands the lookup to the context's background task manager.
 * processFindNode looks the node up among loaded objects and, failing that, asks for its graph id.
 * It then posts the outcome to the Swing event thread: a callback and dispose on success, or an
 * error dialog that leaves this dialog open. The cursor reset is posted last, from a finally
 * block.
 */
package com.mc.phonescout.freenav.ui.dialogs;

import com.mc.common.resource.Messages;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.components.text_inputs.IntegerTextField;
import com.mc.ui.framework.utils.DialogUtils;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class FindNodeDialog extends DialogBase {

	/**
	 * Receives the search result on the Swing event thread. nodeFound gets the controller of a
	 * node that is already loaded; notLoadedNodeFound gets only the id of a node that is not
	 * loaded but has a positive graph id, so the receiver can load that graph.
	 */
	public static interface NodeFoundCallback {
		
		public void nodeFound(final NodeController node);
		public void notLoadedNodeFound(final int nodeId);
	}
	
	private static final long serialVersionUID = 1L;
	
	private static final Cursor s_waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	private static final Cursor s_normalCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	private static final Dimension s_buttonSize = new Dimension(75, 22);
	/**
	 * Shared by all dialogs of this class. It starts at 0, is set on every search whether or not
	 * the node is found, and seeds the field of the next dialog that opens.
	 */
	private static int s_lastSearchedNodeId = 0;
	
	private final FreeNavContext m_context; 
	private final NodeFoundCallback m_callback;	
	
	public FindNodeDialog(final NodeFoundCallback callback, final Point location, final FreeNavContext context) {
		super (context.getMainFrame(), Messages.MSG_COMPONENT_FIND_NODE, false);
		
		m_callback = callback;
		m_context = context;
		
		JLabel nodeIdLabel = new JLabel(Messages.MSG_COMPONENT_NODE_ID + ":");
		nodeIdLabel.setVerticalTextPosition(SwingConstants.TOP);
		
		final IntegerTextField nodeIdField = new IntegerTextField();		
		nodeIdField.setIntegerValue(s_lastSearchedNodeId);		
		nodeIdField.setPreferredSize(new Dimension(50, 22));
		nodeIdField.setMaximumSize(new Dimension(50, 22));
		// A text field fires its action listener on Enter, so Enter runs the same search as the
		// Find button.
		nodeIdField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				findNode(nodeIdField.intValue());
			}
		});
				
		JButton findButton = new JButton(Messages.MSG_COMPONENT_FIND);
		findButton.setMinimumSize(s_buttonSize);
		findButton.setPreferredSize(s_buttonSize);
		findButton.setMaximumSize(s_buttonSize);
		findButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				findNode(nodeIdField.intValue());
			}
		});
		
		JButton cancelButton = new JButton(Messages.MSG_COMPONENT_CANCEL_53);
		cancelButton.setMinimumSize(s_buttonSize);
		cancelButton.setPreferredSize(s_buttonSize);
		cancelButton.setMaximumSize(s_buttonSize);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Closing through Cancel calls neither callback method.
				dispose();
			}
		});
				
		JPanel selectPanel = new JPanel();
		selectPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		selectPanel.setAlignmentY(TOP_ALIGNMENT);
		selectPanel.add(nodeIdLabel);
		selectPanel.add(nodeIdField);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(9, 5, 5, 5));
		buttonPanel.setAlignmentY(TOP_ALIGNMENT);
		buttonPanel.add(findButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(5, 5)));
		buttonPanel.add(cancelButton);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
		mainPanel.add(selectPanel);
		mainPanel.add(buttonPanel);
		
		add(mainPanel);
		
		setResizable(false);
		pack();
		setLocation(location);
		// The dialog is made visible before focus is requested, because requestFocusInWindow only
		// succeeds for a component that is showing.
		setVisible(true);
		
		nodeIdField.requestFocusInWindow();
	}
	
	private void findNode(final int nodeId) {
		s_lastSearchedNodeId = nodeId;
		
		// The wait cursor stays until the runnable posted from processFindNode's finally block
		// resets it.
		setCursor(s_waitCursor);
		// The task name carries the id, e.g. "Find node 42".
		m_context.getBackgroundTaskManager().executeTask("Find node " + nodeId, new Runnable() {
			public void run() {
				processFindNode(nodeId);
			}
		});
	}
	
	private void processFindNode(final int nodeId) {
		try {
			// Returns null both when the node is not loaded and when it does not exist; the graph
			// id lookup on the next line tells these two cases apart.
			final GraphNode node = (GraphNode) m_context.getDataAccess().findObject(GraphNode.class, nodeId);
			//The node is either not loaded or doesn't exist
			final int nodeGraphId = (node != null) ? 0 : m_context.getFieldAccess().GraphNode.getGraphID(nodeId);
			
			// Callbacks, dispose and the error dialog run on the Swing event thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					boolean nodeFound = false;
					
					if (node != null) {
						// If no controller is returned for a loaded node, nodeFound stays false
						// and the "not found" error is shown.
						NodeController nodeController = m_context.getNodeController(node);
						
						if (nodeController != null) {
							m_callback.nodeFound(nodeController);
							nodeFound = true;
						}
					} else if (nodeGraphId > 0) {
						// A graph id of 0 or less is treated as a node that does not exist.
						//The node is not loaded: notify the callback to load the graph of this node
						m_callback.notLoadedNodeFound(nodeId);
						nodeFound = true;
					}
					
					// Only a successful search closes the dialog. For example, if id 42 is neither
					// loaded nor has a positive graph id, the error names 42 and the user can
					// correct the field.
					if (nodeFound) {
						dispose();
					} else {
						String text = Messages.MSG_COMPONENT_NODE_2 + nodeId + Messages.MSG_COMPONENT__NOT_FOUND;
						DialogUtils.showError(text, m_context.getMainFrame());
					}
				}
			});
		} finally {	
			// Posted from finally, so the cursor is restored even if findObject or getGraphID
			// throws. invokeLater runs runnables in the order they are posted, so on success this
			// reset runs after the result handling.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setCursor(s_normalCursor);
				}
			});
		}
	}
}
