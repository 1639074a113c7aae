/*
 * Keeps the favourite ids as a single string set in the private "NewGallery" preferences. Every
 * change reads the stored set into a new HashSet, edits that copy and writes it back with apply.
 */
package com.lorvetor.newgallery.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The app's own preferences; the favourites are a stored set of media ids. */
public class FavoritesManager {
    private static final String FAVORITES = "favorites";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("NewGallery", Context.MODE_PRIVATE);
    }

    public static ArrayList<String> getFavorites(Context context) {
        // A missing key gives an empty list; the order is the set's own, not the order of adding.
        return new ArrayList<>(getPrefs(context).getStringSet(FAVORITES, Collections.emptySet()));
    }

    public static void addFavorite(String id, Context context) {
        // Adding merges into the stored set, so adding an id twice keeps a single entry.
        updateFavorites(new ArrayList<>(Collections.singletonList(id)), context);
    }

    public static void removeFavorite(String id, Context context) {
        Set<String> ids = new HashSet<>(getFavorites(context));
        ids.remove(id);
        save(ids, context);
    }

    public static void updateFavorites(ArrayList<String> ids, Context context) {
        Set<String> all = new HashSet<>(getFavorites(context));
        all.addAll(ids);
        save(all, context);
    }

    private static void save(Set<String> ids, Context context) {
        // Null ids are dropped before storing, so addFavorite(null) stores nothing new.
        ids.remove(null);
        getPrefs(context).edit().putStringSet(FAVORITES, ids).apply();
    }
}
