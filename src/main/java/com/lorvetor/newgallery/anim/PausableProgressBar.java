package com.lorvetor.newgallery.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A bar that fills over the set duration; the run can be paused, resumed and ended early.
 */
public class PausableProgressBar extends View {

    public interface Callback {
        void onProgressStart();

        void onProgressFinished();
    }

    private final Paint paint = new Paint();
    private ValueAnimator animator;
    private Callback callback;
    private long duration;
    private float fraction;

    public PausableProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Restarts the run from an empty bar. */
    public void startProgress() {
        stop();
        fraction = 0;
        animator = ValueAnimator.ofFloat(0, 1).setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            fraction = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (a == animator) finishProgress(true);
            }
        });
        if (callback != null) callback.onProgressStart();
        animator.start();
    }

    public void pauseProgress() {
        if (animator != null) animator.pause();
    }

    /** Continues a paused run; does nothing otherwise. */
    public void resumeProgress() {
        if (animator != null) animator.resume();
    }

    /** Ends the current run now, leaving the bar full or empty. */
    public void finishProgress(boolean full) {
        stop();
        fraction = full ? 1 : 0;
        invalidate();
        if (callback != null) callback.onProgressFinished();
    }

    private void stop() {
        ValueAnimator a = animator;
        animator = null;
        if (a != null) a.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(0x55ffffff);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(0xffffffff);
        canvas.drawRect(0, 0, getWidth() * fraction, getHeight(), paint);
    }
}
