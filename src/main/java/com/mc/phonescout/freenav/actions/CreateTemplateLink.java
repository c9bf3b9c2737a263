/*
 * Builds navigation links between a list of graph nodes and records them all in one undoable data
 * operation. execute picks a strategy from the link type. Left/right and up/down sort the nodes by
 * x or y and link each neighbouring pair both ways with fixed direction keys. Custom asks the user
 * for semicolon-separated keys, keeps them in static fields as the next defaults, and sorts by the
 * dominant axis. Every strategy ends in createLink, which reuses an existing link or creates one
 * before adding the key. The caller's node list is sorted in place, and the operation is committed
 * even when no link was made.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.classic.ui.components.dialog.InputDialog;
import com.mc.classic.ui.components.dialog.InputDialog.Result;
import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavLinkController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.ui.framework.controllers.DataOperation;
import com.mc.ui.framework.deprecated.VerticalLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Creates links between nodes of left, right, up, down or chosen by whatever scheme. By default creates
 * links only between adjacent nodes.
 */
public class CreateTemplateLink extends FreeNavActionBase {

    private static final long serialVersionUID = 1L;

    /** Previously defined next key values, used as default values. */
    private static String s_oldNextKey = "";
    /** Previously defined previous key values, used as default values. */
    private static String s_oldPrevKey = "";
    /**
     * Passed to String.split, which treats it as a regular expression; a semicolon has no special
     * meaning there, so it splits literally.
     */
    private static final String DELIMITER = ";";

    /**
     * Fixed keys for the two built-in strategies: RIGHT and DOWN go from each node to the next one
     * in sorted order, and LEFT and UP go back.
     */
    private static final String KEY_LEFT = Messages.MSG_COMPONENT_LEFT_2;
    private static final String KEY_RIGHT = Messages.MSG_COMPONENT_RIGHT_2;
    private static final String KEY_UP = Messages.MSG_COMPONENT_UP;
    private static final String KEY_DOWN = Messages.MSG_COMPONENT_DOWN;

    /**
     * Sorts by ascending x, so the leftmost node comes first. Collections.sort is stable, so nodes
     * with equal x keep their list order.
     */
    private static final Comparator<FreeNavNodeController> s_horizontalPosition = new Comparator<FreeNavNodeController>() {
        @Override
        public int compare(final FreeNavNodeController o1, final FreeNavNodeController o2) {
            return o1.getCurrentLocation().x - o2.getCurrentLocation().x;
        }
    };
    /**
     * Sorts by ascending y: the node with the smaller y comes first and receives the DOWN link to
     * its follower.
     */
    private static final Comparator<FreeNavNodeController> s_verticalPosition = new Comparator<FreeNavNodeController>() {
        @Override
        public int compare(final FreeNavNodeController o1, final FreeNavNodeController o2) {
            return o1.getCurrentLocation().y - o2.getCurrentLocation().y;
        }
    };
    /**
     * Compares on whichever axis differs more, and uses vertical when the two differences are
     * equal. Example: o1 at (10,0) and o2 at (0,5) give h=10 and v=-5; |10| > |5|, so 10 is
     * returned and o1 sorts after o2.
     */
    private static final Comparator<FreeNavNodeController> s_bothPositions = new Comparator<FreeNavNodeController>() {
        @Override
        public int compare(final FreeNavNodeController o1, final FreeNavNodeController o2) {
            final int h = o1.getCurrentLocation().x - o2.getCurrentLocation().x;
            final int v = o1.getCurrentLocation().y - o2.getCurrentLocation().y;
            return Math.abs(h) > Math.abs(v) ? h : v;
        }
    };

    /**
     * Selects both the link strategy in execute and the action label in createActionName.
     */
    public static enum TemplateLinkType {
        LEFT_RIGHT, UP_DOWN, CUSTOM
    };

    private final TemplateLinkType m_linkType;
    /**
     * The create methods sort this list in place, so the caller sees its order change after
     * execution.
     */
    private final List<FreeNavNodeController> m_nodeControllers;

