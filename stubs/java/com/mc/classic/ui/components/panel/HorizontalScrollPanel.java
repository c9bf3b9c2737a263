// Stand-in for the Studio host's horizontal scroll strip: only the members this project calls.
package com.mc.classic.ui.components.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JViewport;

/**
 * Shows a wide component in one row; scroll buttons at both ends appear when it does not fit and
 * move it by a fixed step.
 */
public class HorizontalScrollPanel
    extends JComponent {

    private static final long serialVersionUID = 1L;

    private final JViewport   m_viewport = new JViewport();
    private final JButton     m_left;
    private final JButton     m_right;
    private final int         m_step;

    public HorizontalScrollPanel(JComponent content, Icon scrollLeft, Icon scrollRight, Dimension buttonSize, int step) {
        m_step = step;
        m_left = createButton(scrollLeft, buttonSize, -1);
        m_right = createButton(scrollRight, buttonSize, 1);
        m_viewport.setView(content);
        m_viewport.setOpaque(false);
        setLayout(new BorderLayout());
        add(m_left, BorderLayout.WEST);
        add(m_viewport, BorderLayout.CENTER);
        add(m_right, BorderLayout.EAST);
        ComponentAdapter resize = new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                updateButtons();
            }
        };
        addComponentListener(resize);
        content.addComponentListener(resize);
        updateButtons();
    }

    private JButton createButton(Icon icon, Dimension size, final int direction) {
        JButton button = new JButton(icon);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusable(false);
        if (icon != null) {
            size = new Dimension(Math.max(size.width, icon.getIconWidth()), Math.max(size.height, icon.getIconHeight()));
        }
        button.setPreferredSize(size);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                scrollBy(direction * m_step);
            }
        });
        return button;
    }

    private void scrollBy(int dx) {
        int max = Math.max(0, m_viewport.getView().getPreferredSize().width - m_viewport.getExtentSize().width);
        int x = Math.min(max, Math.max(0, m_viewport.getViewPosition().x + dx));
        m_viewport.setViewPosition(new Point(x, 0));
        updateButtons();
    }

    private void updateButtons() {
        int viewWidth = m_viewport.getView().getPreferredSize().width;
        int width = getWidth() > 0 ? getWidth() : viewWidth;
        boolean overflow = viewWidth > width;
        m_left.setVisible(overflow);
        m_right.setVisible(overflow);
        if (!overflow && m_viewport.getViewPosition().x != 0) {
            m_viewport.setViewPosition(new Point(0, 0));
        }
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        Dimension view = m_viewport.getView().getPreferredSize();
        return new Dimension(view.width, Math.max(view.height, m_left.getPreferredSize().height));
    }
}
