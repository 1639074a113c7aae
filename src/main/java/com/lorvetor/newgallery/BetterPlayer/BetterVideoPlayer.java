/*
 * Plays one source through a single MediaPlayer. It draws the video into a TextureView, scaled by
 * a matrix to keep its aspect ratio, beneath a captions view, a controls overlay and a thin bottom
 * progress bar. setSource creates or resets the player and prepares it asynchronously. onPrepared
 * sets the prepared flag that playback, seeking and the time display check first, and starts
 * playback if autoPlay was set or start was called early. While playing, the tick on the
 * main-looper handler refreshes the times every 100 ms. The surface and the player can arrive in
 * either order, so whichever comes second is connected to the other, and detaching releases the
 * player.
 */
package com.lorvetor.newgallery.BetterPlayer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvetor.newgallery.BetterPlayer.helpers.DefaultPlayerListener;
import com.lorvetor.newgallery.BetterPlayer.helpers.PlayerUtils;
import com.lorvetor.newgallery.BetterPlayer.subtitle.CaptionsView;
import com.lorvetor.newgallery.utils.IntentHelper;

/**
 * Video view playing one source with MediaPlayer on a TextureView, with title, play/pause, seek
 * bar and times over it. A tap toggles the controls, a double tap and a horizontal swipe seek.
 */
public class BetterVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnVideoSizeChangedListener {

    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Main-looper handler used only for the progress tick; start removes any pending tick before
     * posting, so only one refresh loop runs at a time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextureView texture;
    private final CaptionsView captions;
    private final View controls;
    private final TextView title, position, duration;
    private final ImageButton play;
    private final SeekBar seek;
    private final ProgressBar bottom;
    /**
     * Null until the first setSource and again after detaching; prepared is false in both cases,
     * which keeps isPlaying, seekTo and updateProgress off the player.
     */
    private MediaPlayer player;
    /**
     * Wraps the texture's SurfaceTexture; null until the texture is available and again once it is
     * destroyed.
     */
    private Surface surface;
    private Window window;
    /**
     * Starts as a DefaultPlayerListener so the callback calls need no null check before
     * setCallback is used.
     */
    private PlayerListener callback = new DefaultPlayerListener();
    /**
     * prepared holds from onPrepared until the next setSource, an error or detaching; autoPlay is
     * also switched on by a start call that comes before preparation.
     */
    private boolean prepared, autoPlay, hideOnPlay, bottomVisible;
    /**
     * doubleTap is the seek step in ms for a double tap, with 0 turning double-tap seeking off;
     * videoWidth and videoHeight are the last reported frame size, 0 until known.
     */
    private int doubleTap, videoWidth, videoHeight;

