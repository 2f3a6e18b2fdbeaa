/*
 * Shared animation constants: int durations, and property-name strings that select the alpha, x
 * and y position, and x and y scale of a view.
 */
package com.brarilia.common.ui;

public class AnimationUtils {

    // Animations durations
    public static final int STANDARD_ANIM_DURATION = 250;
    public static final int SHORT_ANIM_DURATION = 50;
    public static final int MEDIUM_ANIM_DURATION = 50;

    // Common transformations
    public static final String ALPHA = "Alpha";
    public static final String X_AXIS = "x";
    public static final String Y_AXIS = "y";
    public static final String SCALE_X = "scaleX";
    public static final String SCALE_Y = "scaleY";

}
