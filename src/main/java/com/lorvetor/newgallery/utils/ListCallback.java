/*
 * Callback that receives a fully loaded list of media items.
 */
package com.lorvetor.newgallery.utils;

import com.lorvetor.newgallery.model.MediaItem;

import java.util.ArrayList;

public interface ListCallback {
    void onListReady(ArrayList<MediaItem> items);
}
