// Stand-in for the Studio host's stacked box: titled sections stacked vertically, each collapsible by a click on its title.
package com.mc.studio.components.swingx.pane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StackedBox extends JPanel
{
    private static final long serialVersionUID = 1L;

    private Color m_boxBackground = Color.WHITE;
    private Color m_separatorColor = Color.GRAY;

    public StackedBox()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    /** Background of the section contents. */
    public void setBackgroundColor(Color color)
    {
        m_boxBackground = color;
    }

    /** Colour of the line under each title. */
    public void setSeparatorColor(Color color)
    {
        m_separatorColor = color;
    }

    /** Adds a section: a title bar that shows or hides the content below it. */
    public void addBox(String title, final Component content)
    {
        final JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        titleLabel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, m_separatorColor),
            BorderFactory.createEmptyBorder(3, 5, 3, 5)));
        titleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        titleLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                content.setVisible(!content.isVisible());
                revalidate();
                repaint();
            }
        });

        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBackground(m_boxBackground);
        contentPanel.add(content, BorderLayout.CENTER);

        JPanel box = new JPanel(new BorderLayout());
        box.setBackground(m_boxBackground);
        box.add(titleLabel, BorderLayout.NORTH);
        box.add(contentPanel, BorderLayout.CENTER);
        box.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(box);
    }
}
