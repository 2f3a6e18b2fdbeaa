package com.talretor.securebrowser.helpers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Vertical slide animations for the browser's header, bottom bar and page.
 */
public class AnimationHelper {

    private static final AnimationHelper INSTANCE = new AnimationHelper();

    private AnimationHelper() {
    }

    public static AnimationHelper getInstance() {
        return INSTANCE;
    }

    /** Moves the view's translationY from one pixel offset to another. */
    public Animator buildAnimation(View view, int from, int to) {
        return ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, from, to);
    }

    /**
     * Plays the animations together over the given milliseconds; nothing is started here. A
     * finished activity gets a zero-length set, so the views jump to their end values.
     */
    public AnimatorSet buildAnimationSet(Activity activity, int durationMs, Animator... animators) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(NativeHelper.getInstnace().checkActivity(activity) ? durationMs : 0);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        return set;
    }
}
