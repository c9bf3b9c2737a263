/*
 * Models the three kinds of playback input the state manager can match: a named virtual key, a
 * single touch point, and a drag from a start point to an end point.
 */
package com.mc.phonescout.common.playback;

import java.awt.Point;

class VirutalUserInput {
	static class VKeyInput extends VirutalUserInput {
		final String virtualKey;

		VKeyInput(String virtualKey) {
			this.virtualKey = virtualKey;
		}
	}

	static class DragInput extends VirutalUserInput {
		final Point startPoint;
		final Point endPoint;

		DragInput(Point startPoint, Point endPoint) {
			this.startPoint = startPoint;
			this.endPoint = endPoint;
		}
	}

	static class TouchInput extends VirutalUserInput {
		final Point point;

		TouchInput(Point point) {
			this.point = point;
		}
	}

}
