/*
 * Robolectric tests of slide-show timing and controls, of opening a video from the slide show and
 * from DisplayActivity, and of VideoActivity's play, pause, completion and back handling. Items
 * reach the activities through the static PendingItems holder. slideShow() starts DisplayActivity
 * at position 0, picks the slide-show entry from its popup menu, and builds SlideShowActivity from
 * the intent that menu starts. Timing is checked by advancing the main looper's clock with idle().
 * lastBroadcast() reads the position each screen broadcasts when it closes.
 */
package com.lorvetor.newgallery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.android.providers.media.MediaProvider;
import com.lorvetor.newgallery.BetterPlayer.BetterVideoPlayer;
import com.lorvetor.newgallery.activities.DisplayActivity;
import com.lorvetor.newgallery.activities.SlideShowActivity;
import com.lorvetor.newgallery.activities.VideoActivity;
import com.lorvetor.newgallery.media.PendingItems;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /**
     * The MIME type comes from the name alone, so an "mp4" item still holds PNG bytes; the video
     * test registers player media info for its uri separately.
     */
    private ArrayList<MediaItem> items(String... names) throws IOException {
        ArrayList<MediaItem> list = new ArrayList<>();
        for (String name : names) {
            File f = new File(dir.getRoot(), name);
            try (OutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            MediaItem m = new MediaItem();
            m.path = f.getAbsolutePath();
            m.uri = "file://" + m.path;
            m.mimeType = name.endsWith("mp4") ? "video/mp4" : "image/png";
            m.displayName = name;
            list.add(m);
        }
        return list;
    }

    /**
     * Advances the main looper clock by ms and runs every task that falls due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ActivityController<SlideShowActivity> slideShow(String time) throws IOException {
        // commit() writes synchronously, so the value is stored before the slide-show activity
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("slide_time", time).commit();
        // Five items; index 4 is the only video.
        PendingItems.setItems(items("a.png", "b.png", "c.png", "d.png", "e.mp4"));
        Intent intent = new Intent(app, DisplayActivity.class).putExtra(app.getString(R.string.position), 0);
        DisplayActivity display = Robolectric.buildActivity(DisplayActivity.class, intent).setup().get();
        // The popup's listener is called directly with the slide_show item, as a tap on that entry
        // would.
        display.findViewById(R.id.tool_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.slide_show));
        intent = shadowOf(display).getNextStartedActivity();
        return Robolectric.buildActivity(SlideShowActivity.class, intent).setup();
    }

    /** After skip the next page comes at ms, or one frame (15 ms) later when a layout holds it. */
    private static void assertPeriod(SlideShowActivity show, ViewPager pager, long ms) {
        // With the choreographer paused, frames wait for the clock, which is the extra frame the
        // method's comment allows for.
        ShadowChoreographer.setPaused(true);
        click(show, "Skip");
        int page = pager.getCurrentItem();
        // For ms 500, the page must not change by 499 ms and must have changed by 515 ms.
        idle(ms - 1);
        assertEquals(page, pager.getCurrentItem());
        idle(16);
        assertEquals(page + 1, pager.getCurrentItem());
        ShadowChoreographer.setPaused(false);
    }

    /**
     * Clicks the first view whose text contains the given text, ignoring case; it fails with an
     * index error when no view matches.
     */
    static void click(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static void touch(View v, int action) {
        // A single event at (1, 1); the pager sees only this action, with no move in between.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    @Test
    public void slideShowAdvancesPausesSkipsAndOpensVideo() throws IOException {
        ActivityController<SlideShowActivity> controller = slideShow("500");
        SlideShowActivity show = controller.get();
        ViewPager pager = show.findViewById(R.id.view_pager_ss);
        assertEquals(0, pager.getCurrentItem());
        click(show, "Reverse");
        assertPeriod(show, pager, 500);
        // While the finger is down the show holds: 2000 ms, four periods, still leaves page 2.
        touch(pager, MotionEvent.ACTION_DOWN);
        idle(2000);
        assertEquals(2, pager.getCurrentItem());
        touch(pager, MotionEvent.ACTION_UP);
        // Its slide to page 2 was not drawn yet, so the pager took the touch as a drag to page 1.
        assertEquals(1, pager.getCurrentItem());
        idle(500);
        assertEquals(2, pager.getCurrentItem());
        idle(500);
        assertEquals(3, pager.getCurrentItem());
        click(show, "Reverse");
        // Reverse steps back one page at once, and Skip then steps forward again.
        assertEquals(2, pager.getCurrentItem());
        click(show, "Skip");
        assertEquals(3, pager.getCurrentItem());
        View image = show.findViewById(R.id.display_iv);
        // A tap on the image pauses the show (no change over 2000 ms), and the next tap resumes it
        // (page 4 after 500 ms).
        image.performClick();
        idle(2000);
        assertEquals(3, pager.getCurrentItem());
        image.performClick();
        idle(500);
        assertEquals(4, pager.getCurrentItem());
        // A third tap pauses on the video page; settle lets that page lay out its play icon.
        image.performClick();
        StartApp.settle();
        playIcon(pager).performClick();
        Intent video = shadowOf(show).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // The video intent carries position 4, and PendingItems still holds all five items for
        // VideoActivity.
        assertEquals(4, video.getIntExtra(app.getString(R.string.position), -1));
        assertEquals(5, PendingItems.takeItems().size());
        image.performClick();
        idle(2000);
        // Back must broadcast the current page, 4, and finish.
        show.onBackPressed();
        assertEquals(4, lastBroadcast());
        assertTrue(show.isFinishing());
        controller.destroy();
        // Idling after destroy runs anything still posted, so work that fails once the activity is
        // gone fails the test here.
        idle(1000);
    }

    /**
     * Depth-first search that stops at the first ImageButton; the video test uses it as the play
     * and pause control.
     */
    private static View button(View v) {
        if (v instanceof ImageButton) return v;
        View found = null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            found = button(((ViewGroup) v).getChildAt(i));
        return found;
    }

    /**
     * The loop has no bound; a pager with no shown video_display view makes getChildAt return null
     * and the call fail.
     */
    private static View playIcon(ViewGroup pager) {
        for (int i = 0; ; i++)
            if (pager.getChildAt(i).findViewById(R.id.video_display).isShown())
                return pager.getChildAt(i).findViewById(R.id.video_display);
    }

    private int lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast must carry the scroll_position action; its int extra is returned, or
        // -1 when absent.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(app.getString(R.string.scroll_position), last.getAction());
        return last.getIntExtra(app.getString(R.string.scroll_position), -1);
    }

    @Test
    public void slideTimeFallsBackOnNonNumericAndIsRaisedTo100() throws IOException {
        // A non-numeric time shows a toast and falls back to a 3000 ms period.
        SlideShowActivity show = slideShow("abc").get();
        assertEquals("Only Numeric Will Work", ShadowToast.getTextOfLatestToast());
        assertPeriod(show, show.findViewById(R.id.view_pager_ss), 3000);
        // A time of 20 ms is raised to 100 ms.
        ActivityController<SlideShowActivity> c = slideShow("20");
        assertPeriod(c.get(), c.get().findViewById(R.id.view_pager_ss), 100);
        Bundle state = new Bundle();
        // The show is saved and rebuilt from the same intent and state; the 100 ms period must
        // survive, and the page ends on 4 after assertPeriod's skip and one period.
        c.pause().stop().saveInstanceState(state).destroy();
        show = Robolectric.buildActivity(SlideShowActivity.class, c.getIntent()).setup(state).get();
        ViewPager pager = show.findViewById(R.id.view_pager_ss);
        assertPeriod(show, pager, 100);
        assertEquals(4, pager.getCurrentItem());
    }

    @Test
    public void videoPlaysPausesAndOnCompletionBroadcastsNextAndCloses() throws IOException {
        ArrayList<MediaItem> list = items("a.png", "v.mp4", "b.png");
        // Registers a 1000 ms duration for the video's data source so the shadow player can play
        // and complete it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(list.get(1).uri)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        PendingItems.setItems(list);
        // Position 1 is the video item.
        Intent intent = new Intent(app, DisplayActivity.class).putExtra(app.getString(R.string.position), 1);
        DisplayActivity display = Robolectric.buildActivity(DisplayActivity.class, intent).setup().get();
        StartApp.settle();
        playIcon(display.findViewById(R.id.display_vp)).performClick();
        intent = shadowOf(display).getNextStartedActivity();
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // Runs tasks due now, which starts playback.
        idle(0);
        BetterVideoPlayer player = video.findViewById(R.id.bvp);
        assertTrue(player.isPlaying());
        View bars = video.getWindow().getDecorView();
        // Playing hides the navigation bar; pausing shows it again.
        assertNotEquals(0, bars.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        View control = button(player);
        control.performClick();
        assertFalse(player.isPlaying());
        assertEquals(0, bars.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        ArrayList<View> title = new ArrayList<>();
        player.findViewsWithText(title, "v.mp4", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, title.size());
        // While paused, 2000 ms must not complete the video. After resuming, 1000 ms reaches its
        // end, which finishes the screen and broadcasts position 2, the item after the video.
        idle(2000);
        assertFalse(video.isFinishing());
        control.performClick();
        assertTrue(player.isPlaying());
        idle(1000);
        assertTrue(video.isFinishing());
        assertEquals(2, lastBroadcast());

        // PendingItems is filled again so a second VideoActivity, built from the same intent, has
        // its list; back must finish it without playback ending.
        PendingItems.setItems(list);
        video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        video.onBackPressed();
        assertTrue(video.isFinishing());
    }
}
