/*
 * Shows a tutorial's steps as a vertical, scrollable column of step views, with an add button
 * below. Each step controller, taken from the tutorial's graph controller, creates its own view,
 * and refreshView sorts the controller list and rebuilds the column from each controller's current
 * view. Adding a step commits an undoable data operation, appends the new controller, rebuilds and
 * scrolls to its view; removeView drops a controller and rebuilds.
 */
package com.mc.phonescout.tutorial.ui;

import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialStepController;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class TutorialStepPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	private final JScrollPane m_scrollPane;
	private final JPanel m_stepPanel;
	private final TutorialContext m_context;
	/**
	 * The panel adds to, removes from and sorts this list in place.
	 */
	private final List<TutorialStepController> m_stepControllers;
	private Rectangle m_nextScrollTo = null;

	public TutorialStepPanel(TutorialContext context)
	{
		m_context = context;
		m_stepControllers = m_context.getTutorialGraphController().getChildSteps();
		
		m_stepPanel = new JPanel();
		m_stepPanel.setLayout(new BoxLayout(m_stepPanel, BoxLayout.Y_AXIS));
		m_stepPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
		
		for (TutorialStepController controller : m_stepControllers)
		{
			// Views created here are not added yet; the refreshView call at the end of the
			// constructor places them in order. Loaded steps are marked committed.
			TutorialStepView stepView = controller.createTutorialStepView(this);
			stepView.setIsComitted(true);
		}
		
		m_scrollPane = new JScrollPane(m_stepPanel);
		m_scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		m_scrollPane.getVerticalScrollBar().setUnitIncrement(50);

		JButton addStepButton = new JButton();
		addStepButton.setText(TutorialUIDefines.TEXT_ADD_STEP);
		addStepButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				DataOperation dataOperation = m_context.getDataManager().createUndoableDataOperation(TutorialUIDefines.TEXT_ADD_STEP, "add step");
				// Passes the step count plus one, for example 4 when three steps exist.
				TutorialStepController newController = TutorialStepController.createNewStepController(m_stepControllers.size() + 1, dataOperation, m_context);
				dataOperation.commit();
				TutorialStepView stepView = newController.createTutorialStepView(TutorialStepPanel.this);
				// A newly added view starts uncommitted, unlike the views of loaded steps.
				stepView.setIsComitted(false);
				m_stepControllers.add(newController);
				refreshView();
				stepView.requestFocusInWindow();
				// Deferred inside scrollTo so the layout from refreshView has set the new view's
				// bounds first.
				scrollTo(stepView);
			}
		});
		
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
		bottomPanel.add(Box.createHorizontalGlue());
		bottomPanel.add(addStepButton);
		
		// Setup this panel's layout
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.add(m_scrollPane);
		this.add(Box.createHorizontalGlue());
		this.add(bottomPanel);
		
		refreshView();
	}
	
	public void removeView(TutorialStepView tutorialStepView)
	{
		m_stepControllers.remove(tutorialStepView.getStepController());
		refreshView();
	}

	public void scrollTo(final TutorialStepView stepView)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				int viewY = stepView.getBounds().y;
				int viewPortTopY = m_scrollPane.getViewport().getViewPosition().y;
				int viewPortBottomY = viewPortTopY + m_scrollPane.getViewport().getSize().height;
				// Scrolls only when the view's top edge is outside the visible range; with the
				// viewport at 0..400 and the view at y 600, the scroll bar is set to 600, bringing
				// its top to the viewport top.
				if (viewY < viewPortTopY || viewY > viewPortBottomY)
				{
					m_scrollPane.getVerticalScrollBar().setValue(viewY);
				}
			}
		});
	}
	
	public void refreshView()
	{
		// Sorting before the rebuild makes the display order follow the comparator, not the
		// insertion order.
		Collections.sort(m_stepControllers, TutorialStepController.s_stepComparator);
		m_stepPanel.removeAll();
		for (TutorialStepController controller : m_stepControllers)
		{
			m_stepPanel.add(controller.getTutorialStepView());
			// Leaves a fixed 13-pixel gap after each step view.
			m_stepPanel.add(Box.createRigidArea(new Dimension(13, 13)));
		}
		m_stepPanel.add(Box.createVerticalGlue());

		// Needed because the children were replaced, otherwise the old layout stays on screen.
		revalidate();
		repaint();
			
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				Rectangle nextScroll = m_nextScrollTo;
				if (nextScroll != null)
				{
					m_scrollPane.scrollRectToVisible(m_nextScrollTo);
				}
				m_nextScrollTo = null;
			}
		});
	}
}
