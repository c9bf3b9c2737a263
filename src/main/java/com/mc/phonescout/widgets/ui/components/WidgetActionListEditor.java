/*
 * Edits a fixed number of widget actions, one WidgetActionEditor per item, stacked in a CardLayout
 * so that one shows at a time. The item combo and the previous and next buttons all navigate
 * through showItem. It keeps m_currentIndex, the visible card, the combo selection and the enabled
 * controls in step. With the same-for-all box checked, navigation is locked to item 0, and
 * getWidgetActionList and getValidationMessage look only at the first editor.
 */
package com.mc.phonescout.widgets.ui.components;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.phonescout.widgets.helpers.WidgetActionList;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.UIDefines;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.jdesktop.swingx.HorizontalLayout;

/**
 *         WidgetActionListEditor is a compound UI widget that allows
 *         user to create a list of widget acrions (widget scripts) that correspond
 *         to a given asset. Different assets may have differentnumber of actions.
 *         The only parameter that is customizable is the number of items. 
 */
public class WidgetActionListEditor extends JPanel {
    
    private static final long serialVersionUID = 1L;
    
    private final Vector<WidgetActionEditor> m_editors;
    /**
     * Index of the card on show; only showItem changes it, and only to a value within the editor
     * range.
     */
    private int m_currentIndex = 0;
    
    private final CardLayout m_cardLayout;
    private final JPanel m_widgetEditorCards;
    private final JButton m_nextButton;
    private final JButton m_prevButton;
    private final JComboBox m_itemNumber;
    private final JCheckBox m_sameForAll;
    
