/*
 * Drives DisplayActivity through Robolectric as a user would, opening it on a list handed over
 * through PendingItems, on a file path extra, or on a media content uri. The tests then check the
 * title, thumbnail strip, toolbar, share, delete, popup menu, rename, crop and edit. png writes
 * real image files under external storage and item wraps them as MediaItems. grid and open start
 * the viewer and call StartApp.settle so posted work runs before assertions. open keeps the
 * activity controller in the field shown, so a test can save state and recreate the viewer. Each
 * action is followed by settle before its result is read.
 */
package com.lorvetor.newgallery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.lorvetor.newgallery.activities.DisplayActivity;
import com.lorvetor.newgallery.activities.EditImageActivity;
import com.lorvetor.newgallery.activities.SettingsActivity;
import com.lorvetor.newgallery.activities.SlideShowActivity;
import com.lorvetor.newgallery.media.PendingItems;
import com.lorvetor.newgallery.model.MediaItem;
import com.lorvetor.newgallery.utils.FavoritesManager;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The shadow below replaces MediaStore.Images.Media.getBitmap in every test of this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewerTest.DecodingMedia.class)
public class ViewerTest {
    /** Robolectric's MediaStore.Images.Media.getBitmap returns a blank 100x100; a device decodes. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws Exception {
            // Reading through the resolver serves both file and content uris, and the stream is
            // closed once decoded.
            try (InputStream in = cr.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    private Application app;
    /**
     * Each Robolectric test gets its own external storage, so setUp recreates this folder every
     * time.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Pics");

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        dir.mkdirs();
        // FileProvider keeps its roots per authority across tests; each test has its own storage.
        java.lang.reflect.Field c = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so it is made accessible before its map is cleared.
        c.setAccessible(true);
        ((java.util.Map<?, ?>) c.get(null)).clear();
    }

    private File png(String name) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The 40x20 size is what the crop and edit tests measure; the PNG quality of 100 has
            // no effect on lossless PNG.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private MediaItem item(File f, String mime) {
        MediaItem m = new MediaItem();
        m.path = f.getPath();
        m.uri = "file://" + f.getPath();
        m.mimeType = mime;
        // The file name serves as the id, so items in one folder get distinct ids.
        m.id = f.getName();
        return m;
    }

    private DisplayActivity grid(int n) throws Exception {
        ArrayList<MediaItem> list = new ArrayList<>();
        // Files are p0.png to p(n-1).png, and position 2 opens the viewer on the third one, so
        // grid(8) shows "3 of 8".
        for (int i = 0; i < n; i++) list.add(item(png("p" + i + ".png"), "image/png"));
        PendingItems.setItems(list);
        return open(new Intent(app, DisplayActivity.class).putExtra(app.getString(R.string.position), 2));
    }

    private ActivityController<DisplayActivity> shown;

    private DisplayActivity open(Intent intent) {
        // setup runs create, start and resume, and the controller is kept so viewerFromGrid can
        // stop and recreate the activity.
        shown = Robolectric.buildActivity(DisplayActivity.class, intent).setup();
        StartApp.settle();
        return shown.get();
    }

    private String title(Activity a) {
        return ((TextView) a.findViewById(R.id.tool_text)).getText().toString();
    }

    private Intent inner(Activity a) {
        // Share wraps its intent in a chooser; this consumes the started chooser, asserts its
        // action and returns the wrapped intent.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private Menu menu(DisplayActivity a) {
        // The overflow button shows a popup, and its menu is read from the latest popup
        // Robolectric recorded.
        a.findViewById(R.id.tool_menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    private Intent click(DisplayActivity a, Menu m, int id) {
        // The item is dispatched straight to the activity. Passing a menu lets one popup serve
        // several clicks, and null opens a new one.
        a.onMenuItemClick((m == null ? menu(a) : m).findItem(id));
        StartApp.settle();
        // The result is null when the item starts no activity, as with copy.
        return shadowOf(a).getNextStartedActivity();
    }

    private String rename(DisplayActivity a, String name) {
        click(a, null, R.id.details);
        // The details item opens a dialog whose custom container holds the name field as its first
        // child.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) d.findViewById(R.id.custom)).getChildAt(0)).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        // The message still shows the details of the old file, which viewerMenu checks for the old
        // name and "Size: ".
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void viewerFromGrid() throws Exception {
        DisplayActivity a = grid(8);
        assertEquals("3 of 8", title(a));
        ViewPager pager = a.findViewById(R.id.display_vp);
        RecyclerView strip = a.findViewById(R.id.recycler_display);
        // Position 7 is not yet bound because it lies off screen in the strip.
        assertNull(strip.findViewHolderForAdapterPosition(7));
        pager.setCurrentItem(7, false);
        StartApp.settle();
        assertEquals("8 of 8", title(a));
        // Moving the pager to 7 scrolls the strip until that thumbnail is bound.
        assertNotNull(strip.findViewHolderForAdapterPosition(7));
        // Tapping thumbnail 5 moves the pager to index 5, and computeScroll ends its scroll, so
        // the title reads "6 of 8".
        strip.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.iv_image_rv).performClick();
        StartApp.settle();
        pager.computeScroll();
        assertEquals("6 of 8", title(a));

        View toolbar = a.findViewById(R.id.toolbar_display);
        // The toolbar starts translated upward, and a tap on the image brings it back to 0.
        assertTrue(toolbar.getTranslationY() < 0);
        a.findViewById(R.id.display_iv).performClick();
        StartApp.settle();
        assertEquals(0f, toolbar.getTranslationY(), 0);

        a.findViewById(R.id.tool_share).performClick();
        Intent send = inner(a);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The holder at 6 is taken before p5.png is deleted; afterwards the same view must sit at
        // 5, with the title still "6 of 7".
        View next = strip.findViewHolderForAdapterPosition(6).itemView;
        a.findViewById(R.id.tool_delete).performClick();
        StartApp.settle();
        assertEquals("6 of 7", title(a));
        assertSame(next, strip.findViewHolderForAdapterPosition(5).itemView);
        assertFalse(new File(dir, "p5.png").exists());
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals("File deleted", ShadowToast.getTextOfLatestToast());
        // Tapping the moved thumbnail keeps index 5, so the title does not change.
        next.findViewById(R.id.iv_image_rv).performClick();
        StartApp.settle();
        pager.computeScroll();
        assertEquals("6 of 7", title(a));

        Bundle state = new Bundle();
        // The activity is torn down with its state saved and rebuilt from the same intent and
        // bundle, and it must come back on index 5.
        shown.pause().stop().saveInstanceState(state).destroy();
        shown = Robolectric.buildActivity(DisplayActivity.class, a.getIntent()).setup(state);
        StartApp.settle();
        a = shown.get();
        assertEquals("6 of 7", title(a));
        // Back broadcasts the current index, 5, under scroll_position, and then finishes.
        a.onBackPressed();
        Intent b = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(app.getString(R.string.scroll_position), b.getAction());
        assertEquals(5, b.getIntExtra(app.getString(R.string.scroll_position), -1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void viewerFromPathAndMediaStoreUri() throws Exception {
        File f = png("solo.png");
        // A path extra alone gives a one-item pager.
        DisplayActivity a = open(new Intent(app, DisplayActivity.class).putExtra("PATH_INTENT_KEY", f.getPath()));
        assertEquals(1, ((ViewPager) a.findViewById(R.id.display_vp)).getAdapter().getCount());
        assertEquals("1 of 1", ((TextView) a.findViewById(R.id.tool_text)).getText().toString());
        // solo.png is the only file in this test's folder, so it becomes row 1 of the fresh media
        // table.
        StartApp.index(app, dir);
        a = open(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/images/media/1")));
        ViewPager pager = a.findViewById(R.id.display_vp);
        assertEquals(1, pager.getAdapter().getCount());
        a.findViewById(R.id.tool_share).performClick();
        // The shared uri ends with the file name, so the viewer resolved the media row to its
        // file.
        assertEquals(f.getName(), ((Uri) inner(a).getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        a.onBackPressed();
        assertTrue(shadowOf(app).getBroadcastIntents().get(0).getBooleanExtra(app.getString(R.string.hasDeleted), false));
    }

    @Test
    public void stripDropsAnItemWhoseFileIsGone() throws Exception {
        ArrayList<MediaItem> list = new ArrayList<>();
        for (int i = 0; i < 5; i++) list.add(item(png("p" + i + ".png"), "image/png"));
        // p3.png is removed before the viewer opens, so both the strip and the pager hold 4 of the
        // 5 items, even after moving to index 3.
        new File(dir, "p3.png").delete();
        PendingItems.setItems(list);
        DisplayActivity a = open(new Intent(app, DisplayActivity.class).putExtra(app.getString(R.string.position), 2));
        ViewPager pager = a.findViewById(R.id.display_vp);
        assertEquals(4, ((RecyclerView) a.findViewById(R.id.recycler_display)).getAdapter().getItemCount());
        pager.setCurrentItem(3, false);
        StartApp.settle();
        assertEquals(4, pager.getAdapter().getCount());
    }

    @Test
    public void viewerMenu() throws Exception {
        DisplayActivity a = grid(3);
        Menu m = menu(a);
        Intent open = click(a, m, R.id.open_with).getParcelableExtra(Intent.EXTRA_INTENT);
        // Choosing open with leaves the "my_pic" preference unset.
        assertNull(FavoritesManager.getPrefs(app).getString("my_pic", null));
        assertEquals("com.lorvetor.newgallery.file_provider", open.getData().getAuthority());
        Intent use = click(a, m, R.id.use_as).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.lorvetor.newgallery.file_provider", use.getData().getAuthority());
        assertEquals(SlideShowActivity.class.getName(), click(a, m, R.id.slide_show).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), click(a, m, R.id.action_settings).getComponent().getClassName());
        // Copy starts nothing and only reports success by toast.
        click(a, m, R.id.copy);
        assertEquals("Files copied", ShadowToast.getTextOfLatestToast());

        // The new name keeps the file's extension, so "renamed" becomes renamed.png, and the next
        // share uses the new file.
        String text = rename(a, "renamed");
        assertTrue(text, text.contains("p2.png") && text.contains("Size: "));
        assertTrue(new File(dir, "renamed.png").exists());
        assertFalse(new File(dir, "p2.png").exists());
        assertEquals("File renamed", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.tool_share).performClick();
        assertEquals("renamed.png", ((Uri) inner(a).getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void renameRefusesExistingName() throws Exception {
        DisplayActivity a = grid(3);
        // Renaming p2.png to an existing sibling's name fails and leaves p2.png in place.
        rename(a, "p1.png");
        assertEquals("Rename failed", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dir, "p2.png").exists());
    }

    @Test
    public void cropImageAndVideo() throws Exception {
        File v = new File(dir, "clip.mp4");
        // An empty file typed as video/mp4 exercises the viewer's non-image paths.
        v.createNewFile();
        ArrayList<MediaItem> list = new ArrayList<>();
        list.add(item(v, "video/mp4"));
        PendingItems.setItems(list);
        DisplayActivity a = open(new Intent(app, DisplayActivity.class).putExtra(app.getString(R.string.position), 0));
        // Crop on a video only shows crop_error and starts no activity.
        a.findViewById(R.id.tool_crop).performClick();
        assertEquals(app.getString(R.string.crop_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Edit still starts EditImageActivity for the video, and that activity finishes at once
        // with the file_not_found toast.
        Activity edit = Robolectric.buildActivity(EditImageActivity.class, click(a, null, R.id.edit)).setup().get();
        assertTrue(edit.isFinishing());
        assertEquals(app.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());
        // Deleting the only item finishes the viewer.
        a.findViewById(R.id.tool_delete).performClick();
        StartApp.settle();
        assertTrue(a.isFinishing());

        a = grid(3);
        a.findViewById(R.id.tool_crop).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(203, r.requestCode);
        Intent req = r.intent;
        // The cropper runs on the request intent, and its result is handed back to the viewer as
        // the system would deliver it.
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, req).setup().get();
        crop.findViewById(R.id.crop_button).performClick();
        shadowOf(a).receiveResult(req, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        StartApp.settle();
        Intent next = shadowOf(a).getNextStartedActivity();
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // Decoding bounds only reads the cropped file's size without loading its pixels.
        BitmapFactory.decodeFile(next.getStringExtra("PATH_INTENT_KEY"), o);
        assertEquals(20, o.outWidth);
        assertEquals(DisplayActivity.class.getName(), next.getComponent().getClassName());
        // Backing out of the cropped file's viewer leaves the first viewer on p2.png, which the
        // share below confirms.
        open(next).onBackPressed();
        StartApp.settle();
        a.findViewById(R.id.tool_share).performClick();
        assertEquals("p2.png", ((Uri) inner(a).getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void editRotatesAndSaves() throws Exception {
        Intent i = click(grid(3), null, R.id.edit);
        assertEquals(EditImageActivity.class.getName(), i.getComponent().getClassName());
        Activity e = Robolectric.buildActivity(EditImageActivity.class, i).setup().get();
        // One rotation turns the 40x20 image into 20x40, and saving opens the viewer on the
        // written file.
        e.findViewById(R.id.edit_rotate).performClick();
        e.findViewById(R.id.edit_save).performClick();
        StartApp.settle();
        Intent next = shadowOf(e).getNextStartedActivity();
        assertEquals(DisplayActivity.class.getName(), next.getComponent().getClassName());
        Bitmap b = BitmapFactory.decodeFile(next.getStringExtra("PATH_INTENT_KEY"));
        assertEquals(20, b.getWidth());
        assertEquals(40, b.getHeight());
    }
}
