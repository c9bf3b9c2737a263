/*
 * Swing panel that shows one tutorial step: a color swatch, the step number, an editable label,
 * HTML step text, a node count, and buttons to move, remove, edit, cancel and pick nodes. Edits,
 * moves and removals each get an undoable DataOperation from the context's data manager, run
 * against the step controller and are committed straight after. The view is a selection listener
 * on the context. Outside select mode it highlights itself when a node of its step is selected. In
 * select mode it gathers non-parked node controllers into a set that commitChanges hands to the
 * controller. Select mode is only entered from edit mode, and every edit-mode toggle resets it.
 */
package com.mc.phonescout.tutorial.ui;

import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.controllers.TutorialStepController;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.buttons.FlatButton;
import com.mc.ui.framework.components.text_inputs.HTMLTextArea;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.DataOperation;
import com.mc.ui.framework.controllers.SelectionListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class TutorialStepView extends JPanel implements SelectionListener {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Icons and borders are static, so all step views share them.
	 */
	private static final Icon s_upImage =  new ImageIcon(UIDefines.IMG_FADED_ARROW_UP);
	private static final Icon s_downImage =  new ImageIcon(UIDefines.IMG_FADED_ARROW_DOWN);
	
	private static final Icon s_removeImage =  new ImageIcon(UIDefines.IMG_EDIT_DELETE);
	
	/**
	 * The three borders differ only in line color: gray for edit mode, black for a step whose node
	 * is selected, light gray otherwise. Each has 5px inner padding except at the bottom.
	 */
	private static Border s_editModeBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(5, 5, 0, 5));
	private static Border s_nodeSelectedBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(5, 5, 0, 5));
	private static Border s_regularBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), BorderFactory.createEmptyBorder(5, 5, 0, 5));
	
	private final TutorialStepController m_stepController;
	private final TutorialStepPanel m_parent;
	private final TutorialContext m_context;
	
	/**
	 * Flipped only by toggleEditMode; it drives whether the text fields are editable and whether
	 * Select and Cancel are enabled.
	 */
	private volatile boolean m_inEditMode = false;
	/**
	 * Set true only by selectStepNodes, whose button is enabled only in edit mode. Cleared again
	 * on every edit-mode toggle.
	 */
	private volatile boolean m_inSelectMode = false;//**refer to in edit mode before setting to true
	
	/**
	 * While false, Cancel removes the whole step instead of restoring its text. It is set true by
	 * commitChanges or from outside through setIsComitted.
	 */
	private volatile boolean m_isComitted = true;
	
	/**
	 * Nodes collected while in select mode. They replace the step's nodes only if select mode is
	 * still on when OK is pressed.
	 */
	private final Set<TutorialNodeController> m_selectedControllers = new HashSet<>();
	
	//ui
	private final JLabel m_captionColorLabel;
	private final JLabel m_stepNumberLabel;
	private final JLabel m_nodeCountLabel;
	
	private final HTMLTextArea m_stepText;
	private final JTextField m_stepLabel;
	
	private final JPanel m_mainPanel;
	
	private final JButton m_selectButton;
	private final JButton m_editButton;
	private final JButton m_cancelButton;
	private final JButton m_upButton;
	private final JButton m_downButton;
	private final JButton m_removeButton;
	
	/**
	 * Registers itself with the context as a selection listener before building the UI. Only
	 * removeStep unregisters it.
	 */
	public TutorialStepView(TutorialStepController tutorialStepController, TutorialStepPanel parent, TutorialContext context) {
		
		m_stepController = tutorialStepController;
		m_parent = parent;
		
		m_context = context;
		m_context.addSelectionListener(this);
		
		//ui
		//------------------------------------------
		m_stepText = new HTMLTextArea(Arrays.asList(HTMLTextArea.Operation.BOLD, HTMLTextArea.Operation.ITALIC, HTMLTextArea.Operation.LINK, HTMLTextArea.Operation.ORDERED_LIST, HTMLTextArea.Operation.UNORDERED_LIST));
		m_stepText.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY ));
		m_stepText.setPreferredSize(new Dimension(300, 200));
		m_stepText.setText(m_stepController.getStepText());
		m_stepText.setEditable(false);//only enabled when edit mode is on
		// The same focus behavior is attached to both text fields. Focusing either one selects the
		// step's first node in the graph.
		m_stepText.addFocusListener(new StepFocusListener());
		
		m_stepLabel = new JTextField();
		m_stepLabel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		m_stepLabel.setPreferredSize(new Dimension(300, 22));
		m_stepLabel.setText(m_stepController.getStepLabel());
		m_stepLabel.setEditable(false);//only enabled when edit mode is on
		m_stepLabel.addFocusListener(new StepFocusListener());
		
		m_editButton = new JButton();
		m_editButton.setText(TutorialUIDefines.TEXT_EDIT);
		m_editButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The button reads OK in edit mode. Pressing it then writes label, text and any
				// picked nodes through one undoable operation before leaving edit mode. In view
				// mode it only enters edit mode.
				if(m_inEditMode) {
					DataOperation dataOperation = m_context.getDataManager().createUndoableDataOperation(TutorialUIDefines.TEXT_EDIT_TUTORIAL_STEP, "edit tutorial step");
					commitChanges(dataOperation);
					dataOperation.commit();
				}
				
				toggleEditMode();
			}
		});
		
		m_cancelButton = new JButton();
		m_cancelButton.setText(TutorialUIDefines.TEXT_CANCEL);
		m_cancelButton.setEnabled(false);
		m_cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel is enabled only in edit mode, so this toggle always returns to view mode.
				if(m_inEditMode) {
					cancelChanges();
				}
				
				toggleEditMode();
			}
		});
		
		m_upButton = new FlatButton();
		m_upButton.setIcon(s_upImage);
		m_upButton.setToolTipText(TutorialUIDefines.TEXT_MOVE_STEP_UP);
		m_upButton.setPreferredSize(new Dimension(24, 22));
		m_upButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A new operation is created and committed on every click, even when moveUp finds
				// the step already first and changes nothing.
				DataOperation dataOperation = m_context.getDataManager().createUndoableDataOperation(TutorialUIDefines.TEXT_MOVE_TUTORIAL_STEP, "move tutorial step up");
				moveUp(dataOperation);
				dataOperation.commit();
			}
		});
		
		m_downButton = new FlatButton();
		m_downButton.setIcon(s_downImage);
		m_downButton.setToolTipText(TutorialUIDefines.TEXT_MOVE_STEP_DOWN);
		m_downButton.setPreferredSize(new Dimension(24, 22));
		m_downButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DataOperation dataOperation = m_context.getDataManager().createUndoableDataOperation(TutorialUIDefines.TEXT_MOVE_TUTORIAL_STEP, "move tutorial step down");
				moveDown(dataOperation);
				dataOperation.commit();
			}
		});
		
		m_removeButton = new FlatButton();
		m_removeButton.setIcon(s_removeImage);
		m_removeButton.setToolTipText(TutorialUIDefines.TEXT_REMOVE_TUTORIAL_STEP);
		m_removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// The step is removed only when the user answers Yes; any other answer leaves it
				// untouched.
				if(confirmWithUser(TutorialUIDefines.TEXT_REMOVE_TUTORIAL_STEP, TutorialUIDefines.QUESTION_REMOVE_TUTORIAL_STEP)) {
					DataOperation dataOperation = m_context.getDataManager().createUndoableDataOperation(TutorialUIDefines.TEXT_REMOVE_TUTORIAL_STEP, "remove tutorial step");
					removeStep(dataOperation);
					dataOperation.commit();
				}
			}
		});
		
		m_selectButton = new JButton();
		m_selectButton.setEnabled(false);//only enabled when edit mode is on
		m_selectButton.setText(TutorialUIDefines.TEXT_SELECT);
		m_selectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectStepNodes();
			}
		});
		
		
		// A single space gives the label content. Being opaque lets setStepColor's background show
		// as the step's color swatch.
		m_captionColorLabel = new JLabel(" ");
		m_captionColorLabel.setOpaque(true);
		m_captionColorLabel.setPreferredSize(new Dimension(22, 22));
		m_captionColorLabel.setMinimumSize(new Dimension(22, 22));
		m_captionColorLabel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		m_captionColorLabel.setBackground(Color.WHITE);
		
		m_stepNumberLabel = new JLabel(m_stepController.getStepNumber() + ".");
		m_stepNumberLabel.setFont(m_stepNumberLabel.getFont().deriveFont(12f));
		
		JPanel captionPanel = new JPanel();
		captionPanel.setPreferredSize(new Dimension(300, 22));
		captionPanel.setLayout(new BoxLayout(captionPanel, BoxLayout.X_AXIS));
		captionPanel.add(m_captionColorLabel);
		captionPanel.add(Box.createRigidArea(new Dimension(5, 5)));
		captionPanel.add(m_stepNumberLabel);
		captionPanel.add(Box.createRigidArea(new Dimension(5, 5)));
		captionPanel.add(m_stepLabel);
		captionPanel.add(Box.createHorizontalGlue());
		
		int nodeCount = m_stepController.getStepNodes().size();
		// Any count other than 1 uses the plural, e.g. 0 gives "0 " plus TEXT_NODES. Here the
		// constants are used as is; updateNodeCountLabel lowercases them.
		String  nodeCountCaption = nodeCount + " " + ((nodeCount == 1) ? TutorialUIDefines.TEXT_NODE : TutorialUIDefines.TEXT_NODES);
		m_nodeCountLabel = new JLabel(nodeCountCaption);
		
		JPanel topPanel = new JPanel();
		topPanel.setPreferredSize(new Dimension(300, 22));
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
		topPanel.add(m_nodeCountLabel);
		topPanel.add(Box.createHorizontalGlue());
		topPanel.add(m_selectButton);
		
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setPreferredSize(new Dimension(300, 22));
		buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
		buttonsPanel.add(m_upButton);
		buttonsPanel.add(Box.createRigidArea(new Dimension(5, 5)));
		buttonsPanel.add(m_downButton);
		buttonsPanel.add(Box.createRigidArea(new Dimension(5, 5)));
		buttonsPanel.add(m_removeButton);
		buttonsPanel.add(Box.createRigidArea(new Dimension(5, 5)));
		buttonsPanel.add(Box.createHorizontalGlue());
		buttonsPanel.add(m_cancelButton);
		buttonsPanel.add(Box.createRigidArea(new Dimension(3, 3)));
		buttonsPanel.add(m_editButton);
		//ui end
		//------------------------------------------
		
		m_mainPanel = new JPanel();
		m_mainPanel.setLayout(new BoxLayout(m_mainPanel, BoxLayout.Y_AXIS));
		m_mainPanel.setBorder(s_regularBorder);
		m_mainPanel.add(captionPanel);
		m_mainPanel.add(Box.createRigidArea(new Dimension(5, 5)));
		m_mainPanel.add(topPanel);
		m_mainPanel.add(Box.createRigidArea(new Dimension(5, 5)));
		m_mainPanel.add(m_stepText);
		m_mainPanel.add(Box.createRigidArea(new Dimension(5, 5)));
		m_mainPanel.add(buttonsPanel);
		m_mainPanel.add(Box.createRigidArea(new Dimension(5, 5)));
		m_mainPanel.add(Box.createVerticalGlue());
		
		// The main panel sits at NORTH so it keeps its preferred height, while the empty CENTER
		// panel absorbs the remaining space.
		setLayout(new BorderLayout());
		add(m_mainPanel, BorderLayout.NORTH);
		add(new JPanel(), BorderLayout.CENTER);
	}
	
	public void setIsComitted(boolean isComitted) {
		m_isComitted = isComitted;
	}
	
	public boolean isInEditMode() {
		return m_inEditMode;
	}
	
	public TutorialStepController getStepController() {
		return m_stepController;
	}
	
	/**
	 * Selecting also asks the parent to scroll this view into sight; deselecting only restores the
	 * regular border.
	 */
	public void setSelected(boolean isSelected) {
		
		if(isSelected) {
			m_mainPanel.setBorder(s_nodeSelectedBorder);
			m_parent.scrollTo(this);
		} else {
			m_mainPanel.setBorder(s_regularBorder);
		}
	}
	
	/**
	 * Starts select mode with an empty set. If the graph view already has selected nodes, they
	 * seed the set and the caption shows their count. Otherwise the caption prompts the user to
	 * select nodes. The button stays disabled until the next edit-mode toggle re-enables it.
	 */
	private void selectStepNodes() {
		
		m_selectedControllers.clear();
		m_inSelectMode = true;
		m_selectButton.setEnabled(false);
		
		TutorialGraphView tutorialGraphView = m_context.getTutorialGraphController().getGraphView();
		
		if(tutorialGraphView != null) {
			List<TutorialNodeController> selectedControllers = tutorialGraphView.getSelectedNodes();
			
			if(!selectedControllers.isEmpty()) {
				m_selectedControllers.addAll(selectedControllers);
				updateSelectedLabel();//when one or more node is already selected
			} else {
				m_nodeCountLabel.setText(TutorialUIDefines.TEXT_SELECT_STEP_NODES);
			}
			
		} else {
			m_nodeCountLabel.setText(TutorialUIDefines.TEXT_SELECT_STEP_NODES);
		}
	}
	
	/**
	 * Only the edit button is affected; the move and remove buttons stay usable.
	 */
	public void setIsLocked(boolean isLocked) {
		//cannot edit view, but must be able to move...
		m_editButton.setEnabled(!isLocked);
	}
	
	public void setStepColor(Color color) {
		m_captionColorLabel.setBackground(color);
	}
	
	public void setStepLabel(String label) {
		m_stepLabel.setText(label);
	}
	
	public void setStepText(String text) {
		m_stepText.setText(text);
	}
	
	/**
	 * Up is enabled above step 1, and Down below the parent's step count. For example, step 3 of 3
	 * gets Up on and Down off.
	 */
	public void setStepNumber(int newNumber) {
		m_stepNumberLabel.setText(newNumber + ".");
		
		m_upButton.setEnabled(newNumber > 1);
		m_downButton.setEnabled(newNumber < m_stepController.getParentGraphController().getChildStepsCount());
	}
	
	public void undisplayView() {
		m_parent.removeView(this);
	}
	
	@Override
	public void controllerSelected(Object parent, Controller controller) {
		
		if(controller instanceof TutorialNodeController) {
			if(m_inSelectMode) {
				if(!((TutorialNodeController)controller).isParked()) {//Do not allow node that is removed in canvas to be selectable
					m_selectedControllers.add((TutorialNodeController) controller);
					updateSelectedLabel();
				}
			} else {
				if(m_stepController.containsNode((TutorialNodeController)controller)) {
					setSelected(true);
				} else {
					setSelected(false);
				}
			}
		}
	}

	@Override
	public void controllerUnSelected(Object parent, Controller controller) {
		
		// In select mode, deselecting a node drops it from the collected set and refreshes the
		// caption.
		if(m_inSelectMode && controller instanceof TutorialNodeController) {
			if(m_inSelectMode) {
				m_selectedControllers.remove((TutorialNodeController) controller);
				updateSelectedLabel();
			} else {
				if(m_stepController.containsNode((TutorialNodeController)controller)) {
					setSelected(false);
				}
			}
		}
	}

	@Override
	public void controllersSelected(Object parent, List<? extends Controller> controllers) {
		// Bulk selection counts only in select mode and ignores null or empty lists. Non-node
		// controllers and parked nodes are skipped, and the caption is updated once after the
		// loop.
		if(m_inSelectMode && (controllers != null) && !controllers.isEmpty()) {
			//convert the list
			for(Controller controller : controllers) {
				
				if(controller instanceof TutorialNodeController && !((TutorialNodeController)controller).isParked()) {
					m_selectedControllers.add((TutorialNodeController) controller);
				}
			}
			updateSelectedLabel();
		}
	}
	
	/**
	 * Shows the step's saved node count with lowercased wording, e.g. 2 nodes gives "2 " plus
	 * TEXT_NODES in lowercase.
	 */
	public void updateNodeCountLabel() {
		int nodeCount = m_stepController.getStepNodes().size();
		String nodeCountCaption = nodeCount + " " + ((nodeCount == 1) ? TutorialUIDefines.TEXT_NODE.toLowerCase() : TutorialUIDefines.TEXT_NODES.toLowerCase());
		m_nodeCountLabel.setText(nodeCountCaption);
	}
	
	public void toggleEditMode() {
		// Both text fields follow the new mode, so they are editable exactly while in edit mode.
		m_inEditMode = !m_inEditMode;
		m_stepText.setEditable(m_inEditMode);
		m_stepLabel.setEditable(m_inEditMode);
		
		// Entering edit mode sets the edit border, enables Select and Cancel, and relabels the
		// edit button as OK. It also drops any earlier node picking, refreshes the parent and
		// moves focus to the label field.
		if(m_inEditMode) {
			m_mainPanel.setBorder(s_editModeBorder);
			m_selectButton.setEnabled(true);
			m_editButton.setText(TutorialUIDefines.TEXT_OK);
			m_cancelButton.setEnabled(true);
			m_inSelectMode = false;
			m_selectedControllers.clear();
			
			m_parent.refreshView();
			requestFocusInWindow();// Should get focus for 'label' txt
		} else {
			// Leaving edit mode undoes each of those UI changes and also drops any picked nodes.
			m_mainPanel.setBorder(s_regularBorder);
			m_editButton.setText(TutorialUIDefines.TEXT_EDIT);
			m_cancelButton.setEnabled(false);
			m_selectButton.setEnabled(false);
			m_inSelectMode = false;
			m_selectedControllers.clear();
		}
	}

	@Override
	public boolean requestFocusInWindow() {
		// Focus is requested for the panel first and then forwarded to the label field. The
		// panel's own result is returned.
		boolean result  = super.requestFocusInWindow();
		m_stepLabel.requestFocusInWindow();//should be given focus..
		return result;
	}
	
	private void updateSelectedLabel() {
		int nodeSize = m_selectedControllers.size();
		// For example, 3 picked nodes gives "3 " plus lowercased TEXT_NODES, a space, then
		// TEXT_SELECTED.
		String nodeSizeCaption = nodeSize + " " + ((nodeSize == 1) ? TutorialUIDefines.TEXT_NODE.toLowerCase() : TutorialUIDefines.TEXT_NODES.toLowerCase()) + " " + TutorialUIDefines.TEXT_SELECTED;
		m_nodeCountLabel.setText(nodeSizeCaption);
	}
	
	//we have to consider the case for new step
	private void cancelChanges() {
		
		// For a committed step, the fields are reloaded from the controller. The count is rebuilt
		// because select mode may have replaced it with a selection caption. An uncommitted step
		// is removed instead.
		if(m_isComitted) {
			m_stepText.setText(m_stepController.getStepText());
			m_stepLabel.setText(m_stepController.getStepLabel());
			updateNodeCountLabel();//might be needed when in select mode...
		} else {
			//this should be removed
			removeStep(m_context.getDataManager().createAutoCommitDataOperation("remove uncommitted"));
		}
	}
	
	private void commitChanges(DataOperation dataOperation) {
		
		// Marks the step committed, then stores label and text. Nodes are replaced only if Select
		// was pressed during this edit, so an edit without it keeps the existing nodes.
		m_isComitted = true;
		m_stepController.setNewStepText(m_stepLabel.getText(), m_stepText.getText(), dataOperation);
		
		if(m_inSelectMode) {
			m_stepController.setNewStepNodes(m_selectedControllers, dataOperation);
		}
		
		updateNodeCountLabel();
	}
	
	private void removeStep(DataOperation dataOperation) {
		// Unregisters first so the removed view stops reacting to selection events.
		m_context.removeSelectionListener(this);
		m_stepController.remove(dataOperation);
	}
	
	private void moveUp(DataOperation dataOperation) {
		// Steps are numbered from 1; the step swaps places with the step just before it.
		int currentNumber = m_stepController.getStepNumber();
		if(currentNumber > 1) {
			m_stepController.getParentGraphController().swapTutorialSteps(currentNumber, currentNumber - 1, dataOperation);
			refreshParent();
		}
	}
	
	private void moveDown(DataOperation dataOperation) {
		int currentNumber = m_stepController.getStepNumber();
		// The last step's number equals the parent's step count, so it cannot move down.
		if(currentNumber < m_stepController.getParentGraphController().getChildStepsCount()) {
			m_stepController.getParentGraphController().swapTutorialSteps(currentNumber, currentNumber + 1, dataOperation);
			refreshParent();
		}
	}
	
	/**
	 * 
	 * @return true if yes was selected(user is okay with that), false otherwise
	 */
	protected boolean confirmWithUser(String caption, String question) {
		// The dialog is owned by the main frame. Closing it without choosing returns something
		// other than YES_OPTION, so the method yields false.
		int result = JOptionPane.showConfirmDialog(m_context.getMainFrame(), question, caption, JOptionPane.YES_NO_OPTION);
		return (result == JOptionPane.YES_OPTION);
	}

	private void refreshParent() {
		// Refresh and scroll are queued on the Swing event thread to run after the current event
		// finishes, so the scroll targets this view in its new position.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				m_parent.refreshView();
				m_parent.scrollTo(TutorialStepView.this);
			}
		});
	}
	
	/**
	 * Only outside select mode, focusing a field selects the step's first node through its graph
	 * controller. A step with no nodes selects nothing.
	 */
	private class StepFocusListener implements FocusListener {

		@Override
		public void focusGained(FocusEvent e) {
			
			if(!m_inSelectMode) {
				List<TutorialNodeController> childNodes = m_stepController.getStepNodes();
				
				if(childNodes.size() > 0) {
					
					TutorialNodeController firstNode = childNodes.get(0);
					
					firstNode.getParentGraphController().selectNode(firstNode);
				}
			}
		}

		@Override
		public void focusLost(FocusEvent e) {
			
		}
		
	}
}
