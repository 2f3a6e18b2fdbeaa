package com.brarilia.common.utils;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Helper class that offers methods for manipulating drawables
 */
public class DrawableUtils {
    public static void tintDrawable(Drawable drawable, int tintColor) {
        if (drawable != null) {
            // SRC_IN keeps the drawable's alpha shape and replaces its colours with the tint.
            drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    public static void colorizeDrawable(Drawable drawable, int color) {
    	if (drawable != null) {
    		// SRC_ATOP draws the colour only over the drawable's opaque pixels, keeping its alpha.
    		drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
    
    /**
     * ratio weights color1 and 1 - ratio weights color2, e.g. 0.25 gives a quarter of color1;
     * alpha is dropped and the result is opaque.
     */
    public static int blendColors(int color1, int color2, float ratio) {
    	float inverseRatio = 1 - ratio;

    	int red = (int) ((Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio));
    	int green = (int) ((Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio));
    	int blue = (int) ((Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio));

    	return Color.rgb(red, green, blue);
    }
    
    /**
     * Sets alpha to a specific color.
     * @param color The color for which to set the alpha.
     * @param alpha The alpha for the corresponding color, value should be between 0f and 1f
     * @return The color with the set alpha
     */
    public static int setAlpha(int color, float alpha) {
        // Keeps the RGB bits and discards the existing alpha before the new alpha is shifted into
        // the top byte.
        int filteredColor = 0xffffff & color;
        // Scales by 0xff, so alpha 1f gives 255; 0.5f gives 127. Values outside 0..1
        // overflow into the colour bits or wrap.
        filteredColor = (((int) (alpha * 0xff)) << 24) | filteredColor;
        
        return filteredColor;
    }
}
