/*
 * Robolectric tests of the main screen: the camera button with and without location permission,
 * the update prompt read from a version file, and the navigation drawer's header picture and menu
 * items. Before each test, setUp registers a real MediaProvider and grants storage permissions.
 * start() then builds MainActivity through its full lifecycle and calls StartApp.settle() so the
 * work it posts has run before any assertion. The camera tests chain three helpers: the FAB click
 * launches a capture intent, camera() pulls its output Uri, and row() reads the MediaStore row
 * behind that Uri.
 */
package com.lorvetor.newgallery;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.lorvetor.newgallery.activities.*;
import com.lorvetor.newgallery.utils.FavoritesManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The shadow of this application records granted permissions, started activities and
     * broadcasts for every assertion below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Expected both as the data of the update prompt's view intent and as the text of the drawer's
     * share intent.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.lorvetor.newgallery";

    @Before
    public void setUp() {
        // Registering the provider under "media" gives the capture insert, row() and
        // SelectionTest.rows() a working MediaStore to reach.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Only storage is granted here, so any test that does not grant location sees the
        // permission request on its FAB click.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    }

    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.settle();
        return a;
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given text; returns
     * null when none matches, so assertNotNull on it checks the text is on screen.
     */
    private View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        // The instanceof test is part of the loop condition, so a leaf view ends the loop before
        // any cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Takes the next activity started for a result, which removes it from the shadow's queue. It
     * checks that activity is an image capture with request code 101 and returns the EXTRA_OUTPUT
     * Uri where the camera is to write.
     */
    private Uri camera(MainActivity a) {
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(101, camera.requestCode);
        return camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    private String[] row(Uri uri) {
        // Columns come back as strings, so an unset latitude or longitude reads as null rather
        // than 0.
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"_data", "latitude", "longitude"}, null, null, null)) {
            // Asserting moveToFirst makes a missing row fail the test here instead of failing
            // inside getString.
            assertTrue(c.moveToFirst());
            return new String[]{c.getString(0), c.getString(1), c.getString(2)};
        }
    }

    @Test
    public void cameraStoresLocatedPhotoAndOpensIt() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A throwaway activity is created and destroyed first; the empty listener list afterwards
        // shows that destroying it removed its location updates.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        MainActivity a = start();
        // This fix reaches the listeners of the second activity, and settle lets it be stored
        // before the FAB is clicked.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(11.25);
        locations.simulateLocation(fix);
        StartApp.settle();

        // Location permission is already granted here, so the click goes straight to the capture
        // intent without a permission request.
        a.findViewById(R.id.fab).performClick();
        Uri uri = camera(a);
        String[] row = row(uri);
        // The row already holds 48.5 and 11.25 before any image data exists, so the location is
        // written when the capture starts.
        assertEquals(48.5, Double.parseDouble(row[1]), 1e-9);
        assertEquals(11.25, Double.parseDouble(row[2]), 1e-9);
        // Writes a 6x6 JPEG through the Uri as a camera app would; without it the final file
        // length check would fail.
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers RESULT_OK for the pending capture; idling the main looper runs what the result
        // handler posts, such as the "Photo saved" text.
        shadowOf(a).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        View decor = a.getWindow().getDecorView();
        assertNotNull(find(decor, "Photo saved"));
        // The "Open" action must start DisplayActivity with the row's _data path under
        // "PATH_INTENT_KEY".
        find(decor, "Open").performClick();
        Intent display = shadowOf(a).getNextStartedActivity();
        assertEquals(DisplayActivity.class.getName(), display.getComponent().getClassName());
        assertEquals(row[0], display.getStringExtra("PATH_INTENT_KEY"));
        assertTrue(new File(row[0]).length() > 0);
    }

    @Test
    public void cameraWithoutLocationHintAndSettingOff() {
        MainActivity a = start();
        View fab = a.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // A long press shows a hint toast instead of launching anything.
        fab.performLongClick();
        assertEquals("photos with your current location", ShadowToast.getTextOfLatestToast());
        // Without location permission, the click first requests both location permissions.
        fab.performClick();
        String[] location = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
        assertArrayEquals(location, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Both entries are -1 (PERMISSION_DENIED) for request code 102; the camera still launches,
        // and its row has null latitude and longitude.
        a.onRequestPermissionsResult(102, location, new int[]{-1, -1});
        String[] row = row(camera(a));
        assertNull(row[1]);
        assertNull(row[2]);
        // After a cancelled capture, no row may remain in the external files table.
        shadowOf(a).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
        assertEquals(0, SelectionTest.rows(app));
        // With activity checking on, a capture intent that no activity resolves cannot be started;
        // the second denial must still leave zero rows.
        shadowOf(app).checkActivities(true);
        a.onRequestPermissionsResult(102, location, new int[]{-1, -1});
        assertEquals(0, SelectionTest.rows(app));

        // Turning the "camera" preference off hides the FAB on the next start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("camera", false).apply();
        a = start();
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void updateDialogOnlyAboveVersion6() throws Exception {
        // JSON version file; the system property below points the app at it.
        File db = tmp.newFile("db.json");
        try {
            // This start runs before the property is set. ShadowDialog keeps the latest dialog
            // across starts in one test, so the null check below covers this start as well.
            start();
            System.setProperty("firebase.database.file", db.getPath());
            // An id of 6 must show no prompt and an id of 7 must show one, so the prompt appears
            // only for ids above 6.
            Files.write(db.toPath(), "{\"version\":{\"id\":6}}".getBytes());
            start();
            assertNull(ShadowDialog.getLatestDialog());

            Files.write(db.toPath(), "{\"version\":{\"id\":7}}".getBytes());
            MainActivity a = start();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The positive button must open an ACTION_VIEW intent whose data is STORE.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StartApp.settle();
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(STORE, view.getDataString());
        } finally {
            // Cleared in finally so that no later test in the same JVM reads this file.
            System.clearProperty("firebase.database.file");
        }
    }

    @Test
    public void drawerExtrasHeaderPictureAndSettings() throws Exception {
        // An 8x8 red PNG is stored under "my_pic" before start, so the drawer header can load it
        // when the activity is created.
        File pic = tmp.newFile("me.png");
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(pic)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FavoritesManager.getPrefs(app).edit().putString("my_pic", pic.getPath()).apply();
        MainActivity a = start();

        NavigationView nav = a.findViewById(R.id.nav_view);
        ImageView header = nav.getHeaderView(0).findViewById(R.id.imageView);
        // A red pixel at (2, 2) shows the header decoded that file and not a default image.
        assertEquals(Color.RED, ((BitmapDrawable) header.getDrawable()).getBitmap().getPixel(2, 2));
        header.performClick();
        assertEquals("Change icon from long press of favorite icon in preview screen", ShadowToast.getTextOfLatestToast());

        // performIdentifierAction runs the drawer's item handler as a tap would; share must wrap a
        // text intent holding STORE in a chooser.
        nav.getMenu().performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(STORE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        nav.getMenu().performIdentifierAction(R.id.location, 0);
        assertEquals(MapsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // clickMenuItem goes through the options menu, not the drawer.
        shadowOf(a).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
