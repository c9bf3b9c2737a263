package com.mc.phonescout.widgets.ui.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Panel that allows the user to draw rectangles onto the image and to select saved rectangles
 * without clearing the currently selected region. Can optionally show an index
 * of the saved rectangles to aid the user in identifying them.
 **/
public class MaskPanel extends JLabel implements MouseListener, MouseMotionListener {

	/**
	 * The MaskPanel keeps saved rectangles by 1-based menu item number. Slot n-1 holds item n, and
	 * cleared items stay as null slots so later numbers do not shift.
	 */
	private static final long serialVersionUID = -361953669817233654L;


	/**
     * MaskEventListener is used to associate triggered events to the editing panel
     */
    public interface MaskEventListener {
        void eventRegionSelected(Rectangle region);
    }

    /**
     * The MaskPanel has two selection modes--one appropriate for selecting a dark
     * mask over light screen shot (SELECT_DARK_MASK) and the second appropriate for selecting 
     * a light mask over a dark screen shot (SELECT_LIGHT_MASK).
     */
    public enum SelectionMode {
        SELECT_DARK_MASK,
        SELECT_LIGHT_MASK;
    }

    // Saved masks on this panel
    private Vector<Rectangle> m_masks = new Vector<Rectangle>();

    // Currently selected rectangles, setup to be invalid to start 
    private int m_selectedIndex = -1;
    /**
     * m_selectedIndex is zero-based, with -1 meaning no saved rectangle is selected.
     */
    private Rectangle m_selectedMask = null;
    /**
     * Starts empty. It is always drawn on top of the saved masks, even with zero size.
     */
    private Rectangle m_selectedRegion = new Rectangle(0, 0, 0, 0);

    // Set of parameters to define the appearance of the Mask Panel
    private final int m_borderWidth;
    private final int m_alpha;
    private final Color m_borderColor;
    private final Color m_textColor;
    private final Color m_selectedColor;
    private final Color m_backgroundColor;
    private final boolean m_showText;

    // Miscellaneous flags and responders
    private boolean m_lastMouseDown;
    private MaskEventListener m_maskEventListener;

    // Use to track the currently mouse position
    private int m_lastMouseX;
    private int m_lastMouseY;
    private int m_startMouseX;
    private int m_startMouseY;

    /**
     * Constructs a MaskPanel whose content pane is the given image.  
     * @param currentImage
     * @param showText
     * @param selectionMode
     */
    public MaskPanel(final BufferedImage currentImage, final boolean showText, SelectionMode selectionMode) {
        super(new ImageIcon(currentImage));
        m_showText = showText;

        // Tweak the appearance based on the mask style
        switch (selectionMode) {
        case SELECT_LIGHT_MASK:
            m_borderWidth = 1;
            // 85 out of 255 gives about one-third opacity for the shading.
            m_alpha = 85;
            m_borderColor = Color.RED;
            m_textColor = Color.RED;
            m_selectedColor = Color.BLUE;
            m_backgroundColor = Color.GRAY;
            break;

        case SELECT_DARK_MASK:
            m_borderWidth = 1;
            // 153 out of 255 gives 60% opacity for the shading.
            m_alpha = 153;
            m_borderColor = Color.DARK_GRAY;
            m_textColor = Color.DARK_GRAY;
            m_selectedColor = Color.GRAY;
            m_backgroundColor = Color.DARK_GRAY;
            break;

        default:
            throw new IllegalArgumentException("Unknown selection mode: " + selectionMode);
        }

        // Assign a fixed size, otherwise the layout manager can throw these off
        final Dimension size = new Dimension(currentImage.getWidth(), currentImage.getHeight());
        // The size is fixed to the first image. updateImage does not change it, so later images
        // are shown at this size.
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);

