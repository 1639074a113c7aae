/*
 * Turns raw touch events into either a tap or a single locked swipe per gesture, for subclasses to
 * act on. A gesture stays undecided until the finger moves more than 100 px on one axis from the
 * down point. It then locks to horizontal or vertical and reports onSwipeStart once, onSwipeMove
 * on that move and each later one, and onSwipeEnd on lift. A lift before the lock reports onTap
 * instead.
 */
package com.lorvetor.newgallery.BetterPlayer;

import android.view.MotionEvent;
import android.view.View;

abstract class SwipeTouchListener implements View.OnTouchListener {
    /**
     * Where the finger went down; subclasses can read these once a gesture ends.
     */
    protected float downX;
    protected float downY;

    // 0 = no swipe yet, 1 = horizontal swipe, 2 = vertical swipe
    private int gestureMode;
    /**
     * Point where the 100 px threshold was crossed; after the lock, move deltas are measured from
     * here rather than from the down point.
     */
    private float swipeStartX;
    private float swipeStartY;

    public abstract void onTap();

    public abstract void onSwipeStart(SwipeDirection direction);

    public abstract void onSwipeMove(SwipeDirection direction, float delta);

    public abstract void onSwipeEnd();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Each new gesture starts undecided, whatever the last one ended as.
                gestureMode = 0;
                break;
            case MotionEvent.ACTION_UP:
                // A lift with no lock is a tap; a lift after a lock ends the swipe and resets the
                // mode.
                if (gestureMode == 0) {
                    onTap();
                    return true;
                } else {
                    onSwipeEnd();
                    gestureMode = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = gestureMode == 0 ? event.getX() - downX : event.getX() - swipeStartX;
                float dy = gestureMode == 0 ? event.getY() - downY : event.getY() - swipeStartY;
                // Horizontal is tested first, so a move past 100 px on both axes (dx 120, dy 150)
                // locks horizontal.
                if (gestureMode == 0 && Math.abs(dx) > 100) {
                    gestureMode = 1;
                    swipeStartX = event.getX();
                    swipeStartY = event.getY();
                    onSwipeStart(dx > 0 ? SwipeDirection.RIGHT : SwipeDirection.LEFT);
                } else if (gestureMode == 0 && Math.abs(dy) > 100) {
                    gestureMode = 2;
                    swipeStartX = event.getX();
                    swipeStartY = event.getY();
                    onSwipeStart(dy > 0 ? SwipeDirection.DOWN : SwipeDirection.UP);
                }

                // On the locking move dx is still from the down point: down at x=0, move to 130
                // reports RIGHT 130, then a move to 100 reports LEFT 30 from the lock point.
                if (gestureMode == 1) {
                    SwipeDirection dir;
                    if (dx > 0) {
                        dir = SwipeDirection.RIGHT;
                    } else {
                        dir = SwipeDirection.LEFT;
                        // The delta passed on is always non-negative; the direction carries the
                        // sign, and it can flip mid-swipe.
                        dx = -dx;
                    }
                    onSwipeMove(dir, dx);
                } else if (gestureMode == 2) {
                    if (dy > 0) {
                        onSwipeMove(SwipeDirection.DOWN, dy);
                    } else {
                        onSwipeMove(SwipeDirection.UP, -dy);
                    }
                }
                break;
        }

        // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this listener.
        return true;
    }

    enum SwipeDirection {LEFT, RIGHT, UP, DOWN}
}
