/*
 * Lets the user edit the set of virtual-key links between a source screen and a destination
 * screen, then applies the difference through the abstract addLinks and removeLinks that
 * subclasses supply. The constructor indexes the current links by virtual key, builds a clickable
 * source snapshot, a destination preview and the shared key-editing panel, and shows the dialog at
 * once. Touching an area on the snapshot puts its key into the combo, and moving the caret in the
 * key editor highlights the matching touch or drag area. OK commits and then disposes; any other
 * way out disposes, and dispose calls cancelChanges unless a commit succeeded.
 */
package com.mc.phonescout.common.ui;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.mc.classic.ui.model.action.ActionBase;
import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.DragArea;
import com.mc.phonescout.common.LinkBase;
import com.mc.phonescout.common.TouchArea;
import com.mc.phonescout.common.VirtualKeysCache;
import com.mc.phonescout.common.helpers.PhoneImageHelper;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.components.images.SelectableImage;
import com.mc.ui.framework.utils.AutoCompletion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public abstract class EditLinkDialog extends DialogBase
{
    private static final long serialVersionUID = 1L;

    /**
     * Placeholder icon for both the source and the destination pane when no image is given for it.
     */
    protected static final Icon s_noImage =
        new ImageIcon(UIDefines.IMG_DOCUMENT_PLAIN48);

    /**
     * Fallback size of a placeholder pane; the source image's size wins over it, then the
     * destination image's.
     */
    protected static final int DEFAULT_WIDTH = 200;

    protected static final int DEFAULT_HEIGHT = 300;

    /**
     * Starting links keyed by virtual key; a duplicate key in the input set keeps whichever link
     * was iterated last. commitChanges removes kept keys from it, so after a commit it holds only
     * the links that were dropped.
     */
    protected final Map<String, LinkBase> m_linkMapping =
        new HashMap<String, LinkBase>();

    protected final JLabel m_destinationTitleLabel;

    protected final JLabel m_destinationImageLabel;

    protected final JComboBox m_vKeyBox;

    protected final VKeysEditor m_vKeysEditor;

    protected final PhoneLinksImage m_sourceSnapshot;

    /**
     * Set only at the end of a commit that threw nothing; dispose reads it to decide whether to
     * call cancelChanges.
     */
    protected boolean m_changesSaved = false;

    public EditLinkDialog(MainFrame mainFrame, DeviceIF deviceIF, Set<LinkBase> currentLinks, String sourceTitle,
            BufferedImage sourceImage, String destinationTitle, BufferedImage destinaitonImage, String dialogTitle,
            Point location)
    {
        super(mainFrame, dialogTitle, false);

        // Must run before the editor is built, because the editor is seeded from this map's keys.
        initLinkMapping(currentLinks);

        int defaultWidth = DEFAULT_WIDTH;
        int defaultHeight = DEFAULT_HEIGHT;

        // Example: with no source image and a 320x480 destination image, any placeholder pane
        // becomes 320 by 480.
        if (sourceImage != null)
        {
            defaultWidth = sourceImage.getWidth();
            defaultHeight = sourceImage.getHeight();
        }
        else if (destinaitonImage != null)
        {
            defaultWidth = destinaitonImage.getWidth();
            defaultHeight = destinaitonImage.getHeight();
        }

        m_vKeyBox = new JComboBox(VirtualKeysCache.getVirtualKeys(deviceIF));

        m_vKeysEditor = new VKeysEditor(m_linkMapping.keySet());

        if (sourceImage != null)
        {
            // The snapshot is sized from the touchable image, because that is the image it
            // displays, not the raw source.
            BufferedImage touchableImage =
                PhoneImageHelper.getTouchablePhoneImage(sourceImage, deviceIF.getDevice());

            m_sourceSnapshot = new PhoneLinksImage(new Dimension(touchableImage.getWidth(null),
                    touchableImage.getHeight(null)));
            m_sourceSnapshot.setImage(touchableImage);
            m_sourceSnapshot.addActionListenter(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Only area selections are handled; any other action event from the snapshot
                    // is ignored.
                    if (e instanceof SelectableImage.AreaSelectedEvent)
                    {
                        SelectableImage.AreaSelectedEvent areaEvent = (SelectableImage.AreaSelectedEvent) e;
                        handleAreaSelected((TouchArea) areaEvent.getActiveArea());
                    }
                }
            });
        }
        else
        {
            m_sourceSnapshot = null;
        }

        JLabel sourceLabel = new JLabel();
        sourceLabel.setText(sourceTitle);

        JPanel maskSnapshotPanel = new JPanel();
        maskSnapshotPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

        if (m_sourceSnapshot != null)
        {
            maskSnapshotPanel.add(m_sourceSnapshot);
        }
        else
        {
            JLabel noImageLabel = new JLabel(Messages.MSG_COMPONENT_NO_IMAGE, s_noImage, SwingConstants.CENTER);

            noImageLabel.setPreferredSize(new Dimension(defaultWidth, defaultHeight));
            noImageLabel.setBackground(UIDefines.COLOR_ALMOST_WHITE);
            noImageLabel.setIconTextGap(10);

            maskSnapshotPanel.add(noImageLabel);
        }

        m_destinationTitleLabel = new JLabel();
        m_destinationTitleLabel.setText(destinationTitle);

        if (destinaitonImage != null)
        {
            // The destination image is shown without a caption; the caption appears only with the
            // placeholder icon.
            m_destinationImageLabel = new JLabel("", new ImageIcon(destinaitonImage), SwingConstants.CENTER);
        }
        else
        {
            m_destinationImageLabel =
                new JLabel(Messages.MSG_COMPONENT_NO_IMAGE, s_noImage, SwingConstants.CENTER);
            m_destinationImageLabel.setPreferredSize(new Dimension(defaultWidth, defaultHeight));
        }

        m_destinationImageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
        m_destinationImageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        m_destinationImageLabel.setBackground(UIDefines.COLOR_ALMOST_WHITE);
        m_destinationImageLabel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

        // OK commits before disposing, so m_changesSaved is already set when dispose checks it.
        ActionListener okActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                commitChanges();
                dispose();
            }
        };

        ActionListener cancelActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                cancelChanges();
                dispose();
            }
        };

        DefaultToolbar toolBar = new DefaultToolbar(okActionListener, cancelActionListener);

        // Ctrl+Enter and Escape run the same two listeners as the toolbar buttons.
        initActions(okActionListener, cancelActionListener);

        // m_sourceSnapshot is null when there is no source image; the panel then skips all area
        // highlighting.
        JPanel vKeyEditPanel = createVKeyEditPanel(m_vKeysEditor, m_vKeyBox, m_sourceSnapshot, m_linkMapping);

        JPanel leftPanel = new JPanel(new VerticalFlowLayout(5));
        leftPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        leftPanel.add(sourceLabel);
        leftPanel.add(maskSnapshotPanel);

        JPanel rightPanel = new JPanel(new VerticalFlowLayout(5));
        rightPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        rightPanel.add(m_destinationTitleLabel);
        rightPanel.add(m_destinationImageLabel);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(toolBar, BorderLayout.NORTH);
        mainPanel.add(leftPanel, BorderLayout.WEST);
        mainPanel.add(vKeyEditPanel, BorderLayout.CENTER);
        mainPanel.add(rightPanel, BorderLayout.EAST);

        add(mainPanel);

        setLocation(location);

        // The dialog is shown from inside this constructor, so a subclass's own field initialisers
        // have not yet run at this point.
        showDialog();

        // Focus goes to the combo so the user can type a key straight away.
        m_vKeyBox.requestFocusInWindow();
    }

    /**
     * Receives the starting links whose keys are no longer in the editor; called after addLinks.
     */
    public abstract void removeLinks(List<LinkBase> linksToRemove);

    /**
     * Receives a new link, with both numeric arguments zero, for each key that was not in the
     * starting set.
     */
    public abstract void addLinks(List<LinkBase> linksToAdd);

    @Override
    public void dispose()
    {
        super.dispose();

        if (!m_changesSaved)
        {
            cancelChanges();
        }
    }

    /**
     * Hook for subclasses to undo edits; it does nothing here.
     */
    protected void cancelChanges()
    {
    }

    /**
     * Diffs the editor's keys against the starting links. Example: starting A and B, editor
     * holding B and C: B is taken out of the map and kept, C becomes a new link, and A, still in
     * the map, goes to removeLinks. A second call would then treat B and C as new links.
     */
    protected void commitChanges()
    {
        try
        {
            List<LinkBase> linksToRemove = new ArrayList<LinkBase>();
            List<LinkBase> linksToAdd = new ArrayList<LinkBase>();
            LinkBase link;

            Set<String> newVKeys = m_vKeysEditor.getVKeys();

            for (String vKey : newVKeys)
            {
                // remove both tests whether the key existed and takes kept links out, so only
                // dropped links remain in the map afterwards.
                link = m_linkMapping.remove(vKey);
                if (link == null)
                {
                    linksToAdd.add(new LinkBase(vKey, 0, 0));
                }
            }

            // With an empty key list, a non-empty combo item becomes the only added link. Every
            // starting link is still left in the map and so is removed.
            if (newVKeys.isEmpty() && m_vKeyBox.getSelectedItem() != null
                    && !"".equals(m_vKeyBox.getSelectedItem()))
            {
                linksToAdd.add(new LinkBase((String) m_vKeyBox.getSelectedItem(), 0, 0));
            }

            for (String vKey : m_linkMapping.keySet())
            {
                link = m_linkMapping.get(vKey);
                if (link != null)
                {
                    linksToRemove.add(link);
                }
            }

            // Additions are applied before removals; an exception from either leaves
            // m_changesSaved false, so dispose then calls cancelChanges.
            addLinks(linksToAdd);
            removeLinks(linksToRemove);

            m_changesSaved = true;
        }
        catch (Exception e)
        {
            Log.error("Unable to commit link changes", e);
        }
    }

    private void initLinkMapping(Set<LinkBase> links)
    {
        for (LinkBase link : links)
        {
            m_linkMapping.put(link.getVKey(), link);
        }
    }

    /**
     * Keeps only the touched area highlighted and puts its key in the combo; the key reaches the
     * editor only when the user presses Add or commits the combo's edit.
     */
    private void handleAreaSelected(TouchArea touchArea)
    {
        m_sourceSnapshot.clearActiveAreas();
        m_sourceSnapshot.addActiveArea(touchArea);

        m_vKeyBox.setSelectedItem(touchArea.toVKey());
    }

    private void initActions(final ActionListener okActionListener, final ActionListener cancelActionListener)
    {
        Action okAction = new ActionBase()
        {
            @Override
            protected void execute(ActionEvent e)
            {
                okActionListener.actionPerformed(e);
            }
        };

        Action cancelAction = new ActionBase()
        {
            @Override
            protected void execute(ActionEvent e)
            {
                cancelActionListener.actionPerformed(e);
            }
        };

        KeyStroke stroke =
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_MASK);

        // Each action object is its own action-map key, which ties the input-map entry to it;
        // WHEN_IN_FOCUSED_WINDOW makes the keys work whichever child has focus.
        getRootPane().getActionMap().put(okAction, okAction);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, okAction);

        stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        getRootPane().getActionMap().put(cancelAction, cancelAction);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, cancelAction);
    }

    /**
     * Static, so the same panel can be built for any editor, combo and snapshot. It wires caret
     * moves to snapshot highlighting, and both the combo's edit commit and the Add button to the
     * editor.
     */
    public static JPanel createVKeyEditPanel(final VKeysEditor vKeysEditor, final JComboBox vKeyBox,
            final PhoneLinksImage phoneSnapshot, Map<String, LinkBase> linkMapping)
    {
        vKeysEditor.addCaretListener(new CaretListener()
        {
            @Override
            public void caretUpdate(CaretEvent e)
            {
                String currentVKey = vKeysEditor.getCaretVKey();

                // With no snapshot the caret listener does nothing.
                if (phoneSnapshot != null)
                {
                    phoneSnapshot.clearActiveAreas();

                    // A touch link gets a tap area and a drag link a drag area; any other key also
                    // clears the snapshot's selection.
                    if (PhoneScoutUtils.isTouchScreenLink(currentVKey))
                    {
                        phoneSnapshot.addActiveArea(new TouchArea(currentVKey));
                    }
                    else if (PhoneScoutUtils.isTouchScreenDragLink(currentVKey))
                    {
                        phoneSnapshot.addActiveArea(new DragArea(currentVKey));
                    }
                    else
                    {
                        phoneSnapshot.clearSelection();
                    }
                }
            }
        });

        AutoCompletion.enable(vKeyBox);
        vKeyBox.setPreferredSize(new Dimension(250, 25));

        vKeyBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Reacts only to "comboBoxEdited", which Swing fires when the combo's editor
                // commits its text, as on Enter; selection changes made in code, such as in
                // handleAreaSelected, add nothing.
                if ("comboBoxEdited".equals(e.getActionCommand()))
                {
                    vKeysEditor.addVKey((String) vKeyBox.getSelectedItem());
                    // Resetting the combo to an empty string leaves it ready for the next key;
                    // commitChanges skips an empty combo value.
                    vKeyBox.setSelectedItem("");
                }
            }
        });

        JButton addLinkButton = new JButton();
        addLinkButton.setText(Messages.MSG_COMPONENT_ADD_5);
        addLinkButton.setIcon(new ImageIcon(UIDefines.IMG_ADD16));
        addLinkButton.setToolTipText(Messages.MSG_COMPONENT_ADD_VIRTUAL_KEY);
        addLinkButton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        addLinkButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Adds whatever the combo holds, the same as the edit-commit path.
                vKeysEditor.addVKey((String) vKeyBox.getSelectedItem());
                vKeyBox.setSelectedItem("");
            }
        });

        JLabel caption = new JLabel();
        caption.setText(Messages.MSG_COMPONENT_VIRTUAL_KEYS);
        caption.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

        JScrollPane scroller = new JScrollPane(vKeysEditor);
        scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroller.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        scroller.setPreferredSize(new Dimension(250, 200));

        JPanel addLinkPanel = new JPanel();
        addLinkPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        addLinkPanel.add(vKeyBox);
        addLinkPanel.add(addLinkButton);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(caption, BorderLayout.NORTH);
        mainPanel.add(scroller, BorderLayout.CENTER);
        mainPanel.add(addLinkPanel, BorderLayout.SOUTH);

        return mainPanel;
    }
}
