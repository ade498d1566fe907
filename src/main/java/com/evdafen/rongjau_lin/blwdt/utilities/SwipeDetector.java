package com.evdafen.rongjau_lin.blwdt.utilities;

import android.view.MotionEvent;
import android.view.View;

/**
 * Remembers where a touch went down and where it came up, and from that which way it swiped. It
 * never consumes the touch, so the view's click still arrives; the click listener then asks
 * swipeDetected() and getAction() to tell a swipe from a tap.
 */
public class SwipeDetector implements View.OnTouchListener {

    public enum SwipeAction {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT,
        TOP_TO_BOTTOM,
        BOTTOM_TO_TOP,
        None
    }

    /// Smallest move, in pixels, that counts as a swipe
    private static final int MIN_DISTANCE = 100;

    private float downX, downY, upX, upY;
    private SwipeAction action = SwipeAction.None;

    /**
     * True when the last touch moved sideways past MIN_DISTANCE.
     */
    public boolean swipeDetected() {
        return action == SwipeAction.LEFT_TO_RIGHT || action == SwipeAction.RIGHT_TO_LEFT;
    }

    public SwipeAction getAction() {
        return action;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                action = SwipeAction.None;
                break;
            case MotionEvent.ACTION_UP:
                upX = event.getX();
                upY = event.getY();
                float deltaX = upX - downX;
                float deltaY = upY - downY;
                // The longer direction wins, so a slanted swipe counts once.
                if (Math.abs(deltaX) >= Math.abs(deltaY)) {
                    if (Math.abs(deltaX) > MIN_DISTANCE)
                        action = deltaX > 0 ? SwipeAction.LEFT_TO_RIGHT : SwipeAction.RIGHT_TO_LEFT;
                } else if (Math.abs(deltaY) > MIN_DISTANCE) {
                    action = deltaY > 0 ? SwipeAction.TOP_TO_BOTTOM : SwipeAction.BOTTOM_TO_TOP;
                }
                break;
        }
        // Not consumed: the click listener still runs and reads the result.
        return false;
    }
}
