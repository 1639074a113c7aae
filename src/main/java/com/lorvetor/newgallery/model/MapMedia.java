/*
 * Mutable map point for clustering: getPosition returns the public position field, which stays
 * null until it is set.
 */
package com.lorvetor.newgallery.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Image or video with a location.
 */
public class MapMedia implements ClusterItem {

    public LatLng position;
    public String name;
    public String uri;
    public String mimeType;

    @Override
    public LatLng getPosition() {
        return position;
    }

}
