package com.mc.phonescout.widgets.ui.components;

import com.mc.common.resource.Messages;
import com.mc.obmodel.Customer;
import com.mc.obmodel.WidgetType;
import com.mc.phonescout.widgets.WidgetClass;
import com.mc.phonescout.widgets.WidgetImplementation;
import com.mc.phonescout.widgets.WidgetManager;
import com.mc.ui.framework.UIDefines;

import java.awt.Component;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.MutableComboBoxModel;

/**
 *         WidgetComboBox is used to display all widgets of a given type
 *         in a combo box. Current implementation allows to work with
 *         multiple types of widgets, such as abstract and interface.
 */
abstract class WidgetComboBox extends JComboBox {
    
    private static final Icon IMG_ABSTRACT_WIDGET = new ImageIcon(UIDefines.IMG_COMPONENT16);
    private static final Icon IMG_INTERFACE_WIDGET = new ImageIcon(UIDefines.IMG_COMPONENT_GREEN16);
    /**
     * Orders by widget name using String.compareTo, which is case-sensitive, so uppercase names
     * sort before lowercase ones. A widget with a null name would throw here.
     */
    private static final Comparator<WidgetImplementation> WIDGET_COMPARATOR = new Comparator<WidgetImplementation>() {
        @Override
        public int compare(final WidgetImplementation o1, final WidgetImplementation o2) {
            return o1.getWidget().getName().compareTo(o2.getWidget().getName());
        }
    };
    
    private static final long serialVersionUID = 1L;
    
    private final WidgetClass m_widgetClass;
    private final WidgetManager m_widgetManager;
    private final Vector<WidgetImplementation> m_widgets;
    
    /**
     * Create a widget combo box filled with the customer's widgets of the given class
     *
     * @param       customer   a customer who's widgets are used
     * @param widgetClass widget class
     */
    protected WidgetComboBox(final Customer customer, final WidgetClass widgetClass) {
        
        m_widgetManager = new WidgetManager(customer);
        m_widgetClass = widgetClass;
        m_widgets = new Vector<WidgetImplementation>();
        
        // Any other widget class leaves the combo empty.
        if (widgetClass == WidgetClass.ABSTRACT) {
            m_widgets.addAll(m_widgetManager.getAbstractWidgets());
        } else if (widgetClass == WidgetClass.INTERFACE) {
            m_widgets.addAll(m_widgetManager.getInterfaceWidgets());
        }
        
        Collections.sort(m_widgets, WIDGET_COMPARATOR);
        
        // The full sorted list is kept in m_widgets, and setTypeFileter always filters from it.
        // Earlier filters therefore never narrow later ones.
        this.setModel(new DefaultComboBoxModel<WidgetImplementation>(m_widgets));
        setRenderer(new WidgetCellRenderer());
    }
    
    /**
     * Change this combo box to display widgets that are of a given widget type only.
     * @param type one of the assigned widget types.
     */
    public void setTypeFileter(final WidgetType type) {
        
        final Vector<WidgetImplementation> widgetsCopy = new Vector<WidgetImplementation>(m_widgets.size());
        
        for (final WidgetImplementation widget : m_widgets) {
            // A null type restores every widget. Otherwise widgets are matched by equal widget
            // type ID.
            if (type == null || widget.getWidget().getWidgetTypeID().equals(type.getID())) {
                widgetsCopy.add(widget);
            }
        }
        
        Collections.sort(widgetsCopy, WIDGET_COMPARATOR);
        
        final MutableComboBoxModel newModel = new DefaultComboBoxModel<WidgetImplementation>(widgetsCopy);
        setModel(newModel);
        
        // Selects the first match, or clears the selection when nothing matches.
        if (newModel.getSize() > 0) {
            setSelectedIndex(0);
        } else {
            setSelectedIndex(-1);
        }
    }
    
    /**
     * Return a currently set widget (in this combo box).
     * @return widget in this combo box
     */
    protected WidgetImplementation getSelectedWidget() {
        // Null when nothing is selected. The cast assumes the model holds only
        // WidgetImplementation items.
        return (WidgetImplementation) getSelectedItem();
    }
    
    /**
     *         This is a multi-purpose render for lists and combo boxes
     *         with widget types in them. It uses WidgetClass information
     *         to figure out what icon to render and WidgetImplementation
     *         to figure out what text to show on top of it.
     */
    private class WidgetCellRenderer extends JLabel implements ListCellRenderer {
        
        private static final long serialVersionUID = 1L;
        
        /**
         * Constructs a WidgetCellRenderer.
         */
        public WidgetCellRenderer() {
            
            // A JLabel is transparent by default, and the selection background would not show
            // without this.
            setOpaque(true);
            setHorizontalAlignment(JLabel.LEFT);
            setVerticalAlignment(JLabel.CENTER);
        }
        
        /*
         * This method finds the image and text corresponding
         * to the selected value and returns the label, set up
         * to display the text and image.
         */
        @Override
        public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
            
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            
            if (value instanceof WidgetImplementation) {
                final WidgetImplementation widget = (WidgetImplementation) value;
                final Icon icon;
                
                // The icon depends on this combo's widget class, not on the individual widget.
                if (m_widgetClass == WidgetClass.ABSTRACT) {
                    icon = IMG_ABSTRACT_WIDGET;
                } else if (m_widgetClass == WidgetClass.INTERFACE) {
                    icon = IMG_INTERFACE_WIDGET;
                } else {
                    icon = null;
                }
                
                final String caption = widget.getWidget().getName();
                
                setIcon(icon);
                setText(caption);
                setFont(list.getFont());
            } else {
                // Reached for null values, for example the combo display when nothing is selected.
                setText(Messages.MSG_COMPONENT_UNKNOWN_5);
            }
            
            return this;
        }
    }
}
