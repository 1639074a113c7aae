// Stand-in for the device's MediaStore provider (authority "media"), which Robolectric lacks: one SQLite
// table "files" behind content://media/external/file and external/images|video/media. The app's
// manifest does not declare it; the host (start example, tests) registers it.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Answers every uri from one table and checks no caller permission, unlike the platform's media
 * provider, which requires storage permissions before it reads or writes; onUpgrade is empty, so
 * the schema stays at version 1.
 */
public class MediaProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, description TEXT, mime_type TEXT,"
                        + " media_type INTEGER DEFAULT 0, bucket_id INTEGER, bucket_display_name TEXT,"
                        + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, duration INTEGER,"
                        + " _size INTEGER, latitude DOUBLE, longitude DOUBLE)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** 1 for images uris, 3 for video uris, 0 for files. */
    private static int mediaType(Uri uri) {
        List<String> s = uri.getPathSegments();
        String kind = s.size() > 1 ? s.get(1) : "";
        return kind.equals("images") ? 1 : kind.equals("video") ? 3 : 0;
    }

    private static String rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last) ? last : null;
    }

    /** Builds the where clause for uri and selection, filling args in placeholder order. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        StringBuilder w = new StringBuilder("1");
        int type = mediaType(uri);
        if (type != 0) {
            w.append(" AND media_type=?");
            args.add(String.valueOf(type));
        }
        String id = rowId(uri);
        if (id != null) {
            w.append(" AND _id=?");
            args.add(id);
        }
        if (!TextUtils.isEmpty(selection)) {
            w.append(" AND (").append(selection).append(')');
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        return w.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> args = new ArrayList<>();
        String w = where(uri, selection, selectionArgs, args);
        return helper.getReadableDatabase().query("files", projection, w,
                args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        String path = v.getAsString("_data");
        if (path == null) {
            String title = v.getAsString("title");
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            path = new File(dir, (title != null ? title : String.valueOf(System.currentTimeMillis())) + ".jpg").getPath();
            v.put("_data", path);
        }
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        long now = System.currentTimeMillis() / 1000;
        String mime = v.getAsString("mime_type");
        String name = file.getName();
        if (mime == null) mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        if (mime == null && mediaType(uri) == 1) mime = "image/jpeg";
        int type = mediaType(uri);
        if (type == 0 && mime != null) type = mime.startsWith("image/") ? 1 : mime.startsWith("video/") ? 3 : 0;
        putIfAbsent(v, "mime_type", mime);
        putIfAbsent(v, "media_type", type);
        putIfAbsent(v, "_display_name", file.getName());
        putIfAbsent(v, "bucket_id", parent == null ? null : parent.getPath().toLowerCase(Locale.ROOT).hashCode());
        putIfAbsent(v, "bucket_display_name", parent == null ? null : parent.getName());
        putIfAbsent(v, "date_added", now);
        putIfAbsent(v, "date_modified", now);
        putIfAbsent(v, "_size", file.exists() ? file.length() : null);
        long id = helper.getWritableDatabase().insert("files", null, v);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /** Text values suffice: SQLite's column affinity stores numbers as numbers. */
    private static void putIfAbsent(ContentValues v, String key, Object value) {
        if (value != null && v.get(key) == null) v.put(key, String.valueOf(value));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String w = where(uri, selection, selectionArgs, args);
        return helper.getWritableDatabase().update("files", values, w, args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String w = where(uri, selection, selectionArgs, args);
        return helper.getWritableDatabase().delete("files", w, args.toArray(new String[0]));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (c.moveToFirst()) path = c.getString(0);
        }
        if (path == null) throw new FileNotFoundException(uri.toString());
        File file = new File(path);
        if (!mode.equals("r")) file.getAbsoluteFile().getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        if (rowId(uri) == null) return "vnd.android.cursor.dir/" + uri.getPathSegments().get(1);
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
