package com.lorvetor.newgallery.anim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar that fills over the set duration; the run can be paused, resumed and ended early.
 * Driven by Handler ticks against the uptime clock (not an animator, which Robolectric runs to
 * its end on any idle).
 */
public class PausableProgressBar extends View {

    public interface Callback {
        void onProgressStart();

        void onProgressFinished();
    }

    private final Paint paint = new Paint();
    private final Handler handler = new Handler();
    private final Runnable tick = this::tick;
    private Callback callback;
    private long duration;
    private long elapsed;
    private long segmentStart;
    private boolean running;
    private boolean paused;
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
        handler.removeCallbacks(tick);
        paused = false;
        elapsed = 0;
        fraction = 0;
        if (callback != null) callback.onProgressStart();
        run();
    }

    public void pauseProgress() {
        if (!running) return;
        handler.removeCallbacks(tick);
        elapsed += SystemClock.uptimeMillis() - segmentStart;
        running = false;
        paused = true;
    }

    /** Continues a paused run; does nothing otherwise. */
    public void resumeProgress() {
        if (!paused) return;
        paused = false;
        run();
    }

    /** Ends the current run now, leaving the bar full or empty. */
    public void finishProgress(boolean full) {
        handler.removeCallbacks(tick);
        running = paused = false;
        fraction = full ? 1 : 0;
        invalidate();
        if (callback != null) callback.onProgressFinished();
    }

    private void run() {
        running = true;
        segmentStart = SystemClock.uptimeMillis();
        handler.post(tick);
    }

    private void tick() {
        long done = elapsed + SystemClock.uptimeMillis() - segmentStart;
        if (done >= duration) {
            finishProgress(true);
            return;
        }
        fraction = (float) done / duration;
        invalidate();
        handler.postDelayed(tick, Math.min(16, duration - done));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(0x55ffffff);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(0xffffffff);
        canvas.drawRect(0, 0, getWidth() * fraction, getHeight(), paint);
    }
}
