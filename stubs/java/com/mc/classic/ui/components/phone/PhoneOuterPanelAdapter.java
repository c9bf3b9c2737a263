// Stand-in for the Studio host's phone panel of a device model: only the members this project calls.
package com.mc.classic.ui.components.phone;

import com.mc.classic.ui.deviceaccess.devicemodel.model.LegacyDeviceModel;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.ImageWrapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Shows the phone's current screen; once visible it follows screen changes and asks the model's
 * listeners to repaint.
 */
public class PhoneOuterPanelAdapter
    extends PhoneOuterPanel {

    private static final long       serialVersionUID = 1L;

    private final LegacyDeviceModel m_deviceModel;
    private final JLabel            m_screen = new JLabel("", SwingConstants.CENTER);
    private final Timer             m_timer;
    private BufferedImage           m_shownImage;

    public PhoneOuterPanelAdapter(LegacyDeviceModel deviceModel) {
        super();
        m_deviceModel = deviceModel;
        setLayout(new BorderLayout());
        add(m_screen, BorderLayout.CENTER);
        m_timer = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshScreen();
            }
        });
        refreshScreen();
    }

    /** Starts following the phone's screen. */
    public void phoneVisible() {
        refreshScreen();
        m_timer.start();
    }

    private void refreshScreen() {
        DeviceIF deviceIF = m_deviceModel.getDeviceIF();
        ImageWrapper visible = deviceIF != null && deviceIF.getImageManager() != null ? deviceIF.getImageManager().getVisibleImage() : null;
        BufferedImage image = visible != null ? visible.getBufferedImage() : null;
        if (image != null && image != m_shownImage) {
            m_shownImage = image;
            m_screen.setIcon(new ImageIcon(image));
            setPreferredSize(new Dimension(image.getWidth() + 10, image.getHeight() + 10));
            revalidate();
            repaint();
            m_deviceModel.fireRepaint();
        }
        else if (image == null) {
            m_screen.setText(deviceIF != null ? deviceIF.getDevice().getName() : "No phone");
        }
    }
}
