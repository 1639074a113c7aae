// Stand-in for Google Play services maps (a renderer this machine lacks): markers, camera, map type
// and listeners kept in memory; nothing is drawn. The projection maps 256 * 2^zoom px per 360
// degrees linearly around the camera target onto the map view (1080x1920 before layout).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Markers, camera and listeners are only kept in memory and nothing is drawn, unlike Google Maps.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves at once; the camera then comes to rest, as after a gesture. */
    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    public Projection getProjection() {
        // The projection is linear, unlike the Mercator one of Google Maps. At zoom 0 there are
        // 360 / 256 = 1.40625 degrees per pixel, so a 1080-pixel-wide view spans 1518.75 degrees,
        // with no clamping or wrapping.
        double degreesPerPx = 360 / (256 * Math.pow(2, camera.zoom));
        double halfWidth = (view.getWidth() > 0 ? view.getWidth() : 1080) / 2.0 * degreesPerPx;
        double halfHeight = (view.getHeight() > 0 ? view.getHeight() : 1920) / 2.0 * degreesPerPx;
        LatLng t = camera.target;
        return new Projection(new VisibleRegion(new LatLngBounds(
                new LatLng(t.latitude - halfHeight, t.longitude - halfWidth),
                new LatLng(t.latitude + halfHeight, t.longitude + halfWidth))));
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    /**
     * Nothing here ever calls this or the info-window listener, since no marker can be tapped.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