    /**
     * Creates a new instance.
     * 
     * @param freeNavGraphView
     *            the graph view
     * @param context
     *            application context
     * @param nodeControllers
     *            nodes to link
     * @param linkType
     *            specifies the type of link creation.
     */
    public CreateTemplateLink(final FreeNavGraphView freeNavGraphView, final FreeNavContext context,
            final List<FreeNavNodeController> nodeControllers, final TemplateLinkType linkType) {
        // A null link type fails the three comparisons in createActionName and throws
        // IllegalArgumentException before any field is set.
        super(freeNavGraphView, context, createActionName(linkType));
        m_linkType = linkType;
        m_nodeControllers = nodeControllers;
    }

    @Override
    protected void execute(final ActionEvent e) {
        // All keys added in this run go into this one undoable operation, because every createLink
        // call receives it.
        final DataOperation dataOperation = createUndoableDataOperation("Create template link");
        if (m_linkType == TemplateLinkType.LEFT_RIGHT) {
            createLeftRightLink(m_nodeControllers, dataOperation);
        } else if (m_linkType == TemplateLinkType.UP_DOWN) {
            createUpDownLink(m_nodeControllers, dataOperation);
        } else if (m_linkType == TemplateLinkType.CUSTOM) {
            createCustomLink(m_nodeControllers, dataOperation);
        }

        // Runs on every path, including fewer than two nodes or a cancelled custom dialog, when
        // nothing was added.
        dataOperation.commit();
    }

    private void createLeftRightLink(final List<FreeNavNodeController> nodeControllers, final DataOperation dataOperation) {
        // With zero or one node there is no pair to link.
        if (nodeControllers.size() > 1) {
            Collections.sort(nodeControllers, s_horizontalPosition);
            // Example: nodes at x=50, 10 and 30 sort to 10, 30, 50. The pairs are 10→30 RIGHT,
            // 30→10 LEFT, 30→50 RIGHT and 50→30 LEFT, so n nodes give 2(n-1) key additions.
            for (int i = 0; i < nodeControllers.size() - 1; i++) {
                createLink(nodeControllers.get(i), nodeControllers.get(i + 1), KEY_RIGHT, dataOperation);
                createLink(nodeControllers.get(i + 1), nodeControllers.get(i), KEY_LEFT, dataOperation);
            }
        }
    }

    private void createUpDownLink(final List<FreeNavNodeController> nodeControllers, final DataOperation dataOperation) {
        if (nodeControllers.size() > 1) {
            Collections.sort(nodeControllers, s_verticalPosition);
            for (int i = 0; i < nodeControllers.size() - 1; i++) {
                createLink(nodeControllers.get(i), nodeControllers.get(i + 1), KEY_DOWN, dataOperation);
                createLink(nodeControllers.get(i + 1), nodeControllers.get(i), KEY_UP, dataOperation);
            }
        }
    }

    private void createCustomLink(final List<FreeNavNodeController> nodeControllers, final DataOperation dataOperation) {
        if (nodeControllers.size() > 1) {
            final JTextField nextKeysField = new JTextField();
            // Prefilled with the keys from the last confirmed dialog; the fields are static, so
            // every instance of this action shares them.
            nextKeysField.setText(s_oldNextKey);

            final JTextField prevKeysField = new JTextField();
            prevKeysField.setText(s_oldPrevKey);

            final Result result = InputDialog.promptInput(m_context.getMainFrame(),
                    Messages.MSG_COMPONENT_CREATE_CUSTOM_LINK, createInputPanel(nextKeysField, prevKeysField));

            // Any other result leaves both the stored defaults and the graph untouched.
            if (result == Result.OK) {
                // remember these as the default values
                s_oldNextKey = nextKeysField.getText();
                s_oldPrevKey = prevKeysField.getText();

                // Sorting by dominant axis turns nodes laid out in a row or a column into a chain.
                // Next keys go from each node to its follower, and prev keys go back.
                Collections.sort(nodeControllers, s_bothPositions);
                final List<String> nextKeys = parseKeys(nextKeysField.getText());
                final List<String> prevKeys = parseKeys(prevKeysField.getText());
                // Example: next "a;b" and an empty prev field parse to [a, b] and []. Each
                // neighbouring pair then gets two forward keys and no backward link.
                for (int i = 0; i < nodeControllers.size() - 1; i++) {
                    for (final String key : nextKeys) {
                        createLink(nodeControllers.get(i), nodeControllers.get(i + 1), key, dataOperation);
                    }
                    for (final String key : prevKeys) {
                        createLink(nodeControllers.get(i + 1), nodeControllers.get(i), key, dataOperation);
                    }
                }
            }
        }
    }

