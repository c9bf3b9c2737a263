// Replacement for the Studio's phone snapshot mouse callback.
package com.mc.common.event.callback;

import java.awt.Rectangle;

/** Mouse events on a phone snapshot, in image pixels. */
public interface IPhoneMouseEvent
{
	void eventHoverColor(int rgb);

	void eventSetColor(int rgb);

	void eventSetVisibleRegion(Rectangle region);
}
