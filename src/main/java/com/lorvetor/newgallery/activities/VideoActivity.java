/*
 * Plays one video chosen by an index into a list handed over through PendingItems. onCreate picks
 * the item and playVideo configures the player and starts it. When playback completes or
 * fullscreen is toggled, a neighbouring index is broadcast under the scroll_position action and
 * the screen closes. The player is paused when the activity pauses, and the system UI is hidden on
 * resume.
 */
package com.lorvetor.newgallery.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.lorvetor.newgallery.BetterPlayer.BetterVideoPlayer;
import com.lorvetor.newgallery.BetterPlayer.PlayerListener;
import com.lorvetor.newgallery.BetterPlayer.VideoSizeListener;
import com.lorvetor.newgallery.R;
import com.lorvetor.newgallery.media.PendingItems;
import com.lorvetor.newgallery.model.MediaItem;
import com.lorvetor.newgallery.utils.WindowUtils;

import java.util.ArrayList;

public class VideoActivity extends AppCompatActivity implements PlayerListener, VideoSizeListener {


    private int position;
    private ArrayList<MediaItem> mediaItems = new ArrayList<>();
    private BetterVideoPlayer videoPlayer;


    private void playVideo(String videoPath, String name) {
        // Any exception during player setup is printed and swallowed, leaving the screen open
        // without playback.
        try {
            videoPlayer.setSource(Uri.parse(videoPath));
            videoPlayer.setAutoPlay(true);
            videoPlayer.setHideControlsOnPlay(true);
            videoPlayer.attachWindow(getWindow());
            videoPlayer.setTitle(name);
            videoPlayer.setBottomProgressBarVisibility(true);
            videoPlayer.setCallback(this);
            videoPlayer.setDoubleTap(10000);
            videoPlayer.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(int progress) {

    }

    @Override
    public void onVideoSizeChanged(int intrinsicWidth, int intrinsicHeight) {

    }

    @Override
    public void onPrepared(BetterVideoPlayer player) {
    }

    @Override
    public void onError(BetterVideoPlayer player, Exception e) {

    }

    @Override
    public void onLoadingChanged(BetterVideoPlayer player, boolean buffering) {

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
        videoPlayer = null;
        finish();
    }

    @Override
    public void onCompletion(BetterVideoPlayer player) {

        Intent intent = new Intent(getString(R.string.scroll_position));
        // Sends the next index, clamped at the last one: with 5 items, position 2 sends 3 and
        // position 4 sends 4.
        intent.putExtra(getString(R.string.scroll_position), ((position + 1) < mediaItems.size()) ? position + 1 : position);
        finish();
        sendBroadcast(intent);
    }

    @Override
    public void onFullscreenToggle(BetterVideoPlayer player) {


        Intent intent = new Intent(getString(R.string.scroll_position));
        // Sends the previous index, clamped at 0.
        intent.putExtra(getString(R.string.scroll_position), (position > 0) ? position - 1 : position);
        finish();
        sendBroadcast(intent);
    }

    @Override
    public void onBack() {
        videoPlayer = null;
        finish();

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        videoPlayer = null;
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);
        videoPlayer = findViewById(R.id.bvp);
        try {
            // Without the position extra, nothing plays. An empty list or an index out of range
            // throws in get, which is caught and shown as a toast.
            if (null != getIntent() && getIntent().hasExtra(getString(R.string.position))) {
                position = getIntent().getIntExtra(getString(R.string.position), 0);
                if (PendingItems.hasItems()) {
                    mediaItems = PendingItems.takeItems();
                }
                MediaItem mediaItem = mediaItems.get(position);
                playVideo(mediaItem.uri, mediaItem.displayName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Something went wrong!!!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses only while playing and only if the player reference has not been cleared.
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WindowUtils.hideSystemUi(getWindow());
    }

}
