/*
 * Builds a multi-line text summary of a media item, preferring what the file on disk reports and
 * falling back to the item's stored fields when the file or its data is unavailable.
 */
package com.lorvetor.newgallery.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.format.Formatter;

import com.lorvetor.newgallery.model.MediaItem;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class FormatUtils {

    /** Name, path, size, date taken, type and (for an image) resolution, one per line. */
    public static String getFileInfo(MediaItem item, Context context) {
        File file = new File(item.path);
        long date;
        try {
            // dateTaken is parsed as epoch milliseconds; null or non-numeric text throws
            // NumberFormatException and falls back to the file's last-modified time, which is 0
            // (the epoch) for a missing file.
            date = Long.parseLong(item.dateTaken);
        } catch (NumberFormatException e) {
            date = file.lastModified();
        }
        StringBuilder info = new StringBuilder()
                .append("Name: ").append(file.getName())
                .append("\nPath: ").append(item.path)
                .append("\nSize: ").append(Formatter.formatFileSize(context, file.exists() ? file.length() : item.size))
                .append("\nDate: ").append(DateFormat.getDateTimeInstance().format(new Date(date)))
                .append("\nType: ").append(item.mimeType);
        if (item.mimeType != null && item.mimeType.startsWith("image")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read, so no pixel memory is allocated; if decoding fails,
            // BitmapFactory leaves outWidth and outHeight at -1, giving "-1x-1".
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(item.path, options);
            info.append("\nResolution: ").append(options.outWidth).append('x').append(options.outHeight);
        }
        return info.toString();
    }
}
