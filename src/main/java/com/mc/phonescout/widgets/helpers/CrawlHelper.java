package com.mc.phonescout.widgets.helpers;

import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.PhoneImageState;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.netobjects.FastKey;
import com.mc.netobjects.KeyData;
import com.mc.netobjects.PressKeys;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.helpers.PhoneImageHelper;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Abstract class used to interact with a device under test and that is supposed
 * to be used by any PhoneScout based crawler. The class is used to interact with the currently
 * being crawled device by sending appropriate keys and capturing the current device status.
 */
public abstract class CrawlHelper
{
    /**
     * The device interface used to interact with the underlying device
     */
    protected final DeviceIF m_deviceIF;

    /**
     * Simple constructor
     * @param deviceIF the device interface used
     * @throws IllegalStateException if no device interface is specified
     */
    public CrawlHelper(DeviceIF deviceIF)
    {
        // Rejecting null here keeps m_deviceIF non-null for every other method and for
        // getDeviceIF.
        if (deviceIF == null) {
            throw new IllegalStateException("No device interface specified");
        }
        m_deviceIF = deviceIF;
    }

    /**
     * Sends the given key or touch key link to the device of this crawl helper.
     * @param key the key to be sent
     * @see #sendKey(DeviceIF, String)
     */
    public void sendKey(String key)
    {
        if (key == null) {
            throw new IllegalArgumentException("No key specified");
        }
        sendKey(m_deviceIF, key);
    }

    /**
     * Sleeps the current executing thread for the given time.
     * @param milliseconds the time in milliseconds to sleep
     */
    public void sleep(long milliseconds)
    {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption; the sleep may
            // end early.
            Thread.currentThread().interrupt();
            Log.error("Crawler helper: thread interrupted", e);
        }
    }

    /**
     * Return a phone image state that defines the current state of the device
     * @return PhoneImageState the phone image state relevant to this crawl helper device interface
     */
    public PhoneImageState getPhoneImageState()
    {
        return PhoneImageHelper.getPhoneImageState(m_deviceIF);
    }

    /**
     * Returns the current frame index
     * @return int the current frame index
     */
    public int getCurrentFrameIndex()
    {
        // Frame IDs run 100 above frame indexes, so ID 105 gives index 5 and any ID below 100
        // gives a negative index.
        return m_deviceIF.getVideoFrameID() - 100; // maps ID to frame index.
    }

    /**
     * Return the underlying device interface used by the crawl helper, never <code>null</code>
     * @return DeviceIF the underlying device interface
     */
    public DeviceIF getDeviceIF()
    {
        return m_deviceIF;
    }

    /**
     * Associates the <code>node</code> with the media captured for the given frames.
     * @param node the graph node to associate the media to
     * @param startFrameIndex the index of the first frame
     * @param endFrameIndex the index of the last frame
     * @param phoneImageState the phone image state associated with the frames
     */
    public abstract void associateMedia(GraphNode node, int startFrameIndex, int endFrameIndex,
            PhoneImageState phoneImageState);

    /**
     * Associates the given <code>image</code> with the given <code>node</code>.
     * @param node the graph node to associate the image to
     * @param image the image
     * @param phoneImageState the image phone image state
     */
    public abstract void associateImage(GraphNode node, BufferedImage image, PhoneImageState phoneImageState);

    /**
     * Captures the frame for the given frameIndex and returns a buffered image containing the
     * frame contents.
     * @param frameIndex the index of the frame to capture
     * @param phoneImageState the phone image state associated with the frame
     * @return BufferedImage the captured frame image
     */
    public abstract BufferedImage captureFrame(int frameIndex, PhoneImageState phoneImageState);

    /**
     * Static method to send a key or a touch key link to the given device.<br>
     * For touch screen links a touch key down is sent at the middle of the link's region,
     * followed by a touch key up. Any other key is sent as a fast key.
     * @param deviceIF the device interface
     * @param key the key or touch key link to be sent
     */
    public static void sendKey(DeviceIF deviceIF, String key)
    {
        if (deviceIF == null) {
            throw new IllegalArgumentException("No device interface specified");
        }
        if (key == null) {
            throw new IllegalArgumentException("No key specified");
        }
        if (PhoneScoutUtils.isTouchScreenLink(key)) {
            Rectangle area = PhoneScoutUtils.getTouchScreenRegion(key);
            PressKeys pressKeys = new PressKeys();
            KeyData keyDown = pressKeys.growKeyData();
            keyDown.setIsTouchScreen(true);
            // Touches the centre of the region, rounded down: a region at 10,20 sized 51x30 gives
            // a touch at 35,35.
            keyDown.setTouchX(area.x + area.width / 2);
            keyDown.setTouchY(area.y + area.height / 2);
            keyDown.setVKeyCode("Touch");
            // The press is split into a separate down and up so that the touch is held for the
            // sleep below, not released at once.
            keyDown.setIsDownOnly(true); // touch key down only
            keyDown.setHoldTime(1);
            keyDown.setDelayTime(1);
            deviceIF.sendPressKeys(pressKeys);
            // keep the touch down for 100 ms before releasing it
            try {
                // An interrupt only cuts the hold short; the up event below is still sent, so the
                // touch is always released.
                Thread.sleep(100);
            } catch (InterruptedException ignore) {
                // continue execution, keeping the interrupt flag for callers
                Thread.currentThread().interrupt();
            }
            // A fresh PressKeys holds only the up event, so the down event is not sent a second
            // time.
            pressKeys = new PressKeys();
            KeyData keyUp = pressKeys.growKeyData();
            // The up event carries no coordinates; only the down event sets a touch position.
            keyUp.setIsTouchScreen(true);
            keyUp.setVKeyCode("Touch");
            keyUp.setIsUpOnly(true);
            keyUp.setHoldTime(100);
            keyUp.setDelayTime(0);
            deviceIF.sendPressKeys(pressKeys);
        } else {
            // non-touch keys are sent as a fast key
            FastKey fastKey = new FastKey();
            // Any key that is not a touch screen link is passed through as the key code.
            fastKey.setKeyCode(key);
            deviceIF.sendFastKey(fastKey);
        }
    }
}
