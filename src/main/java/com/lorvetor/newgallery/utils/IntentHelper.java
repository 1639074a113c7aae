/*
 * Static helpers for activity launching, window chrome and path classification. Both launch
 * methods end in applyTransition, which calls overridePendingTransition right after startActivity
 * so the slide animation applies to that launch. The two window methods work on different
 * mechanisms: setSystemUiVisible sets decor-view system UI flags (delegating hiding to
 * WindowUtils), while configureWindow toggles the window's FLAG_FULLSCREEN. The path checks rely
 * on FileUtils.getMimeType and treat an unknown type as neither image nor video.
 */
package com.lorvetor.newgallery.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lorvetor.newgallery.R;

public class IntentHelper {

    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is the only way this returns false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
        // overridePendingTransition only affects the transition of the activity just started, so
        // it must come after startActivity.
        applyTransition(activity);
    }

    public static void launchActivity(Activity activity, Intent intent) {
        startActivity(activity, intent);
    }

    public static void applyTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.push_in_from_right, R.anim.push_out_to_left);
    }

    /** Shows the status and navigation bars over the content, or hides them (immersive). */
    public static void setSystemUiVisible(Window window, boolean visible) {
        // The visible branch keeps the layout flags, so content stays laid out behind the bars
        // without a jump, but drops the hide flags, so both bars reappear.
        if (visible)
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        else
            WindowUtils.hideSystemUi(window);
    }

    /** fullscreen: hides the status bar; false shows it. */
    public static void configureWindow(Window window, boolean fullscreen) {
        if (fullscreen) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static int dpToPx(int dp) {
        // Uses the system display metrics, not a context's, and rounds to the nearest pixel: 8 dp
        // at density 2.0 gives 16 px, and 3 dp at 1.5 gives 4.5, rounded to 5.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean isImagePath(String path) {
        String mime = FileUtils.getMimeType(path);
        // A null MIME type, as for an unrecognised extension, yields false.
        return mime != null && mime.startsWith("image/");
    }

    public static boolean isVideoPath(String path) {
        String mime = FileUtils.getMimeType(path);
        return mime != null && mime.startsWith("video/");
    }
}
