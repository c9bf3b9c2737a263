package com.mc.phonescout.freenav;

import com.mc.common.Config;
import com.mc.phonescout.freenav.ui.panels.OverviewPanel;

import java.awt.Point;

/**
 * This class provide a central location for FreeNav configuration values.  It
 * simply provides access to the values
 */
public class FreeNavConfiguration {
	/**
	 * This instance is built during class initialization, so every Config.get below runs once, the
	 * first time the class is used, and Config must be ready by then. The key fields can be used
	 * here before their declarations because they are compile-time constants.
	 */
	private static final FreeNavConfiguration m_instance = new FreeNavConfiguration();

	// config keys
	private static final String KEY_FRAME_RATE = "freenav.framerate";
	/**
	 * These strings are the persisted config keys. Changing one, spelling included, leaves
	 * previously saved values under the old key.
	 */
	private static final String KEY_DEBUG_MODE = "freenav.debug";
	private static final String KEY_MAIN_DIVIDER_LOCATION = "freenav.mainDivLoc";
	private static final String KEY_NAVIGATION_DIVIDOR_LOCATION = "freenav.navigationDivLoc";
	private static final String KEY_GRAPH_SPLIT_DIVIDOR_LOCATION = "freenav.graphSlitDivLoc";
	private static final String KEY_IMAGE_WIDTH = "freenav.image.width";
	private static final String KEY_IMAGE_HEIGHT = "freenav.image.height";
	private static final String KEY_NODE_MEDIA_EDITOR_X = "freenav.nodeMedia.x";
	private static final String KEY_NODE_MEDIA_EDITOR_Y = "freenav.nodeMedia.y";
	private static final String KEY_LINK_EDITOR_X = "freenav.linkEd.x";
	private static final String KEY_LINK_EDITOR_Y = "freenav.linkEd.y";
	private static final String KEY_NODE_LINK_EDITOR_X = "freenav.nodeLinkEd.x";
	private static final String KEY_NODE_LINK_EDITOR_Y = "freenav.nodeLinkEd.y";
	private static final String KEY_COMMON_LINK_EDITOR_X = "freenav.commonLinkEd.x";
	private static final String KEY_COMMON_LINK_EDITOR_Y = "freenav.commonLinkEd.y";
	private static final String PHONE_PANEL_EDITOR_X = "freenav.phonePnl.x";
	private static final String PHONE_PANEL_EDITOR_Y = "freenav.phonePnl.y";
	private static final String WIDGET_PANEL_X = "freenav.widgetPnl.x";
	private static final String WIDGET_PANEL_Y = "freenav.widgetPnl.y";
	private static final String INSPECTOR_PANEL_X = "freenav.inspectPnl.x";
	private static final String INSPECTOR_PANEL_Y = "freenav.inspectPnl.y";
	private static final String OVERVIEW_L_PANEL_X = "freenav.ovrvw.l.x";
	private static final String OVERVIEW_L_PANEL_Y = "freenav.ovrvw.l.y";
	private static final String OVERVIEW_R_PANEL_X = "freenav.ovrvw.r.x";
	private static final String OVERVIEW_R_PANEL_Y = "freenav.ovrvw.r.y";

	/**
	 * Each value is read from Config once, here. After construction, values change only through
	 * the update methods below.
	 */
	private int m_frameRate = Config.get(KEY_FRAME_RATE, 8);
	private boolean m_inDebugMode = Config.get(KEY_DEBUG_MODE, true);
	private String m_mediaCachePath;
	private int m_mainDividerLocation = Config.get(KEY_MAIN_DIVIDER_LOCATION, 250);
	private int m_navigationDividerLocation = Config.get(KEY_NAVIGATION_DIVIDOR_LOCATION, 250);
	private int m_graphSplitDividerLocation = Config.get(KEY_GRAPH_SPLIT_DIVIDOR_LOCATION, 800);
	private int m_previewImageWidth = Config.get(KEY_IMAGE_WIDTH, 200);
	private int m_previewImageHeight = Config.get(KEY_IMAGE_HEIGHT, 200);
	private Point m_nodeMediaEditorLocation = new Point(
			Config.get(KEY_NODE_MEDIA_EDITOR_X, 300),
			Config.get(KEY_NODE_MEDIA_EDITOR_Y, 300));
	private Point m_linkEditorLocation = new Point(
			Config.get(KEY_LINK_EDITOR_X, 300),
			Config.get(KEY_LINK_EDITOR_Y, 320));
	private Point m_nodeLinkEditorLocation = new Point(
			Config.get(KEY_NODE_LINK_EDITOR_X, 300),
			Config.get(KEY_NODE_LINK_EDITOR_Y, 340));
	private Point m_commonLinkEditorLocation = new Point(
			Config.get(KEY_COMMON_LINK_EDITOR_X, 300),
			Config.get(KEY_COMMON_LINK_EDITOR_Y, 340));
	private Point m_phonePanelLocation = new Point(
			Config.get(PHONE_PANEL_EDITOR_X, 250),
			Config.get(PHONE_PANEL_EDITOR_Y, 250));
	private Point m_widgetPanelLocation = new Point(
			Config.get(WIDGET_PANEL_X, 100),
			Config.get(WIDGET_PANEL_Y, 100));
	private Point m_inspectorPanelLocation = new Point(
			Config.get(INSPECTOR_PANEL_X, 50),
			Config.get(INSPECTOR_PANEL_Y, 50));
	/**
	 * Field initializers run in textual order, so both divider fields are already read when these
	 * two defaults are computed. Moving these fields above them would base the defaults on 0
	 * instead. With the dividers at their defaults of 250 and 800, the left overview defaults to x
	 * 200 and the right to x 750. A stored main divider of 400 would give x 350. The offset is
	 * applied only at construction and does not follow later divider updates.
	 */
	private Point m_overviewLeftLocation = new Point(
			Config.get(OVERVIEW_L_PANEL_X, m_mainDividerLocation - 50),
			Config.get(OVERVIEW_L_PANEL_Y, 100));
	private Point m_overviewRightLocation = new Point(
			Config.get(OVERVIEW_R_PANEL_X, m_graphSplitDividerLocation - 50),
			Config.get(OVERVIEW_R_PANEL_Y, 100));