    /**
     * Refreshes the times, then reposts itself 100 ms later only while still playing, so the loop
     * ends by itself after a pause or completion and needs a new post from start.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (isPlaying()) {
                callback.onProgressChanged(player.getCurrentPosition());
                handler.postDelayed(this, 100);
            }
        }
    };

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        texture = new TextureView(context);
        texture.setSurfaceTextureListener(this);
        addView(texture, new LayoutParams(MATCH, MATCH));

        captions = new CaptionsView(context);
        captions.setTextColor(Color.WHITE);
        captions.setGravity(Gravity.CENTER);
        LayoutParams lp = new LayoutParams(MATCH, WRAP, Gravity.BOTTOM);
        // The 64 dp bottom margin keeps the captions clear of the control bar at the bottom.
        lp.bottomMargin = dp(64);
        addView(captions, lp);

        FrameLayout overlay = new FrameLayout(context);
        // The overlay holds the title and the control bar; its visibility is what
        // setControlsVisible switches and what a single tap reads.
        controls = overlay;
        title = text();
        title.setPadding(dp(16), dp(16), dp(16), dp(16));
        // Translucent black (alpha 0x66) behind the white title text.
        title.setBackgroundColor(0x66000000);
        overlay.addView(title, new LayoutParams(MATCH, WRAP, Gravity.TOP));

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0x66000000);
        play = new ImageButton(context);
        play.setBackground(null);
        play.setImageResource(android.R.drawable.ic_media_play);
        play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before preparation isPlaying is false, so a tap calls start, which only records
                // autoPlay until onPrepared.
                if (isPlaying()) pause();
                else start();
            }
        });
        bar.addView(play, new LinearLayout.LayoutParams(dp(48), dp(48)));
        position = text();
        bar.addView(position);
        seek = new SeekBar(context);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // showTimes also sets progress, which fires this with fromUser false; only drags
                // by the user may seek, or every refresh would seek to where the player already
                // is.
                if (fromUser) seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        // Width 0 with weight 1 gives the seek bar all the row space the button and the two labels
        // leave.
        bar.addView(seek, new LinearLayout.LayoutParams(0, WRAP, 1));
        duration = text();
        duration.setPadding(0, 0, dp(8), 0);
        bar.addView(duration);
        overlay.addView(bar, new LayoutParams(MATCH, WRAP, Gravity.BOTTOM));
        addView(overlay, new LayoutParams(MATCH, MATCH));

        bottom = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Shown only while the controls are hidden and setBottomProgressBarVisibility(true) was
        // called; see setControlsVisible.
        bottom.setVisibility(GONE);
        addView(bottom, new LayoutParams(MATCH, WRAP, Gravity.BOTTOM));

        setOnTouchListener(new SwipeTouchListener() {
            private long lastTap;
            private boolean horizontal;
            private int from, target;

            @Override
            public void onTap() {
                long now = SystemClock.uptimeMillis();
                // A second tap within 300 ms seeks by doubleTap ms, back when downX is left of the
                // middle and forward otherwise; with doubleTap 10000 at 42000 ms a right-side
                // double tap seeks to 52000, clamped to the duration. The first tap of the pair
                // has already toggled the controls.
                if (doubleTap > 0 && prepared && now - lastTap < 300) {
                    // Resetting lastTap makes a third quick tap toggle the controls instead of
                    // seeking again.
                    lastTap = 0;
                    seekTo(player.getCurrentPosition() + (downX < getWidth() / 2f ? -doubleTap : doubleTap));
                } else {
                    lastTap = now;
                    setControlsVisible(controls.getVisibility() != VISIBLE);
                }
            }

            @Override
            public void onSwipeStart(SwipeDirection direction) {
                // Only left or right swipes scrub; a vertical swipe leaves horizontal false, so
                // its moves and its end do nothing.
                horizontal = direction == SwipeDirection.LEFT || direction == SwipeDirection.RIGHT;
                if (horizontal && prepared) {
                    // from and target start equal, so a swipe that doesn't move ends without a
                    // seek.
                    from = target = player.getCurrentPosition();
                    setControlsVisible(true);
                }
            }

            @Override
            public void onSwipeMove(SwipeDirection direction, float delta) {
                if (horizontal && prepared) {
                    // The swipe maps linearly from the view width to the whole duration, and the
                    // direction picks the sign: on a 1080 px view with a 600000 ms video, 270 px
                    // is 150000 ms.
                    int diff = (int) (delta / getWidth() * player.getDuration());
                    target = clamp(from + (direction == SwipeDirection.LEFT ? -diff : diff));
                    // Only the labels and bars preview the target while the finger moves; the
                    // player seeks once, in onSwipeEnd.
                    showTimes(target);
                }
            }

            @Override
            public void onSwipeEnd() {
                if (horizontal && prepared && target != from) seekTo(target);
            }
        });
    }

    public void setSource(Uri source) {
        if (player == null) {
            // The first call builds the player and wires its four listeners and the captions;
            // later calls reset the same player, which returns it to the idle state that
            // setDataSource needs.
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnVideoSizeChangedListener(this);
            captions.setPlayer(player);
        } else {
            player.reset();
        }
        // Until onPrepared, start only sets autoPlay and seeks and time updates are ignored.
        prepared = false;
        // If the texture already exists its surface goes to the player now; otherwise
        // onSurfaceTextureAvailable hands it over later.
        if (surface != null) player.setSurface(surface);
        try {
            player.setDataSource(getContext(), source);
            // Loading turns on before prepareAsync; onPrepared or onError turns it off again.
            callback.onLoadingChanged(this, true);
            player.prepareAsync();
        } catch (Exception e) {
            // Any exception from setting the source or starting preparation goes to the callback's
            // onError.
            callback.onError(this, e);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setHideControlsOnPlay(boolean hide) {
        hideOnPlay = hide;
    }

    /** The system bars of this window show and hide with the controls. */
    public void attachWindow(Window window) {
        this.window = window;
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setBottomProgressBarVisibility(boolean visible) {
        bottomVisible = visible;
        // Re-applies the current controls state so the bottom bar appears or hides right away.
        setControlsVisible(controls.getVisibility() == VISIBLE);
    }

    public void setCallback(PlayerListener callback) {
        this.callback = callback;
    }

    public void setDoubleTap(int ms) {
        doubleTap = ms;
    }

    /** Starts playback, or once prepared when the source is still loading. */
    public void start() {
        // Before preparation start only records the request; onPrepared calls start again once the
        // player is ready.
        if (!prepared) {
            autoPlay = true;
            return;
        }
        player.start();
        play.setImageResource(android.R.drawable.ic_media_pause);
        if (hideOnPlay) setControlsVisible(false);
        callback.onPlay(this);
        // Removing first keeps a second start call from running two refresh loops.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public boolean isPlaying() {
        // prepared is checked first so the player is never queried while null or unprepared.
        return prepared && player.isPlaying();
    }

    public void pause() {
        // Pausing when not playing does nothing, so onPaused is not reported twice.
        if (!isPlaying()) return;
        player.pause();
        handler.removeCallbacks(tick);
        play.setImageResource(android.R.drawable.ic_media_play);
        setControlsVisible(true);
        callback.onPaused(this);
    }

    private void seekTo(int ms) {
        if (!prepared) return;
        // Keeps the target inside 0..duration: with a 90000 ms video, -5000 becomes 0 and 95000
        // becomes 90000.
        ms = clamp(ms);
        player.seekTo(ms);
        // The new position is shown at once, since the tick is not running while paused.
        showTimes(ms);
    }

    private int clamp(int ms) {
        return Math.max(0, Math.min(player.getDuration(), ms));
    }

    private void setControlsVisible(boolean show) {
        controls.setVisibility(show ? VISIBLE : GONE);
        // The bottom bar shows only while the controls are hidden and it is enabled; otherwise it
        // is gone.
        bottom.setVisibility(!show && bottomVisible ? VISIBLE : GONE);
        if (window != null) IntentHelper.setSystemUiVisible(window, show);
    }

    private void updateProgress() {
        if (prepared) showTimes(player.getCurrentPosition());
    }

    private void showTimes(int pos) {
        int dur = player.getDuration();
        // The maxima are set on every call because the duration is known only after preparation.
        seek.setMax(dur);
        seek.setProgress(pos);
        bottom.setMax(dur);
        bottom.setProgress(pos);
        position.setText(PlayerUtils.formatTime(pos, false));
        // The right label shows the time remaining: at 30000 of 90000 ms it formats 60000.
        duration.setText(PlayerUtils.formatTime(dur - pos, true));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set first because updateProgress and start both check it.
        prepared = true;
        callback.onLoadingChanged(this, false);
        updateProgress();
        callback.onPrepared(this);
        if (autoPlay) start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(tick);
        // Shows the full duration so both bars end full.
        showTimes(player.getDuration());
        play.setImageResource(android.R.drawable.ic_media_play);
        setControlsVisible(true);
        callback.onCompletion(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The player is unusable after an error: start only sets autoPlay and seeks are ignored
        // until a new source prepares.
        prepared = false;
        handler.removeCallbacks(tick);
        callback.onLoadingChanged(this, false);
        callback.onError(this, new Exception("MediaPlayer error " + what + ", " + extra));
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        fitVideo();
    }

    /** Scales the texture so the video keeps its aspect ratio, centered. */
    private void fitVideo() {
        // A TextureView stretches the frame over the whole view, so the matrix shrinks one axis
        // back around the centre. For a 1920x1080 video in a 1080x1920 view, scale = min(0.5625,
        // 1.78) = 0.5625, giving x factor 1 and y factor 1080*0.5625/1920 ≈ 0.316.
        int w = texture.getWidth(), h = texture.getHeight();
        // Until both sizes are known nothing is done; the surface and size-change callbacks call
        // this again later.
        if (videoWidth == 0 || videoHeight == 0 || w == 0 || h == 0) return;
        float scale = Math.min((float) w / videoWidth, (float) h / videoHeight);
        Matrix m = new Matrix();
        m.setScale(videoWidth * scale / w, videoHeight * scale / h, w / 2f, h / 2f);
        texture.setTransform(m);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        surface = new Surface(st);
        // Connects the surface if setSource already built the player, and fits the video now that
        // the texture has a size.
        if (player != null) player.setSurface(surface);
        fitVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
        fitVideo();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // The player lets go of the surface before it is released; returning true lets the
        // TextureView release the SurfaceTexture itself.
        if (player != null) player.setSurface(null);
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(tick);
        if (player != null) {
            // After detaching, the player is gone and setSource must be called again to play;
            // onStop is reported only when a player existed.
            player.release();
            player = null;
            prepared = false;
            callback.onStop(this);
        }
    }

    private TextView text() {
        TextView t = new TextView(getContext());
        t.setTextColor(Color.WHITE);
        t.setPadding(dp(8), 0, dp(8), 0);
        return t;
    }

    private int dp(int v) {
        // Converts dp to pixels, truncating: at density 2.75, 16 dp gives 44 px.
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
