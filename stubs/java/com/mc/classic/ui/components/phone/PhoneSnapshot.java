// Stand-in for the Studio host's phone snapshot view: only the members this project calls.
package com.mc.classic.ui.components.phone;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.event.callback.IPhoneMouseEvent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Shows a phone screen image unscaled at (0,0). Dragging marks a rectangular selection and reports
 * it to the callback; marked regions are outlined.
 */
public class PhoneSnapshot
    extends JComponent {

    private static final long serialVersionUID = 1L;

    private final DeviceIF   m_deviceIF;
    private BufferedImage    m_image;
    private Rectangle        m_selection;
    private List<Rectangle>  m_markedRegions;
    private IPhoneMouseEvent m_callback;
    private Point            m_dragStart;

    public PhoneSnapshot(DeviceIF deviceIF, int[][] pixels, int width, int height, boolean selectable, Rectangle selection, IPhoneMouseEvent callback) {
        m_deviceIF = deviceIF;
        m_callback = callback;
        m_image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        if (pixels != null) {
            for (int y = 0; y < Math.min(height, pixels.length); y++) {
                for (int x = 0; x < Math.min(width, pixels[y].length); x++) {
                    m_image.setRGB(x, y, pixels[y][x]);
                }
            }
        }
        else {
            Graphics g = m_image.getGraphics();
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, width, height);
            g.dispose();
        }
        setSelection(selection);
        Dimension size = new Dimension(width, height);
        setPreferredSize(size);
        setMinimumSize(size);
        setSize(size);
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                m_dragStart = e.getPoint();
            }
            public void mouseDragged(MouseEvent e) {
                if (m_dragStart != null) {
                    Rectangle r = new Rectangle(m_dragStart);
                    r.add(e.getPoint());
                    r = r.intersection(new Rectangle(0, 0, getImageWidth(), getImageHeight()));
                    setSelection(r);
                    if (m_callback != null) {
                        m_callback.eventSetVisibleRegion(new Rectangle(r));
                    }
                }
            }
            public void mouseReleased(MouseEvent e) {
                m_dragStart = null;
            }
            public void mouseClicked(MouseEvent e) {
                if (m_callback != null && inImage(e.getPoint())) {
                    m_callback.eventSetColor(m_image.getRGB(e.getX(), e.getY()));
                }
            }
            public void mouseMoved(MouseEvent e) {
                if (m_callback != null && inImage(e.getPoint())) {
                    m_callback.eventHoverColor(m_image.getRGB(e.getX(), e.getY()));
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /** The selected region in image pixels, or null when nothing is selected. */
    public Rectangle getSelection() {
        return m_selection == null ? null : new Rectangle(m_selection);
    }

    public void setSelection(Rectangle selection) {
        m_selection = selection == null || selection.isEmpty() ? null : new Rectangle(selection);
        repaint();
    }

    public void clearSelection() {
        setSelection(null);
    }

    public void setImageData(BufferedImage image) {
        if (image != null) {
            m_image = image;
            repaint();
        }
    }

    public BufferedImage getImageBuffer() {
        return m_image;
    }

    /** Replaces the image with the phone's current screen. */
    public void takeImageSnapshot() {
        if (m_deviceIF != null && m_deviceIF.getImageManager() != null && m_deviceIF.getImageManager().getVisibleImage() != null) {
            setImageData(m_deviceIF.getImageManager().getVisibleImage().getBufferedImage());
        }
    }

    public void setMarkedRegions(List<Rectangle> regions) {
        m_markedRegions = regions == null ? null : new ArrayList<Rectangle>(regions);
        repaint();
    }

    public void setMouseEventCallback(IPhoneMouseEvent callback) {
        m_callback = callback;
    }

    public int getImageWidth() {
        return m_image.getWidth();
    }

    public int getImageHeight() {
        return m_image.getHeight();
    }

    private boolean inImage(Point p) {
        return p.x >= 0 && p.y >= 0 && p.x < getImageWidth() && p.y < getImageHeight();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D)g.create();
        g2.drawImage(m_image, 0, 0, null);
        if (m_markedRegions != null) {
            g2.setColor(Color.BLUE);
            for (Rectangle r : m_markedRegions) {
                if (r != null) {
                    g2.drawRect(r.x, r.y, r.width, r.height);
                }
            }
        }
        if (m_selection != null) {
            g2.setColor(new Color(255, 0, 0, 60));
            g2.fill(m_selection);
            g2.setColor(Color.RED);
            g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] {3f, 3f}, 0f));
            g2.draw(m_selection);
        }
        g2.dispose();
    }
}