        // Boarder to help the user recognize the limits of this component
        setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));

        // Register mouse listeners
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    /**
     * Clear any selected region.
     * 
     */
    public void clearSelection() {
        m_selectedRegion.setBounds(0, 0, 0, 0);
        repaint();
    }

    /**
     * Define a mask at the specified index.
     */
    public void setMask(int index, Rectangle mask) {
        synchronized (m_masks) {
            // Item numbers are 1-based. Growing to 2*index+1 pads the vector with null slots; for
            // example, item 3 on an empty list grows it to 7 slots.
            if (index >= m_masks.size()) {
                // Expand the page to have the indexes we need
                m_masks.setSize(2 * index + 1);
            }
            // An index of 0 or below stores nothing and only repaints.
            if (index > 0) {
                // Set the menu rectangle
                m_masks.set(index - 1, mask);
            }
        }
        repaint();
    }

    /**
     * Get the list of masks
     */
    public Vector<Rectangle> getMasks() {
        // Returns the live vector, so callers that keep it see later setMask and removeMask
        // changes.
        return m_masks;
    }

    /**
     * Set the list of masks
     */
    public void setMasks(Vector<Rectangle> masks) {
        if (masks != null) {
            // Keeps the caller's vector itself. Edits made through this panel change that same
            // vector.
            m_masks = masks;
        } else {
            m_masks = new Vector<Rectangle>(1);
        }
        repaint();
    }

    /**
     * Remove the mask associated with this index
     */
    public void removeMask(int menuItem) {
        // Clears the slot instead of removing it, so the higher items keep their numbers.
        // Out-of-range numbers are ignored.
        if (menuItem > 0 && menuItem <= m_masks.size()) {
            m_masks.set(menuItem -1, null);
            repaint();
        }
    }

    /**
     * Register a menu event listener
     */
    public void setTouchMenuEventListener(MaskEventListener listener) {
        this.m_maskEventListener = listener;
    }

    /**
     * Update this image with an image captured from the current phone
     */
    public void updateImage(BufferedImage newImage) {
        setIcon(new ImageIcon(newImage));
        // A region drawn on the old image is dropped.
        clearSelection();
    }

    /**
     * Get the currently selected menu item.
     */
    public int getSelectedIndex() {
        // Converts to a 1-based item number. 0 means nothing is selected.
        return m_selectedIndex + 1;
    }

    /**
     * Get the currently selected rectangle
     */
    public Rectangle getSelectedRectangle() {
        return m_selectedMask;
    }

    /**
     * Call back called from {@link MouseListener} used to draw the active region
     */
    public void mouseReleased(MouseEvent e) {
        if (e.getButton()==MouseEvent.BUTTON1) {
            m_lastMouseDown=false;
            // Notify the listener if available
            if (m_maskEventListener != null && m_selectedRegion.width > 0 && m_selectedRegion.height > 0) {
                m_maskEventListener.eventRegionSelected(new Rectangle((int) m_selectedRegion.getX(), (int) m_selectedRegion.getY(), 
                        (int) m_selectedRegion.getWidth(), (int) m_selectedRegion.getHeight()));
            }
            repaint();
            // Set the tool tip to reflect the active selected region 
            setToolTipText("X=" + (int) m_selectedRegion.getX() + ",Y=" + (int) m_selectedRegion.getY() + ",Width=" + (int) m_selectedRegion.getWidth() + ",Height=" + (int) m_selectedRegion.getHeight());
        }
    }


    /**
     * Call back called from {@link MouseListener} to capture the new selected region
     */
    public void mousePressed(MouseEvent e) {
        if (e.getButton()==MouseEvent.BUTTON1) {
            m_lastMouseX=e.getX();
            m_lastMouseY=e.getY();		
            // While the button is down, the drag origin is not reset.
            if (!m_lastMouseDown) {
                m_startMouseX=m_lastMouseX;
                m_startMouseY=m_lastMouseY;

                // The new region starts at zero size at the press point and grows in mouseDragged.
                m_selectedRegion.setBounds(m_startMouseX, m_startMouseY, 0, 0);

                m_lastMouseDown=true;
            }
            repaint();
        }
    }

    /**
     * Call back called from {@link MouseListener} to update the selected menu item a mouse click
     */
    public void mouseClicked(MouseEvent e) {
        // Both lookups take the first rectangle containing the point. With overlaps, the lowest
        // item number wins.
        m_selectedIndex = getSelectedMaskIndex(e.getX(), e.getY());
        m_selectedMask = getSelectedMask(e.getX(), e.getY());
        repaint();
    }

    /**
     * Empty implementation for {@link MouseListener}
     */
    public void mouseEntered(MouseEvent e) {
        // Unimplemented
    }

    /**
     * Empty implementation for {@link MouseListener}
     */
    public void mouseExited(MouseEvent e) {
        // Unimplemented
    }

    /**
     * Call back for {@link MouseMotionListener} to adjust the region covered for mask selection while
     * user is dragging and holding the left mouse button
     */
    public void mouseDragged(MouseEvent e) {
        if (m_lastMouseDown) {
            m_lastMouseX = e.getX();
            m_lastMouseY = e.getY();

            // The moving corner is clamped to 0..width-1 and 0..height-1. The start point is used
            // as pressed.
            if (m_lastMouseX < 0)
                m_lastMouseX = 0;
            if (m_lastMouseY < 0)
                m_lastMouseY = 0;
            if (m_lastMouseX > getWidth() - 1)
                m_lastMouseX = getWidth() - 1;
            if (m_lastMouseY > getHeight() - 1)
                m_lastMouseY = getHeight() - 1;			
            // Each branch normalises the region to a positive width and height. For example, a
            // start of (50,40) dragged to (20,70) gives x=20, y=40, w=30, h=30.
            if ((m_lastMouseX > m_startMouseX) && (m_lastMouseY > m_startMouseY)) {
                // Drag to right bottom corner
                m_selectedRegion.setBounds(m_startMouseX, m_startMouseY, m_lastMouseX - m_startMouseX, m_lastMouseY - m_startMouseY);
            } else if ((m_lastMouseX <= m_startMouseX) && (m_lastMouseY > m_startMouseY)) {
                // Drag to left bottom corner
                m_selectedRegion.setBounds(m_lastMouseX, m_startMouseY, m_startMouseX - m_lastMouseX, m_lastMouseY - m_startMouseY);
            } else if ((m_lastMouseX > m_startMouseX) && (m_lastMouseY <= m_startMouseY)) {
                // Drag to right upper corner
                m_selectedRegion.setBounds(m_startMouseX, m_lastMouseY, m_lastMouseX - m_startMouseX, m_startMouseY - m_lastMouseY);
            } else if ((m_lastMouseX <= m_startMouseX) && (m_lastMouseY <= m_startMouseY)) {
                // Drag to left upper corner
                m_selectedRegion.setBounds(m_lastMouseX, m_lastMouseY, m_startMouseX - m_lastMouseX, m_startMouseY - m_lastMouseY);
            }
            repaint();
        }	
    }

    /**
     * Empty implementation for {@link MouseMotionListener}
     */
    public void mouseMoved(MouseEvent e) {
        // Unimplemented
    }

    /**
     * Redraw the canvas
     */
    public void paint(final Graphics gr) {
        super.paint(gr);
        // Draw existing masks, highlighting the selected one
        for (int i = 0; i < m_masks.size(); i++) {
            final Rectangle mask = m_masks.get(i);
            if (mask != null) {
                // The label is the 1-based item number, and null slots are skipped without
                // renumbering the rest.
                drawMask(String.valueOf(i+ 1), mask, (m_selectedIndex == i) ? true : false, gr);
            }
        }
        // Draw the new selection
        drawMask(null, m_selectedRegion, true, gr);
    }

    /**
     * Draw this mask on this canvas 
     * 
     * @param text
     * @param rectangle
     * @param isSelected
     * @param gr
     */
    private void drawMask(String text, final Rectangle rectangle, final boolean isSelected, final Graphics gr) {
        if (rectangle != null && gr != null) {
            // Draw the border 
            gr.setColor(m_borderColor);
            for (int i = 0; i < m_borderWidth; i++) {
                // Each pass draws one ring further out. With a border width of 1, only the
                // rectangle outline itself is drawn.
                gr.drawRect(rectangle.x - i, rectangle.y - i, rectangle.width + 2 * i, rectangle.height + 2 * i);
            }
            // Shade the selection region
            final Color shadeColor = (isSelected) ? m_selectedColor : m_backgroundColor;
            // Reuses the shade's RGB with the mode's alpha, so the screenshot stays visible
            // beneath it.
            gr.setColor(new Color(shadeColor.getRed(), shadeColor.getGreen(), shadeColor.getBlue(), m_alpha));
            gr.fillRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);

            // Optionally draw the text
            if (text != null && m_showText) {
                gr.setColor(m_textColor);
                final int minDimention = Math.min(rectangle.width, rectangle.height);
                // The font size is half the shorter side. A 40x60 mask gets a 20-point font.
                gr.setFont(new Font("Helvetica", Font.BOLD, minDimention / 2));
                
                // Center the text in the rectangle
                final int stringWidth = gr.getFontMetrics().stringWidth(text);
                final int stringHeight = minDimention / 2;
                final int x = rectangle.x + (rectangle.width / 2) - (stringWidth / 2);
                // Offsets the baseline by half the font size to centre the text vertically. For a
                // mask at y=10 with height 60 and a 20-point font, the baseline is 10+30+10=50.
                final int y = rectangle.y + (rectangle.height / 2) + (stringHeight / 2);
                gr.drawString(text, x, y);
            }
        }
    }

    /**
     * Return the index of where to find the rectangle containing the specified x, y position 
     */
    private int getSelectedMaskIndex(int x, int y) {
        for (int i = 0; i < m_masks.size(); i++) {
            final Rectangle mask = m_masks.get(i);
            if (mask != null && mask.contains(x, y)) {
                return i;
            }
        }
        // -1 means no saved rectangle contains the point.
        return -1;
    }

    /**
     * Return the rectangle containing this x, y position
     */
    private Rectangle getSelectedMask(int x, int y) {
        for (int i = 0; i < m_masks.size(); i++) {
            final Rectangle mask = m_masks.get(i);
            if (mask != null && mask.contains(x, y)) {
                return mask;
            }
        }
        return null;
    }
}
