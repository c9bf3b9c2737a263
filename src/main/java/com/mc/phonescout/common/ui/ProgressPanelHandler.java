package com.mc.phonescout.common.ui;

import com.mc.phonescout.common.ui.components.ProgressPanel;

/**
 * This interface defines how {@link ProgressPanel}s are added and removed.
 * 
 */
public interface ProgressPanelHandler {
	
	/**
	 * Adds the specified progress panel.
	 * @param progressPanel The progress panel to add.
	 */
	void addProgressPanel(ProgressPanel progressPanel);
	
	/**
	 * Removes the specified progress panel.
	 * @param progressPanel The progress panel to remove.
	 */
	void removeProgressPanel(ProgressPanel progressPanel);
	
}
