/*
 * Lets the user edit the tutorial's description as HTML in an input dialog. The text is written
 * back through one undoable operation, but only when the dialog returns OK.
 */
package com.mc.phonescout.tutorial.actions;

import com.mc.classic.ui.components.dialog.InputDialog;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialGraphController;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.components.text_inputs.HTMLTextArea;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;

/**
 * <p>
 * Action to edit the description of a tutorial from the tree
 * </p>
 * 
 */
public class TreeEditDescription extends TutorialActionBase {
    private static final long serialVersionUID = 1L;

    private final MainFrame m_mainFrame;
    private final TutorialGraphController m_tutorialGraphController;

    /**
     * @param context
     *            the tutorial context
     * @param mainFrame
     *            the main frame
     */
    public TreeEditDescription(TutorialContext context, MainFrame mainFrame) {
        // The graph view comes from the context's tutorial graph controller, not from a
        // caller-supplied view.
        super(context.getTutorialGraphController().getGraphView(), context, TutorialUIDefines.ACTION_EDIT_DESCRIPTION);
        m_mainFrame = mainFrame;
        m_tutorialGraphController = context.getTutorialGraphController();
    }

    /**
     * @see com.mc.phonescout.tutorial.actions.TutorialActionBase#execute(java.awt.event.ActionEvent)
     */
    @Override
    protected void execute(ActionEvent e) throws Exception {
        final HTMLTextArea htmlTextArea = new HTMLTextArea();
        // A 5-pixel empty margin surrounds a light-gray line border around the editor.
        htmlTextArea.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createLineBorder(Color.LIGHT_GRAY)));
        htmlTextArea.setHTML(m_tutorialGraphController.getDescription());
        // Setting both the preferred and minimum size to 400 by 150 keeps the dialog from
        // shrinking the editor below that size.
        htmlTextArea.setPreferredSize(new Dimension(400, 150));
        htmlTextArea.setMinimumSize(new Dimension(400, 150));
        InputDialog.Result result = InputDialog.promptInput(m_mainFrame, TutorialUIDefines.TEXT_EDIT_DESCRIPTION, htmlTextArea);
        // Any result other than OK discards the edit, and nothing is recorded.
        if (result == InputDialog.Result.OK) {
            DataOperation dataOperation = createUndoableDataOperation("update tutorial description");
            // The HTML is read back from the text area after the dialog closes.
            m_tutorialGraphController.setNewDescription(htmlTextArea.getHTML(), dataOperation);
            dataOperation.commit();
        }
    }
}
