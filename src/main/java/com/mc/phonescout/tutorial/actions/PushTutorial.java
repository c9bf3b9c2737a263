/*
 * Checks the tutorial graph with the tutorial validator before pushing. A failed check shows the
 * validator's message in an error dialog and skips the inherited push.
 */
package com.mc.phonescout.tutorial.actions;

import com.mc.phonescout.common.actions.PushGraph;
import com.mc.phonescout.common.managers.GraphPusher;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.helpers.TutorialValidator;
import com.mc.ui.framework.utils.DialogUtils;

import java.awt.event.ActionEvent;

/**
 * <p>
 * Action to push tutorial
 * </p>
 * 
 */
public class PushTutorial extends PushGraph {
    private static final long serialVersionUID = 1L;
    private final TutorialContext m_context;

    /**
     * Empty constructor.
     */
    public PushTutorial() {
        super();
        // With this constructor the context is null, and execute reads the context. execute relies
        // on the two-argument constructor.
        m_context = null;
    }

    /**
     * @param context
     *            the tutorial context
     * @param graphPushListener
     *            the graph push listener
     */
    public PushTutorial(TutorialContext context, GraphPusher.GraphPushListener graphPushListener) {
        // The tutorial context supplies the graph controller to push and is also passed as the
        // base action's third argument.
        super(context.getTutorialGraphController(), graphPushListener, context);
        m_context = context;
    }

    /**
     * @see com.mc.phonescout.common.actions.PushGraph#execute(java.awt.event.ActionEvent)
     */
    @Override
    protected void execute(ActionEvent e) {
        String validationResult = TutorialValidator.validateTutorial(m_context.getTutorialGraphController());
        // A null result means the tutorial passed validation. Any non-null string is the error
        // text shown to the user.
        if (validationResult == null) {
            super.execute(e);
        } else {
            DialogUtils.showError(validationResult, m_context.getMainFrame());
        }
    }

}
