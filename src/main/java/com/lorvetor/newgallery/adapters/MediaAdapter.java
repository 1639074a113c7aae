/*
 * Adapter for the small thumbnail strip in DisplayActivity, with multi-select. A long press
 * toggles an item's selection; a tap toggles it too while any item is selected, otherwise it
 * passes the position to the ItemClickListener. selectedCount tracks toggles so the activity's
 * speed dial opens while it is above zero and closes at zero. The list is the caller's ArrayList
 * held by reference, and removals edit it in place.
 */
package com.lorvetor.newgallery.adapters;

import android.annotation.SuppressLint;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvetor.newgallery.R;
import com.lorvetor.newgallery.activities.DisplayActivity;
import com.lorvetor.newgallery.model.ItemClickListener;
import com.lorvetor.newgallery.model.MediaItem;
import com.lorvetor.newgallery.utils.ImageLoader;

import java.util.ArrayList;

public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private DisplayActivity activity;
    private ArrayList<MediaItem> media = new ArrayList<>();

    private ItemClickListener clickListener;

    /**
     * Changed by one per toggle; selectAll and deselectAll set it directly without opening or
     * closing the speed dial.
     */
    private int selectedCount = 0;

    public MediaAdapter(DisplayActivity aContext, ArrayList<MediaItem> mediaItems) {
        this.activity = aContext;
        this.media = mediaItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.media_layout_item_rv_small, parent, false);

        return new MediaViewHolder(v);
    }

    /**
     * indexOf matches by equals and finds the first equal entry; an absent item gives -1,
     * remove(-1) throws IndexOutOfBoundsException, and the catch logs it, so absent items leave
     * the list unchanged.
     */
    public void removeMedia(MediaItem media) {
        try {
            int index = this.media.indexOf(media);

            this.media.remove(index);

            notifyItemRemoved(index);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each removal notifies its own index, so list and adapter stay in step; passing this
     * adapter's own list can throw ConcurrentModificationException, while the list from
     * getSelectedMedia is separate.
     */
    public void removeAllMedia(ArrayList<MediaItem> mediaItems) {
        for (MediaItem item : mediaItems) {
            removeMedia(item);
        }
    }

    public void setClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return media.size();
    }

    /**
     * Flips the flag, moves the count by one and rebinds the row so the tick shows or hides.
     * Example: count 0, a long press makes it 1 and opens the speed dial; a second press returns 0
     * and closes it.
     */
    private void toggleSelection(MediaItem aItem, int aPosition) {
        if (aItem.isSelected()) {
            aItem.setSelected(false);
            selectedCount--;
        } else {
            aItem.setSelected(true);
            selectedCount++;
        }

        notifyItemChanged(aPosition);

        updateSelectionUi();
    }

    /**
     * The false result is discarded; the listener returns true, consuming the press.
     */
    private boolean onMediaLongClick(MediaItem aItem, int aPosition, View view) {
        toggleSelection(aItem, aPosition);

        return false;
    }

    /**
     * updateSelectionUi is called for its count and also syncs the speed dial before the branch.
     */
    private void onMediaClick(MediaItem aItem, int position, View view) {
        if (updateSelectionUi() > 0) {
            toggleSelection(aItem, position);
        } else {
            if (clickListener != null)
                clickListener.onItemClick(view, position);
        }
    }

    /**
     * Returns the count so callers can branch on whether a selection is active.
     */
    private int updateSelectionUi() {
        if (selectedCount > 0) {
            activity.openSpeedDial();
        } else {
            activity.closeSpeedDial();
        }

        return selectedCount;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
        // pos indexes the current list, so this must run after any removal has been notified.
        MediaItem item = media.get(pos);

        MediaViewHolder holder = (MediaViewHolder) h;

        // An item whose thumbnail fails to load is dropped from the list after binding, as the
        // list may not change during layout; the viewer's pager shares the list.
        if (!ImageLoader.loadImage(holder.thumbnail, item.uri)) {
            h.itemView.post(() -> {
                removeMedia(item);
                ((ViewPager) activity.findViewById(R.id.display_vp)).getAdapter().notifyDataSetChanged();
            });
        }

        holder.videoIcon.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
        holder.tick.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);

        // These lambdas capture item at bind time and keep it until the row is bound again; the
        // position is the row's own when tapped, as removals move rows without binding them.
        holder.thumbnail.setOnClickListener(v -> {
            onMediaClick(item, holder.getAdapterPosition(), v);
        });

        holder.thumbnail.setOnLongClickListener(v -> {
            onMediaLongClick(item, holder.getAdapterPosition(), v);
            return true;
        });
    }

    /**
     * Builds a new list in list order; the items in it are the same objects the adapter holds.
     */
    public ArrayList<MediaItem> getSelectedMedia() {
        ArrayList<MediaItem> mediaItems = new ArrayList<>();

        for (MediaItem item : media) {
            if (item.isSelected()) {
                mediaItems.add(item);
            }
        }

        return mediaItems;
    }

    /**
     * Only rows whose flag changes are rebound; every item is selected afterwards, so the count
     * equals the list size.
     */
    public void selectAll() {
        for (int i = 0; i < media.size(); i++) {
            if (!media.get(i).isSelected()) {
                media.get(i).setSelected(true);
                notifyItemChanged(i);
            }
        }

        selectedCount = media.size();
    }

    /**
     * Resets the count to zero alongside clearing the flags.
     */
    public void deselectAll() {
        for (int i = 0; i < media.size(); i++) {
            if (media.get(i).isSelected()) {
                media.get(i).setSelected(false);
                notifyItemChanged(i);
            }
        }

        selectedCount = 0;
    }

    /**
     * bringToFront raises each overlay to the end of its parent's drawing order; tick is raised
     * second, so it ends on top where the two share a parent.
     */
    private class MediaViewHolder extends RecyclerView.ViewHolder {

        private AppCompatImageView thumbnail;
        private AppCompatImageView videoIcon;
        private AppCompatImageView tick;

        MediaViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.iv_image_rv);

            tick = view.findViewById(R.id.tick);
            videoIcon = view.findViewById(R.id.video_media);

            videoIcon.bringToFront();
            tick.bringToFront();
        }
    }
}
