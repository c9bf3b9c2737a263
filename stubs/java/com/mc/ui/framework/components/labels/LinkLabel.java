// Stand-in for the Studio framework's clickable link label.
package com.mc.ui.framework.components.labels;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JLabel;

/**
 * A label that looks like a link (blue, underlined, hand cursor) while enabled, and then fires an
 * ActionEvent with id 1 on a click.
 */
public class LinkLabel extends JLabel
{
	private static final long serialVersionUID = 1L;
	private static final Color LINK_COLOR = new Color(0, 70, 200);

	private final List<ActionListener> m_actionListeners = new CopyOnWriteArrayList<ActionListener>();
	private boolean m_linkEnabled;
	private Color m_plainColor;
	private Font m_plainFont;

	public LinkLabel()
	{
		m_plainColor = getForeground();
		m_plainFont = getFont();
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (m_linkEnabled)
				{
					ActionEvent event = new ActionEvent(LinkLabel.this, 1, getText());
					for (ActionListener listener : m_actionListeners)
						listener.actionPerformed(event);
				}
			}
		});
		setLinkEnabled(true);
	}

	public void addActionListener(ActionListener listener)
	{
		m_actionListeners.add(listener);
	}

	public void setLinkEnabled(boolean linkEnabled)
	{
		m_linkEnabled = linkEnabled;
		if (linkEnabled)
		{
			@SuppressWarnings("unchecked")
			Map<TextAttribute, Object> attributes = (Map<TextAttribute, Object>) m_plainFont.getAttributes();
			attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			setFont(m_plainFont.deriveFont(attributes));
			setForeground(LINK_COLOR);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		else
		{
			setFont(m_plainFont);
			setForeground(m_plainColor);
			setCursor(Cursor.getDefaultCursor());
		}
	}
}
