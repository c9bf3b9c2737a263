/*
 * Opens an edit dialog for a tutorial link and keeps at most one dialog per link. A static map
 * shared by all instances records the open dialogs. A dialog removes its own entry when disposed,
 * so the next request opens a new one.
 */
package com.mc.phonescout.tutorial.actions;

import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialLinkController;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.dialogs.TutorialEditLinkDialog;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

public class EditTutorialLink extends TutorialActionBase {

    /** For serizalizable classes. */
    private static final long serialVersionUID = 1L;

    /** Map of TutorialLinkControllers and their dialogs. */
    private static final Map<TutorialLinkController, TutorialEditLinkDialog> s_openDialogs = new HashMap<TutorialLinkController, TutorialEditLinkDialog>();

    /** The designated TutorialLinkController for this action. */
    private final TutorialLinkController m_linkController;

    public EditTutorialLink(TutorialGraphView parent, TutorialContext context,
            TutorialLinkController linkController) {
        super(parent, context, TutorialUIDefines.ACTION_EDIT_LINK);

        m_linkController = linkController;
    }

    @Override
    protected void execute(ActionEvent e) {
        // A null link makes the action do nothing; there is no fallback to the selection.
        if (m_linkController != null) {

            // The map is static, so a second EditTutorialLink for the same link finds and focuses
            // the dialog that is already open.
            TutorialEditLinkDialog dialog = s_openDialogs.get(m_linkController);

            if (dialog == null) {
                dialog = new TutorialEditLinkDialog(m_linkController, m_context) {

                    /** For serialized classes. */
                    private static final long serialVersionUID = 1L;

                    // Removing the entry on dispose lets a later execute create a new dialog
                    // instead of focusing a disposed one.
                    @Override
                    public void dispose() {
                        super.dispose();
                        s_openDialogs.remove(m_linkController);
                    }
                };
                s_openDialogs.put(m_linkController, dialog);
            }

            // Focus is requested whether the dialog was just created or found in the map.
            dialog.requestFocus();
        }
    }
}
