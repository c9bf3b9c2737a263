/*
 * Right-hand panel selector for the admin console that builds one GraphDisplayPanel per graph on
 * demand. createPanel accepts only graph display panel IDs, takes the graph ID from the panel ID
 * and searches the editor's wrapper tree for a GraphWrapper with that ID. Each time a graph panel
 * is selected, its device panel is refreshed. getSelectedGraph reads the graph from whichever
 * panel is currently selected.
 */
package com.mc.phonescout;

import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.obmodel.Graph;
import com.mc.phonescout.adminconsole.GraphDisplayPanel;
import com.mc.phonescout.model.GraphWrapper;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.studio.views.sidebar.panels.PanelSelect;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class PanelSelectRightComponent extends PanelSelect {

	private PhoneScoutEditor m_phoneScoutEditor;
	
	public PanelSelectRightComponent(PhoneScoutEditor parentPanel) {
		super(parentPanel);
		m_phoneScoutEditor = parentPanel;
	}
	
	/**
	 * Synchronized with the inherited selection logic; the refresh with false runs on every
	 * selection, not only the first.
	 */
	public synchronized PanelParent selectPanel(String panelID) {
		PanelParent panel = super.selectPanel(panelID);
		if (panel instanceof GraphDisplayPanel) {
			((GraphDisplayPanel) panel).refreshDevicePanel(false);
		}
		return panel;
	}
	
	/**
	 * Looks up an already tracked panel by ID in the inherited m_displayPanels.
	 */
	public PanelParent getDisplayPanel(String id) {
		return m_displayPanels.get(id);
	}
	
	public PanelParent createPanel(String panelID) throws Exception {
		if(!GraphDisplayPanel.isGraphDisplayPanel(panelID)) {
			throw new RuntimeException("Invalid panelID for PhoneScout admin console");
		}

		ObjectWrapper wrap = findWrapperRecurse(m_phoneScoutEditor.getWrapperManager().getRootWrapper(), GraphDisplayPanel.getGraphID(panelID));
		// Both the ID and the type are checked again, because findWrapperRecurse returns the
		// starting wrapper on an ID match without checking its type.
		if(wrap instanceof GraphWrapper && ((GraphWrapper) wrap).getID() == GraphDisplayPanel.getGraphID(panelID)) {
			return new GraphDisplayPanel(m_phoneScoutEditor, this, (GraphWrapper) wrap);
		}

		// Also reached when the search returns null, so an unknown graph ID fails in the same way
		// as a malformed panel ID.
		throw new RuntimeException("Invalid graphID for PhoneScout admin console");
	}
	
	/**
	 * Depth-first, pre-order search: a node is tested before its children, and the first child
	 * branch that yields a GraphWrapper with the ID wins.
	 */
	private ObjectWrapper findWrapperRecurse(ObjectWrapper wrapper, int id) { 
		if (wrapper.getID() == id) {
			return wrapper;
		}
		
		for (ObjectWrapper child : wrapper.getChildren()) {
			ObjectWrapper foundWrapper = findWrapperRecurse(child, id);
			if (foundWrapper != null && foundWrapper.getID() == id && foundWrapper instanceof GraphWrapper) {
				return foundWrapper;
			}
		}
		
		return null;
	}
	
	public void removePanel(String panelID) {
		// Only stops tracking the panel ID.
		unTrackAvailablePanel(panelID);
	}
	
	public void createEmptyPanel() {
		PanelParent p = new PanelParent(m_parentPanel, this, "", new FlowLayout());
		// Same background colour as the fallback welcome panel in PhoneScoutEditor.
		p.setBackground(new Color(232, 237, 233));
		p.add(new JLabel(new ImageIcon(Defines.IMG_NO_DEVICE_SELECTED)));
	}
	
	/** 
	 * Returns the currently selected graph, or null if no graph is selected
	 */
	public Graph getSelectedGraph() {
		// A panel of any other type, or no selection at all, gives null.
		PanelParent pp = getSelectedState();
		if (pp instanceof GraphDisplayPanel) {
			GraphDisplayPanel sdp = (GraphDisplayPanel) pp;
			return sdp.getGraph();
		}
		return null;
	}
	
}