    /**
     * Splits on the delimiter and trims each entry. Null or empty input gives an empty list.
     * Entries that are blank after trimming are skipped: "a; ;b;" gives "a", "b".
     */
    private List<String> parseKeys(final String keysString) {
        final List<String> result = new ArrayList<String>(5);
        if (keysString != null && keysString.length() > 0) {
            // split drops trailing empty pieces, and the length check below drops any other blank
            // piece, such as the leading one from ";a".
            for (final String parsedKey : keysString.split(DELIMITER)) {
                final String key = parsedKey.trim();
                if (key.length() > 0) {
                    result.add(key);
                }
            }
        }
        return result;
    }

    private Component createInputPanel(final JTextField nextKeys, final JTextField prevKeys) {
        // Fixed sizes keep the two rows aligned: right-aligned labels 120 wide next to fields 175
        // wide, all 22 high.
        nextKeys.setPreferredSize(new Dimension(175, 22));
        nextKeys.setMaximumSize(new Dimension(175, 22));
        prevKeys.setPreferredSize(new Dimension(175, 22));
        prevKeys.setMaximumSize(new Dimension(175, 22));

        final JLabel nextNodeLabel = new JLabel(Messages.MSG_COMPONENT_TO_NEXT_NODE, SwingConstants.RIGHT);
        nextNodeLabel.setPreferredSize(new Dimension(120, 22));
        nextNodeLabel.setMaximumSize(new Dimension(120, 22));

        final JLabel prevNodeLabel = new JLabel(Messages.MSG_COMPONENT_TO_PREVIOUS_NODE, SwingConstants.RIGHT);
        prevNodeLabel.setPreferredSize(new Dimension(120, 22));
        prevNodeLabel.setMaximumSize(new Dimension(120, 22));

        final JPanel nextNodePanel = new JPanel();
        nextNodePanel.add(nextNodeLabel);
        nextNodePanel.add(nextKeys);

        final JPanel prevNodePanel = new JPanel();
        prevNodePanel.add(prevNodeLabel);
        prevNodePanel.add(prevKeys);

        // Stacks the next-keys row above the prev-keys row.
        final JPanel mainPanel = new JPanel(new VerticalLayout(5, 2));
        mainPanel.add(nextNodePanel);
        mainPanel.add(prevNodePanel);

        return mainPanel;
    }

    private void createLink(final FreeNavNodeController sourceFreeNavNodeController,
            final FreeNavNodeController destinationFreeNavNodeController, final String vKey,
            final DataOperation dataOperation) {
        // The link is looked up by the destination's graph node id. A repeated run therefore adds
        // keys to the existing link instead of creating a second link between the same nodes.
        final FreeNavLinkController existingFreeNavLinkController = sourceFreeNavNodeController
                .getLinkTo(destinationFreeNavNodeController.getGraphNodeId());

        final FreeNavLinkController linkController;
        if (existingFreeNavLinkController != null) {
            linkController = existingFreeNavLinkController;
        } else {
            linkController = FreeNavLinkController.createLinkControllerInstance(sourceFreeNavNodeController,
                    destinationFreeNavNodeController, m_context);

            // refresh both nodes so the views of the new link get created
            sourceFreeNavNodeController.refreshViews();
            destinationFreeNavNodeController.refreshViews();
        }
        // The key is added within the shared operation, so it is committed and undone together
        // with the rest of the batch.
        linkController.addNewVirtualKey(vKey, 0, dataOperation);
    }

    private static String createActionName(final TemplateLinkType linkType) {
        if (linkType == TemplateLinkType.LEFT_RIGHT) {
            return Messages.MSG_COMPONENT_LEFTRIGHT;
        } else if (linkType == TemplateLinkType.UP_DOWN) {
            return Messages.MSG_COMPONENT_UPDOWN;
        } else if (linkType == TemplateLinkType.CUSTOM) {
            return Messages.MSG_COMPONENT_CUSTOM;
        } else {
            // Reached only when linkType is null, because the three enum values are all handled
            // above.
            throw new IllegalArgumentException("Unknown link type: " + linkType);
        }
    }
}
