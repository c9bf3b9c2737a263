package com.mc.phonescout.freenav.ui.panels;

/**
 * Floating panel interface. There can be a set editors which implement this interface.
 **/
public interface FloatingPanel {
	/**
	 * Display panel, if it is not visible.
	 */
	public void displayPanel();

	/**
	 * Hide panel.
	 */
	public void hidePanel();

	/**
	 * @return this floating panel name
	 */
	public String getPanelName();

	/**
	 * @return true, if panel is visible. False - otherwise
	 */
	public boolean isVisible();
}
