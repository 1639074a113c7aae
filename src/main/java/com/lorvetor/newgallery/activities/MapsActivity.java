/*
 * Shows the media on a Google Map as photo markers that are grouped into clusters. Once the map is
 * ready, onMapReady builds GeoItem entries from one of two sources, and both feed the shared
 * clusterItems list. The first source is a list passed in the intent; those items get random
 * positions inside a fixed box. The second is MediaLoader's location items, which carry their own
 * positions; if none arrive, a dialog offers to load bucket pictures at random positions instead.
 * ProfileClusterRenderer turns each single item into a thumbnail icon, and tapping one opens the
 * image. onDestroy disposes the loads that are still running.
 */
package com.lorvetor.newgallery.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvetor.newgallery.R;
import com.lorvetor.newgallery.media.MediaLoader;
import com.lorvetor.newgallery.model.GeoItem;
import com.lorvetor.newgallery.model.MapMedia;
import com.lorvetor.newgallery.model.MediaItem;
import com.lorvetor.newgallery.utils.ImageLoader;
import com.lorvetor.newgallery.utils.ToastHelper;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.Random;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback,
        ClusterManager.OnClusterClickListener<GeoItem>, ClusterManager.OnClusterInfoWindowClickListener<GeoItem>,
        ClusterManager.OnClusterItemClickListener<GeoItem>, ClusterManager.OnClusterItemInfoWindowClickListener<GeoItem> {

    /**
     * The fixed seed gives the same sequence of random positions each time the activity is
     * created, so fake positions repeat from launch to launch.
     */
    private Random random = new Random(1984);
    private ArrayList<MediaItem> mediaItems = new ArrayList<>();
    private Observer<MapMedia> mediaSubscription;
    private Observer<MediaItem> locationSubscription;
    /**
     * Holds the subscriptions of both loads so that onDestroy can stop them with one call.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private ClusterManager<GeoItem> clusterManager;
    private GoogleMap googleMap;
    /**
     * Shared by both load paths and by the renderer, which reads its size once when it is built
     * and again for each item it draws.
     */
    private ArrayList<GeoItem> clusterItems = new ArrayList<>();
    private final Handler handler = new Handler();


    /**
     * Returns min + u * (max - min) with u in [0, 1), so it also works when min > max. For
     * example, min 51.67 and max 51.38 give a range of -0.29, so the result falls in (51.38,
     * 51.67].
     */
    private double randomInRange(double min, double max) {
        double range = max - min;
        double scaled = random.nextDouble() * range;
        return scaled + min;
    }

    /**
     * Items are loaded on the io scheduler and delivered on the main thread, so clusterItems and
     * clusterManager are only touched on the UI thread. onComplete uses clusterManager, so this
     * must run after onMapReady has set it.
     */
    @SuppressLint("CheckResult")
    private void loadLocationPictures(String bucketId) {
        // Callbacks are added to this list one by one and handed to the cluster manager only in
        // onComplete. A failed load adds nothing and shows the error message.
        locationSubscription = MediaLoader.getBucketItems(bucketId, this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new Observer<MediaItem>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(MediaItem mediaItem) {
                        addMediaItem(mediaItem);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastHelper.getInstance().showToast(getApplicationContext(), R.string.error);
                    }

                    @Override
                    public void onComplete() {
                        // With no image items, nothing is added and no message is shown, so the
                        // map stays empty.
                        if (clusterItems.size() > 0) {
                            clusterManager.addItems(clusterItems);
                            clusterManager.cluster();
                        }
                    }

                    void addMediaItem(MediaItem mediaItem) {
                        // Caps the list at 100: once it holds 100 items, further ones are dropped.
                        // Positions are random rather than taken from the media, and the path is
                        // stored as the snippet.
                        if (clusterItems.size() == 100) {
                        } else if (mediaItem.mimeType != null && mediaItem.mimeType.startsWith("image"))
                            clusterItems.add(new GeoItem(randomLatLng(), mediaItem.displayName, mediaItem.path));

                    }
                });
    }

    private void openImage(GeoItem item) {
        // The snippet is opened as stored: a file:// uri, or the path loadLocationPictures keeps.
        ImageLoader.open(this, item.snippet, item.title);
    }

    // Random position inside a fixed latitude/longitude box
    private LatLng randomLatLng() {
        // Each argument pair spans the box in either order, because randomInRange accepts min >
        // max.
        double lat = randomInRange(51.6723432, 51.38494009999999);
        double lng = randomInRange(0.1482710, -0.3514683);
        return new LatLng(lat, lng);
    }

    @Override
    @SuppressLint("CheckResult")
    public void onMapReady(GoogleMap googleMap) {
        // These fields must be set before the renderer is built, because its constructor reads
        // googleMap and clusterManager.
        this.googleMap = googleMap;
        clusterManager = new ClusterManager<>(
                this,
                this.googleMap
        );
        clusterManager.setRenderer(new MapsActivity.ProfileClusterRenderer());
        // The ClusterManager receives the map's camera-idle, marker-click and info-window events,
        // so it reclusters when the camera stops and routes clicks to the four listeners set
        // below.
        this.googleMap.setOnCameraIdleListener(clusterManager);
        this.googleMap.setOnMarkerClickListener(clusterManager);
        this.googleMap.setOnInfoWindowClickListener(clusterManager);

        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterInfoWindowClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterItemInfoWindowClickListener(this);

        // The intent list is used only when it has more than one entry; one entry or none falls
        // through to the loader. Its items get random positions, with the uri as the snippet.
        if ((null != getIntent()) && (getIntent().hasExtra("arrayList")) && (getIntent().getParcelableArrayListExtra("arrayList").size() > 1)) {

            mediaItems = getIntent().getParcelableArrayListExtra("arrayList");
            if (this.mediaItems.size() > 1) {
                for (int i = 0; i < this.mediaItems.size(); i++) {

                    MediaItem mediaItem = this.mediaItems.get(i);

                    if ((mediaItem.mimeType != null) && (mediaItem.mimeType.startsWith("image"))) {
                        clusterItems.add(new GeoItem(randomLatLng(), mediaItem.displayName, mediaItem.uri));
                    }
                }

                clusterManager.addItems(clusterItems);
            }
        } else {
            // No schedulers are set on this chain, so the callbacks run on whatever thread
            // getLocationItems emits on.
            mediaSubscription = MediaLoader.getLocationItems(this)
                    .subscribeWith(new Observer<MapMedia>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            disposables.add(d);
                        }

                        @Override
                        public void onNext(MapMedia mapMedia) {
                            addMapMedia(mapMedia);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failure is handled like completion, using whatever items arrived
                            // before it.
                            onComplete();
                        }

                        @Override
                        public void onComplete() {

                            // The items are always added. With at least one, they are clustered;
                            // with none, the dialog's OK button loads bucket pictures at random
                            // positions through loadLocationPictures(null).
                            clusterManager.addItems(clusterItems);
                            if (clusterItems.size() >= 1) {
                                clusterManager.cluster();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                                builder.setMessage("No location wise pictures are available " +
                                        "we picked random pics");

                                builder.setCancelable(true);

                                builder.setPositiveButton(
                                        getString(R.string.ok),
                                        (dialog, id) -> {


                                            retryWithRandom(dialog, id);

                                        });

                                builder.create();
                                builder.show();
                            }
                        }

                        private void retryWithRandom(DialogInterface dialog, int id) {
                            loadLocationPictures(null);

                        }

                        void addMapMedia(MapMedia mapMedia) {
                            if ((mapMedia.mimeType != null)
                                    && (mapMedia.mimeType.startsWith("image"))) {
                                // Unlike the other paths, these items keep their real position
                                // from MapMedia.
                                clusterItems.add(new GeoItem(mapMedia.position, mapMedia.name, mapMedia.uri));
                            }

                        }
                    });
        }
        // Centres on the first item at zoom 12, but only when more than one item exists. In the
        // loader branch, only items delivered before subscribeWith returned are counted.
        if (clusterItems.size() > 1) {
            this.googleMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            new LatLng(clusterItems.get(0).getPosition().latitude, clusterItems.get(0).getPosition().longitude), 12));
        }
    }

    @Override
    public boolean onClusterItemClick(GeoItem profilePhoto) {

        // Opens the image after 200 ms on the main-thread handler. Returning false lets the map's
        // default marker-click behaviour run as well.
        handler.postDelayed(() -> openImage(profilePhoto), 200);
        return false;
    }

    @Override
    public boolean onClusterClick(Cluster<GeoItem> geoItemCluster) {
        // Returning true consumes the click, so tapping a cluster does nothing.
        return true;
    }

    @Override
    public void onClusterItemInfoWindowClick(GeoItem geoItem) {

    }

    @Override
    public void onClusterInfoWindowClick(Cluster<GeoItem> geoItemCluster) {

    }

    /**
     * Cycles normal → satellite → terrain → hybrid → normal. Any other map type is left unchanged.
     */
    public void fabMaps(View v) {
        if (googleMap == null) {
            return;
        }
        if (googleMap.getMapType() != GoogleMap.MAP_TYPE_HYBRID) {
            if (googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL)
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            else if (googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE)
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            else if (googleMap.getMapType() == GoogleMap.MAP_TYPE_TERRAIN)
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }


    private class ProfileClusterRenderer extends DefaultClusterRenderer<GeoItem> {
        private final IconGenerator singleIconGenerator;
        private final IconGenerator clusterIconGenerator;
        private final ImageView itemImageView;
        private final ImageView clusterImageView;
        private final int imageSize;


        public ProfileClusterRenderer() {
            // Reads googleMap and clusterManager from the activity, so it must be created after
            // onMapReady has assigned both.
            super(getApplicationContext(), googleMap, clusterManager);

            singleIconGenerator = new IconGenerator(getApplicationContext());
            clusterIconGenerator = new IconGenerator(getApplicationContext());

            View multiProfile = getLayoutInflater().inflate(R.layout.multi_profile, null);
            clusterIconGenerator.setContentView(multiProfile);
            clusterImageView = multiProfile.findViewById(R.id.image);

            itemImageView = new ImageView(getApplicationContext());
            itemImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The size is fixed once, here: 10 items or fewer use custom_profile_image, more use
            // custom_profile_image2. Items added later don't change it.
            imageSize = clusterItems.size() <= 10 ? (int) getResources().getDimension(R.dimen.custom_profile_image) : (int) getResources().getDimension(R.dimen.custom_profile_image2);

            itemImageView.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));
            int padding = (int) getResources().getDimension(R.dimen.custom_profile_padding);
            itemImageView.setPadding(padding, padding, padding, padding);
            singleIconGenerator.setContentView(itemImageView);

        }

        @SuppressLint("CheckResult")
        @Override
        protected void onBeforeClusterItemRendered(GeoItem item, MarkerOptions markerOptions) {
            // With fewer than 100 items every item gets a thumbnail. Otherwise only items inside
            // the visible region at render time do, and the rest keep the default marker.
            if (clusterItems.size() < 100 || (googleMap != null && googleMap.getProjection().getVisibleRegion().latLngBounds.contains(item.getPosition()))) {
                // One ImageView is reused for every item. makeIcon draws it to a bitmap right
                // away, so the next item overwriting it does not affect icons already made.
                itemImageView.setImageURI(Uri.parse(item.snippet));

                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(singleIconGenerator.makeIcon())).title(item.title);
            }
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<GeoItem> cluster, MarkerOptions markerOptions) {

        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Two or more items nearby are drawn as a cluster, and a lone item is drawn as its own
            // marker.
            return cluster.getSize() > 1;
        }
    }


    @Override
    @SuppressLint("CheckResult")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maps);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later on the main thread once the map is available. All loading
        // starts from there.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the loads still running, then drops the references to the observers.
        disposables.dispose();
        mediaSubscription = null;
        locationSubscription = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Empties Glide's memory cache, trims it fully, then asks the JVM to collect garbage.
        Glide.get(getApplicationContext()).clearMemory();
        Glide.get(getApplicationContext()).trimMemory(TRIM_MEMORY_COMPLETE);
        System.gc();

    }
}
