/*
 * Robolectric tests of the app's entry points and global behaviour. SplashActivity is checked for
 * its permission request, its denial dialog and its routing to IntroductionActivity on the first
 * grant and to MainActivity on a later launch. The introduction pager is checked for its pages,
 * its background colour blending during a drag and its Skip/Done button. The settings screen is
 * checked for its preference rows and the up button, and the Application for clearing its cache on
 * start and trimming Glide's bitmap pool on low memory. Started activities are read through
 * shadowOf and preferences through FavoritesManager.getPrefs and PreferenceManager.
 */
package com.lorvetor.newgallery;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.lorvetor.newgallery.activities.*;
import com.lorvetor.newgallery.utils.FavoritesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both storage permissions, in the order the splash re-requests them after a denial.
     */
    private static final String[] STORAGE = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};

    private String next(android.app.Activity a) {
        // getNextStartedActivity consumes the recorded intent; if nothing was started, it returns
        // null and this throws.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launchAsksStorageThenOpensIntroductionOrMain() {
        // A preset "type" value that the splash is expected to reset to "allMedia" during setup.
        FavoritesManager.getPrefs(app).edit().putString("type", "images").apply();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("allMedia", FavoritesManager.getPrefs(app).getString("type", null));
        // The first request asks for storage and both location permissions, in exactly this order.
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION,
                ACCESS_COARSE_LOCATION}, shadowOf(splash).getLastRequestedPermission().requestedPermissions);

        // Denied in the shadow as well, so the activity's own permission checks agree with the
        // results passed in with request code 101.
        shadowOf(app).denyPermissions(STORAGE);
        int denied = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(101, STORAGE, new int[]{denied, denied});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission Required", shadowOf(dialog).getTitle());
        // The dialog's positive button must re-request just the two storage permissions.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before checking the new request.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(STORAGE);
        splash.onRequestPermissionsResult(101, STORAGE, new int[]{0, 0});
        // The first grant routes to IntroductionActivity and finishes the splash so back does not
        // return to it.
        assertEquals(IntroductionActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());

        // A second splash, after the grant and in the same app state, goes straight to
        // MainActivity.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(splash));
    }

    @Test
    public void introductionPagesBlendAndDoneOpensMain() {
        IntroductionActivity a = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.pager);
        String[] titles = a.getResources().getStringArray(R.array.titles);
        String[] hints = a.getResources().getStringArray(R.array.hints);
        // Four pages, each taking its title and hint from the string arrays by the same index and
        // showing an image.
        assertEquals(4, pager.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            // instantiateItem builds each page view directly, without needing the pager to lay it
            // out.
            View page = (View) pager.getAdapter().instantiateItem(pager, i);
            assertEquals(titles[i], ((TextView) page.findViewById(R.id.landing_txt_title)).getText());
            assertEquals(hints[i], ((TextView) page.findViewById(R.id.landing_txt_hint)).getText());
            assertNotNull(((ImageView) page.findViewById(R.id.landing_img_slide)).getDrawable());
        }

        int[] colors = a.getResources().getIntArray(R.array.landing_bg);
        pager.beginFakeDrag();
        // Dragging half a page left puts the pager halfway between pages 0 and 1, so each colour
        // channel should be the midpoint: channels of 0 and 200 give 100, within a tolerance of 2.
        pager.fakeDragBy(-pager.getWidth() / 2f);
        int bg = ((ColorDrawable) a.findViewById(R.id.landing_background).getBackground()).getColor();
        assertEquals((Color.red(colors[0]) + Color.red(colors[1])) / 2f, Color.red(bg), 2);
        assertEquals((Color.blue(colors[0]) + Color.blue(colors[1])) / 2f, Color.blue(bg), 2);
        pager.endFakeDrag();

        TextView skip = a.findViewById(R.id.skip);
        assertEquals("Skip", skip.getText().toString());
        // Reaching the last page turns the Skip label into Done.
        pager.setCurrentItem(3, false);
        assertEquals("Done", skip.getText().toString());
        skip.performClick();
        // Done records FirstTime as true and opens MainActivity.
        assertTrue(FavoritesManager.getPrefs(app).getBoolean("FirstTime", false));
        assertEquals(MainActivity.class.getName(), next(a));
    }

    @Test
    public void settingsShowsAndStoresPreferences() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.frame);
        RecyclerView list = f.getListView();
        StringBuilder texts = new StringBuilder();
        // Reads only the laid-out rows, which must be exactly these three preferences in order.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.append(((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText()).append('|');
        }
        assertEquals("Camera button|Sort order|Slide time (milliseconds)|", texts.toString());

        list.getChildAt(0).performClick();
        // Clicking the first row flips "camera" from its default true to false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("camera", true));

        Toolbar toolbar = a.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Clicks each ImageButton in the toolbar, which the test expects to finish the
            // activity.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void appStartEmptiesCacheAndLowMemoryClearsGlide() throws Exception {
        File cached = new File(app.getCacheDir(), "d/old.tmp");
        cached.getParentFile().mkdirs();
        new FileOutputStream(cached).close();
        // onCreate is called again by hand; it must delete the cache's files and subdirectories
        // while keeping the cache directory itself.
        app.onCreate();
        assertFalse(cached.exists());
        assertFalse(cached.getParentFile().exists());
        assertTrue(app.getCacheDir().isDirectory());

        // The cast relies on Glide's pool being an LruBitmapPool; onLowMemory is expected to
        // recycle the bitmaps held in it.
        LruBitmapPool pool = (LruBitmapPool) Glide.get(app).getBitmapPool();
        Bitmap pooled = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        pool.put(pooled);
        assertFalse(pooled.isRecycled());
        app.onLowMemory();
        assertTrue(pooled.isRecycled());
    }
}
