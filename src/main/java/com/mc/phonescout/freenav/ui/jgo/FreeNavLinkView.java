/*
 * Draws a directed free-navigation link with an arrowhead and a label at the destination end. Its
 * style comes from the error, loaded and highlighted flags. Setters only store flags and text;
 * updatePorts and updateView apply them later on the Swing event thread. The tooltip returns the
 * stored label, which can differ from the displayed one until updateView has run.
 */
package com.mc.phonescout.freenav.ui.jgo;

import com.nwoods.jgo.JGoBrush;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoLinkLabel;
import com.nwoods.jgo.JGoPen;

import java.awt.Color;

import javax.swing.SwingUtilities;

public class FreeNavLinkView extends JGoLabeledLink {

	private static final long serialVersionUID = -1496372156130895828L;
	private final static JGoPen s_normalLinkPen = new JGoPen(65535, 1, Color.black); 
	private final static JGoBrush s_normalLinkBrush = new JGoBrush(Color.black);
	private final static JGoPen s_highlightedLinkPen = new JGoPen(65535, 2, Color.orange); 
	private final static JGoBrush s_highlightedLinkBrush = new JGoBrush(Color.orange);
	private final static JGoPen s_notLoadedLinkPen = new JGoPen(1, 3, Color.blue); 
	private final static JGoBrush s_notLoadedLinkBrush = new JGoBrush(Color.blue);
	private final static JGoPen s_errorLinkPen = new JGoPen(65535, 2, Color.red); 
	private final static JGoBrush s_errorLinkBrush = new JGoBrush(Color.red);
	private long m_linkId;
	/**
	 * Label currently shown on the link, which updateView compares against to avoid rebuilding an
	 * unchanged label.
	 */
	private String m_displayedLabel;
	private String m_label;
	private boolean m_isHighlighted;
	private boolean m_isLoaded;
	private boolean m_isError;
	
	public FreeNavLinkView(long linkId) {
		m_displayedLabel = "";
		m_label = "";
		m_linkId = linkId;
		m_isHighlighted = false;
		m_isLoaded = false;
		m_isError = false;
		setToLabel(new JGoLinkLabel(""));
		setArrowHeads(false, true);
		setWidth(2);
		setDraggable(false);
		setRelinkable(false);
	}
	
	public long getLinkId() {
		return m_linkId;
	}
	
	public String getToolTipText() {
		return m_label;
	}
	
	public void setHighlited(boolean isHighlighted) {
		m_isHighlighted = isHighlighted;
	}
	
	public void setIsLoaded(boolean isLoaded) {
		m_isLoaded = isLoaded;
	}

	public void setIsError(boolean isError) {
		m_isError = isError;
	}

	public void setLabel(String label) {
		m_label = label;
	}
	
	public void updatePorts(final FreeNavNodeView sourceNodeView,
			final FreeNavNodeView destNodeView, final boolean doAlways) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// A port is reassigned only when it differs from the node view's port, unless
				// doAlways forces it; the node views' ports are read when the runnable runs.
				if (getFromPort() != sourceNodeView.getFromPort() || doAlways) {
					setFromPort(sourceNodeView.getFromPort());
				}
				if (getToPort() != destNodeView.getToPort() || doAlways) {
					setToPort(destNodeView.getToPort());
				}
				update();
			}
		});
	}
	
	public void updateView() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Error wins over everything; otherwise an unloaded link is blue whatever the
				// highlight flag, and only loaded links turn orange when highlighted.
				if (m_isError) {
					setBrush(s_errorLinkBrush);
					setPen(s_errorLinkPen);
				} else if (m_isLoaded) {
					if (m_isHighlighted) {
						setBrush(s_highlightedLinkBrush);
						setPen(s_highlightedLinkPen);
					} else {
						setBrush(s_normalLinkBrush);
						setPen(s_normalLinkPen);
					}
				} else {
					setBrush(s_notLoadedLinkBrush);
					setPen(s_notLoadedLinkPen);
				}
				// For example, changing "a" to "b" creates a new label object while the same text
				// keeps the existing one; a null label removes it once, because m_displayedLabel
				// becomes null afterwards.
				if (m_label != null) {
					if (!m_label.equals(m_displayedLabel)) {
						setToLabel(new JGoLinkLabel(m_label));
					}
				} else {
					if (m_displayedLabel != null) {
						setToLabel(null);
					}
				}
				m_displayedLabel = m_label;
				update();
			}
		});
	}
}
