/*
 * Turns the touch stream of one view into a sideways swipe-to-dismiss gesture. onTouch starts
 * tracking on a down only when canDismiss allows it. On a move it decides whether the gesture is a
 * horizontal swipe, then moves and fades the view. On an up it animates the view off screen or
 * back to rest. The off-screen animation ends in performDismiss, which shrinks the height and then
 * calls onDismiss, and resetTracking clears the gesture state after every tracked up or cancel.
 */
package com.talretor.securebrowser.custom_views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lets the user swipe a view sideways to dismiss it. A swipe past half the view's width, or a fast
 * fling, slides it out and collapses it, then reports the dismissal; a shorter swipe springs back.
 * Touches that are no swipe reach the touched view as usual, so taps stay clicks.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    /**
     * Starts at 1 so the first touch reads the real width; while it stays below 2 (view not laid
     * out yet) each touch reads the width again.
     */
    private int viewWidth = 1;

    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * Signed slop, +slop for a swipe that started rightwards and -slop for leftwards, subtracted
     * from the translation so the view does not jump by the slop when the swipe starts.
     */
    private int swipingSlop;
    /**
     * Non-null only while a gesture is tracked: obtained on down when dismissal is allowed and
     * recycled in resetTracking; the move, up and cancel branches ignore the event when it is
     * null.
     */
    private VelocityTracker velocityTracker;
    /**
     * Horizontal distance of the current swipe; each incoming event is shifted by it because the
     * view itself has moved by that much.
     */
    private float translationX;

    /**
     * @param view      the view that moves and is dismissed
     * @param token     any object handed back to the callbacks
     * @param callbacks asked whether the view may go, and told when it went
     */
    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        slop = vc.getScaledTouchSlop();
        // The platform minimum fling speed is multiplied by 16, so only a clearly fast flick
        // dismisses on velocity alone; e.g. a minimum of 50 px/s becomes 800 px/s.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View touched, MotionEvent motionEvent) {
        motionEvent.offsetLocation(translationX, 0);
        if (viewWidth < 2) {
            viewWidth = view.getWidth();
        }
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                // Without a tracker the rest of this gesture is ignored, so a view that may not go
                // never moves.
                if (callbacks.canDismiss(token)) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(motionEvent);
                }
                // Returning false lets the touched view handle the down too, which keeps taps
                // working.
                return false;
            }
            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Distance rule, applied only after the move branch declared a swipe: on a 500 px
                // wide view the drag must exceed 250 px.
                if (Math.abs(deltaX) > viewWidth / 2f && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // a fling counts only in the direction of the drag
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }
                if (dismiss) {
                    // Slides the view a full width off the chosen side while fading it out; the
                    // height collapse starts only when this animation ends.
                    view.animate().translationX(dismissRight ? viewWidth : -viewWidth).alpha(0)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss();
                                }
                            });
                } else if (swiping) {
                    // A swipe that fell short springs back; clearing the listener keeps an earlier
                    // dismiss listener from firing at the end.
                    view.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                resetTracking();
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                // A cancelled gesture always returns the view to rest, whether or not it had
                // started swiping.
                view.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                resetTracking();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    break;
                }
                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // A swipe starts once the horizontal move passes the slop and the vertical move
                // stays under half of it: with slop 16, dx 40 and dy 15 qualify (15 < 20), dy 25
                // does not.
                if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    swipingSlop = deltaX > 0 ? slop : -slop;
                    // Stops the parent, such as a scrolling list, from taking the gesture over.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    // The touched view receives a cancel so it drops its pressed state and no
                    // click fires on release.
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                            | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    touched.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    translationX = deltaX;
                    // With slop 16, a 100 px drag to the right moves the view 84 px.
                    view.setTranslationX(deltaX - swipingSlop);
                    // Alpha falls linearly and reaches 0 at half the width: on a 400 px view a 100
                    // px drag gives 1 - 200/400 = 0.5.
                    view.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Only reached with a tracker present; swipingSlop is left alone because it is set again
     * whenever a swipe starts.
     */
    private void resetTracking() {
        velocityTracker.recycle();
        velocityTracker = null;
        translationX = 0;
        downX = 0;
        downY = 0;
        swiping = false;
    }

    /**
     * Collapses the view's height to zero, reports the dismissal, then puts the view back in place
     * (visible, full height) so the owner decides whether it stays shown.
     */
    private void performDismiss() {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        final int originalHeight = view.getHeight();
        // Height animates from the current value down to 1 px, and each update writes it into the
        // layout params.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The owner is told first, then alpha, translation and height are restored.
                callbacks.onDismiss(view, token);
                view.setAlpha(1f);
                view.setTranslationX(0);
                lp.height = originalHeight;
                view.setLayoutParams(lp);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });
        animator.start();
    }

    public interface DismissCallbacks {
        /** Whether the view may be dismissed right now. */
        boolean canDismiss(Object token);

        /** The view was swiped away. */
        void onDismiss(View view, Object token);
    }
}
