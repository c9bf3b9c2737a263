// Replacement for the Studio's progress dialog callback.
package com.mc.common.event.callback;

/** Calls from a progress dialog to the job it shows. */
public interface IProgressDialogEvent
{
	void eventCancel();

	void eventPoll();
}
