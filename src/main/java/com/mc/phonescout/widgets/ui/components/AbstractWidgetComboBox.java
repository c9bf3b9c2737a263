package com.mc.phonescout.widgets.ui.components;

import com.mc.obmodel.Customer;
import com.mc.phonescout.widgets.AbstractWidget;
import com.mc.phonescout.widgets.WidgetClass;

/**
 * Combo box with all the abstract widget types (technology neutral) to choose from
 */
public class AbstractWidgetComboBox extends WidgetComboBox {

	private static final long serialVersionUID = 1L;

/**
 * Fixes the list to WidgetClass.ABSTRACT, so the selection can be narrowed below.
 */
public AbstractWidgetComboBox(Customer customer) {
		super(customer, WidgetClass.ABSTRACT);
    }

    @Override
    public AbstractWidget getSelectedWidget() {
        // The cast relies on the base class listing only the widget class passed in the
        // constructor.
        return (AbstractWidget) super.getSelectedWidget();
    }
}
