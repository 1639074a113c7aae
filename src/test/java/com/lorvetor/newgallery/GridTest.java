/*
 * Robolectric tests that write real files into emulated external storage, index them through the
 * media provider and drive MainActivity's album list and media grid. The interactions are taps,
 * long presses, drawer items and a pull-to-refresh. Tapping a grid cell should start
 * DisplayActivity with a "position" extra, and the media list goes along through PendingItems,
 * which the helpers read back as file names. Each test starts from prepare, which registers the
 * provider, grants storage permissions and clears MediaLoader's static caches. The viewer test
 * additionally pauses and resumes MainActivity around a live DisplayActivity to check what comes
 * back.
 */
package com.lorvetor.newgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.lorvetor.newgallery.activities.DisplayActivity;
import com.lorvetor.newgallery.activities.MainActivity;
import com.lorvetor.newgallery.adapters.MixedAdapter;
import com.lorvetor.newgallery.media.MediaLoader;
import com.lorvetor.newgallery.media.PendingItems;
import com.lorvetor.newgallery.model.MediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GridTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts with cleared loader statics.
        app = prepare();
    }

    static Application prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers MediaProvider under the "media" authority so content-resolver queries and
        // inserts reach a real provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Granted up front so storage permission checks in the activities pass without dialogs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fresh();
        return app;
    }

    /** MediaLoader caches its queries and first context in statics, which outlive a test's app. */
    static void fresh() throws Exception {
        // Each listed static field is set to null by reflection; if MediaLoader renames one of
        // them, getDeclaredField throws NoSuchFieldException and every test fails in setUp.
        for (String f : new String[]{"albumsObservable", "bucketItems", "locationItemsObservable", "preferences"}) {
            Field x = MediaLoader.class.getDeclaredField(f);
            x.setAccessible(true);
            x.set(null, null);
        }
    }

    static File media(String folder, String name) throws Exception {
        // The folder under external storage becomes the album (bucket) name the app shows.
        File f = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A .png gets a real 2x2 PNG so image decoding succeeds; any other name gets a short
            // fixed byte stub.
            if (name.endsWith(".png"))
                Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            else out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        return f;
    }

    static void images(String folder, int n) throws Exception {
        // Names run from the letter a upward: images("Pets", 2) writes Pets_a.png and Pets_b.png.
        for (int i = 0; i < n; i++) media(folder, folder + "_" + (char) ('a' + i) + ".png");
    }

    static MainActivity launch(Application app) {
        // Indexing comes before the activity is created so its first load already sees the files,
        // and settle lets that asynchronous load finish before the test inspects views.
        StartApp.index(app, Environment.getExternalStorageDirectory());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.settle();
        return a;
    }

    static RecyclerView list(MainActivity a, int id) {
        return a.findViewById(id);
    }

    static View cell(RecyclerView rv, int pos) {
        // findViewHolderForAdapterPosition returns null for cells that are not laid out, so
        // callers scroll to far positions first, as the deleted-file check does for cell 20.
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Taps grid cell pos; returns the paths DisplayActivity gets and checks the position extra. */
    static List<String> tapGrid(MainActivity a, int pos, int expected) {
        // The click goes to the image view inside the cell, since that is the view expected to
        // start DisplayActivity.
        cell(list(a, R.id.recycler_images_ad), pos).findViewById(R.id.iv_image).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(DisplayActivity.class.getName(), i.getComponent().getClassName());
        // The default -9 makes a missing position extra fail the assertion instead of matching a
        // real position.
        assertEquals(expected, i.getIntExtra("position", -9));
        List<String> paths = new ArrayList<>();
        // takeItems hands over the list DisplayActivity would receive; only file names are kept so
        // assertions do not depend on the storage root.
        for (MediaItem m : PendingItems.takeItems()) paths.add(new File(m.path).getName());
        return paths;
    }

    static String rowText(View row) {
        // Produces "name count video" for a video album and "name count " otherwise; albumRows
        // trims the trailing space, giving rows like "Pets Media 2".
        return ((TextView) row.findViewById(R.id.tv_album)).getText() + " "
                + ((TextView) row.findViewById(R.id.tv_album_count)).getText() + " "
                + (row.findViewById(R.id.video_album).getVisibility() == View.VISIBLE ? "video" : "");
    }

    static void frame() {
        // Advances the main looper 100 ms so posted and delayed UI work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A finger held for the long-press delay, lifted as the long press comes (frames held meanwhile). */
    static void longPress(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Frames are held while time advances past the long-press timeout, so nothing frame-driven
        // runs between the down event and the long press firing.
        ShadowChoreographer.setPaused(true);
        // One millisecond past the timeout guarantees the long-press callback has run before the
        // finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 1));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowChoreographer.setPaused(false);
        frame();
    }

    static List<String> sorted(List<String> l) {
        // Sorts in place and returns the same list, for order-independent comparisons.
        Collections.sort(l);
        return l;
    }

    static void nav(MainActivity a, int id) {
        NavigationView v = a.findViewById(R.id.nav_view);
        // Calls the activity's drawer handler directly with the menu item, as a drawer tap would.
        a.onNavigationItemSelected(v.getMenu().findItem(id));
        StartApp.settle();
    }

    static List<String> albumRows(MainActivity a) {
        RecyclerView albums = list(a, R.id.recycler_albums);
        List<String> rows = new ArrayList<>();
        // Only laid-out rows have view holders, so this assumes every album row fits on screen.
        for (int i = 0; i < albums.getAdapter().getItemCount(); i++) rows.add(rowText(cell(albums, i)).trim());
        return rows;
    }

    static void openAlbum(MainActivity a, String row) {
        // indexOf returns -1 for an unknown row, so a missing album fails with a
        // NullPointerException from cell rather than an assertion.
        cell(list(a, R.id.recycler_albums), albumRows(a).indexOf(row)).performClick();
        StartApp.settle();
    }

    @Test
    public void albumsTabListsBucketsAndOpensEach() throws Exception {
        images("Holidays", 3);
        images("Pets", 2);
        media("Clips", "v.mp4");
        MainActivity a = launch(app);
        List<String> rows = albumRows(a);
        // Four rows: an aggregate row plus one per folder; the aggregate counts all six files, 3 +
        // 2 + 1, the video included.
        assertEquals(4, rows.size());
        assertEquals("All images Media 6", rows.get(0));
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Holidays Media 3", "Pets Media 2", "Clips Media 1 video")));

        openAlbum(a, "Pets Media 2");
        // Sorted because only the album's content is checked here, not its order.
        assertEquals(Arrays.asList("Pets_a.png", "Pets_b.png"), sorted(tapGrid(a, 0, 0)));
        openAlbum(a, "Holidays Media 3");
        // Only checks that all three Holidays files are among the handed items.
        assertEquals(3, tapGrid(a, 0, 0).stream().filter(n -> n.startsWith("Holidays")).count());
    }

    @Test
    public void gridShowsEveryItemAndTapOpensThatItem() throws Exception {
        images("Big", 20);
        MainActivity a = launch(app);
        openAlbum(a, "Big Media 20");
        RecyclerView rv = list(a, R.id.recycler_images_ad);
        // 21 cells for 20 images: one cell is an ad slot, so grid positions past it are one more
        // than the item index (cell 5 opens item 4, cell 20 holds item 19).
        assertEquals(21, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, cell(rv, 3).findViewById(R.id.adView).getVisibility());
        // A long press enters selection mode: the speed-dial button appears and the cell shows its
        // tick.
        longPress(cell(rv, 5).findViewById(R.id.iv_image));
        assertEquals(View.VISIBLE, a.findViewById(R.id.speedDial1).getVisibility());
        assertEquals(View.VISIBLE, cell(rv, 5).findViewById(R.id.tick).getVisibility());
        // Records which file the long press selected, to check later that tapping the same cell
        // opens that file.
        String name = new File(((MixedAdapter) rv.getAdapter()).getSelectedMedia().get(0).path).getName();
        // A second long press on the same cell must leave selection mode, since the following tap
        // is expected to open the viewer rather than change the selection.
        longPress(cell(rv, 5).findViewById(R.id.iv_image));
        // Cell 5 maps to position 4 because of the ad slot, and all 20 items are handed over.
        List<String> shown = tapGrid(a, 5, 4);
        assertEquals(20, shown.size());
        assertEquals(name, shown.get(4));
        // A cell whose file is gone shows nothing and takes no tap, whatever its holder showed before.
        new File(Environment.getExternalStorageDirectory(), "Big/" + shown.get(19)).delete();
        // Scrolling gives cell 20 a view holder, and settle lets it rebind after the file was
        // deleted.
        rv.scrollToPosition(20);
        StartApp.settle();
        ImageView gone = cell(rv, 20).findViewById(R.id.iv_image);
        assertEquals(null, gone.getDrawable());
        gone.performClick();
        // No started activity means the tap on the missing file was ignored.
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        rv.scrollToPosition(0);
        ContentValues cv = new ContentValues();
        cv.put("_data", media("Big", "new.png").getPath());
        // The new file is inserted into the provider directly, because the indexing pass ran
        // before it existed.
        app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), cv);
        // Pulling the swipe-refresh layout triggers a reload that should pick up the insert and
        // drop the deleted file: 20 - 1 + 1 = 20 items plus the ad slot gives 21.
        pull(a.findViewById(R.id.swipe_refresh_images_ad));
        StartApp.settle();
        // One new, one gone.
        assertEquals(21, list(a, R.id.recycler_images_ad).getAdapter().getItemCount());
    }

    @Test
    public void viewerHandsBackItsPageAndDeletionsToThePausedGrid() throws Exception {
        images("Big", 20);
        StartApp.index(app, Environment.getExternalStorageDirectory());
        // The controller is kept so MainActivity can be paused and resumed around the viewer, as
        // when one activity covers another.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.settle();
        MainActivity a = main.get();
        openAlbum(a, "Big Media 20");
        RecyclerView rv = list(a, R.id.recycler_images_ad);
        // Cell 11 opens item 10, one before it because of the ad slot.
        cell(rv, 11).findViewById(R.id.iv_image).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        // takeItems consumes the hand-off, so the list is put back right after reading it, letting
        // DisplayActivity find it when built from the same intent.
        ArrayList<MediaItem> handed = PendingItems.takeItems();
        MediaItem gone = handed.get(10), last = handed.get(19);
        PendingItems.setItems(handed);
        main.pause();
        DisplayActivity d = Robolectric.buildActivity(DisplayActivity.class, open).setup().get();
        StartApp.settle();
        // Deletes the page opened, item 10, leaving 19 items.
        d.findViewById(R.id.tool_delete).performClick();
        StartApp.settle();
        ((ViewPager) d.findViewById(R.id.display_vp)).setCurrentItem(18, false);
        d.onBackPressed();
        StartApp.settle();
        main.resume();
        StartApp.settle();
        GridLayoutManager shown = (GridLayoutManager) rv.getLayoutManager();
        // The viewer's last page, 18, lies past the ad slot: grid cell 19, a row of its own.
        assertTrue(shown.findFirstVisibleItemPosition() > 0 && shown.findLastVisibleItemPosition() == 19);
        assertEquals(20, rv.getAdapter().getItemCount());
        cell(rv, 19).findViewById(R.id.iv_image).performClick();
        open = shadowOf(a).getNextStartedActivity();
        handed = PendingItems.takeItems();
        assertFalse(handed.contains(gone));
        // The deleted item is gone from the new hand-off, and the position extra points at the
        // original last item.
        assertEquals(last, handed.get(open.getIntExtra("position", -1)));
        PendingItems.setItems(handed);
        // Builds a second viewer on the new list; this passes as long as setup and settling throw
        // nothing.
        Robolectric.buildActivity(DisplayActivity.class, open).setup();
        StartApp.settle();
    }

    static void pull(View v) throws Exception {
        long t = SystemClock.uptimeMillis();
        // The drag starts at y 10, moves in 20-pixel steps to 600, one millisecond per pixel, and
        // lifts at 700 ms, far enough to trigger the refresh.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        // Robolectric draws no frames, so end the spinner's animation as the last frame would.
        ViewGroup g = (ViewGroup) v;
        // onAnimationEnd is protected on View, hence reflection; the layout's last child is the
        // one that receives the call.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(g.getChildAt(g.getChildCount() - 1));
    }

    @Test
    public void typeFilterAndNameOrder() throws Exception {
        for (String n : new String[]{"c", "a", "b"}) media("Pics", n + ".png");
        media("Clips", "v.mp4");
        // The preference key contains a space; with "Display Name" the grid is expected to list
        // names in descending order.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sort Order", "Display Name").commit();
        MainActivity a = launch(app);
        // The gallery drawer entry shows images only, so the video album drops out and the
        // aggregate counts just 3.
        nav(a, R.id.nav_gallery);
        assertEquals(Arrays.asList("All images Media 3", "Pics Media 3"), albumRows(a));
        assertEquals(Arrays.asList("c.png", "b.png", "a.png"), tapGrid(a, 0, 0));
    }

    @Test
    public void emptyTextOnlyForAnEmptyGrid() throws Exception {
        media("One", "a.png");
        MainActivity a = launch(app);
        TextView empty = a.findViewById(R.id.txt_no_images_ad);
        // One image gives exactly one cell, so no ad slot is added at this size, and the empty
        // text stays hidden.
        assertEquals(1, list(a, R.id.recycler_images_ad).getAdapter().getItemCount());
        assertEquals(View.GONE, empty.getVisibility());
        // With only an image on disk, this drawer entry leaves the grid empty, and the empty text
        // appears.
        nav(a, R.id.nav_slideshow);
        assertEquals(0, list(a, R.id.recycler_images_ad).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No media", empty.getText().toString());
    }
}