	/**
	 * Creates the configuration
	 */
	private FreeNavConfiguration() {
		// The media cache path is fixed here rather than read from Config. It ends with a
		// backslash, as getMediaCachePath states.
		m_mediaCachePath = "C:\\MediaCache\\";
	}

	/**
	 * Gets the frame rate of the FreeNav system
	 *
	 * @return The frame rate
	 */
	public int getFrameRate() {
		return m_frameRate;
	}

	/**
	 * Gets the path to the media cache
	 *
	 * @return The media cache path.  This ends with '\'
	 */
	public String getMediaCachePath() {
		return m_mediaCachePath;
	}

	/**
	 * Checks for debug mode
	 *
	 * @return TRUE if the system is running in debug mode; FALSE if not
	 */
	public boolean inDebugMode() {
		return m_inDebugMode;
	}

	/**
	 * Gets the location of the divider between the left and right halves of the
	 * FreeNav UI
	 *
	 * @return The divider location in pixels
	 */
	public int getMainDividerLocation() {
		return m_mainDividerLocation;
	}

	/**
	 * Gets the location of the divider between the list and navigation panes
	 *
	 * @return The divider location in pixels
	 */
	public int getNavigationDividerLocation() {
		return m_navigationDividerLocation;
	}

	/**
	 * Gets the divider location for the splitting one graph into two
	 *
	 * @return The divider location in pixels
	 */
	public int getGraphSplitDividerLocation() {
		return m_graphSplitDividerLocation;
	}

	/**
	 * Gets the width of the thumbnail canvas
	 *
	 * @return The width, in pixels
	 */
	public int getPreviewImageWidth() {
		return m_previewImageWidth;
	}

	/**
	 * Gets the height of the thumbnail canvas
	 *
	 * @return The height, in pixels
	 */
	public int getPreviewImageHeight() {
		return m_previewImageHeight;
	}

	/**
	 * Gets the location within the screen at which to show the node media editor
	 *
	 * @return The screen location
	 */
	public Point getNodeMediaEditorLocation() {
		// The getters hand out the held Point itself, so changing it alters what later callers see
		// but not the saved value.
		return m_nodeMediaEditorLocation;
	}

	/**
	 * Gets the location within the screen at which to show the general link editor
	 *
	 * @return The screen location
	 */
	public Point getLinkEditorLocation() {
		return m_linkEditorLocation;
	}

	/**
	 * Gets the location within the screen at which to show the node link editor
	 *
	 * @return The screen location
	 */
	public Point getNodeLinkEditorLocation() {
		return m_nodeLinkEditorLocation;
	}

	/**
	 * Gets the location within the screen at which to show the common link editor
	 *
	 * @return The screen location
	 */
	public Point getCommonLinkEditorLocation() {
		return m_commonLinkEditorLocation;
	}

	/**
	 * Gets the location on the screen that the phone panel should occur
	 */
	public Point getPhonePanelLocation() {
		return m_phonePanelLocation;
	}

	/**
	 * Gets the location on the screen that the widget panel should occur
	 */
	public Point getWidgetPanelLocation() {
		return m_widgetPanelLocation;
	}

	/**
	 * Gets the location on the screen that the inspector panel should occur
	 */
	public Point getInspectorPanelLocation() {
		return m_inspectorPanelLocation;
	}

	/**
	 * Gets the location on the screen that the given overview panel should occur
	 */
	public Point getOverviewLocation(OverviewPanel.OverviewType type) {
		// A null type matches neither branch and also ends in IllegalArgumentException.
		if (type == OverviewPanel.OverviewType.LEFT) {
			return m_overviewLeftLocation;
		} else if (type == OverviewPanel.OverviewType.RIGHT) {
			return m_overviewRightLocation;
		} else {
			throw new IllegalArgumentException("Unknown overview type: " + type);
		}
	}

