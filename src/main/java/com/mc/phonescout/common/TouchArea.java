/*
 * Rectangular touch-screen region, built from a rectangle or parsed from a virtual key, that
 * writes itself back as a touch key using its two corner points.
 */
package com.mc.phonescout.common;

import com.mc.common.ensemble.PhoneScoutUtils;

import java.awt.Rectangle;

public class TouchArea extends Rectangle {

	private static final long serialVersionUID = 1L;
	
	public TouchArea(final String vKey) {
		if (vKey == null) {
			throw new IllegalArgumentException("No virual key specified");
		}
		Rectangle t = PhoneScoutUtils.getTouchScreenRegion(vKey);
		this.x = t.x;
		this.y = t.y;
		this.width = t.width;
		this.height = t.height;
	}
	
	public TouchArea(Rectangle r) {
		super(r);
	}
	
	public String toVKey() {
		int x1 = x;
		int y1 = y;
		int x2 = x + width;
		int y2 = y + height;
		// Writes corners, not size: x=10, y=20, width 30, height 40 give "Touch:10,20,40,60".
		return "Touch:" + x1 + "," + y1 + "," + x2 + "," + y2;
	}
	
	@Override
	public String toString() {
		return "[Touch area: x=" + x+",y="+y+",width="+width+",height="+height+"]";
	}
	
	public static boolean isTouchVirutalKey(final String virtualKey) {
		return PhoneScoutUtils.isTouchScreenLink(virtualKey);
	}

}
