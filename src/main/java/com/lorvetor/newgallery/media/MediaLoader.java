/*
 * Queries the external MediaStore files table through a ContentResolver and turns each cursor row
 * into an Album, MediaItem or MapMedia value pushed to an RxJava Observer. Each public getter
 * caches its Observable in a static field and builds a new one when the cached instance fails the
 * reuse check. Reusing a cached instance instead posts a global RxJava error handler, through
 * mainHandler, that logs undeliverable errors. The album and item queries read the media type
 * filter from FavoritesManager preferences and the sort column from default preferences. They then
 * walk the cursor from its last row to its first, skipping rows whose file no longer exists on
 * disk. All the work runs synchronously inside subscribeActual, on whatever thread subscribes.
 */
package com.lorvetor.newgallery.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.plugins.RxJavaPlugins;

import com.lorvetor.newgallery.R;
import com.lorvetor.newgallery.model.Album;
import com.lorvetor.newgallery.model.MapMedia;
import com.lorvetor.newgallery.model.MediaItem;
import com.lorvetor.newgallery.utils.FavoritesManager;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Load albums and items from the MediaStore.
 */
public class MediaLoader {
    /**
     * Each cached instance is rebuilt only when it is null or subscribe().isDisposed() on it is false. Arguments
     * given to a getter are captured when its instance is built.
     */
    private static Observable<Album> albumsObservable;
    /**
     * Items observable for one bucket; it is rebuilt whenever the requested id differs from
     * bucketId, which records the id it was built with.
     */
    private static Observable<MediaItem> bucketItems;
    /**
     * Last id passed to getBucketItems; it is compared with Objects.equals, so two null ids count
     * as equal.
     */
    private static String bucketId;
    /**
     * Cached observable of located media, with the same reuse rule as albumsObservable but no
     * argument to compare.
     */
    private static Observable<MapMedia> locationItemsObservable;
    /**
     * Albums from the latest album query, in the order their buckets were first registered;
     * replaced by a new list on each run, and counts grow in place while the cursor is walked.
     */
    private static ArrayList<Album> albums = new ArrayList<>();

    // projection for performing query on the content
    // provider for loading all albums
    private static final String albumProjection[] = new String[]{MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.LATITUDE,
            MediaStore.Images.ImageColumns.LONGITUDE};

    // projection for the query on the
    // MediaStore for loading items
    private static final Uri filesUri = MediaStore.Files.getContentUri("external");
    /**
     * Column order matters here: index 1 is DATA and index 3 is MIME_TYPE, which getLocationItems
     * reads by position.
     */
    private static final String itemProjection[] = new String[]{MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.LATITUDE,
            MediaStore.Images.ImageColumns.LONGITUDE};

    /**
     * Default preferences, filled on first use by getPreferences and then kept in this static
     * field, whatever context later callers pass.
     */
    private static SharedPreferences preferences = null;
    /**
     * Created during static initialization, so it posts to the Looper of the thread that first
     * loads this class; the no-argument Handler constructor needs that thread to have a Looper.
     */
    private static Handler mainHandler = new Handler();

