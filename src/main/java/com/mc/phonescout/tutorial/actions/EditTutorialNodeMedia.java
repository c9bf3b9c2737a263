/*
 * Opens the media editor dialog for a tutorial node and keeps at most one dialog per node in a
 * static map. Each new dialog receives its own undoable data operation. It is placed at the
 * configured frame-editor location, offset by the number of dialogs already open. On dispose, the
 * dialog removes its map entry and stores its final position as the new frame-editor location. The
 * add-node actions call execute to open the editor on freshly created nodes.
 */
package com.mc.phonescout.tutorial.actions;

import com.mc.phonescout.common.ui.EditNodeMediaDialog;
import com.mc.phonescout.freenav.FreeNavConfiguration;
import com.mc.phonescout.tutorial.TutorialConfiguration;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditTutorialNodeMedia extends TutorialActionBase {

    /** For serialized classes. */
    private static final long serialVersionUID = 1L;

    /** The distance adjustement for the position of a new opened dialog. */
    private static final int OFFSET = 20;

    /** The handlet to the configuration */
    private static TutorialConfiguration s_configuration = TutorialConfiguration.getInstance();

    /** Map of TutorialNodeControllers and their dialogs. */
    private static final Map<TutorialNodeController, EditNodeMediaDialog> s_openDialogs = new HashMap<TutorialNodeController, EditNodeMediaDialog>();

    /** The node associated with the action. */
    private final TutorialNodeController m_tutorialNodeController;

    public EditTutorialNodeMedia(TutorialGraphView graphView, TutorialContext context,
            TutorialNodeController tutorialNodeController) {
        super(graphView, context, TutorialUIDefines.ACTION_EDIT_NODE_MEDIA);
        m_tutorialNodeController = tutorialNodeController;
    }

    @Override
    protected void execute(ActionEvent e) {
        final TutorialNodeController nodeController;

        // A fixed node wins; otherwise exactly one node must be selected, and any other selection
        // count leaves nothing to do.
        if (m_tutorialNodeController == null) {
            List<TutorialNodeController> selectedNodes = m_graphView.getSelectedNodes();

            if (selectedNodes.size() == 1) {
                nodeController = selectedNodes.get(0);
            } else {
                nodeController = null;
            }
        } else {
            nodeController = m_tutorialNodeController;
        }

        if (nodeController != null) {

            // An already open dialog is only focused, and no new data operation is created for it.
            EditNodeMediaDialog dialog = s_openDialogs.get(nodeController);
            DataOperation dataOperation;
            Point location;

            if (dialog == null) {

                // Each new dialog receives its own data operation, which the dialog is given to
                // use for this node's media edits.
                dataOperation = createUndoableDataOperation("edit node media");

                // Dialogs cascade by OFFSET per open dialog: with a configured location of (100,
                // 50) and two dialogs open, the new one goes to (140, 90).
                location = new Point(s_configuration.getFrameEditorLocation().x + s_openDialogs.size() * OFFSET,
                        s_configuration.getFrameEditorLocation().y + s_openDialogs.size() * OFFSET);

                dialog = new EditNodeMediaDialog(nodeController, dataOperation,
                        m_context.getMediaAssociationManager(), m_context.getDeviceIF(), m_context,
                        FreeNavConfiguration.getInstance().getMediaCachePath(),
                        FreeNavConfiguration.getInstance().getFrameRate(),
                        new Dimension(s_configuration.getPreviewImageWidth(), s_configuration.getPreviewImageHeight()),
                        location
                        ) {

                    /** For serialized classes. */
                    private static final long serialVersionUID = 1L;

                    // Removing the entry first lowers the open count for the next cascade, then
                    // the closing position becomes the base location for later dialogs.
                    @Override
                    public void dispose() {
                        super.dispose();
                        s_openDialogs.remove(nodeController);
                        s_configuration.updateFrameEditorLocation(getLocation());
                    }
                };

                s_openDialogs.put(nodeController, dialog);
            }

            // Brings the new or existing dialog to the front.
            dialog.requestFocus();
        }
    }
}
