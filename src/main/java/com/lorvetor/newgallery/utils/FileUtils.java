/*
 * Static file helpers for the gallery: mime lookup by extension, renaming, sharing, stream
 * copying, cache clearing and inserting MediaStore rows. Four AsyncTask subclasses delete, copy,
 * list and save off the main thread and report from onPostExecute on the main thread. Three report
 * through PassTextListener.passText with a state string the caller matches, and the listing task
 * reports through ListCallback. The three tasks that hold a context keep only the application
 * context.
 */
package com.lorvetor.newgallery.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.lorvetor.newgallery.GalleryFileProvider;
import com.lorvetor.newgallery.R;
import com.lorvetor.newgallery.model.MediaItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class FileUtils {
    /**
     * Used for deletes and for rows whose type is neither image nor video.
     */
    private static final Uri FILES = MediaStore.Files.getContentUri("external");

    /** Empties the app's cache folder, keeping the folder itself. */
    public static void clearCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for a path that is not a readable directory, and then nothing
        // happens.
        if (files == null) return;
        for (File file : files) {
            // Subfolders are emptied first, since File.delete does not remove a folder that still
            // has entries.
            if (file.isDirectory()) deleteContents(file);
            file.delete();
        }
    }

    public static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        // The extension after the last dot is lowercased, so "a.JPG" looks up "jpg"; a name
        // without a dot looks up the empty extension.
        String ext = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    /** The path of a file named newName in path's folder; path's extension is kept if newName has none. */
    public static String replaceFileName(String path, String newName) {
        File file = new File(path);
        int dot = file.getName().lastIndexOf('.');
        // replaceFileName("/p/a.jpg", "b") gives "/p/b.jpg", while "b.png" is used as it stands.
        if (!newName.contains(".") && dot >= 0) newName += file.getName().substring(dot);
        return new File(file.getParent(), newName).getPath();
    }

    /** Renames src to dest; an existing dest is not overwritten. */
    public static boolean renameFile(File src, File dest) {
        // renameTo is not tried when dest exists; false means either that or a failed rename.
        return !dest.exists() && src.renameTo(dest);
    }

    /** A chooser sending the items' files through GalleryFileProvider. */
    public static void shareFiles(ArrayList<MediaItem> items, Context context) {
        ArrayList<Uri> uris = new ArrayList<>();
        String type = null;
        for (MediaItem item : items) {
            uris.add(GalleryFileProvider.getFileUri(context, item.path));
            String mime = item.mimeType == null ? "*/*" : item.mimeType;
            int slash = mime.indexOf('/');
            // Mixed types widen to "image/*" or "*/*".
            if (type == null) type = mime;
            else if (!type.equals(mime))
                type = type.startsWith(mime.substring(0, slash + 1)) ? mime.substring(0, slash) + "/*" : "*/*";
        }
        // One file goes as ACTION_SEND with a single stream extra and more go as
        // ACTION_SEND_MULTIPLE with a list; the read flag lets the receiving app open the content
        // uris.
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                .setType(type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static void copy(InputStream in, File dest) throws IOException {
        // Only the output is closed here; the caller owns and closes the input stream.
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            // Reads 8 KB at a time until read stops returning bytes (-1 at end of stream).
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }

    /** Adds a row for file, under the images or video table by its type (which sets media_type). */
    private static void addToMediaStore(Context context, File file, String mime) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        // "image/png" goes to the images table, "video/mp4" to the video table, and null or any
        // other type to the files table.
        Uri table = mime == null ? FILES : mime.startsWith("image") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : mime.startsWith("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : FILES;
        context.getContentResolver().insert(table, values);
    }

    /** Deletes the files and their MediaStore rows, then passText("delete", "delete"). */
    public static class DeleteFilesTask extends AsyncTask<ArrayList<MediaItem>, Void, Void> {
        private final Context context;
        private final PassTextListener listener;

        public DeleteFilesTask(Context context, PassTextListener listener) {
            this.context = context.getApplicationContext();
            this.listener = listener;
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(ArrayList<MediaItem>... lists) {
            // Only the first list argument is processed.
            for (MediaItem item : lists[0]) {
                new File(item.path).delete();
                // The row whose data column equals the path is removed whether or not the file
                // deletion succeeded.
                context.getContentResolver().delete(FILES, MediaStore.MediaColumns.DATA + " = ?",
                        new String[]{item.path});
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            listener.passText("delete", "delete");
        }
    }

    /** Copies the files into NewGallery on external storage and indexes them, then passText("copied", "copied"). */
    public static class CopyStatusesTask extends AsyncTask<ArrayList<MediaItem>, Void, Void> {
        private final Context context;
        private final PassTextListener listener;

        public CopyStatusesTask(Context context, PassTextListener listener) {
            this.context = context.getApplicationContext();
            this.listener = listener;
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(ArrayList<MediaItem>... lists) {
            // The NewGallery folder at the root of external storage, created if it is missing.
            File dir = new File(Environment.getExternalStorageDirectory(), "NewGallery");
            dir.mkdirs();
            for (MediaItem item : lists[0]) {
                File src = new File(item.path);
                File dest = new File(dir, src.getName());
                // On a name clash the current time in ms is prefixed, giving "<millis>_photo.jpg"
                // for photo.jpg.
                if (dest.exists()) dest = new File(dir, System.currentTimeMillis() + "_" + src.getName());
                try (InputStream in = new FileInputStream(src)) {
                    copy(in, dest);
                    // The item's mime type is used if set, else one is looked up from the copy's
                    // extension.
                    addToMediaStore(context, dest, item.mimeType != null ? item.mimeType : getMimeType(dest.getPath()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            listener.passText("copied", "copied");
        }
    }

    /** Lists the images and videos of WhatsApp/Media/.Statuses for ListCallback.onListReady. */
    public static class LoadStatusesTask extends AsyncTask<Void, Void, ArrayList<MediaItem>> {
        private final ListCallback callback;

        public LoadStatusesTask(Context context, ListCallback callback) {
            this.callback = callback;
        }

        @Override
        protected ArrayList<MediaItem> doInBackground(Void... voids) {
            ArrayList<MediaItem> items = new ArrayList<>();
            // The .Statuses folder under external storage; if it is missing or unreadable,
            // listFiles gives null and an empty list is reported.
            File[] files = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses").listFiles();
            if (files == null) return items;
            for (File file : files) {
                String mime = getMimeType(file.getPath());
                // Only files whose extension maps to an image/ or video/ type are listed.
                if (mime == null || !(mime.startsWith("image/") || mime.startsWith("video/"))) continue;
                MediaItem item = new MediaItem();
                item.uri = "file://" + file.getAbsolutePath();
                item.path = file.getAbsolutePath();
                item.mimeType = mime;
                item.displayName = file.getName();
                item.size = file.length();
                // dateTaken holds the last-modified time in ms as a string.
                item.dateTaken = "" + file.lastModified();
                items.add(item);
            }
            // The grid shows index 3 as its full-width ad slot, so a null holds that place.
            if (items.size() > 3) items.add(3, null);
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<MediaItem> items) {
            callback.onListReady(items);
        }
    }

    /** Saves a bitmap as Pictures/NewGallery/IMG_<time>.jpg and indexes it, then passText("bitmapDone", path). */
    public static class SaveBitmapTask extends AsyncTask<Bitmap, Void, String> {
        private final Context context;
        private final PassTextListener listener;

        public SaveBitmapTask(Context context, PassTextListener listener) {
            this.context = context.getApplicationContext();
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "NewGallery");
            dir.mkdirs();
            // The name carries the current time in ms, so repeated saves get distinct files.
            File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                // JPEG at quality 90.
                bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write returns no path, and onPostExecute then reports failure.
                return null;
            }
            // The file is indexed only after the write succeeded.
            addToMediaStore(context, file, "image/jpeg");
            return file.getAbsolutePath();
        }

        @Override
        protected void onPostExecute(String path) {
            // A failed save reports "failed", which no listener opens.
            if (path == null) listener.passText("failed", "failed");
            else listener.passText("bitmapDone", path);
        }
    }
}
