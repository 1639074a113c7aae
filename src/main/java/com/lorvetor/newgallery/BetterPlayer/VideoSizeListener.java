/*
 * Single callback carrying a video's new width and height.
 */
package com.lorvetor.newgallery.BetterPlayer;

public interface VideoSizeListener {
    void onVideoSizeChanged(int width, int height);
}
