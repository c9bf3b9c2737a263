/*
 * Enumerates the two capture modes, FRAMES and VIDEO, with no extra state.
 */
package com.mc.phonescout.tutorial;

public enum CaptureMode
{
	FRAMES,
	VIDEO;
}
