// Replacement for JGo's JGoImage: only the members this project calls.
package com.nwoods.jgo;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.URL;

import javax.swing.ImageIcon;

/** An image painted scaled to its bounds. */
public class JGoImage extends JGoObject
{
    private static final long serialVersionUID = 1L;

    private transient Image m_image;

    public JGoImage(Rectangle bounds)
    {
        super(bounds);
    }

    /** Loads the image from the URL now; the flag (load on demand) is not used. */
    public boolean loadImage(URL url, boolean onDemand)
    {
        m_image = url == null ? null : new ImageIcon(url).getImage();
        repaintViews();
        return m_image != null && m_image.getWidth(null) > 0;
    }

    @Override
    public void paint(Graphics2D g, JGoView view)
    {
        if (m_image != null)
        {
            g.drawImage(m_image, getLeft(), getTop(), getWidth(), getHeight(), null);
        }
    }
}
