/*
 * Builds a message row whose bold caption is the controller's name followed by a colon and whose
 * message text is colored by level. For a loaded node controller, a loaded graph controller, or a
 * link whose source node is loaded, the caption becomes a link that moves the given viewer to the
 * relevant graph and selects the node where there is one. Any other controller gets a plain
 * caption. The row and the help text are then passed to the inherited createMessagePanel overload.
 */
package com.mc.phonescout.freenav.ui.components;

import com.mc.phonescout.common.ui.components.MessagePanel;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.phonescout.freenav.controllers.FreeNavLinkController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.FreeNavGraphViewer;
import com.mc.ui.framework.Context;
import com.mc.ui.framework.components.labels.LinkLabel;
import com.mc.ui.framework.controllers.Controller;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ControllerMessagePanel extends MessagePanel
{
	private static final long serialVersionUID = 1L;

	public ControllerMessagePanel(final FreeNavGraphViewer graphViewer, Controller controller, String message, final String helperMessage, final int level, int preferredWidth, Context context)
	{
		super(context);
		final JComponent messageComponent =  createMessagePanel(graphViewer, controller, message, helperMessage, level, preferredWidth);
		setMessageComponent(messageComponent);
	}

	/**
	 * navigateAction stays null for unloaded controllers and for other controller types, which
	 * leaves the caption as plain text.
	 */
	private static JComponent createMessagePanel(final FreeNavGraphViewer graphViewer, Controller controller, String message, final String helpMessage, final int level, final int preferredWidth)
	{
		ActionListener navigateAction = null;
		if (controller instanceof FreeNavNodeController) {
			final FreeNavNodeController nodeController = (FreeNavNodeController)controller;
			if (nodeController.isLoaded()) {
				navigateAction = new ActionListener()
				{
					@Override public void actionPerformed(ActionEvent e)
					{
						// Navigates only when the node is not already on screen, then selects it
						// in either case.
						if (!graphViewer.nodeDisplayed(nodeController)) {
							graphViewer.navigateTo(nodeController.getParentGraphController().getGraph());
						}
						graphViewer.selectNode(nodeController, true);
					}
				};
			}
		} else if (controller instanceof FreeNavGraphController) {
			final FreeNavGraphController graphController = (FreeNavGraphController)controller;
			if (graphController.isLoaded()) {
				navigateAction = new ActionListener()
				{
					@Override public void actionPerformed(ActionEvent e)
					{
						graphViewer.navigateTo(graphController.getGraph());
					}
				};
			}
		} else if (controller instanceof FreeNavLinkController) {
			final FreeNavLinkController linkController = (FreeNavLinkController)controller;
			// For a link, only the source node's loaded state is checked, and that node is the
			// navigation target.
			if (linkController.getSourceNodeController().isLoaded()) {
				navigateAction = new ActionListener()
				{
					@Override public void actionPerformed(ActionEvent e)
					{
						if (!graphViewer.nodeDisplayed(linkController.getSourceNodeController())) {
							graphViewer.navigateTo(linkController.getSourceNodeController().getParentGraphController().getGraph());
						}
						graphViewer.selectNode(linkController.getSourceNodeController(), true);
					}
				};
			}
		}
		// Example: a controller named "Dial" gives the caption "Dial:".
		String caption = controller.getName() + ":";

		JPanel headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		headerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		headerPanel.setBackground(Color.WHITE);
		headerPanel.setOpaque(true);

		JLabel controllerLabel;
		// A link caption keeps the link label's own color, while a plain caption takes the level
		// color.
		if (navigateAction != null) {
			controllerLabel = new LinkLabel();
			controllerLabel.setText(caption);
			((LinkLabel)controllerLabel).addActionListener(navigateAction);
		} else {
			controllerLabel = new JLabel(caption);
			controllerLabel.setForeground(getTextColor(level));
		}
		controllerLabel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 1));
		controllerLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		controllerLabel.setFont(controllerLabel.getFont().deriveFont(Font.BOLD,14));

		JLabel messageLabel = new JLabel(message);
		messageLabel.setBorder(BorderFactory.createEmptyBorder(3, 1, 3, 1));
		messageLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		messageLabel.setForeground(getTextColor(level));
		messageLabel.setFont(messageLabel.getFont().deriveFont(Font.BOLD,14));
		// The message is wrapped to preferredWidth now, and the same text and label are handed to
		// the header's component listener.
		wrapLabel(message, messageLabel, preferredWidth);
		
		headerPanel.add(controllerLabel);
		headerPanel.add(messageLabel);
		headerPanel.addComponentListener(createResizeListener(message, messageLabel, headerPanel));
		// Resolves to the four-argument inherited createMessagePanel, not to this method, and uses
		// the viewer's current width.
		return createMessagePanel(headerPanel, helpMessage, level, graphViewer.getWidth());
	}
	
}
