package com.lorvetor.newgallery.media;

import com.lorvetor.newgallery.model.MediaItem;

import java.util.ArrayList;

/**
 * Holds a list of media items until it is taken.
 */
public enum PendingItems {
    /**
     * Single process-wide holder; items set here stay until takeItems or the next setItems call
     * replaces them.
     */
    INSTANCE;

    private ArrayList<MediaItem> items;

    /**
     * @param items the array list of items.
     */
    public static void setItems(ArrayList<MediaItem> items) {
        INSTANCE.items = items;
    }

    /**
     * @return true if there are items, false otherwise.
     */
    public static boolean hasItems() {
        return INSTANCE.items != null;
    }

    /**
     * @return the items.
     */
    public static ArrayList<MediaItem> takeItems() {
        // Hands the list over and clears it, so a second take returns null and hasItems turns
        // false.
        final ArrayList<MediaItem> result = INSTANCE.items;
        INSTANCE.items = null;
        return result;
    }


}
