/*
 * Robolectric tests of MapsActivity and CollageActivity. One map test places markers for images
 * passed in the intent, another for images located in MediaStore. A third covers the random-spots
 * dialog shown when no image has a location, and one test cycles the map type. The map tests read
 * the private clusterManager and googleMap fields by reflection and gather markers from both the
 * single and the cluster collections, so counts hold whether or not markers are grouped. The
 * collage test checks that only four images reach the React view, that saving opens the result,
 * and that the React host is released on destroy.
 */
package com.lorvetor.newgallery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import com.android.providers.media.MediaProvider;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.lorvetor.newgallery.activities.CollageActivity;
import com.lorvetor.newgallery.activities.DisplayActivity;
import com.lorvetor.newgallery.activities.MapsActivity;
import com.lorvetor.newgallery.model.MediaItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MapCollageTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /**
     * Writes a 4x4 PNG into the temporary folder and returns the file.
     */
    private File png(String name) throws IOException {
        File f = new File(dir.getRoot(), name);
        try (OutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Indexes an image; a non-null lat/lng gives its row a stored location. */
    private File indexed(String name, long added, Double lat, Double lng) throws IOException {
        File f = png(name);
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        v.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        v.put(MediaStore.MediaColumns.DATE_ADDED, added);
        // A null Double stores a null column, which the map tests treat as an image without a
        // location.
        v.put(MediaStore.Images.ImageColumns.LATITUDE, lat);
        v.put(MediaStore.Images.ImageColumns.LONGITUDE, lng);
        app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
        return f;
    }

    /**
     * settle() runs after setup so that markers and dialogs from the asynchronous load exist
     * before the test reads them.
     */
    private static MapsActivity map(Intent intent) {
        MapsActivity a = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        StartApp.settle();
        return a;
    }

    private static ClusterManager<?> clusters(MapsActivity a) {
        // Reflection on the private field name, so renaming "clusterManager" in MapsActivity
        // breaks these tests.
        return ReflectionHelpers.getField(a, "clusterManager");
    }

    private static List<Marker> markers(MapsActivity a) {
        // Copies into a new list so that cluster markers can be added alongside single ones.
        List<Marker> all = new ArrayList<>(clusters(a).getMarkerCollection().getMarkers());
        all.addAll(clusters(a).getClusterMarkerCollection().getMarkers());
        return all;
    }

    @Test
    public void mapShowsSelectedImagesOpensTappedOneAndCyclesType() throws IOException {
        ArrayList<MediaItem> items = new ArrayList<>();
        Set<String> paths = new HashSet<>();
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            MediaItem m = new MediaItem();
            m.path = png(name).getAbsolutePath();
            m.uri = "file://" + m.path;
            m.mimeType = "image/png";
            m.displayName = name;
            items.add(m);
            paths.add(m.path);
        }
        // These items carry no coordinates, yet each marker must fall inside the latitude and
        // longitude bounds asserted below.
        MapsActivity a = map(new Intent(app, MapsActivity.class).putParcelableArrayListExtra("arrayList", items));
        List<Marker> markers = markers(a);
        assertEquals(3, markers.size());
        Set<String> opened = new HashSet<>();
        for (Marker m : markers) {
            LatLng p = m.getPosition();
            assertTrue(p.latitude >= 51.38494 && p.latitude <= 51.6723432);
            assertTrue(p.longitude >= -0.3514683 && p.longitude <= 0.148271);
            // Calling onMarkerClick stands in for a tap. With three markers and three distinct
            // paths opened, each image opens exactly once.
            clusters(a).onMarkerClick(m);
            StartApp.settle();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(DisplayActivity.class.getName(), next.getComponent().getClassName());
            opened.add(next.getStringExtra("PATH_INTENT_KEY"));
        }
        assertEquals(paths, opened);

        GoogleMap googleMap = ReflectionHelpers.getField(a, "googleMap");
        // Starting from normal, each "Map type" click moves satellite, terrain, hybrid, then back
        // to normal.
        int[] cycle = {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN,
                GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_NORMAL};
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, googleMap.getMapType());
        for (int t : cycle) {
            PlaybackTest.click(a, "Map type");
            assertEquals(t, googleMap.getMapType());
        }
    }

    @Test
    public void mapFromDrawerPlacesStoredLocations() throws IOException {
        // Two located rows, with dates added of 1 and 2.
        Set<String> paths = Set.of(indexed("old.png", 1, 10.0, 20.0).getPath(), indexed("new.png", 2, 30.0, 40.0).getPath());
        MapsActivity a = map(new Intent(app, MapsActivity.class));
        Set<LatLng> at = new HashSet<>();
        Set<String> opened = new HashSet<>();
        for (Marker m : markers(a)) {
            at.add(m.getPosition());
            clusters(a).onMarkerClick(m);
            StartApp.settle();
            opened.add(shadowOf(a).getNextStartedActivity().getStringExtra("PATH_INTENT_KEY"));
        }
        assertEquals(Set.of(new LatLng(10, 20), new LatLng(30, 40)), at);
        assertEquals(paths, opened);
        GoogleMap googleMap = ReflectionHelpers.getField(a, "googleMap");
        // The camera centres on (30, 40), the row with the larger date added, at zoom 12.
        assertEquals(new LatLng(30, 40), googleMap.getCameraPosition().target);
        assertEquals(12, googleMap.getCameraPosition().zoom, 0);
    }

    @Test
    public void mapWithoutLocationsOffersRandomSpots() throws IOException {
        // 101 rows, none located. The 100 items expected after accepting the dialog show the
        // random placement stops at 100.
        for (int i = 0; i < 101; i++) indexed(i + ".png", i, null, null);
        MapsActivity a = map(new Intent(app, MapsActivity.class));
        assertEquals(0, markers(a).size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertEquals(100, clusters(a).getAlgorithm().getItems().size());

        // the user taps OK and leaves the map before the load ends: nothing reaches its clusters
        ActivityController<MapsActivity> left = Robolectric.buildActivity(MapsActivity.class, new Intent(app, MapsActivity.class)).setup();
        // Runs the load until the dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs only one queued task, so the load has started but not finished when the activity is
        // left and destroyed.
        shadowOf(Looper.getMainLooper()).runOneTask();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        StartApp.settle();
        assertEquals(0, clusters(left.get()).getAlgorithm().getItems().size());
    }

    @Test
    public void collageGetsFirstFourSavesAndCloses() {
        ArrayList<String> uris = new ArrayList<>();
        // Six uris are passed, but the root view's "message" property must hold only the first
        // four.
        for (int i = 0; i < 6; i++) uris.add("file:///sdcard/" + i + ".png");
        Intent intent = new Intent(app, CollageActivity.class).putStringArrayListExtra("arrayList", uris);
        ActivityController<CollageActivity> c = Robolectric.buildActivity(CollageActivity.class, intent).setup();
        CollageActivity a = c.get();
        ReactRootView root = a.findViewById(R.id.rootView);
        assertEquals(uris.subList(0, 4), root.getAppProperties().getStringArrayList("message"));
        // Save, once settled, must open DisplayActivity on a saved file that is not empty.
        PlaybackTest.click(a, "Save");
        StartApp.settle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DisplayActivity.class.getName(), next.getComponent().getClassName());
        File saved = new File(next.getStringExtra("PATH_INTENT_KEY"));
        assertTrue(saved.length() > 0);
        // Taken before back is pressed so the manager can be checked after destroy.
        ReactInstanceManager react = ReflectionHelpers.getField(a, "reactInstanceManager");
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // back keeps the manager, so onDestroy releases the React host's hold on the activity
        c.pause().stop().destroy();
        // A null backHandler shows the manager no longer points at the destroyed activity.
        assertNull(ReflectionHelpers.getField(react, "backHandler"));
    }
}
