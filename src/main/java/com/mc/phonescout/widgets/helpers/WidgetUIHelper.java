/*
 * Builds concrete widgets from abstract widget templates through Swing dialogs, either
 * asynchronously (dialog listeners report through a WidgetCreationCallback) or by blocking (a loop
 * around InputDialog.promptInput returns the widget or null). Both styles first let the user pick
 * an abstract widget, then edit the configuration from getConfigurationCopy together with an
 * optional name field laid out by createInputPanel. A widget is created only when
 * WidgetManager.widgetNameValid accepts the name and the configuration editor returns no
 * validation panel. editWidgetConfiguration reuses the same validate-and-reprompt loop for an
 * existing configuration, with no name.
 */
package com.mc.phonescout.widgets.helpers;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.mc.classic.ui.components.dialog.InputDialog;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.obmodel.Customer;
import com.mc.phonescout.widgets.AbstractWidget;
import com.mc.phonescout.widgets.ConcreteWidget;
import com.mc.phonescout.widgets.WidgetConfiguration;
import com.mc.phonescout.widgets.WidgetConfigurationEditor;
import com.mc.phonescout.widgets.WidgetManager;
import com.mc.phonescout.widgets.ui.components.AbstractWidgetComboBox;
import com.mc.phonescout.widgets.ui.components.WidgetSelectorDialog;
import com.mc.studio.MainFrame;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class WidgetUIHelper {

	/**
	 * Asynchronous entry point: OK with a selection continues into
	 * createConcreteWidgetFromAbstractAsync, while OK with nothing selected or cancel reports
	 * widgetNotCreated; callback may be null, in which case outcomes are simply dropped.
	 */
	public static void createConcreteWidgetAsync(MainFrame mainFrame, final DeviceIF deviceIF, boolean promptName, WidgetCreationCallback callback) {
		final WidgetSelectorDialog widgetSelectorDialog = new WidgetSelectorDialog(mainFrame);
		
		final ActionListener okCallback = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The selector is closed first in both listeners, so it is gone before the
				// configuration dialog opens.
				widgetSelectorDialog.closeDialog();
				if (widgetSelectorDialog.getSelectedWidget() != null) {
					createConcreteWidgetFromAbstractAsync(mainFrame, deviceIF, widgetSelectorDialog.getSelectedWidget(), promptName, callback);
				} else {
					if (callback != null) callback.widgetNotCreated();
				}
			}
		};

		final ActionListener cancelCallback = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				widgetSelectorDialog.closeDialog();
				if (callback != null) callback.widgetNotCreated();
			}
		};

		widgetSelectorDialog.addOkListener(okCallback);
		widgetSelectorDialog.addCancelListener(cancelCallback);
		widgetSelectorDialog.showDialog(true);
	}
	
	/**
	 * The configuration returned by getConfigurationCopy is the object edited in the dialog and
	 * later passed to createConcreteWidget on success.
	 */
	public static void createConcreteWidgetFromAbstractAsync(MainFrame mainFrame, final DeviceIF deviceIF, final AbstractWidget selectedWidget, boolean promptName, final WidgetCreationCallback callback) {
		final WidgetConfiguration newConfiguration = selectedWidget.getConfigurationCopy();

		final JTextField nameField = new JTextField();
		nameField.setColumns(20);
		nameField.requestFocus();
		nameField.requestFocusInWindow();
		nameField.selectAll();
		// The default name is the template widget's name, a space, then MSG_COMPONENT_INSTANCE;
		// when promptName is false the field is not shown, but this default is still validated and
		// used as the widget name.
		nameField.setText(selectedWidget.getWidget().getName() + " " + Messages.MSG_COMPONENT_INSTANCE);
		final WidgetConfigurationEditor configurationEditor = newConfiguration.createConfigurationEditor(mainFrame, deviceIF, 1);

		// promptName decides whether the dialog shows the name row plus editor or the bare
		// configuration editor.
		final InputDialog dialog = InputDialog.createInputDialog(mainFrame, Messages.MSG_COMPONENT_CONFIGURE_WIDGET, promptName ? createInputPanel(nameField, configurationEditor) : configurationEditor);
		
		// Checks run name first, then configuration; on either error only a message box is shown
		// and the dialog stays open, so the user can correct and press OK again, and the callback
		// fires only once input is valid.
		ActionListener okCallback = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean nameValid = WidgetManager.widgetNameValid(nameField.getText());
				// A non-null panel means the editor found problems; the panel itself becomes the
				// body of the error message.
				JPanel validationResultPanel = configurationEditor.getValidationResultPanel();
				
				if (!nameValid) {
					JOptionPane.showMessageDialog(mainFrame, Messages.MSG_COMPONENT_ILLEGAL_WIDGET_NAME, Messages.MSG_COMPONENT_ERROR_10, JOptionPane.ERROR_MESSAGE);
				} else if (validationResultPanel != null) {
					JOptionPane.showMessageDialog(mainFrame, validationResultPanel, Messages.MSG_COMPONENT_ERROR_10, JOptionPane.ERROR_MESSAGE);
				} else {
					dialog.hideDialog();

					ConcreteWidget widget = selectedWidget.createConcreteWidget(nameField.getText(), newConfiguration);
					
					if (callback != null) callback.widgetCreated(widget);
				}
			}
		};

		ActionListener cancelCallback = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.hideDialog();
				
				if (callback != null) callback.widgetNotCreated();
			}
		};

		// The outcome is reported only through these two listeners and the callback, never by a
		// return value.
		dialog.addOkListener(okCallback);
		dialog.addCancelListener(cancelCallback);
		dialog.showDialog(false);
	}
	
	/**
	 * Blocking variant: a combo box of abstract widgets for the customer; cancel or no selection
	 * returns null, otherwise the choice is handed to createConcreteWidgetFromAbstract.
	 */
	public static ConcreteWidget createConcreteWidget(MainFrame mainFrame, DeviceIF deviceIF, Customer customer, boolean promptName) {
		final AbstractWidgetComboBox abstractComboBox = new AbstractWidgetComboBox(customer);
		abstractComboBox.setPreferredSize(new Dimension(250, 25));

		JPanel boxesPanel = new JPanel(new VerticalFlowLayout(5));
		boxesPanel.add(abstractComboBox);

		InputDialog.Result result = InputDialog.promptInput(mainFrame, Messages.MSG_COMPONENT_SELECT_WIDGET, boxesPanel);
		if (result == InputDialog.Result.OK && abstractComboBox.getSelectedWidget() != null) {
			return createConcreteWidgetFromAbstract(mainFrame, deviceIF, abstractComboBox.getSelectedWidget(), promptName);
		} 
		
		return null;
	}

	public static ConcreteWidget createConcreteWidgetFromAbstract(MainFrame mainFrame, DeviceIF deviceIF, AbstractWidget selectedWidget, boolean promptName) {
		
		WidgetConfiguration newConfiguration = selectedWidget.getConfigurationCopy();

		final JTextField nameField = new JTextField();
		nameField.setColumns(20);
		nameField.requestFocus();
		nameField.requestFocusInWindow();
		nameField.selectAll();
		nameField.setText(selectedWidget.getWidget().getName() + " " + Messages.MSG_COMPONENT_INSTANCE);
		WidgetConfigurationEditor configurationEditor = newConfiguration.createConfigurationEditor(mainFrame, deviceIF, 1);

		boolean inputRequired = true;
		// The initial CANCEL is always overwritten, because the loop body runs at least once.
		InputDialog.Result result = InputDialog.Result.CANCEL;
		
		// Each pass reuses the same nameField and configurationEditor, so values the user typed
		// survive a re-prompt. Example: OK with an illegal name shows the error and loops; a
		// following Cancel ends the loop with result CANCEL, and null is returned.
		while (inputRequired) {
			result = InputDialog.promptInput(mainFrame, Messages.MSG_COMPONENT_CONFIGURE_WIDGET, promptName ? createInputPanel(nameField, configurationEditor) : configurationEditor);
			// Both checks run even when the dialog was cancelled, but their results are only acted
			// on under OK.
			boolean nameValid = WidgetManager.widgetNameValid(nameField.getText());
			JPanel validationResultPanel = configurationEditor.getValidationResultPanel();
			
			if (result == InputDialog.Result.OK) {
				if (!nameValid) {
					JOptionPane.showMessageDialog(mainFrame, Messages.MSG_COMPONENT_ILLEGAL_WIDGET_NAME, Messages.MSG_COMPONENT_ERROR_10, JOptionPane.ERROR_MESSAGE);
					inputRequired = true;
				} else if (validationResultPanel != null) {
					JOptionPane.showMessageDialog(mainFrame, validationResultPanel, Messages.MSG_COMPONENT_ERROR_10, JOptionPane.ERROR_MESSAGE);
					inputRequired = true;
				} else {
					inputRequired = false;
				}
			} else {
				inputRequired = false;
			}
		}

		// result holds the last prompt's outcome, and the loop only stops on OK after both checks
		// passed, so OK here means valid input.
		if (result == InputDialog.Result.OK) {
			return selectedWidget.createConcreteWidget(nameField.getText(), newConfiguration);
		} 
		
		return null;
	}

	/**
	 * Prompts until the configuration is valid or the user cancels. Returns true on OK.
	 */
	public static boolean editWidgetConfiguration(WidgetConfiguration widgetConfiguration, MainFrame mainFrame, DeviceIF deviceIF) {
		// The editor works on the passed configuration itself, not on a copy.
		WidgetConfigurationEditor configurationEditor = widgetConfiguration.createConfigurationEditor(mainFrame, deviceIF, 1);

		boolean inputRequired = true;
		InputDialog.Result result = null;
		
		while (inputRequired) {
			result= InputDialog.promptInput(mainFrame, Messages.MSG_COMPONENT_CONFIGURE_WIDGET, configurationEditor);
			JPanel validationResultPanel = configurationEditor.getValidationResultPanel();
			
			if (result == InputDialog.Result.OK) {
				if (validationResultPanel != null) {
					JOptionPane.showMessageDialog(mainFrame, validationResultPanel, Messages.MSG_COMPONENT_ERROR_10, JOptionPane.ERROR_MESSAGE);
					inputRequired = true;
				} else {
					inputRequired = false;
				}
			} else {
				inputRequired = false;
			}
		}
		// True only if the final prompt was OK and the editor reported no validation panel.
		return result == InputDialog.Result.OK;
	}

	/**
	 * A new wrapper panel is built on every call; a null configuration panel is simply left out,
	 * leaving only the name row.
	 */
	private static JPanel createInputPanel(final JTextField nameField, final JPanel widgetConfigurationPanel) {
		JPanel commonConfigurationPanel = new JPanel(new VerticalFlowLayout(5));
		commonConfigurationPanel.setBorder(BorderFactory.createTitledBorder(Messages.MSG_COMPONENT_CONFIGURE_WIDGET));

		JPanel namePanel = new JPanel();
		namePanel.add(new JLabel(Messages.MSG_COMPONENT_WIDGET_NAME));
		// Adding the shared nameField moves it out of any panel built on an earlier pass, since a
		// Swing component has only one parent.
		namePanel.add(nameField);
		commonConfigurationPanel.add(namePanel);
		
		if (widgetConfigurationPanel != null) {
			commonConfigurationPanel.add(widgetConfigurationPanel);
		}

		return commonConfigurationPanel;
	}
	
	/**
	 * widgetCreated receives the new widget after validation succeeds; widgetNotCreated is called
	 * on cancel or when no abstract widget was selected.
	 */
	public static interface WidgetCreationCallback {
		public void widgetCreated(ConcreteWidget concreteWidget);
		public void widgetNotCreated();
	}
}
