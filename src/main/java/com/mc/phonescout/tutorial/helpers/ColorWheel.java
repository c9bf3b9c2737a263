/*
 * Turns an index into a vivid color whose hue advances 45 degrees per step, repeating every eight
 * indices.
 */
package com.mc.phonescout.tutorial.helpers;

import java.awt.Color;

public class ColorWheel {
    private static final int STEP = 45;

    public static Color getColor(int index) {

        float h = ((Math.abs(index) * STEP) % 360) / 360f;

        return Color.getHSBColor(h, 0.7f, 0.9f);
    }
}
