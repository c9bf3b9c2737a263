// Replacement for JGo's JGoText: only the members this project calls.
package com.nwoods.jgo;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** A line of text whose size follows the text and font. */
public class JGoText extends JGoObject
{
    private static final long serialVersionUID = 1L;

    private static final Graphics2D s_measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();

    private String m_text;
    private int m_fontSize = 11;

    public JGoText(String text)
    {
        m_text = text;
        setSelectable(false);
        resize();
    }

    public String getText()
    {
        return m_text;
    }

    public void setText(String text)
    {
        m_text = text;
        resize();
        update();
    }

    public void setFontSize(int size)
    {
        m_fontSize = Math.max(1, size);
        resize();
    }

    Font getFont()
    {
        return new Font(Font.SANS_SERIF, Font.PLAIN, m_fontSize);
    }

    private void resize()
    {
        FontMetrics fm;
        synchronized (s_measure)
        {
            fm = s_measure.getFontMetrics(getFont());
        }
        String t = m_text == null ? "" : m_text;
        setSize(fm.stringWidth(t) + 2, fm.getHeight());
        if (getParent() != null)
        {
            getParent().childTextResized(this);
        }
    }

    @Override
    public void paint(Graphics2D g, JGoView view)
    {
        if (m_text == null || m_text.isEmpty())
        {
            return;
        }
        // Always paints in black, on one line, in a plain sans-serif face. JGo's JGoText lets the
        // text color, font face, bold and italic style, alignment and multi-line layout be set.
        g.setFont(getFont());
        g.setColor(Color.black);
        g.drawString(m_text, getLeft() + 1, getTop() + g.getFontMetrics().getAscent());
    }
}
