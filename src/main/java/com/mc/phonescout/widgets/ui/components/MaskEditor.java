/*
 * Lets the user build a Mask of rectangles over a snapshot of a locked device screen. The
 * constructor wraps the device's visible image in a MaskPanel and registers itself as the panel's
 * listener, so each region the user drags out is kept in m_selection. The save action adds that
 * region to m_mask, and the delete action removes the rectangle last clicked in the panel. Both
 * actions then hand m_mask's rectangles back to the panel, so the drawing follows the model.
 */
package com.mc.phonescout.widgets.ui.components;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.phonescout.widgets.helpers.Mask;
import com.mc.ui.framework.UIDefines;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * User interface component for defining a mask to be used to lock the device.
 */
public class MaskEditor extends JPanel implements MaskPanel.MaskEventListener {

	private static final long serialVersionUID = 1L;
	private final DeviceIF m_deviceIF;
    private final MaskPanel m_maskPanel;
    /**
     * Last region dragged out on the panel, null until the first one. It is not cleared after
     * saving, so pressing save again passes the same rectangle to the mask once more.
     */
    private Rectangle m_selection;

    /**
     * Starts as an empty Mask so getMask does not return null before setMask is called, and
     * setMask keeps this by replacing null with a new Mask.
     */
    private Mask m_mask = new Mask();

    public MaskEditor(DeviceIF deviceIF) {
        // Has to be locked in order to see a snapshot
        if (deviceIF == null) {
            throw new IllegalArgumentException("No device interface specified");
        } else if (!deviceIF.getIsLockedPrimary()) {
            // The constructor reads the device's visible image straight away, which is why both
            // checks come before any component is built.
            throw new IllegalArgumentException("Device is not locked");
        }
        // Initialize components
        m_deviceIF = deviceIF;
        // The image size fixes the panel's size; false hides the index numbers on saved masks, and
        // the dark mode suits a light screenshot.
        m_maskPanel = new MaskPanel(m_deviceIF.getImageManager().getVisibleImage().getBufferedImage(), false, MaskPanel.SelectionMode.SELECT_DARK_MASK);
        // Each finished drag whose width and height are both above zero reaches
        // eventRegionSelected through this registration.
        m_maskPanel.setTouchMenuEventListener(this);

        final JButton updateScreenshot = new JButton();
        updateScreenshot.setText(Messages.MSG_COMPONENT_UPDATE_SNAPSHOT_2);
        updateScreenshot.setIcon(new ImageIcon(UIDefines.IMG_CAMERA));
        updateScreenshot.setToolTipText(Messages.MSG_COMPONENT_UPDATE_CURRENT_SNAPSHOT);
        updateScreenshot.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // The refresh runs on its own thread, so the click handler returns at once.
                updateSnapshot();
            }
        });

        // The button text comes from each action; neither action has an icon.
        final JButton saveMaskButton = new JButton(new SaveMaskAction()); 
        final JButton deleteMaskButton = new JButton(new DeleteMaskAction()); 
        
        // Layout the components
        final JPanel left = new JPanel(new BorderLayout());

        final JPanel center = new JPanel(new VerticalFlowLayout(5));
        center.add(m_maskPanel);
        center.add(updateScreenshot);

        final JPanel right = new JPanel(new VerticalFlowLayout(5));
        right.add(saveMaskButton);
        right.add(deleteMaskButton);

        this.setLayout(new BorderLayout());
        this.setBorder(BorderFactory.createEtchedBorder());
        this.add(left, BorderLayout.WEST);
        this.add(center, BorderLayout.CENTER);
        this.add(right, BorderLayout.EAST);
    }
    
    public Mask getMask() {
        return m_mask;
    }

    public void setMask(Mask mask) {
        // The panel is handed the new mask's rectangles so its drawing and click hits refer to
        // this mask.
        m_mask = (mask != null) ? mask : new Mask();
        m_maskPanel.setMasks(m_mask.getRectangles());
    }

    /**
     * Only remembers the region; nothing goes into the mask until the save action runs.
     */
    public void eventRegionSelected(final Rectangle region) {
        m_selection = region;
    }

    /**
     * Update the image displayed in the mask panel
     */
    private void updateSnapshot() {
        new Thread("Update snapshot") {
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
                // updateImage also clears the region drawn on the panel, but m_selection keeps the
                // last region, so save still uses it.
                m_maskPanel.updateImage(m_deviceIF.getImageManager().getVisibleImage().getBufferedImage());
            }
        }.start();
    }

    /**
     * Action for adding a mask to the {@link Mask}
     */
    private class SaveMaskAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private SaveMaskAction() {
            super(Messages.MSG_COMPONENT_ADD_TO_MASK, null);
        }
        
        public void actionPerformed(final ActionEvent e) {
            // Does nothing until a region has been dragged out.
            if (m_selection != null) {
                m_mask.addRectangle(m_selection);
                m_maskPanel.setMasks(m_mask.getRectangles());
            }
        }
    }
    
    /**
     * Action for removing a mask from the {@link Mask}
     */
    private class DeleteMaskAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private DeleteMaskAction() {
            super(Messages.MSG_COMPONENT_REMOVE_FROM_MASK, null);
        }
        
        public void actionPerformed(final ActionEvent e) {
            // The saved rectangle found by the last click on the panel, or null if that click hit
            // no saved mask.
            final Rectangle mask = m_maskPanel.getSelectedRectangle(); 
            if (mask != null) {
                m_mask.removeRectangle(mask);
                // The panel is refreshed from the mask so the removed rectangle disappears from
                // the drawing.
                m_maskPanel.setMasks(m_mask.getRectangles());
            }
        }
    }
}
