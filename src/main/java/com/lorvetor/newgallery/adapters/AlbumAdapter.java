/*
 * RecyclerView adapter showing one row per album with a thumbnail, trimmed name, a video marker
 * when the mime type starts with "video", and a media count. Position 0 stands for all media:
 * tapping or long-pressing it opens an ImagesFragment titled with the all-images string and a null
 * album id, while any other row passes its album's display name and id. The album list is the
 * caller's own ArrayList, held by reference, so a caller that changes it must notify the adapter.
 */
package com.lorvetor.newgallery.adapters;

import android.annotation.SuppressLint;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvetor.newgallery.R;
import com.lorvetor.newgallery.activities.MainActivity;
import com.lorvetor.newgallery.fragments.ImagesFragment;
import com.lorvetor.newgallery.model.Album;
import com.lorvetor.newgallery.utils.ImageLoader;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private MainActivity activity;
    private ArrayList<Album> albums = new ArrayList<>();

    /**
     * Scratch total, rewritten on each countMedia call and read only there.
     */
    private int mediaCount = 0;

    public AlbumAdapter(MainActivity aContext, ArrayList<Album> albums) {
        this.activity = aContext;
        this.albums = albums;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);

        View v = inflater.inflate(R.layout.album_layout_item, parent, false);

        return new AlbumViewHolder(v);

    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    /**
     * Opens the same fragment a tap does; its false result is discarded, as the long-click
     * listener returns true and so consumes the press.
     */
    private boolean onAlbumLongClick(int position, Album album, View view) {
        if (position == 0) {
            activity.openAlbum(new ImagesFragment(), activity.getString(R.string.all_images), null);
        } else {
            activity.openAlbum(new ImagesFragment(), album.displayName, album.id);
        }

        return false;
    }

    /**
     * Sums count over every album, including the one at position 0, then subtracts one; it
     * also overwrites mediaCount. Example: counts 10, 4 and 6 give 19.
     */
    private int countMedia() {
        mediaCount = 0;

        for (int i = 0; i < albums.size(); i++) {
            mediaCount += albums.get(i).count;
        }

        return mediaCount - 1;
    }

    /**
     * Each tap opens a new ImagesFragment instance.
     */
    private void onAlbumClick(int position, Album album, View view) {
        if (position == 0) {
            activity.openAlbum(new ImagesFragment(), activity.getString(R.string.all_images), null);
        } else {
            activity.openAlbum(new ImagesFragment(), album.displayName, album.id);
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
        // Binding row 0 calls countMedia, which loops over every album each time that row is
        // bound.
        Album album = albums.get(pos);
        AlbumViewHolder holder = (AlbumViewHolder) h;

        ImageLoader.loadImage(holder.thumbnail, album.path);
        holder.title.setText(album.displayName.trim());
        holder.videoIcon.setVisibility(album.mime.startsWith("video") ? View.VISIBLE : View.GONE);
        // Only position 0 shows the computed total; every other row shows its own count.
        holder.countText.setText(pos == 0 ? "Media " + countMedia() : "Media " + album.count);

        // pos is captured at bind time, so the handlers use the position the row had when it was
        // bound.
        holder.itemView.setOnClickListener(v -> {
            onAlbumClick(pos, album, v);
        });

        holder.itemView.setOnLongClickListener(v -> {
            onAlbumLongClick(pos, album, v);
            return true;
        });
    }


    /**
     * Looks up the row's four views once per inflated layout so binding avoids repeated
     * findViewById.
     */
    private class AlbumViewHolder extends RecyclerView.ViewHolder {

        private AppCompatTextView title;
        private AppCompatImageView thumbnail;
        private AppCompatImageView videoIcon;
        private AppCompatTextView countText;

        private AlbumViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.iv_album);
            title = view.findViewById(R.id.tv_album);
            videoIcon = view.findViewById(R.id.video_album);
            countText = view.findViewById(R.id.tv_album_count);
        }
    }
}
