/*
 * Describes a rectangular touch-screen region plus a compass direction for a drag gesture. It is
 * built either from a rectangle and a direction, or by parsing a virtual key string through
 * PhoneScoutUtils, and toVKey turns it back into a key.
 */
package com.mc.phonescout.common;

import com.mc.common.ensemble.PhoneScoutUtils;

import java.awt.Rectangle;

public class DragArea extends TouchArea {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Each constant carries the short code used inside drag virtual keys, and the key constructor
	 * matches on this code.
	 */
	public static enum DragDirection {
		NORTH  	    ("N"),
		SOUTH 	    ("S"),
		EAST   	    ("E"),
		WEST   	    ("W"),
		NORTH_EAST  ("NE"),
		NORTH_WEST  ("NW"),
		SOUTH_EAST  ("SE"),
		SOUTH_WEST  ("SW");
		
		public final String d;
		
		private DragDirection(String d) {
			this.d = d;
		}
	}
	
	public DragDirection direction;

	public DragArea(Rectangle area, DragDirection direction) {
		super(area);
		this.direction = direction;
	}

	public DragArea(final String key) {
		super(key);
		final String d = PhoneScoutUtils.getTouchScreenDragDirection(key);
		// If no constant's code equals the parsed one, direction stays null.
		for (DragDirection dir : DragDirection.values()) {
			if (dir.d.equals(d)) {
				direction = dir;
				break;
			}
		}
	}

	public DragDirection getDirection() {
		return direction;
	}
	
	public void setDirection(DragDirection direction) {
		this.direction = direction;
	}
	
	@Override
	public String toVKey() {
		int x1 = x;
		int y1 = y;
		int x2 = x + width;
		int y2 = y + height;
		// A null direction is written as the east code; e.g. bounds 10,20 with size 30x40 heading
		// north-east give "Drag:10,20,40,60,NE".
		final String d = direction != null ? direction.d : DragDirection.EAST.d;
		return "Drag:" + x1 + "," + y1 + "," + x2 + "," + y2 + "," + d;
	}
	
	@Override
	public String toString() {
		return "[Drag area: x=" + x+",y="+y+",width="+width+",height="+height+",dir="+direction+"]";
	}
	
	public static boolean isDragVirtualKey(final String virtualKey) {
		return PhoneScoutUtils.isTouchScreenDragLink(virtualKey);
	}

}
