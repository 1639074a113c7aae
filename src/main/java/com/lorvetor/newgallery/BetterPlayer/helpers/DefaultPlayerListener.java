/*
 * Implements every PlayerListener callback with an empty body, so a subclass overrides only the
 * events it cares about; an instance used as is ignores all of them.
 */
package com.lorvetor.newgallery.BetterPlayer.helpers;

import com.lorvetor.newgallery.BetterPlayer.BetterVideoPlayer;
import com.lorvetor.newgallery.BetterPlayer.PlayerListener;

public class DefaultPlayerListener implements PlayerListener {

    /**
     * Receives only a position in milliseconds, with no player argument, so a listener shared by
     * players can't tell them apart here.
     */
    @Override
    public void onProgressChanged(int milliseconds) {

    }

    @Override
    public void onPrepared(BetterVideoPlayer player) {

    }

    @Override
    public void onError(BetterVideoPlayer player, Exception e) {

    }

    @Override
    public void onLoadingChanged(BetterVideoPlayer player, boolean showSpinner) {

    }

    @Override
    public void onPlay(BetterVideoPlayer player) {

    }

    @Override
    public void onPaused(BetterVideoPlayer player) {

    }

    @Override
    public void onStop(BetterVideoPlayer player) {

    }

    @Override
    public void onSeek(BetterVideoPlayer player) {

    }

    @Override
    public void onCompletion(BetterVideoPlayer player) {

    }

    @Override
    public void onFullscreenToggle(BetterVideoPlayer player) {

    }

    @Override
    public void onBack() {

    }
}
