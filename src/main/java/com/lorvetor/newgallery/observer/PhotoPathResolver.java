package com.lorvetor.newgallery.observer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.lorvetor.newgallery.utils.FileUtils;

import java.io.File;
import java.io.InputStream;

public class PhotoPathResolver {

    /** The file behind a file uri, or a content uri's "_data"; null when there is none. */
    public static String getPath(Context context, Uri uri) {
        try {
            if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Copies the uri's content into the cache dir (extension from its type); null on failure. */
    public static String getFallbackPath(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            String type = context.getContentResolver().getType(uri);
            String ext = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            File file = new File(context.getCacheDir(), "shared_" + System.currentTimeMillis() + (ext == null ? "" : "." + ext));
            FileUtils.copy(in, file);
            return file.getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
