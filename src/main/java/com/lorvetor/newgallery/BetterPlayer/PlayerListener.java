/*
 * Callbacks through which a BetterVideoPlayer reports playback events to its host; every method
 * except onProgressChanged and onBack passes the player, so one listener can serve several
 * players.
 */
package com.lorvetor.newgallery.BetterPlayer;

public interface PlayerListener {

    void onProgressChanged(int milliseconds);

    void onPrepared(BetterVideoPlayer player);

    void onError(BetterVideoPlayer player, Exception e);

    void onLoadingChanged(BetterVideoPlayer player, boolean showSpinner);

    void onPlay(BetterVideoPlayer player);

    void onPaused(BetterVideoPlayer player);

    void onStop(BetterVideoPlayer player);

    void onSeek(BetterVideoPlayer player);

    void onCompletion(BetterVideoPlayer player);

    void onFullscreenToggle(BetterVideoPlayer player);

    void onBack();
}
