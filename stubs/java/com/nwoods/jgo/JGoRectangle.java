// Replacement for JGo's JGoRectangle: only the members this project calls.
package com.nwoods.jgo;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/** A rectangle filled with its brush and outlined with its pen. */
public class JGoRectangle extends JGoDrawable
{
    private static final long serialVersionUID = 1L;

    public JGoRectangle(Rectangle bounds)
    {
        super(bounds);
    }

    @Override
    public void paint(Graphics2D g, JGoView view)
    {
        paintShape(g, new Rectangle(getLeft(), getTop(), getWidth(), getHeight()));
    }
}