    /**
     * Load all albums.
     *
     * @param context the application context.
     * @return the albums
     */
    public static Observable<Album> getAlbums(Context context) {
        // Evaluating this condition calls subscribe() on the cached instance, which runs its
        // subscribeActual, including the MediaStore query, on the calling thread before the choice
        // is made.
        if (albumsObservable == null || !albumsObservable.subscribe().isDisposed()) {
            albumsObservable = new Observable<Album>() {
                @Override
                protected void subscribeActual(Observer<? super Album> subscriber) {
                    // With a null context nothing is queried, and neither onNext nor onComplete is called on
                    // the subscriber.
                    if (context != null) {

                        // A bare column name with no ASC or DESC gives an ascending cursor;
                        // walking it from last to first below yields descending order, for example
                        // the newest DATE_ADDED first.
                        String sortOrder = getSortOrder(context);
                        String mediaTypeSelection = getMediaTypeSelection(context);

                        // The fallback selects images or videos, the same condition
                        // getMediaTypeSelection builds in its default branch.
                        if (mediaTypeSelection.isEmpty())
                            mediaTypeSelection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

                        // No selection arguments are passed because the selection string already
                        // holds the media type numbers.
                        Cursor albumCursor = context.getContentResolver().query(filesUri,
                                albumProjection,
                                mediaTypeSelection,
                                null,
                                sortOrder);
                        // Buckets already turned into albums; the index of an id here equals the
                        // index of its Album in albums, which the count update below relies on.
                        ArrayList<Long> bucketIds = new ArrayList<>();
                        Album album;
                        albums = new ArrayList<>();

                        assert albumCursor != null;
                        // moveToLast returns false on an empty cursor, so no album is emitted and
                        // only onComplete follows.
                        if (albumCursor.moveToLast()) {
                            do {
                                final long id = albumCursor.getLong(albumCursor.getColumnIndexOrThrow(
                                        albumProjection[0]));
                                final String name = albumCursor.getString(albumCursor.getColumnIndexOrThrow(
                                        albumProjection[1]));
                                final String path = albumCursor.getString(albumCursor.getColumnIndexOrThrow(
                                        albumProjection[2]));
                                final String mime = albumCursor.getString(albumCursor.getColumnIndexOrThrow(
                                        albumProjection[3]));
                                // A bucket is registered only from a row whose file exists; if its
                                // first rows walked point at missing files, a later row with an
                                // existing file registers it instead. Rows of an already
                                // registered bucket raise its count without any file check.
                                if (!bucketIds.contains(id)) {
                                    File checkFile = new File(albumCursor.getString(albumCursor.getColumnIndexOrThrow(albumProjection[2])));
                                    if (checkFile.exists()) {

                                        bucketIds.add(id);
                                        // The first registered bucket also yields an album titled
                                        // R.string.all_images with that bucket's id, path and
                                        // mime. It is passed to onNext but not stored in albums, which
                                        // keeps albums aligned index for index with bucketIds.
                                        if (bucketIds.size() == 1) {
                                            // This All images album is a separate object whose
                                            // count stays 1, because later rows update only the
                                            // albums list.
                                            subscriber.onNext(new Album(context.getString(R.string.all_images), path,
                                                    String.valueOf(id), mime, 1));
                                        }

                                        album = new Album(name, path,
                                                String.valueOf(id), mime, 1);

                                        // The same object is then stored, so count changes made by
                                        // later rows are visible to a subscriber that keeps it.
                                        subscriber.onNext(album);
                                        albums.add(album);

                                    }
                                } else {
                                    // Example: rows walked as A(exists), A, B(missing), B(exists)
                                    // emit All images with A's id and path, then album A, then
                                    // album B on the fourth row; A ends with count 2 and B with
                                    // count 1.
                                    albums.get(bucketIds.indexOf(id)).count++;
                                }
                            } while (albumCursor.moveToPrevious());
                        }

                        // Closed only after the whole walk, and onComplete follows, so it comes
                        // once per subscription and after every onNext.
                        albumCursor.close();
                        subscriber.onComplete();
                    }
                }
            };

        } else
            mainHandler.post(MediaLoader::installAlbumErrorHandler);

        // Returned whether freshly built or reused; a reused instance still queries with the
        // context it was built with.
        return albumsObservable;
    }

