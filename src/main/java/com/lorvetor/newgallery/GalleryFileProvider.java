/*
 * Turns a file or path into a content Uri for this FileProvider; the authority string must match
 * the provider's declaration, and files outside its configured paths make getUriForFile throw
 * IllegalArgumentException.
 */
package com.lorvetor.newgallery;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class GalleryFileProvider extends FileProvider {
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, "com.lorvetor.newgallery.file_provider", file);
    }

    public static Uri getFileUri(Context context, String path) {
        return FileProvider.getUriForFile(context, "com.lorvetor.newgallery.file_provider", new File(path));
    }
}
