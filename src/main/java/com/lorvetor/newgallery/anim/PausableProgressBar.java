package com.lorvetor.newgallery.anim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar that fills over the set duration; the run can be paused, resumed and ended early. The
 * run is timed on the main looper, so it keeps time even when system animations are off.
 */
public class PausableProgressBar extends View {

    public interface Callback {
        void onProgressStart();

        void onProgressFinished();
    }

    private final Paint paint = new Paint();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finish = () -> finishProgress(true);
    private Callback callback;
    private long duration;
    /** Time filled before the current stretch; startedAt is -1 while paused or stopped. */
    private long elapsed;
    private long startedAt = -1;
    private boolean active;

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
        handler.removeCallbacks(finish);
        elapsed = 0;
        startedAt = -1;
        active = true;
        if (callback != null) callback.onProgressStart();
        run();
    }

    public void pauseProgress() {
        if (startedAt < 0) return;
        elapsed += SystemClock.uptimeMillis() - startedAt;
        startedAt = -1;
        handler.removeCallbacks(finish);
        invalidate();
    }

    /** Continues a paused run; does nothing otherwise. */
    public void resumeProgress() {
        if (active && startedAt < 0) run();
    }

    /** Ends the current run now, leaving the bar full or empty. */
    public void finishProgress(boolean full) {
        handler.removeCallbacks(finish);
        active = false;
        startedAt = -1;
        elapsed = full ? duration : 0;
        invalidate();
        if (callback != null) callback.onProgressFinished();
    }

    private void run() {
        startedAt = SystemClock.uptimeMillis();
        handler.postDelayed(finish, Math.max(0, duration - elapsed));
        invalidate();
    }

    /** A bar taken off the screen runs no more: its screen may be gone. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(finish);
        startedAt = -1;
        active = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long filled = elapsed + (startedAt < 0 ? 0 : SystemClock.uptimeMillis() - startedAt);
        float fraction = duration > 0 ? Math.min(1f, (float) filled / duration) : 1f;
        paint.setColor(0x55ffffff);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(0xffffffff);
        canvas.drawRect(0, 0, getWidth() * fraction, getHeight(), paint);
        if (startedAt >= 0) postInvalidateOnAnimation();
    }
}
