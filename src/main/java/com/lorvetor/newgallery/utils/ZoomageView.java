/*
 * Every touch event goes to both a pinch detector and a gesture detector. Pinches and double taps
 * feed zoomBy, which tracks the running zoom in scale. While zoomed, zoomBy switches the view from
 * its original scale type to a matrix scale type, and at 1x it switches back. Single taps, long
 * presses and performClick all report position -1 to the listener, since this view has no adapter
 * position of its own. The zoomable and doubleTapToZoom flags only gate the zoom paths, never the
 * listener callbacks.
 */
package com.lorvetor.newgallery.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.lorvetor.newgallery.model.ItemActionListener;

/**
 * An ImageView that pinch-zooms and double-tap-zooms (1x / 2x) when allowed, and reports taps
 * and long presses to an ItemActionListener.
 */
public class ZoomageView extends AppCompatImageView {

    private final ScaleType baseType;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float scale = 1;
    private boolean zoomable = true;
    private boolean doubleTapToZoom = true;
    private ItemActionListener listener;

    public ZoomageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The scale type set from XML or the default, captured once so zoomBy can restore the
        // unzoomed fit.
        baseType = getScaleType();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Returning true makes the detector measure each factor against the previous
                // event, so zoomBy receives small incremental factors that it multiplies into
                // scale.
                if (zoomable) zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) listener.onPositionClick(-1);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listener != null) listener.onPositionLongClick(-1);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles the zoom: at scale 2.5 the factor is 0.4, bringing the target to 1 and
                // restoring the base fit; at 1x the factor 2 zooms to 2x around the tap.
                if (doubleTapToZoom) zoomBy(scale > 1 ? 1 / scale : 2, e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }

    public void setDoubleTapToZoom(boolean doubleTapToZoom) {
        this.doubleTapToZoom = doubleTapToZoom;
    }

    public void setOnClickListner(ItemActionListener listener) {
        this.listener = listener;
    }

    /** Scales by factor around (x, y), keeping the total between 1x and 4x; 1x restores the base fit. */
    private void zoomBy(float factor, float x, float y) {
        // Clamps the product: at scale 3 a factor of 2 gives 6, capped at 4; at scale 1.2 a factor
        // of 0.5 gives 0.6, raised to 1, which resets.
        float target = Math.max(1, Math.min(scale * factor, 4));
        if (target == 1) {
            scale = 1;
            setScaleType(baseType);
            return;
        }
        // On leaving 1x, the matrix starts as a copy of the matrix the base scale type produced,
        // so postScale grows the picture as shown rather than from the identity.
        if (scale == 1) {
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        // The matrix already holds the previous zoom, so only the ratio is posted: going from 2x
        // to 3x posts 1.5.
        matrix.postScale(target / scale, target / scale, x, y);
        scale = target;
        setImageMatrix(matrix);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the whole gesture stream coming
        // to this view; taps therefore reach the listener through the gesture detector rather than
        // normal click handling.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean performClick() {
        // Calls through to super so accessibility and click listeners still run, then reports the
        // same -1 tap as a confirmed single tap.
        super.performClick();
        if (listener != null) listener.onPositionClick(-1);
        return true;
    }
}
