// Stand-in for the Studio framework's integer input field.
package com.mc.ui.framework.components.text_inputs;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/** A text field that accepts only digits (and a leading minus sign when negatives are allowed). */
public class IntegerTextField extends JTextField
{
	private static final long serialVersionUID = 1L;

	public IntegerTextField()
	{
		this(true);
	}

	public IntegerTextField(int value)
	{
		this(value, true);
	}

	public IntegerTextField(boolean allowNegative)
	{
		((AbstractDocument) getDocument()).setDocumentFilter(new NumberFilter(allowNegative ? "-?\\d*" : "\\d*"));
	}

	public IntegerTextField(int value, boolean allowNegative)
	{
		this(allowNegative);
		setIntegerValue(value);
	}

	/** The value, or 0 when the text is not a number. */
	public int intValue()
	{
		try
		{
			return Integer.parseInt(getText().trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public void setIntegerValue(int value)
	{
		setText(Integer.toString(value));
	}

	/** Lets an edit through only when the resulting text matches the pattern. */
	static class NumberFilter extends DocumentFilter
	{
		private final String m_pattern;

		NumberFilter(String pattern)
		{
			m_pattern = pattern;
		}

		@Override
		public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException
		{
			replace(fb, offset, 0, text, attr);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
		{
			String current = fb.getDocument().getText(0, fb.getDocument().getLength());
			String result = current.substring(0, offset) + (text != null ? text : "") + current.substring(offset + length);
			if (result.matches(m_pattern))
				super.replace(fb, offset, length, text, attrs);
			else
				java.awt.Toolkit.getDefaultToolkit().beep();
		}
	}
}
