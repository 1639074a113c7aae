package com.lorvetor.newgallery.BetterPlayer.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PlayerUtils {
    /**
     * Retrieves the width of the screen, in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }


    /**
     * @param context   used to resolve the drawable
     * @param attribute the resource attribute that contains the id of the drawable to be resolved
     * @return The resolved {@code Drawable}
     */
    public static Drawable getThemeDrawable(Context context, int attribute) {
        return resolveDrawable(context, attribute, null);
    }


    /**
     * Returns fallback when the theme attribute resolves to no drawable. The TypedArray is
     * recycled in every case, including when getDrawable throws.
     */
    private static Drawable resolveDrawable(Context context, int attribute, Drawable fallback) {
        TypedArray arr = context.getTheme().obtainStyledAttributes(new int[]{attribute});
        try {
            Drawable result = arr.getDrawable(0);
            if (result == null) result = fallback;
            return result;
        } finally {
            arr.recycle();
        }
    }


    /**
     * position is in milliseconds, and hours appear only when nonzero. Example: 3,725,000 ms gives
     * "01:02:05" and 65,000 ms gives "01:05". negativePrefix only adds a leading minus sign.
     */
    public static String formatTime(long position, boolean negativePrefix) {
        long hours = TimeUnit.MILLISECONDS.toHours(position);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(position);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(position);

        if (hours > 0) {
            return String.format(Locale.getDefault(), "%s%02d:%02d:%02d", negativePrefix ? "-" : "", hours,
                    minutes - TimeUnit.HOURS.toMinutes(hours), seconds - TimeUnit.MINUTES.toSeconds(minutes));
        } else {
            return String.format(Locale.getDefault(), "%s%02d:%02d", negativePrefix ? "-" : "", minutes,
                    seconds - TimeUnit.MINUTES.toSeconds(minutes));
        }
    }
}
