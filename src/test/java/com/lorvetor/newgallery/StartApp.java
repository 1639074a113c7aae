/*
 * Runs the app from its launch intent to the first screen that starts nothing more, printing that
 * screen's name and its visible texts depth-first. start calls the other methods in a fixed order:
 * the media provider is registered before index, because index inserts through the app's content
 * resolver under authority "media". Storage is granted before the first activity is built. settle
 * is also called by ViewerTest after each user action.
 */
package com.lorvetor.newgallery;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.lorvetor.newgallery.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/**
 * The host's part of the README's start, not a test: registers the MediaStore stand-in, indexes
 * the images and videos under -Dmedia.dir, grants storage as the user's tap would, launches the
 * launcher activity, follows the activities it starts and prints the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        String dir = System.getProperty("media.dir");
        // Without the media.dir property the store stays empty and the app starts with no media.
        if (dir != null) index(app, new File(dir));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // The chain stops when an activity starts nothing, or starts an intent with no component,
        // such as an implicit one.
        while (intent != null && intent.getComponent() != null) {
            activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            settle();
            // Only one started intent is followed from each activity.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    /** Adds each image and video file under dir to the MediaStore; its album is its folder. */
    static void index(Application app, File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                index(app, file);
                continue;
            }
            // FileUtils derives the type from the path, so a file it can't type, or one that is
            // neither image nor video, is skipped.
            String mime = FileUtils.getMimeType(file.getPath());
            if (mime != null && (mime.startsWith("image/") || mime.startsWith("video/"))) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                // Only the path and type are given, and the provider fills in the remaining
                // columns.
                app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
            }
        }
    }

    /** Lets the main looper and the app's background threads run for a while. */
    static void settle() {
        // Thirty rounds give 3 s of looper time and about 0.6 s of real time, so background
        // threads can post their results to the main thread.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the settling early.
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(Intent intent) {
        try {
            // A component that is not on the test classpath becomes an IllegalStateException and
            // ends the run.
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree prints
        // nothing.
        if (!view.isShown()) return;
        // Empty texts are skipped, and each other text prints on its own line, indented two
        // spaces, in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
