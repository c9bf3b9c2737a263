/*
 * Shows one graph beside its device's phone panel: a horizontal split holds a GraphViewer on the
 * left and, on the right, a scrollable center panel that holds the device's
 * PhoneOuterPanelAdapter. The constructor resolves the DeviceIF for the graph's device, registers
 * for its events, and fetches or builds the phone panel through the global device model support.
 * refreshDevicePanel takes the phone panel out of m_centerPanel and rebuilds it when the graph's
 * device differs from the current DeviceIF or a refresh is forced, moving the
 * "DEVICEMODEL_REPAINT" listener to the new model. Panel IDs are "GraphDisplayPanel_" plus the
 * graph ID.
 */
package com.mc.phonescout.adminconsole;

import com.mc.classic.ui.ClassicUICommons;
import com.mc.classic.ui.components.phone.PhoneOuterPanelAdapter;
import com.mc.classic.ui.deviceaccess.devicemodel.model.LegacyDeviceModel;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.event.callback.IDeviceStatusEvent;
import com.mc.netobjects.DeviceUpdate;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.phonescout.PhoneScoutEditor;
import com.mc.phonescout.adminconsole.graphviewer.GraphViewer;
import com.mc.phonescout.model.GraphWrapper;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.studio.views.sidebar.panels.PanelSelect;
import com.mc.ui.framework.UIDefines;

