package com.mc.phonescout.widgets.ui.components;

import com.mc.obmodel.Customer;
import com.mc.phonescout.widgets.InterfaceWidget;
import com.mc.phonescout.widgets.WidgetClass;

/**
 * Combo box with all the interface widget types to choose from
 */
public class InterfaceWidgetComboBox extends WidgetComboBox {

	private static final long serialVersionUID = 1L;

/**
 * Fixes the list to WidgetClass.INTERFACE, so the selection can be narrowed below.
 */
public InterfaceWidgetComboBox(Customer customer) {
		super(customer, WidgetClass.INTERFACE);
    }

    @Override
    public InterfaceWidget getSelectedWidget() {
        // The cast relies on the base class listing only the widget class passed in the
        // constructor.
        return (InterfaceWidget) super.getSelectedWidget();
    }
}
