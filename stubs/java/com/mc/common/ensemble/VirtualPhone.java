// Stand-in for a phone: a virtual phone whose screen is drawn from its state.
package com.mc.common.ensemble;

import com.mc.common.device_bridge.DeviceImageUtils;
import com.mc.common.event.callback.IDeviceStatusEvent;
import com.mc.net.callback.INetMessageEvent;
import com.mc.netobjects.FastKey;
import com.mc.netobjects.KeyData;
import com.mc.netobjects.PressKeys;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Device;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One virtual phone per device. Its screen shows "screen N" and the last key or touch; every key or
 * touch draws a new screen and stores it as a frame under a new id. Frame ids start at 1000 and grow
 * by 1000 per screen.
 */
public class VirtualPhone implements DeviceIF, ImageManager {

	private static final int FIRST_FRAME_ID = 1000;
	private static final int FRAME_STRIDE = 1000;
	private static final String KEY_FLIP_CLOSED = "FlipClosed";
	private static final String KEY_FLIP_OPEN = "FlipOpen";

	/** Told about each new screen. */
	public interface PhoneListener {

		void screenChanged(ImageWrapper screen);
	}

	private final Device m_device;
	private final Dimension m_screenSize;
	private final TreeMap<Integer, ImageWrapper> m_frames = new TreeMap<Integer, ImageWrapper>();
	private final List<PhoneListener> m_phoneListeners = new CopyOnWriteArrayList<PhoneListener>();
	private final List<IDeviceStatusEvent> m_statusListeners = new CopyOnWriteArrayList<IDeviceStatusEvent>();
	private final List<INetMessageEvent> m_messageListeners = new CopyOnWriteArrayList<INetMessageEvent>();
	private int m_frameID = FIRST_FRAME_ID;
	private int m_screenNumber = 1;
	private ImageWrapper m_screen;
	private KeyManager m_keyManager;
	private Point m_touchDown;
	private boolean m_flipClosed;
	private final boolean m_isLockedPrimary = true;

	public VirtualPhone(Device device) {
		m_device = device;
		m_screenSize = DeviceImageUtils.getLcdImageSize(device);
		m_screen = new ImageWrapper(drawScreen("-", null));
		m_frames.put(m_frameID, m_screen);
	}

	public void addPhoneListener(PhoneListener listener) {
		m_phoneListeners.add(listener);
	}

	/* ---------------- Input ---------------- */

	/** Applies a key: the next screen. The keys FlipClosed and FlipOpen also close and open the flip. */
	void pressKey(String vkeyCode) {
		if (KEY_FLIP_CLOSED.equals(vkeyCode) || KEY_FLIP_OPEN.equals(vkeyCode)) {
			synchronized (this) {
				m_flipClosed = KEY_FLIP_CLOSED.equals(vkeyCode);
			}
		}
		changeScreen(String.valueOf(vkeyCode), null);
	}

	/** Applies a touch at down, or a drag from down to up when they are more than 10 pixels apart. */
	void touch(Point down, Point up) {
		final String input = (down.distance(up) > 10)
				? "Drag " + down.x + "," + down.y + " > " + up.x + "," + up.y
				: "Touch " + down.x + "," + down.y;
		changeScreen(input, down);
	}

	@Override
	public void sendFastKey(FastKey fastKey) {
		pressKey(fastKey.getKeyCode());
	}

	/**
	 * A touch goes down with a down-only key and lands with the matching up-only key; any other
	 * key data is a key press.
	 */
	@Override
	public void sendPressKeys(PressKeys pressKeys) {
		for (KeyData data : pressKeys.getKeyData()) {
			if (data.getIsTouchScreen()) {
				if (data.getIsDownOnly()) {
					m_touchDown = new Point(data.getTouchX(), data.getTouchY());
				} else {
					final Point down = (m_touchDown != null) ? m_touchDown : new Point(data.getTouchX(), data.getTouchY());
					m_touchDown = null;
					touch(down, data.getIsUpOnly() ? down : new Point(data.getTouchX(), data.getTouchY()));
				}
			} else if (!data.getIsUpOnly()) {
				pressKey(data.getVKeyCode());
			}
		}
	}

