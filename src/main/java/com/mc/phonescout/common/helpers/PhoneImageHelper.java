/*
 * Fits a phone screenshot into a canvas the size of the device type's touch area, and reads a
 * device's flip and orientation state. getTouchablePhoneImage picks open or closed screen and
 * touch geometry by comparing the image size with the device type's screen size. It redraws only
 * when the touch area is larger than the screen. The two getPhoneImageState overloads build a
 * PhoneImageState from the device interface.
 */
package com.mc.phonescout.common.helpers;

import com.mc.common.device_bridge.Orientation;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.PhoneImageState;
import com.mc.device.access.models.DeviceModel;
import com.mc.obmodel.Device;
import com.mc.obmodel.DeviceType;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * Phone image helper.
 * This one only adds space for touch areas.  Nothing more, nothing less.
 */
public class PhoneImageHelper
{
    private static final Color s_lineColor = Color.white;
    private static final Color s_bgColor = Color.black;

    public static BufferedImage getTouchablePhoneImage (BufferedImage image, Device device)
    {
        if (image == null)
            throw new IllegalArgumentException ("No image specified");
        if (device == null)
            throw new IllegalArgumentException ("No device specified");

        DeviceType deviceType = device.getDeviceType();
        int screenX, screenY, screenWidth, screenHeight;
        int touchAreaX, touchAreaY, touchAreaWidth, touchAreaHeight;
        // An image whose width equals the screen height and whose height equals the screen width
        // counts as swapped and uses the closed geometry; any other size uses the open geometry.
        if ((image.getWidth (null) == deviceType.getScreenHeight()) && 
            (image.getHeight (null) == deviceType.getScreenWidth()))
        {
            screenX = deviceType.getScreenXClosed();
            screenY = deviceType.getScreenYClosed();
            screenWidth = deviceType.getScreenWidthClosed();
            screenHeight = deviceType.getScreenHeightClosed();
            touchAreaX = deviceType.getTouchX1Closed();
            touchAreaY = deviceType.getTouchY1Closed();
            touchAreaWidth = Math.abs (deviceType.getTouchX1Closed() - deviceType.getTouchX2Closed());
            touchAreaHeight = Math.abs (deviceType.getTouchY1Closed() - deviceType.getTouchY2Closed());
        }
        else
        {
            screenX = deviceType.getScreenX();
            screenY = deviceType.getScreenY();
            screenWidth = deviceType.getScreenWidth();
            screenHeight = deviceType.getScreenHeight();
            touchAreaX = deviceType.getTouchX1();
            touchAreaY = deviceType.getTouchY1();
            touchAreaWidth = Math.abs (deviceType.getTouchX1() - deviceType.getTouchX2());
            touchAreaHeight = Math.abs (deviceType.getTouchY1() - deviceType.getTouchY2());
        }

        // The image is returned unchanged only when both touch dimensions fit within the screen;
        // if either is larger, a new canvas of the touch area's size is built.
        if ((touchAreaWidth <= screenWidth) && (touchAreaHeight <= screenHeight))
        {
            // The entire image is touchable, no need to modify it
            return image;
        }

        // The offset places the screen inside the touch area: a screen at (10, 20) with a touch
        // area starting at (10, 0) draws the image at (0, 20).
        int offsetX = screenX - touchAreaX;
        int offsetY = screenY - touchAreaY;

        BufferedImage result = new BufferedImage(touchAreaWidth, touchAreaHeight, BufferedImage.TYPE_INT_RGB);
        Graphics gr = result.getGraphics();

        gr.setColor (s_bgColor);
        gr.fillRect (0, 0, touchAreaWidth, touchAreaHeight);

        gr.drawImage (image, offsetX, offsetY, null);

        gr.setColor (s_lineColor);
        // A two-pixel white line runs across the full width just below the bottom edge of the
        // drawn screen; with offsetY 0 and screen height 320 it covers rows 320 and 321.
        gr.drawLine (0, offsetY + screenHeight,   touchAreaWidth, offsetY + screenHeight);
        gr.drawLine (0, offsetY + screenHeight+1, touchAreaWidth, offsetY + screenHeight+1);
        gr.dispose();
        return result;
    }

    public static PhoneImageState getPhoneImageState (DeviceModel device)
    {
        if (device == null)
            throw new IllegalArgumentException ("No device specified");
        return getPhoneImageState (device.getDeviceIF());
    }

    public static PhoneImageState getPhoneImageState (DeviceIF device)
    {
        if (device == null)
            throw new IllegalArgumentException ("No device specified");
        // Orientation.valueOf throws IllegalArgumentException if the device's orientation string
        // names no Orientation constant.
        return new PhoneImageState (device.getFlipClosed(),Orientation.valueOf (device.getOrientationState()));
    }
}
