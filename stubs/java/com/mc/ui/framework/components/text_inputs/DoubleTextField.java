// Stand-in for the Studio framework's decimal number input field.
package com.mc.ui.framework.components.text_inputs;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

/** A text field that accepts only a decimal number. */
public class DoubleTextField extends JTextField
{
	private static final long serialVersionUID = 1L;

	public DoubleTextField()
	{
		((AbstractDocument) getDocument()).setDocumentFilter(new IntegerTextField.NumberFilter("-?\\d*\\.?\\d*([eE]-?\\d*)?"));
	}

	/** The value, or 0 when the text is not a number. */
	public double doubleValue()
	{
		try
		{
			return Double.parseDouble(getText().trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
