/*
 * Robolectric tests of the album grid's multi-select speed dial, of deleting items around the
 * grid's ad slot, of favourites, and of the statuses drawer entry. Setup, launching, album
 * creation, cell lookup and long presses come from GridTest's static helpers. The helpers here
 * find the grid and the empty-state text, select cells by long press, click views by id with a
 * frame after each click, and count MediaStore rows; MainScreenTest also uses rows().
 */
package com.lorvetor.newgallery;

import static com.lorvetor.newgallery.GridTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvetor.newgallery.activities.CollageActivity;
import com.lorvetor.newgallery.activities.DisplayActivity;
import com.lorvetor.newgallery.activities.MainActivity;
import com.lorvetor.newgallery.activities.MapsActivity;
import com.lorvetor.newgallery.adapters.MixedAdapter;
import com.lorvetor.newgallery.model.MediaItem;
import com.lorvetor.newgallery.utils.FavoritesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before each test; GridTest's prepare() supplies the application used by every
        // helper call below.
        app = prepare();
    }

    static TextView empty(MainActivity a) {
        return a.findViewById(R.id.txt_no_images_ad);
    }

    static RecyclerView grid(MainActivity a) {
        return list(a, R.id.recycler_images_ad);
    }

    /**
     * Clicks each id in order under root and runs a frame after each, so the next click sees the
     * updated views.
     */
    static void press(View root, int... ids) {
        for (int id : ids) {
            root.findViewById(id).performClick();
            frame();
        }
    }

    /**
     * Long-presses each listed cell's image, then returns the adapter's whole selection, which may
     * include items selected earlier.
     */
    static List<MediaItem> select(MainActivity a, int... cells) {
        for (int c : cells) {
            longPress(cell(grid(a), c).findViewById(R.id.iv_image));
        }
        return ((MixedAdapter) grid(a).getAdapter()).getSelectedMedia();
    }

    /**
     * Counts every row in the external files table, of any media type.
     */
    static int rows(Application app) {
        try (Cursor c = app.getContentResolver().query(MediaStore.Files.getContentUri("external"), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void speedDialActsOnSelection() throws Exception {
        images("Sel", 4);
        MainActivity a = launch(app);
        openAlbum(a, "Sel Media 4");
        ViewGroup dial = a.findViewById(R.id.speedDial1);
        assertEquals(7, dial.getChildCount());
        View root = a.getWindow().getDecorView();
        assertEquals(1, select(a, 0).size());
        assertEquals(View.VISIBLE, dial.getVisibility());
        assertEquals(View.VISIBLE, cell(grid(a), 0).findViewById(R.id.tick).getVisibility());
        // With 4 images, grid cells 0, 1, 2 and 4 hold the images and cell 3 is the ad slot, so
        // select-all gives 4 and tapping those four cells clears the selection and hides the dial.
        press(root, R.id.fab_select);
        assertEquals(4, ((MixedAdapter) grid(a).getAdapter()).getSelectedMedia().size());
        for (int c : new int[]{0, 1, 2, 4}) press(cell(grid(a), c), R.id.iv_image);
        assertEquals(View.GONE, dial.getVisibility());
        press(root, R.id.fab_select);
        assertEquals(0, ((MixedAdapter) grid(a).getAdapter()).getSelectedMedia().size());
        assertEquals(View.GONE, dial.getVisibility());

        select(a, 0, 1);
        // Share must send both items as one SEND_MULTIPLE inside a chooser, with uris from the
        // app's file provider authority.
        press(root, R.id.fab_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("com.lorvetor.newgallery.file_provider", uris.get(0).getAuthority());

        select(a, 0, 1);
        press(root, R.id.fab_collage);
        Intent collage = shadowOf(a).getNextStartedActivity();
        assertEquals(CollageActivity.class.getName(), collage.getComponent().getClassName());
        assertEquals(2, collage.getStringArrayListExtra("arrayList").size());

        select(a, 0, 1);
        press(root, R.id.fab_map);
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(2, map.getParcelableArrayListExtra("arrayList").size());

        List<MediaItem> gone = select(a, 0, 1);
        // Deleting two of four must remove their files and rows, leaving 2 rows and 2 grid items.
        press(root, R.id.fab_delete);
        StartApp.settle();
        for (MediaItem m : gone) assertFalse(new File(m.path).exists());
        assertEquals(2, rows(app));
        assertEquals(2, grid(a).getAdapter().getItemCount());
        assertEquals("Files deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletionsAroundTheAdSlotKeepEachCellOnItsItem() throws Exception {
        images("Sel", 8);
        MainActivity a = launch(app);
        openAlbum(a, "Sel Media 8");
        // left is the list tapGrid gives for cell 0. Cells 1, 2 and 5 map to items 1, 2 and 4,
        // because cell 5 lies past the slot at 3; removing the highest index first keeps the lower
        // ones in place.
        List<String> left = tapGrid(a, 0, 0);
        left.remove(4);
        left.remove(2);
        left.remove(1);
        select(a, 1, 2, 5);
        press(a.getWindow().getDecorView(), R.id.fab_delete);
        StartApp.settle();
        // 8 minus 3 leaves 5 images, plus the ad slot (view type 0 at position 3), gives 6.
        assertEquals(6, grid(a).getAdapter().getItemCount());
        assertEquals(0, grid(a).getAdapter().getItemViewType(3));
        for (int c : new int[]{0, 1, 2, 4, 5}) {
            // Cells past the slot sit one place after their item: cell 4 is item 3, and cell 5 is
            // item 4.
            int i = c > 3 ? c - 1 : c;
            assertEquals(left, tapGrid(a, c, i));
        }
    }

    @Test
    public void favouritesFromHeartDialAndDrawer() throws Exception {
        images("Fav", 3);
        MainActivity a = launch(app);
        // With nothing marked, the favourites entry shows "No favourites".
        nav(a, R.id.nav_manage);
        assertEquals("No favourites", empty(a).getText().toString());
        nav(a, R.id.nav_camera);
        cell(grid(a), 0).findViewById(R.id.iv_image).performClick();
        DisplayActivity d = Robolectric.buildActivity(DisplayActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        frame();
        ImageView heart = d.findViewById(R.id.button_favorite);
        heart.performClick();
        assertEquals(1, FavoritesManager.getFavorites(app).size());
        // The heart's drawable switches between the filled and border resources as favourites go
        // from 1 to 0.
        assertEquals(R.drawable.ic_favorite_black_24dp, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        assertEquals(0, FavoritesManager.getFavorites(app).size());
        assertEquals(R.drawable.ic_favorite_border_black_24dp, shadowOf(heart.getDrawable()).getCreatedFromResId());

        RecyclerView strip = d.findViewById(R.id.recycler_display);
        // A long press on strip item 1 opens the speed dial; its favourite button adds that item.
        longPress(strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_image_rv));
        View dial = d.findViewById(R.id.speedDial);
        assertEquals(View.VISIBLE, dial.getVisibility());
        press(dial, R.id.fab_fav);
        assertEquals(1, FavoritesManager.getFavorites(app).size());

        // The favourites list now has one item, and the empty text is hidden.
        nav(a, R.id.nav_manage);
        assertEquals(1, grid(a).getAdapter().getItemCount());
        assertEquals(View.GONE, empty(a).getVisibility());
    }

    @Test
    public void whatsAppStatuses() throws Exception {
        images("Pics", 1);
        MainActivity a = launch(app);
        nav(a, R.id.nav_share);
        // With no package installed, both the empty text and a toast report that nothing was
        // found.
        assertEquals("WhatsApp statuses not found", empty(a).getText().toString());
        assertEquals("WhatsApp statuses not found", ShadowToast.getTextOfLatestToast());

        // Installing the package the test names, and four files under the statuses folder, fills
        // the list: four items plus the ad slot make 5 cells.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        for (int i = 0; i < 4; i++) media("WhatsApp/Media/.Statuses", "s" + i + ".png");
        nav(a, R.id.nav_share);
        assertEquals(5, grid(a).getAdapter().getItemCount());
        select(a, 0);
        // One selection, then select-all, then copy must put all four files into the NewGallery
        // folder on external storage.
        press(a.getWindow().getDecorView(), R.id.fab_select, R.id.fab_copy);
        StartApp.settle();
        assertEquals(4, new File(Environment.getExternalStorageDirectory(), "NewGallery").list().length);
        assertEquals(5, rows(app));
        assertEquals("Files copied", ShadowToast.getTextOfLatestToast());
    }
}