	/**
	 * Updates the frame rate so that it persists
	 */
	public void updateFrameRate(int newFrameRate) {
		// Every update sets the field, puts the value and saves the whole config at once. Values
		// are stored as given.
		m_frameRate = newFrameRate;
		Config.put(KEY_FRAME_RATE, m_frameRate);
		Config.save();
	}

	/**
	 * Updates the main divider loc so that it persists
	 */
	public void updateMainDividerLocation(int location) {
		m_mainDividerLocation = location;
		Config.put(KEY_MAIN_DIVIDER_LOCATION, m_mainDividerLocation);
		Config.save();
	}

	/**
	 * Updates the graph splitter so that it persists
	 */
	public void updateGraphSplitDividerLocation(int location) {
		m_graphSplitDividerLocation = location;
		Config.put(KEY_GRAPH_SPLIT_DIVIDOR_LOCATION, m_graphSplitDividerLocation);
		Config.save();
	}

	/**
	 * Updates the navigation divider so that it persists
	 */
	public void updateNavigationDividerLocation(int location) {
		m_navigationDividerLocation = location;
		Config.put(KEY_NAVIGATION_DIVIDOR_LOCATION, m_navigationDividerLocation);
		Config.save();
	}

	/**
	 * Updates the link editor location so that it persists
	 */
	public void updateLinkEditorLocation(Point location) {
		// The caller's Point is kept by reference. Both coordinates go under separate keys before
		// the single save.
		m_linkEditorLocation = location;
		Config.put(KEY_LINK_EDITOR_X, m_linkEditorLocation.x);
		Config.put(KEY_LINK_EDITOR_Y, m_linkEditorLocation.y);
		Config.save();
	}

	/**
	 * Updates the node link editor location so that it persists
	 */
	public void updateNodeLinkEditorLocation(Point location) {
		m_nodeLinkEditorLocation = location;
		Config.put(KEY_NODE_LINK_EDITOR_X, m_nodeLinkEditorLocation.x);
		Config.put(KEY_NODE_LINK_EDITOR_Y, m_nodeLinkEditorLocation.y);
		Config.save();
	}

	/**
	 * Updates the common link editor location so that it persists
	 */
	public void updateCommonLinkEditorLocation(Point location) {
		m_commonLinkEditorLocation = location;
		Config.put(KEY_COMMON_LINK_EDITOR_X, m_commonLinkEditorLocation.x);
		Config.put(KEY_COMMON_LINK_EDITOR_Y, m_commonLinkEditorLocation.y);
		Config.save();
	}

	/**
	 * Updates the phone panel location so that it persists
	 */
	public void updatePhonePanelLocation(Point location) {
		m_phonePanelLocation = location;
		Config.put(PHONE_PANEL_EDITOR_X, m_phonePanelLocation.x);
		Config.put(PHONE_PANEL_EDITOR_Y, m_phonePanelLocation.y);
		Config.save();
	}

	/**
	 * Updates the widget panel location so that it persists
	 */
	public void updateWidgetPanelLocation(Point location) {
		m_widgetPanelLocation = location;
		Config.put(WIDGET_PANEL_X, m_widgetPanelLocation.x);
		Config.put(WIDGET_PANEL_Y, m_widgetPanelLocation.y);
		Config.save();
	}

	/**
	 * Updates the inspector panel location so that it persists
	 */
	public void updateInspectorPanelLocation(Point location) {
		m_inspectorPanelLocation = location;
		Config.put(INSPECTOR_PANEL_X, m_inspectorPanelLocation.x);
		Config.put(INSPECTOR_PANEL_Y, m_inspectorPanelLocation.y);
		Config.save();
	}

	/**
	 * Updates the overview panel location so that it persists
	 */
	public void updateOverviewLocation(Point location, OverviewPanel.OverviewType type) {
		// A null or unknown type throws before any field or key is touched, so nothing is saved.
		if (type == OverviewPanel.OverviewType.LEFT) {
			m_overviewLeftLocation = location;
			Config.put(OVERVIEW_L_PANEL_X, m_overviewLeftLocation.x);
			Config.put(OVERVIEW_L_PANEL_Y, m_overviewLeftLocation.y);
		} else if (type == OverviewPanel.OverviewType.RIGHT) {
			m_overviewRightLocation = location;
			Config.put(OVERVIEW_R_PANEL_X, m_overviewRightLocation.x);
			Config.put(OVERVIEW_R_PANEL_Y, m_overviewRightLocation.y);
		} else {
			throw new IllegalArgumentException("Unknown overview type: " + type);
		}
		Config.save();
	}

	/**
	 * Updates the location of the node media panel so that it persists
	 */
	public void updateNodeMediaEditorLocation(Point location) {
		m_nodeMediaEditorLocation = location;
		Config.put(KEY_NODE_MEDIA_EDITOR_X, m_nodeMediaEditorLocation.x);
		Config.put(KEY_NODE_MEDIA_EDITOR_Y, m_nodeMediaEditorLocation.y);
		Config.save();
	}

	/**
	 * Gets the singleton instance
	 *
	 * @return the instance
	 */
	public static FreeNavConfiguration getInstance() {
		// All callers share the one instance created at class initialization.
		return m_instance;
	}
}
