/*
 * Eager singleton that holds the tutorial editor's settings. Each value is read from Config once,
 * when the single instance is created, with the literal passed beside each key as its fallback.
 * Getters return the cached fields. Each update method sets the field, puts the new value into
 * Config and saves straight away, so every change is stored as it happens. Changes made to Config
 * by other code after class loading are not seen here.
 */
package com.mc.phonescout.tutorial;

import com.mc.common.Config;

import java.awt.Point;

public class TutorialConfiguration
{
	/**
	 * Built during class initialization, so every Config read below happens once, on the first use
	 * of this class.
	 */
	private static final TutorialConfiguration m_instance = new TutorialConfiguration();
	
	private static final String KEY_FRAME_RATE = "tutorial.framerate";
	private static final String KEY_TOUCH_RADIUS = "tutorial.touchradius";
	private static final String KEY_DEBUG_MODE = "tutorial.debug";
	private static final String KEY_PARKING_ENABLED = "tutorial.parking";
	private static final String KEY_IMAGE_WIDTH = "tutorial.image.width";
	private static final String KEY_IMAGE_HEIGHT = "tutorial.image.height";
	private static final String KEY_FRAME_EDITOR_X = "tutorial.frameEd.x";
	private static final String KEY_FRAME_EDITOR_Y = "tutorial.frameE.y";
	private static final String KEY_LINK_EDITOR_X = "tutorial.linkEd.x";
	private static final String KEY_LINK_EDITOR_Y = "tutorial.linkEd.y";
	private static final String KEY_GRAPH_SPLIT_DIVIDOR_LOCATION = "tutorial.graphSlitDivLoc";

	/**
	 * Field initializers run before the constructor body, so these four reads happen before the
	 * ones in the constructor.
	 */
	private int m_frameRate = Config.get(KEY_FRAME_RATE, 10);
	private int m_touchscreedAreaRadius = Config.get(KEY_TOUCH_RADIUS, 20);
	private int m_previewImageWidth = Config.get(KEY_IMAGE_WIDTH, 200);
	private int m_previewImageHeight = Config.get(KEY_IMAGE_HEIGHT, 200);
	/**
	 * Assigned in the constructor rather than inline, but read from Config in the same way.
	 */
	private int m_graphSplitDividerLocation;
	private boolean m_inDebugMode = Config.get(KEY_DEBUG_MODE, true);
	private boolean m_isParkingEnabled;
	private String m_mediaCachePath;
	private Point m_frameEditorLocation;
	private Point m_linkEditorLocation;
	
	private TutorialConfiguration()
	{
		m_graphSplitDividerLocation = Config.get(KEY_GRAPH_SPLIT_DIVIDOR_LOCATION, 400);
		m_isParkingEnabled = Config.get(KEY_PARKING_ENABLED, false);
		m_frameEditorLocation = new Point(Config.get(KEY_FRAME_EDITOR_X, 100), Config.get(KEY_FRAME_EDITOR_Y, 100));
		m_linkEditorLocation = new Point(Config.get(KEY_LINK_EDITOR_X, 250), Config.get(KEY_LINK_EDITOR_Y, 100));
		// Fixed value that is not read from Config and has no update method. TutorialContext hands
		// it to MediaAssociationManager.
		m_mediaCachePath =  "C:\\MediaCache\\";
	}
	
	public int getFrameRate()
	{
		return m_frameRate;
	}

	public int getTouchscreedAreaRadius()
	{
		return m_touchscreedAreaRadius;
	}
	
	public int getPreviewImageWidth()
	{
		return m_previewImageWidth;
	}
	
	public int getPreviewImageHeight()
	{
		return m_previewImageHeight;
	}
	
	public String getMediaCachePath()
	{
		return m_mediaCachePath;
	}
	
	public boolean isParkingEnabled()
	{
		return m_isParkingEnabled;
	}
	
	public boolean inDebugMode()
	{
		return m_inDebugMode;
	}

	/**
	 * Returns the stored Point itself. A caller that moves it changes the cached location without
	 * writing anything to Config.
	 */
	public Point getFrameEditorLocation()
	{
		return m_frameEditorLocation;
	}	

	public Point getLinkEditorLocation()
	{
		return m_linkEditorLocation;
	}
	
	public int getGraphSplitDividerLocation()
	{
		return m_graphSplitDividerLocation;
	}
	
	/**
	 * Same pattern for every update: set the field, put it into Config, then save. That costs one
	 * save per call.
	 */
	public void updateTouchscreedAreaRadius(int newRadius)
	{
		m_touchscreedAreaRadius = newRadius;
		Config.put(KEY_TOUCH_RADIUS, m_touchscreedAreaRadius);
		Config.save();
	}

	public void updateFrameRate(int newFrameRate)
	{
		m_frameRate = newFrameRate;
		Config.put(KEY_FRAME_RATE, m_frameRate);
		Config.save();
	}

	public void updateParkingEnabled(boolean newParkingEnabled)
	{
		m_isParkingEnabled = newParkingEnabled;
		Config.put(KEY_PARKING_ENABLED, m_isParkingEnabled);
		Config.save();
	}
	
	/**
	 * Both dimensions are put before a single save, so one call persists the pair together.
	 */
	public void updatePreviewImageSize(int newWidth, int newHeight)
	{
		m_previewImageWidth = newWidth;
		m_previewImageHeight = newHeight;
		
		Config.put(KEY_IMAGE_WIDTH, m_previewImageWidth);
		Config.put(KEY_IMAGE_HEIGHT, m_previewImageHeight);
		Config.save();
	}
	
	/**
	 * The caller's Point is kept by reference and dereferenced at once, so it must not be null.
	 * Later changes to it alter the cached value but not the saved x and y.
	 */
	public void updateLinkEditorLocation(Point newLocation)
	{
		m_linkEditorLocation = newLocation;
		Config.put(KEY_LINK_EDITOR_X, m_linkEditorLocation.x);
		Config.put(KEY_LINK_EDITOR_Y, m_linkEditorLocation.y);
		Config.save();
	}

	public void updateFrameEditorLocation(Point newLocation)
	{
		m_frameEditorLocation = newLocation;
		Config.put(KEY_FRAME_EDITOR_X, m_frameEditorLocation.x);
		Config.put(KEY_FRAME_EDITOR_Y, m_frameEditorLocation.y);
		Config.save();
	}	

	public void updateGraphSplitDividerLocation(int newGraphSplitDividerLocation)
	{
		m_graphSplitDividerLocation = newGraphSplitDividerLocation;
		Config.put(KEY_GRAPH_SPLIT_DIVIDOR_LOCATION, m_graphSplitDividerLocation);
		Config.save();
	}	

	/**
	 * The one shared instance; there is no other way to create one.
	 */
	public static TutorialConfiguration getInstance()
	{
		return m_instance;
	}
}
