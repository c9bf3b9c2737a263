/*
 * Lets callers ask for a graph to be shown without knowing the viewer.
 */
package com.mc.phonescout.freenav.ui;

import com.mc.obmodel.Graph;

public interface NavigationController
{
	public void navigateTo(Graph newGraph);
}
