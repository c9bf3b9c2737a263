/*
 * Opens the preferences dialog for the tutorial context. Execute only constructs PreferencesDialog
 * and keeps no reference to it, so each run creates another dialog.
 */
package com.mc.phonescout.tutorial.actions;

import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.dialogs.PreferencesDialog;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;

import java.awt.event.ActionEvent;

public class EditPreferences extends TutorialActionBase {

    /** For serialized classes. */
    private static final long serialVersionUID = 1L;

    public EditPreferences(TutorialGraphView graphView, TutorialContext context) {

        super(graphView, context, TutorialUIDefines.ACTION_EDIT_PREFERENCES);
    }

    @Override
    protected void execute(ActionEvent e) {
        new PreferencesDialog(m_context);
    }
}