	/* ---------------- Frames ---------------- */

	@Override
	public synchronized int getVideoFrameID() {
		return m_frameID;
	}

	@Override
	public ImageManager getImageManager() {
		return this;
	}

	@Override
	public synchronized ImageWrapper getVisibleImage() {
		return m_screen;
	}

	/** The first frame whose id is at or after target, or the newest frame. */
	synchronized ImageWrapper findFrame(int target) {
		final Map.Entry<Integer, ImageWrapper> entry = m_frames.ceilingEntry(target);
		return (entry != null) ? entry.getValue() : m_frames.lastEntry().getValue();
	}

	/** The frames findFrame gives for the targets from first to last, each once, in order. */
	synchronized List<ImageWrapper> findFrames(int first, int last) {
		final Integer from = m_frames.ceilingKey(first);
		final Integer to = m_frames.ceilingKey(last);
		final int fromId = (from != null) ? from : m_frames.lastKey();
		final int toId = (to != null) ? to : m_frames.lastKey();
		return new ArrayList<ImageWrapper>(m_frames.subMap(fromId, true, Math.max(fromId, toId), true).values());
	}

	private void changeScreen(String input, Point touch) {
		final ImageWrapper screen;
		synchronized (this) {
			m_screenNumber++;
			screen = new ImageWrapper(drawScreen(input, touch));
			m_frameID += FRAME_STRIDE;
			m_frames.put(m_frameID, screen);
			m_screen = screen;
		}
		for (PhoneListener listener : m_phoneListeners) {
			listener.screenChanged(screen);
		}
	}

	private BufferedImage drawScreen(String lastInput, Point touch) {
		final int w = m_screenSize.width;
		final int h = m_screenSize.height;
		final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.getHSBColor((m_screenNumber * 0.137f) % 1f, 0.35f, 0.95f));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(40, 40, 60));
		g.fillRect(0, 0, w, Math.max(16, h / 12));
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(10, h / 24)));
		g.drawString(m_device != null ? String.valueOf(m_device.getName()) : "Phone", 4, Math.max(12, h / 15));
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, w / 8)));
		g.drawString("Screen " + m_screenNumber, 8, h / 3);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(10, w / 16)));
		g.drawString("Last key: " + lastInput, 8, h / 2);
		if (touch != null) {
			g.setColor(Color.RED);
			g.setStroke(new BasicStroke(2f));
			g.drawOval(touch.x - 8, touch.y - 8, 16, 16);
		}
		g.dispose();
		return image;
	}

	/* ---------------- Keys and state ---------------- */

	@Override
	public synchronized KeyManager getKeyManager() {
		if (m_keyManager == null) {
			m_keyManager = new KeyGeneric(this, m_device);
		}
		return m_keyManager;
	}

	/** Device panels that use the phone's manager follow the change on their next input. */
	@Override
	public synchronized void setKeyManager(KeyManager keyManager) {
		m_keyManager = keyManager;
	}

	@Override
	public Device getDevice() {
		return m_device;
	}

	@Override
	public int getDeviceID() {
		return m_device.getID();
	}

	@Override
	public DataAccess getDataAccess() {
		return m_device.getDataAccess();
	}

	@Override
	public synchronized boolean getFlipClosed() {
		return m_flipClosed;
	}

	@Override
	public synchronized String getOrientationState() {
		return m_flipClosed ? "CLOSED_VERTICAL" : "OPEN";
	}

	/** The user holds every virtual phone. */
	@Override
	public boolean getIsLockedPrimary() {
		return m_isLockedPrimary;
	}

	@Override
	public void addListener(IDeviceStatusEvent listener) {
		m_statusListeners.add(listener);
	}

	@Override
	public void addMessageListener(INetMessageEvent listener) {
		m_messageListeners.add(listener);
	}

	/** There is no scouting server, so scouting is never on. */
	@Override
	public boolean getIsPhoneScoutEnabled() {
		return false;
	}

	@Override
	public boolean getIsAutoScoutEnabled() {
		return false;
	}

	@Override
	public boolean getIsScoutInCameraMode() {
		return false;
	}

	/** Keeps the lock alive; a virtual phone never times out. */
	@Override
	public void setActivity() {
	}
}
