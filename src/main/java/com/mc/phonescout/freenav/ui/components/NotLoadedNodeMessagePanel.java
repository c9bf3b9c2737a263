/*
 * Shows a warning that a node's graph is not loaded, along with a link label that starts disabled
 * and shows a loading message. startGetGraphDetailsThread finds the node's graph id and Graph in a
 * background task, then on the Swing thread either enables the link with the graph's name or
 * reports the id as unloadable. Clicking an enabled link closes the message and navigates to that
 * graph, so the caller must start the lookup for the link to work.
 */
package com.mc.phonescout.freenav.ui.components;

import com.mc.common.resource.Messages;
import com.mc.obmodel.Graph;
import com.mc.phonescout.common.ui.components.MessagePanel;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.ui.NavigationController;
import com.mc.studio.DAStudioContext;
import com.mc.ui.framework.components.labels.LinkLabel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class NotLoadedNodeMessagePanel extends MessagePanel
{
	private static final long serialVersionUID = 1L;

	private final int m_nodeId;
	private final NavigationController m_navigationController;

	/**
	 * Carries the graph found by the lookup to the click handler; it stays null until a lookup
	 * succeeds, so earlier clicks do nothing.
	 */
	final AtomicReference<Graph> m_graphToLoad = new AtomicReference<Graph>();
	final LinkLabel m_linkToGraphLabel = new LinkLabel();

	public NotLoadedNodeMessagePanel(int nodeId, NavigationController navigationController, int preferredWidth, FreeNavContext context)
	{
		super(context);
		m_nodeId  = nodeId;
		m_navigationController = navigationController;
		final JPanel messagePanel = createMessagePanel(preferredWidth);
		setMessageComponent(messagePanel);
	}

	public void startGetGraphDetailsThread()
	{
		// The task name carries the node id, for example "Load destination graph details: 42".
		m_context.getBackgroundTaskManager().executeTask("Load destination graph details: " + m_nodeId, new Runnable() {
			@Override public void run() {
				// Assumes the context is a DAStudioContext; otherwise the cast fails inside the
				// task.
				final int graphId = ((DAStudioContext)m_context).getFieldAccess().GraphNode.getGraphID(m_nodeId);
				final Graph graph;
				// Ids of zero or less skip the lookup; example: id 0 leaves graph null and the
				// label ends with " 0".
				if (graphId > 0) {
					graph = (Graph)((DAStudioContext)m_context).getDataAccess().findObject(Graph.class, graphId);
				} else {
					graph = null;
				}
				// Swing components are updated on the event dispatch thread, because this code
				// runs inside the background task.
				SwingUtilities.invokeLater(new Runnable() {
					@Override public void run() {
						if (graph != null) {
							m_graphToLoad.set(graph);
							m_linkToGraphLabel.setText("Click here to go to graph \"" + graph.getName() + "\"");
							m_linkToGraphLabel.setLinkEnabled(true);
						} else {
							// On failure the link stays disabled, so the label only reports the
							// id.
							m_linkToGraphLabel.setText(Messages.MSG_COMPONENT_UNABLE_TO_LOAD_GRAPH + " " + graphId);
						}
					}
				});
			}
		});
	}

	private JPanel createMessagePanel(final int preferredWidth)
	{
		final ActionListener navigateAction = new ActionListener()
		{
			@Override public void actionPerformed(ActionEvent e)
			{
				final Graph graph = m_graphToLoad.get();
				if (graph != null) {
					// The message is closed before navigating.
					executeCloseOperation();
					m_navigationController.navigateTo(graph);
				}
			}
		};
		// Example: node 42 gives "Node 42 belongs to not loaded graph".
		final String message = "Node " + m_nodeId + " belongs to not loaded graph";
		JLabel messageLabel = new JLabel(message, SwingConstants.LEFT);
		decorateMessageLabel(messageLabel, LEVEL_WARN);
		wrapLabel(message, messageLabel, preferredWidth);

		m_linkToGraphLabel.setText(Messages.MSG_COMPONENT_LOADING_GRAPH_DETAILS);
		m_linkToGraphLabel.addActionListener(navigateAction);
		m_linkToGraphLabel.setLinkEnabled(false);
		decorateHelpLabel(m_linkToGraphLabel, LEVEL_WARN);
		m_linkToGraphLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 1));
		// Wrapped using the loading text set above; the lookup replaces that text later.
		wrapLabel(Messages.MSG_COMPONENT_LOADING_GRAPH_DETAILS, m_linkToGraphLabel, preferredWidth);

		final JPanel result = new JPanel();
		result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));
		result.setBackground(Color.WHITE);
		result.setOpaque(true);
		// The resize listener is built from the warning text and label only, not the link label.
		result.addComponentListener(createResizeListener(message, messageLabel, result));
		result.add(messageLabel);
		result.add(m_linkToGraphLabel);
		return result;
	}

}
