// Stand-in for the Studio host's package navigation panel: only the members this project calls.
package com.mc.classic.ui.deviceaccess.devicemodel.navigation.ui;

import com.mc.obmodel.Customer;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel that names the customer whose packages it would navigate.
 */
public class VDLPackageNavigation
    extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JLabel      m_customerLabel = new JLabel(" ");

    public VDLPackageNavigation() {
        super(new BorderLayout());
        add(m_customerLabel, BorderLayout.NORTH);
    }

    public void setCustomerCombo(Customer customer) {
        m_customerLabel.setText(customer != null ? "Customer " + customer.getID() : " ");
    }
}
