// Stand-in for the Studio host's phone key layer: the key buttons, sent to the key manager.
package com.mc.device.access.views.device.image.layers;

import com.mc.common.ensemble.KeyGeneric;
import com.mc.common.ensemble.KeyManager;
import com.mc.device.access.models.ImageZoom;
import com.mc.device.access.views.device.PhoneButton;
import com.mc.device.access.views.device.image.DeviceImage;
import com.mc.device.access.views.device.image.DeviceImageLayer;
import com.mc.obmodel.Device;
import com.mc.obmodel.KeyDeviceMap;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * One button per virtual key of the device, in rows of three below the screen. A click goes to the
 * key manager set here, or to the phone's current key manager when none is set.
 */
public class DeviceKeyInputLayer extends DeviceImageLayer {

	public static final String LAYER_ID = "DEVICE_KEY_INPUT_LAYER";

	private static final String[] DEFAULT_KEYS = {"Up", "Down", "Left", "Right", "Select", "Back"};
	private static final int COLUMNS = 3;
	private static final int BUTTON_HEIGHT = 24;
	private static final int GAP = 6;

	private final List<PhoneButton> m_buttons = new ArrayList<PhoneButton>();
	private final List<String> m_vkeys = new ArrayList<String>();
	private KeyManager m_keyManager;
	private PhoneButton m_pressedButton;

	public DeviceKeyInputLayer(DeviceImage parentImage) {
		super(parentImage);

		final Device device = parentImage.getDeviceIF().getDevice();
		if ((device != null) && (device.getKeyDeviceMaps() != null)) {
			for (KeyDeviceMap map : device.getKeyDeviceMaps()) {
				m_vkeys.add(map.getKeyVirtualID());
			}
		}
		if (m_vkeys.isEmpty()) {
			for (String key : DEFAULT_KEYS) {
				m_vkeys.add(key);
			}
		}
		final Rectangle screen = parentImage.getScreenBounds();
		final int width = (screen.width - (COLUMNS - 1) * GAP) / COLUMNS;
		for (int i = 0; i < m_vkeys.size(); i++) {
			final Rectangle bounds = new Rectangle(screen.x + (i % COLUMNS) * (width + GAP),
					screen.y + screen.height + GAP + (i / COLUMNS) * (BUTTON_HEIGHT + GAP), width, BUTTON_HEIGHT);
			m_buttons.add(new PhoneButton(i, m_vkeys.get(i), bounds));
		}
	}

	public Iterable<PhoneButton> retrieveButtons() {
		return m_buttons;
	}

	/** The virtual key of the button with this mask index, or null. */
	public String maskToVkeyForUI(int maskIndex) {
		return ((maskIndex >= 0) && (maskIndex < m_vkeys.size())) ? m_vkeys.get(maskIndex) : null;
	}

	/** The phone's own manager is not kept, so a later change of the phone's manager is followed. */
	public void setKeyManager(KeyManager keyManager) {
		m_keyManager = (keyManager == m_parentImage.getDeviceIF().getKeyManager()) ? null : keyManager;
	}

	public int getKeypadHeight() {
		final int rows = (m_buttons.size() + COLUMNS - 1) / COLUMNS;
		return GAP + rows * (BUTTON_HEIGHT + GAP);
	}

	@Override
	protected void mousePressed(Point point, boolean shiftDown) {
		m_pressedButton = findButton(point);
		if (m_pressedButton != null) {
			repaintDeviceImage();
		}
	}

	/** A click is a press and release on the same button. */
	@Override
	protected void mouseReleased(Point point) {
		final PhoneButton pressed = m_pressedButton;
		m_pressedButton = null;
		if ((pressed != null) && (pressed == findButton(point))) {
			final String vkey = maskToVkeyForUI(pressed.getMaskIndex());
			final KeyManager keyManager = (m_keyManager != null) ? m_keyManager : m_parentImage.getDeviceIF().getKeyManager();
			if (keyManager instanceof KeyGeneric) {
				((KeyGeneric) keyManager).sendKeyboardDownAndUp(vkey);
			} else {
				keyManager.sendFastKey(vkey);
			}
		}
		if (pressed != null) {
			repaintDeviceImage();
		}
	}

	@Override
	public void renderLayer(Graphics2D g, ImageZoom zoom) {
		for (PhoneButton button : m_buttons) {
			button.paint(g, zoom, button == m_pressedButton);
		}
	}

	@Override
	public String getLayerID() {
		return LAYER_ID;
	}

	private PhoneButton findButton(Point point) {
		for (PhoneButton button : m_buttons) {
			if (button.getBounds().contains(point)) {
				return button;
			}
		}
		return null;
	}
}
