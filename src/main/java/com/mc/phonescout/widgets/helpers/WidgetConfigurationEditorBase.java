/*
 * Builds a Swing form with one row per registered field: a caption, the field's editor component,
 * an optional "prompt user" checkbox and an optional validity icon. It also keeps a validation
 * message for each field. Subclasses register fields with addField and then call refreshPanel to
 * lay out the rows. Each edit or checkbox click runs handleValueChange, which revalidates that
 * field, updates its stored message and icon, and fires a "VALUE_CHANGED" action event to the
 * registered listeners. The inherited display mode picks the variant: mode 0 adds the checkboxes,
 * which write the per-field saved flag into the shared configuration, and mode 1 hides fields
 * already marked saved.
 */
package com.mc.phonescout.widgets.helpers;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.ui.editors.ValueChanger;
import com.mc.phonescout.widgets.WidgetConfigurationEditor;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.deprecated.table_layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class WidgetConfigurationEditorBase extends WidgetConfigurationEditor
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by all editor instances; the invalid icon is used both on row indicators and in the
	 * validation result panel.
	 */
	private static final Icon IMG_VALID = new ImageIcon(UIDefines.IMG_CHECK16);
	private static final Icon IMG_NOT_VALID = new ImageIcon(UIDefines.IMG_NOT_CHECK16);
	
	/**
	 * Holds the per-field saved flags, keyed by the value changer's field name; written by the
	 * prompt checkboxes and read to decide which fields are shown in display mode 1.
	 */
	private final WidgetConfigurationBase m_configuration;
	/**
	 * A set, so adding the same listener twice still notifies it once per event; notification
	 * order is not defined.
	 */
	private Set<ActionListener> m_listeners = new HashSet<ActionListener>();
	/**
	 * Registration order fixes the row order in both panels; 20 is only the initial capacity.
	 */
	private List<EditorField> m_editorFields = new ArrayList<EditorField>(20);
	
	
	protected WidgetConfigurationEditorBase(WidgetConfigurationBase configuration, MainFrame mainFrame, DeviceIF device, int displayMode)
	{
		super(mainFrame, device, displayMode);
		m_configuration = configuration;
	}
	
	
	/** Gets panel that displays validation results */
	@Override
	public JPanel getValidationResultPanel()
	{
		List<EditorField> invalidFields = getInvalidFields();
		if (!invalidFields.isEmpty())
		{
			// TableLayout takes {column sizes, row sizes}: two preferred-size columns (icon,
			// message) and one preferred row per invalid field, e.g. three invalid fields give
			// rows {P, P, P]. The first entry of this array is replaced just below.
			double[][] layout = new double[2][invalidFields.size()];
			layout[0] = new double[] { TableLayout.PREFERRED, TableLayout.PREFERRED };
			for (int i = 0; i < invalidFields.size(); i++)
				layout[1][i] = TableLayout.PREFERRED;
			
			TableLayout tableLayout = new TableLayout(layout);
			tableLayout.setVGap(10);
			tableLayout.setHGap(5);
			
			JPanel resultsPanel = new JPanel();
			resultsPanel.setLayout(tableLayout);
			resultsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			
			int count = 0;
			for (EditorField field : invalidFields)
			{
				JLabel indicatorLabel = new JLabel(IMG_NOT_VALID);
				JLabel fieldName = new JLabel(field.m_caption + ": " + field.m_validationMessage);
				
				// Constraints read "column, row, horizontal align, vertical align", so invalid
				// field i goes to row i, with the icon centred in column 0 and the "caption:
				// message" text left-aligned in column 1.
				resultsPanel.add(indicatorLabel, "0, " + count + ", C, C");
				resultsPanel.add(fieldName, "1, " + count + ", L, C");
				count++;
			}
			
			return resultsPanel;
		}
		else
		{
			// Null rather than an empty panel when no shown field has a validation message, so
			// callers must check for null.
			return null;
		}
	}

	
	/** Adds event handler */
	@Override
	public void addActionListner(ActionListener listener)
	{
		// Null listeners are dropped here, so fireValueChange never has to skip one.
		if (listener != null)
			m_listeners.add(listener);
	}
	
	
	/** Completely refreshes the content of the panel */
	protected void refreshPanel()
	{
		// Drops the previous rows so a repeat call rebuilds the form instead of adding a second
		// copy.
		removeAll();
		
		List<EditorField> fields = getFields();
		
		// With no fields to show, the panel stays empty and keeps its previous layout and border.
		if (!fields.isEmpty())
		{
			double[][] layout = new double[2][fields.size()];
			// Columns are caption, editor component, prompt checkbox and validity icon; a row
			// without a checkbox or icon leaves that cell empty.
			layout[0] = new double[] { TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED};
			for (int i = 0; i < fields.size(); i++)
				layout[1][i] = TableLayout.PREFERRED;
			
			TableLayout tableLayout = new TableLayout(layout);
			tableLayout.setVGap(5);
			tableLayout.setHGap(8);
			setLayout(tableLayout);
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			
			int count = 0;
			for (final EditorField field : fields)
			{
				// Validity indicator is only shown for required fields
				final JLabel indicatorLabel;
				// Optional fields get no label; handleValueChange accepts a null label and then
				// skips only the icon update.
				if (field.m_valueChanger.isRequired())
					indicatorLabel = new JLabel();
				else
					indicatorLabel = null;
				
				final String fieldName = field.m_valueChanger.getFieldName();
				
				final JCheckBox promptUser;
				// Only display mode 0 lets the user choose, per field, between saving the value
				// now and being prompted for it later.
				if (m_displayMode == 0)
				{
					promptUser = new JCheckBox(Messages.MSG_COMPONENT_PROMPT_USER);
					// Ticked means the value is not saved, so the box starts ticked for fields the
					// configuration does not mark as saved.
					promptUser.setSelected(!m_configuration.isSaved(fieldName));
	
					// Listen for changes
					promptUser.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							// Field will be saved if NOT prompted user. i.e :"Save the Configuration Value?" -> "No"
							m_configuration.setSaved(field.m_valueChanger.getFieldName(), !promptUser.isSelected());
							// Revalidates at once because ticking the box turns a required but
							// invalid value into an acceptable one, and unticking makes it invalid
							// again.
							handleValueChange(indicatorLabel, promptUser, field, true);
						}
					});
				}
				else
				{
					promptUser = null;
				}
				
				// Initialize value  (must be last, since we need to check promptUser "selected")
				handleValueChange(indicatorLabel, promptUser, field, false);
				
				final ValueChanger valueChanger = field.m_valueChanger;
				// Every later edit of the value reruns validation for this row and notifies the
				// editor's listeners.
				valueChanger.addChangeListener(new ChangeListener()
				{
					@Override
					public void stateChanged(ChangeEvent e)
					{
						handleValueChange(indicatorLabel, promptUser, field, true);
					}
				});
				
				JComponent component = valueChanger.getComponent();
				JLabel caption = new JLabel();
				caption.setText(field.m_caption + ":");
				
				// Captions are right-aligned against the editor components so the colons line up.
				add(caption, "0, " + count + ", R, C");
				add(component, "1, " + count + ", L, C");
				
				if (promptUser != null)
					add(promptUser, "2, " + count + ", L, C");

				if (indicatorLabel != null)
					add(indicatorLabel, "3, " + count + ", C, C");
	
				count++;
			}
		}
		
		// Redraws after the child components have been replaced.
		repaint();
	}
	
	
	/** 
	 * Adds field to be managed by the editor
	 */
	protected void addField(String caption, ValueChanger valueChanger)
	{
		EditorField field = new EditorField(caption, valueChanger);
		
		// Fields are appended without a duplicate check, so each call adds a row. A required field
		// starts with the "no value provided" message, so it counts as invalid until
		// handleValueChange validates it.
		m_editorFields.add(field);

		// Initialize the required field list
		if (valueChanger.isRequired())
			field.m_validationMessage = Messages.MSG_COMPONENT_NO_VALUE_PROVIDED_2;
	}
	
	
	/** Gets fields to be displayed in the editor */
	private List<EditorField> getFields()
	{
		List<EditorField> result = new ArrayList<EditorField>();
		
		for(EditorField field : m_editorFields)
		{
			// Display mode 1 leaves out fields the configuration marks as saved, so such a field
			// gets no row and can never be listed as invalid. Every other mode shows all fields.
			if (m_displayMode != 1 || !m_configuration.isSaved(field.m_valueChanger.getFieldName()))
				result.add(field);
		}
		
		return result;
	}
	
	
	/** Gets fields that have validation errors to be displayed in the editor */
	private List<EditorField> getInvalidFields()
	{
		List<EditorField> result = new ArrayList<EditorField>();
		
		for(EditorField field : m_editorFields)
		{
			// Same visibility rule as getFields, further limited to fields whose stored message is
			// not null.
			if ((m_displayMode != 1 || !m_configuration.isSaved(field.m_valueChanger.getFieldName())) && field.m_validationMessage != null)
				result.add(field);
		}
		
		return result;
	}
	
	
	/** Fires abstract "value changed" event */
	private void fireValueChange()
	{
		// Each listener gets an event with this editor as source, id 1 and command
		// "VALUE_CHANGED". The event names no field, so listeners re-read state, for example
		// through getValidationResultPanel.
		ActionEvent event = new ActionEvent(this, 1, "VALUE_CHANGED");
		for(ActionListener listener : m_listeners)
			listener.actionPerformed(event);
	}
	
	
	/**
	 * Handles change of a single value. Updates indicator, configuration.
	 * 
	 * @param indicatorLabel
	 * @param promptUser
	 * @param field
	 * @param notifyListeners
	 */
	private void handleValueChange(JLabel indicatorLabel, JCheckBox promptUser, EditorField field, boolean notifyListeners)
	{
		// 1. Validate
		String validationMessage = field.m_valueChanger.validateAndChange();
		
		boolean isValid;
		// A null result from validateAndChange means the value passed, and any stored message is
		// cleared.
		if (validationMessage == null)
		{
			isValid = true;
			field.m_validationMessage = null;
		}
		else if (field.m_valueChanger.isRequired())
		{
			// With a checkbox, an invalid required value is acceptable while the user will be
			// prompted for it. When the value would be saved instead, the stored message becomes
			// the "unable to save invalid value" text rather than the validator's.
			if (promptUser != null)
			{
				if (promptUser.isSelected())
				{
					isValid = true;
					field.m_validationMessage = null;
				}
				else
				{
					isValid = false;
					field.m_validationMessage = Messages.MSG_COMPONENT_UNABLE_TO_SAVE_INVALID_VALUE;
				}
			}
			else
			{
				// Without a checkbox, the validator's own message is stored and later listed in
				// the result panel.
				isValid = false;
				field.m_validationMessage = validationMessage;
			}
		}
		else
		{
			// Invalid values in optional fields are accepted, and their stored message is left
			// unchanged.
			isValid = true;
		}
		
		// 2. Display indicator
		if (isValid)
		{
			if (indicatorLabel != null)
			{
				indicatorLabel.setIcon(IMG_VALID);
				indicatorLabel.setToolTipText("");
			}
		}
		else
		{
			if (indicatorLabel != null)
			{
				indicatorLabel.setIcon(IMG_NOT_VALID);
				// The tooltip shows the validator's text, which can differ from the stored message
				// in the checkbox case.
				indicatorLabel.setToolTipText(validationMessage);
			}
		}

		// 3. Notify all listeners, once the field's validation message is up to date
		if (notifyListeners)
			fireValueChange();
	}
	
	
	/** Creates special two-level border so it's visible everywhere */
	protected static Border createCompoundBorder(int sp)
	{
		// Surrounds an etched line with sp pixels of empty space on both sides, e.g. sp = 5 gives
		// a 5-pixel margin outside the line and 5-pixel padding inside it.
		return BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(sp, sp, sp, sp), 
				BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(sp, sp, sp, sp)));
	}
	
	
	/** Entry in the list of fields managed by the editor */
	public static class EditorField
	{
		private final String m_caption;
		private final ValueChanger m_valueChanger;
		/**
		 * Null while the field is valid; set by addField and handleValueChange, and read to build
		 * the validation result panel.
		 */
		private String m_validationMessage;
		
		private EditorField(String caption, ValueChanger valueChanger)
		{
			m_caption = caption;
			m_valueChanger = valueChanger;
		}
	}
}
