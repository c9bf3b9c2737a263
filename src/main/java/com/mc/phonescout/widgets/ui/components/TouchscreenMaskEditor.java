/*
 * Edits the touch areas of a device menu that may span several screens. m_pages holds one list of
 * rectangles per page, indexed by menu item. The MaskPanel shows the current page's list over a
 * snapshot of the locked device. The user drags a region, picks an item number in the spinner and
 * saves the region into that slot. With scrolling on, the arrow buttons send the configured key to
 * the device, wait, change m_page, and reload the snapshot, label and masks for that page.
 */
package com.mc.phonescout.widgets.ui.components;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.phonescout.widgets.helpers.CrawlHelper;
import com.mc.phonescout.widgets.helpers.PaginatedRectangleList;
import com.mc.ui.framework.UIDefines;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class TouchscreenMaskEditor extends JPanel implements MaskPanel.MaskEventListener {

	private static final long serialVersionUID = 1L;

	private final int m_menuSize;

    private final DeviceIF m_deviceIF;
    private final JLabel m_pageLabel;
    /**
     * Holds the 1-based menu item that the next save fills.
     */
    private final JSpinner m_menuItemNumer;
    private final MaskPanel m_maskPanel;
    /**
     * Last region dragged on the panel; it stays set after a save and after a page change, so save
     * can reuse it.
     */
    private Rectangle m_selection;

    /**
     * Zero-based index of the page shown; the label displays m_page + 1. Only the scroll button
     * handlers change it.
     */
    private int m_page = 0;
    
    // Touchscreen menu model
    private PaginatedRectangleList m_pages = new PaginatedRectangleList();

    public TouchscreenMaskEditor(DeviceIF deviceIF, int menuSize, boolean scrolling, final String scrollUpKey, final String scrollDownKey, int waitTime) {
        // Has to be locked in order to see a snapshot
        if (deviceIF == null) {
            throw new IllegalArgumentException("No device interface specified");
        } else if (!deviceIF.getIsLockedPrimary()) {
            throw new IllegalArgumentException("Device is not locked");
        } else if (scrolling && scrollUpKey == null) {
            // The scroll keys are checked only when scrolling is on; otherwise they may be null
            // because no scroll button is created.
            throw new IllegalArgumentException("No scroll up key specified");
        } else if (scrolling && scrollDownKey == null) {
            throw new IllegalArgumentException("No scroll down key specified");
        }
        // Initialize components
        m_menuSize = menuSize;
        m_deviceIF = deviceIF;
        // true draws each saved mask's 1-based item number inside it, and the light mode suits a
        // dark screenshot.
        m_maskPanel = new MaskPanel(m_deviceIF.getImageManager().getVisibleImage().getBufferedImage(), true, MaskPanel.SelectionMode.SELECT_LIGHT_MASK);
        m_maskPanel.setTouchMenuEventListener(this);

        final JButton updateScreenshot = new JButton();
        updateScreenshot.setText(Messages.MSG_COMPONENT_UPDATE_SNAPSHOT_2);
        updateScreenshot.setIcon(new ImageIcon(UIDefines.IMG_CAMERA));
        updateScreenshot.setToolTipText(Messages.MSG_COMPONENT_UPDATE_CURRENT_SNAPSHOT);
        updateScreenshot.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                updateSnapshot();
            }
        });
        
        final JLabel menuItemLabel = new JLabel(Messages.MSG_COMPONENT_CURRENT_MENU_ITEM + ":");
        // The spinner runs from 1 to menuSize. SpinnerNumberModel throws IllegalArgumentException
        // when its initial value of 1 exceeds the maximum, so menuSize must be at least 1.
        m_menuItemNumer = new JSpinner(new SpinnerNumberModel(1, 1, m_menuSize, 1));
        m_menuItemNumer.setPreferredSize(new Dimension(50, 20));

        final JButton saveMaskButton = new JButton(new SaveMaskAction()); 
        final JButton deleteMaskButton = new JButton(new DeleteMaskAction()); 
        
        // Layout the components
        final JPanel left = new JPanel(new BorderLayout());
        if (scrolling) {
            // Created only when scrolling. onPageChange writes to this label, and it is called
            // only from the scroll buttons built in this branch.
            m_pageLabel = new JLabel(Messages.MSG_COMPONENT_PAGE + " " + (m_page + 1), JLabel.CENTER);

            final JButton scrollUp = new JButton();
            scrollUp.setIcon(new ImageIcon(UIDefines.IMG_ARROW_UP));
            scrollUp.setToolTipText(Messages.MSG_COMPONENT_SCROLL_ONE_POSITION_UP);
            // Starts disabled because page 0 has nothing above it; after each scroll it is enabled
            // only while m_page > 0.
            scrollUp.setEnabled(false);
            scrollUp.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    if (m_page > 0) {
                        CrawlHelper.sendKey(m_deviceIF, scrollUpKey);
                        try {
                            // The pause runs inside the click handler, so the editor does not
                            // respond for waitTime ms while the device scrolls; an interrupt just
                            // ends the pause early.
                            Thread.sleep(waitTime);
                        } catch (InterruptedException ignore) {
                            // Ignored
                        }
                        m_page --;
                        scrollUp.setEnabled(m_page > 0);
                        onPageChange();
                    }
                }
            });

            final JButton scrollDown = new JButton();
            scrollDown.setIcon(new ImageIcon(UIDefines.IMG_ARROW_DOWN));
            scrollDown.setToolTipText(Messages.MSG_COMPONENT_SCROLL_ONE_POSITION_DOWN);
            scrollDown.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // There is no upper limit: each press sends the key and advances m_page, so
                    // the page count is set by how far the user scrolls.
                    CrawlHelper.sendKey(m_deviceIF, scrollDownKey);
                    try {
                        Thread.sleep(waitTime);
                    } catch (InterruptedException ignore) {
                        // Ignored
                    }
                    m_page ++;
                    scrollUp.setEnabled(m_page > 0);
                    onPageChange();
                }
            });

            left.add(scrollUp, BorderLayout.NORTH);
            left.add(m_pageLabel, BorderLayout.CENTER);
            left.add(scrollDown, BorderLayout.SOUTH);
        } else {
            // Without scrolling the left panel stays empty and m_page stays 0.
            m_pageLabel = null;
        }

        final JPanel center = new JPanel(new VerticalFlowLayout(5));
        center.add(m_maskPanel);
        center.add(updateScreenshot);

        final JPanel spinner = new JPanel();
        spinner.add(menuItemLabel);
        spinner.add(m_menuItemNumer);
        final JPanel right = new JPanel(new VerticalFlowLayout(5));
        right.add(spinner);
        right.add(saveMaskButton);
        right.add(deleteMaskButton);

        this.setLayout(new BorderLayout());
        this.setBorder(BorderFactory.createEtchedBorder());
        this.add(left, BorderLayout.WEST);
        this.add(center, BorderLayout.CENTER);
        this.add(right, BorderLayout.EAST);
    }
    
    public PaginatedRectangleList getPages() {
        return m_pages;
    }

    public void setPages(PaginatedRectangleList pages) {
        // A null argument becomes an empty list. m_page is not reset, so the panel shows the new
        // list's page at the current index.
        m_pages = (pages != null) ? pages : new PaginatedRectangleList();
        m_maskPanel.setMasks(m_pages.getPage(m_page));
    }

    public void eventRegionSelected(final Rectangle region) {
        m_selection = region;
    }

    /**
     * When the page changes make sure the UI is updated to reflect the new page 
     */
    private void onPageChange() {
        // The snapshot appears about 200 ms later from its own thread, while the label and masks
        // change at once.
        updateSnapshot();
        m_pageLabel.setText(Messages.MSG_COMPONENT_PAGE + " " + (m_page + 1));
        m_maskPanel.setMasks(m_pages.getPage(m_page));
    }

    /**
     * Update the image displayed on the touch menu page
     */
    private void updateSnapshot() {
        new Thread() {
            @Override
            public void run() {
                // Wait briefly before grabbing the current image
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and no image is read.
                    interrupt();
                    return;
                }
                // updateImage also clears the region drawn on the panel.
                m_maskPanel.updateImage(m_deviceIF.getImageManager().getVisibleImage().getBufferedImage());
            }
        }.start();
    }

    /**
     * Action for adding a mask to the {@link PaginatedRectangleList}
     */
    private class SaveMaskAction extends AbstractAction {
        
		private static final long serialVersionUID = 1L;

		private SaveMaskAction() {
            super(Messages.MSG_COMPONENT_SAVE_MASK, new ImageIcon(UIDefines.IMG_SAVE));
        }

        public void actionPerformed(final ActionEvent e) {
            if (m_selection != null) {
                // The spinner value is 1-based. MaskPanel.setMask stores the region at index
                // menuItem - 1, first growing the list to 2 * menuItem + 1 entries when menuItem
                // is not below its size. For example, an empty list with item 3 grows to 7 null
                // slots, and slot 2 gets the rectangle.
                final int menuItem = (Integer) m_menuItemNumer.getValue();
                m_maskPanel.setMask(menuItem, m_selection);
                // The panel's list is written back as this page's entry so the model holds the new
                // mask.
                m_pages.setPage(m_page, m_maskPanel.getMasks());
                // Increment the menu item to expidite adding buttons to the page
                if (menuItem + 1 <= m_menuSize) {
                    // With menuSize 5, saving item 5 leaves the spinner at 5, so the next save
                    // overwrites that item.
                    m_menuItemNumer.setValue(menuItem + 1);
                }
            }
        }
    }
    
    /**
     * Action for removing the selected mask from the current page
     */
    private class DeleteMaskAction extends AbstractAction {
        
		private static final long serialVersionUID = 1L;

		private DeleteMaskAction() {
            super(Messages.MSG_COMPONENT_DELETE_SELECTED_MASK, new ImageIcon(UIDefines.IMG_EDIT_DELETE));
        }
        
        public void actionPerformed(final ActionEvent e) {
            // getSelectedIndex is 1-based and returns 0 when the last click hit no saved mask.
            // removeMask ignores 0 and any value above the list size.
            final int menuItem = m_maskPanel.getSelectedIndex();
            // The slot is set to null rather than removed, so later items keep their numbers.
            m_maskPanel.removeMask(menuItem);
            if (menuItem > 0) {
                // Points the spinner back at the freed item so the next save refills that slot.
                m_menuItemNumer.setValue(menuItem);
            }
        }
    }
}
