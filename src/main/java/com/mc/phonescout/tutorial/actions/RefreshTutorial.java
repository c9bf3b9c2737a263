/*
 * Reloads the tutorial viewer's tutorial. The action is enabled only if the data manager has no
 * pending operations and the data access has no ready transactions.
 */
package com.mc.phonescout.tutorial.actions;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.TutorialViewer;

import java.awt.event.ActionEvent;

/**
 * <p>
 * Action to refresh the tutorial view
 * </p>
 * 
 */
public class RefreshTutorial extends ActionBase {
    private static final long serialVersionUID = 1L;

    private final TutorialViewer m_tutorialViewer;

    /**
     * @param tutorialViewer
     *            the tutorial viewer
     * @param context
     *            the tutorial context
     */
    public RefreshTutorial(TutorialViewer tutorialViewer, TutorialContext context) {
        super(tutorialViewer, TutorialUIDefines.ACTION_REFRESH, null);
        m_tutorialViewer = tutorialViewer;
        // The enabled state is read once, at construction. Later changes to pending operations or
        // transactions do not update it here.
        setEnabled(!context.getDataManager().hasPendingOperations() && !context.getDataAccess().hasReadyXacts());
    }

    /**
     * @see com.mc.classic.ui.model.action.ActionBase#execute(ActionEvent)
     */
    @Override
    protected void execute(ActionEvent e) {
        m_tutorialViewer.reloadTutorial();
    }
}
