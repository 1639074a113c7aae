package com.lorvetor.newgallery.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Item with a position, a title and a snippet.
 */
public class GeoItem implements ClusterItem {
    /**
     * Fixed at construction with no setter. getPosition() returns this same LatLng object, while title and
     * snippet are public and final.
     */
    private final LatLng position;
    public final String title;
    public final String snippet;

    /**
     * @param position the position.
     * @param title    the title.
     * @param snippet  additional description.
     */
    public GeoItem(LatLng position, String title, String snippet) {
        this.title = title;
        this.position = position;
        this.snippet = snippet;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

}
