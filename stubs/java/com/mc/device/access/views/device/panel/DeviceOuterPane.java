// Stand-in for the Studio host's phone pane: the phone image (and console) of one device.
package com.mc.device.access.views.device.panel;

import com.mc.common.device_bridge.Orientation;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.ImageWrapper;
import com.mc.common.ensemble.VirtualPhone;
import com.mc.device.access.DeviceAccessContext;
import com.mc.device.access.controllers.DeviceController;
import com.mc.device.access.views.console.DeviceConsolePanel;
import com.mc.device.access.views.device.image.DeviceImage;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Shows the phone image for the current orientation and feeds it every new live screen through
 * handleImageUpdated.
 */
public class DeviceOuterPane extends JPanel {

	private static final long serialVersionUID = 1L;

	protected final DeviceController m_device;
	protected final DeviceAccessContext m_context;
	protected final Component m_phoneImagePanel;
	protected DeviceImage m_phoneImageOpen;
	protected DeviceImage m_phoneImageLeft;
	protected DeviceImage m_phoneImageRight;
	protected DeviceImage m_phoneImageVertical;
	private final JPanel m_imageHolder = new JPanel(new BorderLayout());
	private DeviceImage m_shownImage;

	public DeviceOuterPane(DeviceConsolePanel consolePanel, DeviceController device, DeviceAccessContext context) {
		m_device = device;
		m_context = context;

		m_phoneImageOpen = createDeviceImage(device, Orientation.OPEN, context);
		m_phoneImageOpen.initialize();
		m_imageHolder.setOpaque(false);
		m_phoneImagePanel = m_imageHolder;
		updateDeviceImages(Orientation.OPEN);

		setLayout(new MigLayout("fill", "10[]8[]10", "10[]0"));
		add(m_phoneImagePanel, "aligny top");
		if (consolePanel != null) {
			add(consolePanel, "grow, aligny top");
		}

		final DeviceIF deviceIF = device.getModel().getDeviceIF();
		handleImageUpdated(deviceIF.getImageManager().getVisibleImage());
		if (deviceIF instanceof VirtualPhone) {
			((VirtualPhone) deviceIF).addPhoneListener(new VirtualPhone.PhoneListener() {
				@Override
				public void screenChanged(final ImageWrapper screen) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							handleImageUpdated(screen);
						}
					});
				}
			});
		}
	}

	protected DeviceImage createDeviceImage(DeviceController deviceController, Orientation orientation, DeviceAccessContext context) {
		return new DeviceImage(deviceController, orientation, context);
	}

	/** Puts a new live screen into every phone image. */
	protected void handleImageUpdated(ImageWrapper imageWrapper) {
		for (DeviceImage image : new DeviceImage[] {m_phoneImageOpen, m_phoneImageLeft, m_phoneImageRight, m_phoneImageVertical}) {
			if (image != null) {
				image.setScreenImage(imageWrapper != null ? imageWrapper.getBufferedImage() : null);
			}
		}
	}

	/**
	 * Shows the existing image for the orientation, or the open one when there is none for it.
	 */
	protected void updateDeviceImages(final Orientation orientation) {
		DeviceImage image = null;
		if (orientation == Orientation.LEFT) {
			image = m_phoneImageLeft;
		} else if (orientation == Orientation.RIGHT) {
			image = m_phoneImageRight;
		} else if (orientation == Orientation.CLOSED_VERTICAL) {
			image = m_phoneImageVertical;
		}
		final DeviceImage shown = (image != null) ? image : m_phoneImageOpen;
		if (shown == m_shownImage) {
			return;
		}
		m_shownImage = shown;
		final Runnable swap = new Runnable() {
			@Override
			public void run() {
				m_imageHolder.removeAll();
				m_imageHolder.add(shown, BorderLayout.CENTER);
				m_imageHolder.revalidate();
				m_imageHolder.repaint();
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			swap.run();
		} else {
			SwingUtilities.invokeLater(swap);
		}
	}
}