import java.awt.Graphics;
import java.awt.LayoutManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public class GraphDisplayPanel extends PanelParent implements PropertyChangeListener, IDeviceStatusEvent
{
	public static final String s_GRAPHDISPLAYPANEL = "PHONESCOUT_GRAPHDISPLAYPANEL";
	private GraphWrapper m_graphWrapper;
	private PhoneScoutEditor m_parent = null;
	private PhoneOuterPanelAdapter m_phoneOuterPanel;
	private JSplitPane m_split;
	private DeviceIF m_deviceIF;
	private GraphViewer m_graphViewer;
    private JPanel m_centerPanel;
	
	public GraphDisplayPanel(PhoneScoutEditor parent, PanelSelect parentSelect, GraphWrapper graphWrapper)
	{
		// The panel ID is derived from the graph, so the static getGraphID(String) can later parse
		// the graph ID back out of it.
		super(parent, parentSelect, getPanelID((Graph)graphWrapper.getDataObject()));
		
		m_parent = parent;
		
		m_deviceIF = getMainFrame().getEnsembleManager().getDeviceInterface(
				((Graph)graphWrapper.getDataObject()).getDevice());
		m_deviceIF.addListener(this);
		
		m_graphWrapper = graphWrapper;
		
		//Load and add the device panel
		LegacyDeviceModel legacyDeviceModel = ClassicUICommons.getInstance().getGlobalDeviceModelSupport().getDeviceModel(m_deviceIF.getDeviceID());
		// With no device model, no phone panel is loaded; the viewer and layout are still built.
		if (legacyDeviceModel != null)
		{
		m_phoneOuterPanel = legacyDeviceModel.getPhoneOuterPanel(s_GRAPHDISPLAYPANEL);
		// With no panel cached under s_GRAPHDISPLAYPANEL, refreshDevicePanel(true) creates one and
		// registers the repaint listener; m_centerPanel is still null at this point, so its remove
		// and add steps are skipped and the panel is added once the center panel exists.
		if (m_phoneOuterPanel == null)
			refreshDevicePanel(true);
		else
			legacyDeviceModel.addPropertyChangeListener(this, "DEVICEMODEL_REPAINT");
		}

		LayoutManager layoutManager = new BoxLayout(this, BoxLayout.Y_AXIS);
		setLayout(layoutManager);
		
		m_split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT) ;
		m_split.setDividerSize(5);
		m_split.setBackground(UIDefines.COLOR_PANEL_BACKGROUND);
		m_split.setBorder(null);
		
		m_graphViewer = new GraphViewer((Graph)m_graphWrapper.getDataObject(),
				this, m_graphWrapper.getManager(), true);
		
        m_centerPanel = new JPanel();
        m_centerPanel.setOpaque(false);
        if (m_phoneOuterPanel != null)
            m_centerPanel.add(m_phoneOuterPanel);
		JScrollPane scrollPane = new JScrollPane(m_centerPanel,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.getViewport().setBackground(UIDefines.COLOR_PANEL_BACKGROUND);
		scrollPane.setBorder(null);
		
		m_split.setLeftComponent(m_graphViewer);
		m_split.setRightComponent(scrollPane);
		// A resize weight of 0.1 gives the graph viewer 10% of any extra width and the phone panel
		// the other 90%.
		m_split.setResizeWeight(0.1);
		
		add(m_split);
	}
	
	public void refreshDevicePanel(boolean forceRefresh)
	{
		// Removing first means the panel is never added twice; it is added back at the end whether
		// or not the device changed.
		if (m_phoneOuterPanel != null  && m_centerPanel != null)
			m_centerPanel.remove(m_phoneOuterPanel);
		
		Device graphDevice = ((Graph)m_graphWrapper.getDataObject()).getDevice();
		//Need to change device?
		if ((graphDevice != m_deviceIF.getDevice()) || forceRefresh)
		{
			//Remove old listener...
			LegacyDeviceModel oldDeviceModel = ClassicUICommons.getInstance().getGlobalDeviceModelSupport().getDeviceModel(
					m_deviceIF.getDeviceID());
			if (oldDeviceModel != null)
				oldDeviceModel.removePropertyChangeListener(this, "DEVICEMODEL_REPAINT");
			
			m_deviceIF = getMainFrame().getEnsembleManager().getDeviceInterface(
					((Graph)m_graphWrapper.getDataObject()).getDevice());
			
			LegacyDeviceModel legacyDeviceModel = ClassicUICommons.getInstance().getGlobalDeviceModelSupport().getDeviceModel(m_deviceIF.getDeviceID());
			// With no model for the new device, this returns early, leaving m_centerPanel without
			// a phone panel while m_deviceIF already points at the new device.
			if (legacyDeviceModel == null) return;
			legacyDeviceModel.addPropertyChangeListener(this, "DEVICEMODEL_REPAINT");
			
			//Map the new device into the panel
			m_phoneOuterPanel = legacyDeviceModel.getPhoneOuterPanel(s_GRAPHDISPLAYPANEL);
			// Only a newly created panel has phoneVisible() called here; a panel cached by the
			// model is reused as is.
			if (m_phoneOuterPanel == null)
			{
				m_phoneOuterPanel = legacyDeviceModel.createPhoneOuterPanel(s_GRAPHDISPLAYPANEL, true, false, true);
				m_phoneOuterPanel.phoneVisible();
			}
		}
		
		if (m_phoneOuterPanel != null  && m_centerPanel != null)
			m_centerPanel.add(m_phoneOuterPanel);
	}
	
	public void panelVisible()
	{
	}
	
	public void panelInvisible()
	{
	}

	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		String propertyName = e.getPropertyName();
		
		//NOTE: We need to fire the repaint for the parent of this panel
		if (propertyName.equals("DEVICEMODEL_REPAINT"))
		{
			//Used to validate the content...
			m_parentPanel.validate();
			m_parentPanel.repaint();
		}
	}

	@Override
	public void eventDeviceDisplay(String displayText) {}

	@Override
	public void eventDeviceLockUpdate(DeviceIF deviceIF,
			boolean primaryLock, boolean testLock, boolean monitorLock,
			boolean fromWaitQueue, boolean isRecording)
	{
		// Events for other devices are ignored; the match is by reference, and releasing the
		// primary lock makes the phone panel visible again.
		if (deviceIF == m_deviceIF)
		{
			if (!primaryLock && m_phoneOuterPanel != null) m_phoneOuterPanel.phoneVisible();
		}
	}
	
	@Override
	public void paintChildren(Graphics gr)
	{
		// While the graph is loading, only the viewer is painted, so the split and phone panel are
		// not drawn until isLoading() returns false.
		if (m_graphViewer.isLoading())
		{
			m_graphViewer.paint(gr);
			
			//While the graph is loading, schedule a later repaint of the split.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					m_split.repaint();
				}
			});
		}
		else super.paintChildren(gr);
	}

	@Override
	public void eventStatusUpdate(DeviceUpdate deviceStatus) {}
	
	public GraphViewer getGraphViewer() {return m_graphViewer;}
	
	public Graph getGraph() {return (Graph)m_graphWrapper.getDataObject();}
	
	public int getGraphID() {return m_graphWrapper.getID();}
	
	//Get panel id supports
	public static boolean isGraphDisplayPanel(String panelID) {return panelID.startsWith("GraphDisplayPanel_");}
	public static String getPanelID(Graph graph) {return "GraphDisplayPanel_" + graph.getID();}
	/**
	 * Parses everything after the first underscore, so "GraphDisplayPanel_42" gives 42; a suffix
	 * that is not an integer throws NumberFormatException.
	 */
	public static int getGraphID(String panelID) {return Integer.parseInt(panelID.substring(panelID.indexOf("_") + 1));}
}
