/*
 * The contract each editor keeps: it supplies a component, reports whether it is required, and
 * stores its value; validateAndChange returns null on success or an error message.
 */
package com.mc.phonescout.common.ui.editors;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

public interface ValueChanger
{

	public JComponent getComponent();

	public String validateAndChange();

	public String getFieldName();

	public boolean isRequired();

	public void addChangeListener(final ChangeListener changeListener);

}
