// Stand-in for the Studio host's card pane: named cards, one shown at a time.
package com.mc.studio.views.frame.panes;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A CardLayout pane (the layout toggles setVisible on the cards). It may be filled and switched from
 * any thread: names and the selection are recorded at once, the Swing changes run on the EDT and
 * always show the latest selection. Selecting a name that was never added is ignored.
 */
public class DCCardPane extends JPanel
{
    private static final long serialVersionUID = 1L;

    private final CardLayout m_layout = new CardLayout();
    private final Set<String> m_names = Collections.synchronizedSet(new HashSet<String>());
    private volatile String m_selected = null;

    public DCCardPane()
    {
        setLayout(m_layout);
    }

    public void addLayoutComponent(final Component component, final String name)
    {
        m_names.add(name);
        runOnEDT(new Runnable()
        {
            public void run()
            {
                add(component, name);
                if (m_selected != null)
                {
                    m_layout.show(DCCardPane.this, m_selected);
                }
                revalidate();
            }
        });
    }

    public void select(String name)
    {
        if (name == null || !m_names.contains(name))
        {
            return;
        }
        m_selected = name;
        runOnEDT(new Runnable()
        {
            public void run()
            {
                m_layout.show(DCCardPane.this, m_selected);
            }
        });
    }

    public String getSelected()
    {
        return m_selected;
    }

    private static void runOnEDT(Runnable r)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            r.run();
        }
        else
        {
            SwingUtilities.invokeLater(r);
        }
    }
}
