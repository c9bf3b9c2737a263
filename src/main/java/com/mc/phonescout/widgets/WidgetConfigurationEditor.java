package com.mc.phonescout.widgets;

import com.mc.common.ensemble.DeviceIF;
import com.mc.studio.MainFrame;

import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * Base widget configuration editor.  This object only adds the validation execution
 * mechanism.  It does not define how the validation feedback is to be displayed as 
 * it may take up to two UI components.
 * 
 */
public abstract class WidgetConfigurationEditor extends JPanel {
	/**
	 * JPanel is Serializable, and a fixed id keeps the serialized form stable across recompiles of
	 * this class.
	 */
	private static final long serialVersionUID = 2917404742339575044L;
	
	/**
	 * Constant to indicate that the UI should edit all fields.
	 */
	public static final int EDIT_ALL_FIELDS = 0;
	/**
	 * Constant to indicate that the UI should edit just the empty fields.
	 */
	public static final int EDIT_MISSING_FIELDS = 1;
	/**
	 * The mode the editor should display in.
	 */
	protected final int m_displayMode;
	/**
	 * The main frame, never null.
	 */
	protected final MainFrame m_mainFrame;
	/**
	 * The abstract device.  It not the instantiated device as the instantiated
	 * device might not be available.
	 */
	protected final DeviceIF m_deviceIF;
	
	/**
	 * Create a widget configuration editor.
	 * @param mainFrame the main frame, never null
	 * @param deviceIF the collection of devices, never null
	 * @param displayMode the display mode, possible modes are EDIT_ALL_FIELDS and EDIT_MISSING_FIELDS
	 */
	public WidgetConfigurationEditor(MainFrame mainFrame, DeviceIF deviceIF, int displayMode) {
		// Values are stored as given. No null check is made, and displayMode is not range-checked,
		// although subclasses expect EDIT_ALL_FIELDS (0) or EDIT_MISSING_FIELDS (1).
		m_mainFrame = mainFrame;
		m_deviceIF = deviceIF;
		m_displayMode = displayMode;
	}
	
	/**
	 * Add the validation action listener.
	 * @param validationListner the validation listener
	 */
	public abstract void addActionListner(ActionListener validationListner);
	
	/**
	 * Get the component that displays the result of the validation that was
	 * executed.
	 * @return the component, never null
	 */
	public abstract JPanel getValidationResultPanel();
}