    /**
     * @param currentList
     * @param itemCount
     */
    public WidgetActionListEditor(final MainFrame mainFrame, final DeviceIF deviceIF, final WidgetActionList currentList, final int itemCount) {
        
        // setSize pads the Vector with nulls up to itemCount, so setElementAt below can fill each
        // slot by index.
        m_editors = new Vector<WidgetActionEditor>(itemCount);
        m_editors.setSize(itemCount);
        
        final boolean isSameForAll = currentList != null && currentList.isSameForAll();
        
        for (int i = 0; i < itemCount; ++i) {
            final WidgetActionEditor widgetActionEditor;
            
            // Items missing from currentList get a blank editor, as does every item when the list
            // is null. The three-argument constructor leaves editors with no outside listener.
            if (currentList != null && currentList.getWidgetAction(i) != null) {
                widgetActionEditor = new WidgetActionEditor(mainFrame, deviceIF, currentList.getWidgetAction(i));
            } else {
                widgetActionEditor = new WidgetActionEditor(mainFrame, deviceIF, null);
            }
            
            m_editors.setElementAt(widgetActionEditor, i);
        }
        
        m_cardLayout = new CardLayout();
        m_widgetEditorCards = new JPanel(m_cardLayout);
        
        for (int i = 0; i < itemCount; ++i) {
            // Each card is named by its index as text, the same key showItem passes to
            // CardLayout.show.
            m_widgetEditorCards.add(String.valueOf(i), m_editors.get(i));
        }
        
        m_nextButton = new JButton(Messages.MSG_COMPONENT_NEXT_2, new ImageIcon(UIDefines.IMG_ARROW_RIGHT));
        // Starts disabled in same-for-all mode; the final showItem(0) recomputes this from the
        // check box anyway.
        m_nextButton.setEnabled(!isSameForAll);

        m_nextButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Stepping past either end is ignored by showItem's range check; for example,
                // previous at index 0 asks for -1.
                showItem(m_currentIndex + 1);
            }
        });
        
        m_prevButton = new JButton(Messages.MSG_COMPONENT_PREVIOUS_3, new ImageIcon(UIDefines.IMG_ARROW_LEFT));
        m_prevButton.setEnabled(!isSameForAll);

        m_prevButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                showItem(m_currentIndex - 1);
            }
        });
        
        // Captions are 1-based, so item index 0 shows as number 1.
        final Vector<String> captions = new Vector<String>(itemCount);
        for (int i = 0; i < itemCount; ++i) {
            captions.add(Messages.MSG_COMPONENT_ITEM + " " + (i + 1));
        }
        
        m_itemNumber = new JComboBox(captions);
        m_prevButton.setEnabled(!isSameForAll);

        m_itemNumber.setPreferredSize(new Dimension(110, 6));
        m_itemNumber.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                showItem(m_itemNumber.getSelectedIndex());
            }
        });
        
        m_sameForAll = new JCheckBox(Messages.MSG_COMPONENT_SAME_FOR_ALL);
        m_sameForAll.setSelected(isSameForAll);
        m_sameForAll.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Both branches return to item 0; showItem then disables or re-enables the buttons
                // and the combo from the new check box state.
                if (m_sameForAll.isSelected()) {
                    showItem(0);
                    m_itemNumber.setEnabled(false);
                    m_nextButton.setEnabled(false);
                    m_itemNumber.setEnabled(false);
                } else {
                    showItem(0);
                    m_itemNumber.setEnabled(true);
                }
            }
        });
        
        final JPanel topPanel = new JPanel(new HorizontalLayout(5));
        topPanel.add(m_itemNumber);
        topPanel.add(m_sameForAll);
        
        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(m_prevButton);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(m_nextButton);
        
        setLayout(new VerticalFlowLayout(5));
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        
        add(topPanel);
        add(m_widgetEditorCards);
        add(buttonPanel);
        
        showItem(0);
    }
    
    /**
     * Provide information entered by user and encapsulated into
     * the resulting WidgetActionList object.
     *
     * @return WidgetActionList working copy
     */
    public WidgetActionList getWidgetActionList() {
        
        // In same-for-all mode only slot 0 is filled, from the first editor; otherwise each
        // editor's action goes to its own index. getWidgetAction returns null for an editor that
        // fails validation, so the value stored can be null.
        final WidgetActionList result = new WidgetActionList();
        
        final boolean sameForAll = m_sameForAll.isSelected();
        result.setIsSameForAll(sameForAll);
        
        if (sameForAll) {
            result.setWidgetAction(0, m_editors.get(0).getWidgetAction());
        } else {
            for (int i = 0; i < m_editors.size(); ++i) {
                final int index = sameForAll ? 0 : i;
                result.setWidgetAction(i, m_editors.get(index).getWidgetAction());
            }
        }
        
        return result;
    }
    
    /**
     * Returns true to indicate that this item's configuration should be reused for all other assets of this group.
     *
     * @return is-same-for-all property
     */
    public boolean isSameForAll() {
        return m_sameForAll.isSelected();
    }
    
    /**
     * Perform validation on the entered fields. This method may be called
     * to make sure all fields are entered properly and to get a user
     * readable error message in case they are not.
     *
     * @return null if no problems found, or an error message.
     */
    public String getValidationMessage() {
        
        final boolean sameForAll = m_sameForAll.isSelected();
        
        // In same-for-all mode only the first editor is checked, and its message has no item
        // prefix. Otherwise the first failing editor is reported with a 1-based number; index 2
        // gives the item caption, a space, 3, a colon and the message.
        if (sameForAll) {
            return m_editors.get(0).getValidationMessage();
        }
        for (int i = 0; i < m_editors.size(); ++i) {
            final String error = m_editors.get(i).getValidationMessage();
            if (error != null) {
                return Messages.MSG_COMPONENT_ITEM + " " + (i + 1) + ":" + error;
            }
        }
        
        return null;
    }
    
    private void showItem(final int index) {
        
        // Out-of-range requests return without change, so the previous and next handlers need no
        // bounds checks of their own.
        if (index < 0 || index >= m_editors.size()) {
            return;
        }
        
        m_currentIndex = index;
        m_cardLayout.show(m_widgetEditorCards, String.valueOf(m_currentIndex));
        final boolean isSameForAll = m_sameForAll.isSelected();
        // Previous is enabled after the first card and next before the last. With 4 items at index
        // 3, the check 3 < 3 is false, so next is disabled. Same-for-all disables both buttons and
        // the combo.
        m_prevButton.setEnabled(index > 0 && !isSameForAll);
        m_nextButton.setEnabled(index < (m_editors.size() - 1) && !isSameForAll);
        m_itemNumber.setEnabled(!isSameForAll);
        m_itemNumber.setSelectedIndex(m_currentIndex);
    }
}
