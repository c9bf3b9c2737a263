/*
 * Static registry that maps a panel ID to its playback manager. Both reads and writes lock the
 * shared map.
 */
package com.mc.phonescout.common.playback;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for tracking virtual device pane IDs to a virtual playback manager.
 */
public class VirtualPlaybackManagerPool
{
	private static final Map<String, VirtualPlaybackManager> s_instances = new HashMap<String, VirtualPlaybackManager>();
	
	public static void registerVirtualPlaybackManager(String panelID, VirtualPlaybackManager virtualPlaybackManager)
	{
		if (panelID == null)
		{
			throw new IllegalArgumentException("No panel ID specified");
		}
		
		if (virtualPlaybackManager == null)
		{
			throw new IllegalArgumentException("No virtual playback manager specified");
		}
		
		synchronized(s_instances)
		{
			// Registering an existing panel ID replaces the previous manager. Nothing here removes
			// entries.
			s_instances.put(panelID, virtualPlaybackManager);
		}
	}
	
	public static VirtualPlaybackManager getVirtualPlaybackManager(String panelID)
	{
		if (panelID == null)
		{
			// A null ID returns null rather than throwing, unlike registration.
			return null;
		}
		
		synchronized(s_instances)
		{
			return (s_instances.get(panelID));	
		}
	}
}
