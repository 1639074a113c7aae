/*
 * Text view that shows the caption matching a MediaPlayer's current position. Once attached it
 * polls itself: run first fires 300 ms after attach, then every 50 ms until detaching removes the
 * pending callback. Each pass sets text only while both a player and a caption map are present,
 * and the caption text is parsed as HTML.
 */
package com.lorvetor.newgallery.BetterPlayer.subtitle;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;

import java.util.Iterator;
import java.util.TreeMap;

public class CaptionsView extends AppCompatTextView implements Runnable {

    private MediaPlayer player;
    private CaptionsLoadListener loadListener;
    /**
     * Keyed by start time in milliseconds; the TreeMap's ascending key order lets getCaptionAt
     * stop at the first later start.
     */
    private TreeMap<Long, Caption> captions;

    public CaptionsView(Context context) {
        super(context);
    }

    public CaptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CaptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Takes the last caption whose start is at or before the position. Example: starts 0, 4000 and
     * 9000 at position 6500 give the 4000 caption, and any position before the first start gives
     * "". Captions have no end, so text stays until the next start.
     */
    private String getCaptionAt(long currentPosition) {
        String currentCaption = "";
        Iterator<Long> itr = captions.keySet().iterator();
        while (itr.hasNext()) {
            long startTime = itr.next();
            if (currentPosition < startTime) {
                break;
            }

            Caption caption = captions.get(startTime);
            if (currentPosition >= caption.startTime) {
                currentCaption = caption.text;
            }
        }

        return currentCaption;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(this, 300);
        // Black shadow offset 6 px right and down with a 6 px blur, reapplied on every attach.
        setShadowLayer(6.0f, 6.0f, 6.0f, Color.BLACK);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(this);
    }

    @Override
    public void run() {
        if (player != null && captions != null) {
            String caption = getCaptionAt(player.getCurrentPosition());
            setText(Html.fromHtml("" + caption));
        }

        // Rescheduled whether or not a caption was shown, so polling keeps running until detach.
        postDelayed(this, 50);
    }


    public void setCaptionsViewLoadListener(CaptionsLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setPlayer(MediaPlayer player) {
        this.player = player;
    }

    public interface CaptionsLoadListener {
    }


    public static class Caption {
        long startTime;
        String text;
    }
}