    /**
     * @param id      The album id.
     * @param context The application context.
     * @return The media items.
     */
    public static Observable<MediaItem> getBucketItems(String id, Context context) {
        // A call with another id rebuilds it too, since the instance queries the id it was built with.
        if (bucketItems == null || !bucketItems.subscribe().isDisposed() || !Objects.equals(id, bucketId)) {
            // Recorded before building so that the next call can compare against it.
            bucketId = id;
            bucketItems = new Observable<MediaItem>() {
                @Override
                protected void subscribeActual(Observer<? super MediaItem> subscriber) {

                    // Stays null on the path that returns early for a null context, so the close
                    // below is reached only after one of the two queries.
                    Cursor itemCursor = null;

                    // A non-empty id loads one bucket and a null or empty id loads every bucket. A
                    // null context returns without calling onComplete.
                    if (id != null && !id.isEmpty() && context != null) {

                        String sortOrder = getSortOrder(context);

                        // One bucket only, bound through a selection argument; unlike the
                        // all-buckets branch, the query itself applies no media type condition, so
                        // filtering by type happens per row below.
                        itemCursor = context.getContentResolver().query(
                                filesUri,
                                itemProjection,
                                MediaStore.Images.Media.BUCKET_ID + " =?",
                                new String[]{id},
                                sortOrder
                        );

                        // Read from FavoritesManager prefs, not the default preferences that
                        // getSortOrder uses; a missing key means all media.
                        String adapterFilter = FavoritesManager.getPrefs(context)
                                .getString("type", context.getString(R.string.allMedia));

                        assert itemCursor != null;
                        // Walked from last to first, reversing the ascending sort as in getAlbums.
                        if (itemCursor.moveToLast()) {
                            do {
                                MediaItem item = new MediaItem();
                                item.uri = "file://" + itemCursor.getString(itemCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                                item.path = itemCursor.getString(itemCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                                item.displayName = itemCursor.getString(itemCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
                                item.mimeType = itemCursor.getString(itemCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
                                item.duration = itemCursor.getLong(itemCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));
                                item.id = itemCursor.getString(itemCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
                                item.size = itemCursor.getLong(itemCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
                                item.dateTaken = itemCursor.getString(itemCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN));
                                item.latitude = itemCursor.getString(itemCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LATITUDE));
                                item.longitude = itemCursor.getString(itemCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LONGITUDE));

                                // Rows whose file is gone from disk are dropped without any signal
                                // to the subscriber.
                                final File checkFile = new File(item.path);

                                if (checkFile.exists()) {

                                    // Since && binds tighter than ||, an item passes when its mime
                                    // is non-null and the filter is images with an image mime,
                                    // videos with a video mime, or all media with either. A filter
                                    // matching none of the three strings emits nothing. The filter
                                    // is compared ignoring case, but startsWith on the mime is
                                    // case-sensitive.
                                    if (item.mimeType != null
                                            && (adapterFilter.equalsIgnoreCase(context.getString(R.string.images))
                                            && item.mimeType.startsWith(context.getString(R.string.image))
                                            || (adapterFilter.equalsIgnoreCase(context.getString(R.string.videos))
                                            && item.mimeType.startsWith(context.getString(R.string.video)))
                                            || adapterFilter.equalsIgnoreCase(context.getString(R.string.allMedia))
                                            && (item.mimeType.startsWith(context.getString(R.string.image))
                                            || item.mimeType.startsWith(context.getString(R.string.video))))) {
                                        subscriber.onNext(item);
                                    }

                                }
                            } while (itemCursor.moveToPrevious());
                        }

                    } else if (context == null) return;
                    else {

                        String sortOrder = getSortOrder(context);

                        // Unlike the one-bucket branch, the preferred media type also narrows the
                        // query itself.
                        String selection = getMediaTypeSelection(context);

                        if (selection.isEmpty())
                            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

                        // No bucket condition, so rows from every bucket arrive in one sort order.
                        itemCursor = context.getContentResolver().query(filesUri, itemProjection,
                                selection, null, sortOrder);

                        String adapterFilter = FavoritesManager.getPrefs(context)
                                .getString("type", context.getString(R.string.allMedia));

                        assert itemCursor != null;
                        if (itemCursor.moveToLast()) {
                            do {

                                MediaItem item = new MediaItem();
                                item.uri = "file://" + itemCursor.getString(itemCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                                item.path = itemCursor.getString(itemCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                                item.displayName = itemCursor.getString(itemCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
                                item.mimeType = itemCursor.getString(itemCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
                                item.duration = itemCursor.getLong(itemCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));
                                item.id = itemCursor.getString(itemCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
                                item.size = itemCursor.getLong(itemCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
                                item.dateTaken = itemCursor.getString(itemCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN));
                                item.latitude = itemCursor.getString(itemCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LATITUDE));
                                item.longitude = itemCursor.getString(itemCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LONGITUDE));

                                final File checkFile = new File(item.path);

                                if (checkFile.exists()) {
                                    if (item.mimeType != null) {
                                        // A non-null mime that starts with neither the image nor
                                        // the video prefix is dropped here, before the filter
                                        // test.
                                        if ((item.mimeType.startsWith(context.getString(R.string.image))
                                                || (item.mimeType.startsWith(context.getString(R.string.video))))) {

                                            if ((adapterFilter.equalsIgnoreCase(context.getString(R.string.images))
                                                    && item.mimeType.startsWith(context.getString(R.string.image))
                                                    || (adapterFilter.equalsIgnoreCase(context.getString(R.string.videos))
                                                    && item.mimeType.startsWith(context.getString(R.string.video)))
                                                    || adapterFilter.equalsIgnoreCase(context.getString(R.string.allMedia))
                                                    && (item.mimeType.startsWith(context.getString(R.string.image))
                                                    || item.mimeType.startsWith(context.getString(R.string.video))))) {

                                                subscriber.onNext(item);
                                            }


                                        }
                                    }
                                }
                            } while (itemCursor.moveToPrevious());
                        }

                    }

                    // Shared by both query branches; the null-context case has already returned,
                    // so a cursor has been queried by this point.
                    itemCursor.close();
                    subscriber.onComplete();

                }

            };
        } else mainHandler.post(MediaLoader::installBucketErrorHandler);

        return bucketItems;
    }

    /**
     * Load the images and videos for the map.
     *
     * @param context the application context.
     * @return Images and video with location information.
     */
    public static Observable<MapMedia> getLocationItems(Context context) {
        // Same reuse rule as getAlbums.
        if (locationItemsObservable == null || !locationItemsObservable.subscribe().isDisposed()) {
            locationItemsObservable = new Observable<MapMedia>() {
                @Override
                protected void subscribeActual(Observer<? super MapMedia> subscriber) {
                    if (context != null) {
                        // Ignores the media type and sort preferences: it always asks for images
                        // or videos ordered by DATE_ADDED, so the reverse walk yields the newest
                        // first.
                        final Cursor locationCursor = context.getContentResolver().query(filesUri,
                                itemProjection,
                                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                                        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                                        MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                                null,
                                MediaStore.Files.FileColumns.DATE_ADDED);

                        assert locationCursor != null;
                        if (locationCursor.moveToLast()) {

                            do {
                                MapMedia media = new MapMedia();
                                media.uri = "file://" + locationCursor.getString(locationCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                                media.name = locationCursor.getString(locationCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
                                media.mimeType = locationCursor.getString(locationCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
                                // Rows without a latitude are skipped before any file check. The
                                // strings are parsed with Double.valueOf, so text that is not a
                                // number throws NumberFormatException out of subscribeActual.
                                if (locationCursor.getString(locationCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LATITUDE)) != null) {
                                    media.position = new LatLng(Double.valueOf(locationCursor.getString(
                                            locationCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LATITUDE))),
                                            Double.valueOf(locationCursor.getString(
                                                    locationCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LONGITUDE))));

                                    // Reads by projection index: 3 is MIME_TYPE and 1 is DATA.
                                    final String mime = locationCursor.getString(locationCursor.getColumnIndexOrThrow(itemProjection[3]));
                                    final File checkFile = new File(locationCursor.getString(locationCursor.getColumnIndexOrThrow(itemProjection[1])));

                                    if (checkFile.exists()) {
                                        if (mime != null) {
                                            if ((mime.startsWith(context.getString(R.string.image)) || (mime.startsWith(context.getString(R.string.video))))) {

                                                if (media.position != null)
                                                    subscriber.onNext(media);

                                            }
                                        }
                                    }
                                }

                            } while (locationCursor.moveToPrevious());
                        }

                        // Closed before onComplete, so onComplete comes once per subscription and
                        // after every onNext.
                        locationCursor.close();
                        subscriber.onComplete();
                    }
                }
            };
        } else mainHandler.post(MediaLoader::installLocationErrorHandler);

        return locationItemsObservable;
    }

    // log location error.
    private static void logLocationError(Throwable t) {
        // Concatenating with "" turns a null throwable into the text null instead of throwing.
        Log.e("Undeliverable exception", "" + t);
    }

    // log bucket error.
    private static void logBucketError(Throwable t) {
        // Writes the same tag and message as the other two loggers, so a log line does not show
        // which observable failed.
        Log.e("Undeliverable exception", "" + t);
    }

    // log album error.
    private static void logAlbumError(Throwable t) {
        Log.e("Undeliverable exception", "" + t);
    }

    /**
     * Get the media type selection (images, videos or both).
     *
     * @param context the application context.
     * @return the media type selection.
     */
    private static String getMediaTypeSelection(Context context) {
        // Reads the same type key as the item filters; the value is compared ignoring case against
        // the localized images and videos strings.
        String adapterFilter = FavoritesManager.getPrefs(context)
                .getString("type", context.getString(R.string.allMedia));
        String selection = "";

        if (adapterFilter.equalsIgnoreCase(context.getString(R.string.images))) {
            // Names the column by its literal text media_type rather than the FileColumns constant
            // used elsewhere.
            selection = "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (adapterFilter.equalsIgnoreCase(context.getString(R.string.videos))) {
            selection = "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else {
            // Covers all media and any unrecognised value, so every branch returns a non-empty
            // selection.
            selection = "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                    " OR " +
                    "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }
        return selection;
    }

    // install a location error handler.
    private static void installLocationErrorHandler() {
        // Posted through mainHandler, so RxJavaPlugins.setErrorHandler receives logLocationError on that handler's
        // thread.
        RxJavaPlugins.setErrorHandler(MediaLoader::logLocationError);
    }

    // sort column chosen in the preferences.
    private static String getSortOrder(Context context) {
        // Key "sort Order" contains a space and a capital O; a missing key gives the empty string,
        // which falls through to DATE_ADDED.
        String sortChangeBy = getPreferences(context).getString("sort Order", "");
        String sortOrderType = "";
        // Comparisons ignore case, e.g. a stored value of size picks SIZE.
        if (sortChangeBy.equalsIgnoreCase("Display Name")) {
            sortOrderType = MediaStore.Images.Media.DISPLAY_NAME;
        } else if (sortChangeBy.equalsIgnoreCase("Size")) {
            sortOrderType = MediaStore.Images.Media.SIZE;
        } else {
            sortOrderType = MediaStore.Images.Media.DATE_ADDED;
        }
        return sortOrderType;
    }

    // install a bucket error handler.
    private static void installBucketErrorHandler() {
        // Replaces whichever global handler was set before; RxJavaPlugins holds a single handler,
        // so the most recent install wins.
        RxJavaPlugins.setErrorHandler(MediaLoader::logBucketError);
    }

    // lazy load default preferences.
    private static SharedPreferences getPreferences(Context context) {
        // The first context passed decides which preferences are cached; later calls return that
        // same instance.
        if (preferences == null) {
            return preferences = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            return preferences;
        }
    }

    // install an error handler for the albums observable.
    private static void installAlbumErrorHandler() {
        // Like the other installers, this runs on mainHandler's thread and overwrites the global
        // handler.
        RxJavaPlugins.setErrorHandler(MediaLoader::logAlbumError);
    }

}
