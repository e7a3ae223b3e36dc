/*
 * Turns colours into short English names by HSV bands, and reads the theme's primary colour.
 */
package com.belletix.ringtonemobilelegend;

import android.content.Context;
import android.graphics.Color;

/**
 * The app's default colour and readable colour names.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * The app's default colour: the primary colour of the context's theme.
     */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * A readable English name for the colour, such as "blue" or "dark grey".
     */
    public static String getColorName(Context context, int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float hue = hsv[0];
        float saturation = hsv[1];
        float value = hsv[2];
        // Brightness is tested first, so any very dark colour is black whatever its hue;
        // RGB(0,0,30) has value 0.12.
        if (value < 0.15f) {
            return "black";
        }
        if (saturation < 0.15f) {
            // Low saturation means grey: RGB(128,128,128) has value 0.502 and is "grey";
            // RGB(100,100,100) has value 0.39 and is "dark grey".
            return value > 0.85f ? "white" : value > 0.5f ? "grey" : "dark grey";
        }
        String name;
        // Red covers both ends of the hue circle, below 15 and from 345 up to 360.
        if (hue < 15f || hue >= 345f) {
            name = "red";
        } else if (hue < 45f) {
            name = "orange";
        } else if (hue < 70f) {
            name = "yellow";
        } else if (hue < 160f) {
            name = "green";
        } else if (hue < 195f) {
            name = "cyan";
        } else if (hue < 255f) {
            name = "blue";
        } else if (hue < 290f) {
            name = "purple";
        } else {
            name = "pink";
        }
        // Saturated dark shades get a prefix: RGB(0,0,100) has hue 240 and value 0.39, giving
        // "dark blue".
        return value < 0.5f ? "dark " + name : name;
    }
}
