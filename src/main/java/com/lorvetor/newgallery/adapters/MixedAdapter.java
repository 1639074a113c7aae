/*
 * Grid adapter mixing media thumbnails with one native ad banner at position 3. A null list entry
 * at index 3 serves as the ad's slot, which removeMedia restores. A long press toggles a
 * MediaItem's selection and, while any item is selected, taps toggle too; otherwise taps go to the
 * ItemClickListener with the thumbnail view. selectedCount drives the SpeedDialView, visible only
 * while it is above zero. The ad request is built on the banner's first bind and reused on later
 * binds.
 */
package com.lorvetor.newgallery.adapters;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.lorvetor.newgallery.R;
import com.lorvetor.newgallery.model.ItemClickListener;
import com.lorvetor.newgallery.model.MediaItem;
import com.lorvetor.newgallery.utils.ImageLoader;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.leinardi.android.speeddial.SpeedDialView;

import java.io.File;
import java.util.ArrayList;

public class MixedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<MediaItem> items = new ArrayList<>();

    private ItemClickListener clickListener;

    /**
     * Null until the banner's first bind; loadAd creates it, and later binds reuse it to reload
     * the banner without attaching a new listener.
     */
    private AdRequest adRequest;

    private SpeedDialView speedDial;

    /**
     * Kept by toggleSelection, reset by removeMedia and deselectAll, and recounted from the flags
     * by selectAll.
     */
    private int selectedCount = 0;

    public MixedAdapter(Context aContext, ArrayList<MediaItem> items, SpeedDialView aSpeedDial) {
        this.context = aContext;
        this.items = items;
        this.speedDial = aSpeedDial;
    }

    // View type 0 is the ad banner, 1 a media item.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case 0:
                View ad = LayoutInflater.from(context).inflate(R.layout.banner_ad, parent, false);
                return new AdHolder(ad);
            case 1:
                View item = LayoutInflater.from(context).inflate(R.layout.media_layout_item, parent, false);
                return new MediaHolder(item);
            default:
                View view = LayoutInflater.from(context).inflate(R.layout.banner_ad, parent, false);
                return new AdHolder(view);
        }
    }


    /**
     * Margins are in pixels and apply only when the view's layout params are MarginLayoutParams;
     * otherwise the call changes nothing. requestLayout makes the new margins take effect.
     */
    private void setViewMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams margin;
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            margin = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            margin.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }


    /**
     * A null item is the ad slot, so it is skipped without changing the count or the speed dial.
     */
    private void toggleSelection(MediaItem aItem, int aPosition) {
        if (aItem != null) {
            if (aItem.isSelected()) {
                aItem.setSelected(false);
                selectedCount--;
            } else {
                aItem.setSelected(true);
                selectedCount++;
            }

            notifyItemChanged(aPosition);

            updateSpeedDialVisibility();
        }
    }

    /**
     * While any item is selected, taps toggle selection. Otherwise the click listener receives the
     * adapter position.
     */
    private void onMediaClick(MediaItem aItem, int position, MediaHolder aHolder, View view) {
        if (updateSpeedDialVisibility() > 0) {
            toggleSelection(aItem, position);
        } else {
            if (clickListener != null)
                clickListener.onItemClick(aHolder.thumbnail, position);
        }
    }


    /**
     * The false result is discarded; the listener returns true, consuming the press.
     */
    private boolean onMediaLongClick(MediaItem aItem, int aPosition, View view) {
        toggleSelection(aItem, aPosition);

        return false;
    }

    /**
     * Creates the shared request once. The listener's onAdLoaded() callback applies 10 px margins and makes
     * the banner visible. Any exception is logged and leaves the banner as it was.
     */
    private void loadAd(NativeExpressAdView ad) {
        // With no context it returns before adRequest is set, so the next banner bind tries again.
        try {
            if (context == null) {
                return;
            }

            adRequest = new AdRequest.Builder().build();
            // Only onAdLoaded acts; after a failure the banner stays hidden, since the first bind
            // set it GONE before loading.
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLoaded() {
                    setViewMargins(ad, 10, 10, 10, 10);
                    ad.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });

            ad.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each removal is notified at its own index before the full refresh. Example: [a,b,c,null,d,e]
     * minus a gives [b,c,null,d,e]; the null is removed and reinserted at 3, giving
     * [b,c,d,null,e]. If fewer than three entries remain, the ad slot is dropped. The result is
     * always true, even after a caught exception.
     */
    public boolean removeMedia(ArrayList<MediaItem> mediaItems) {

        try {
            int index;
            for (MediaItem item : mediaItems) {
                if (item != null) {
                    if (items.contains(item)) {
                        index = items.indexOf(item);

                        item.setSelected(false);

                        items.remove(index);

                        notifyItemRemoved(index);
                    }
                }
            }
            // Removals before the ad slot move it up; it goes back to index 3.
            if (items.remove(null) && items.size() >= 3) items.add(3, null);

            notifyDataSetChanged(); // Refresh the whole list after the removals.

            // The count is reset and the speed dial hidden whichever items were passed in.
            selectedCount = 0;
            updateSpeedDialVisibility();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // The ad banner sits at position 3.
    @Override
    public int getItemViewType(int position) {
        // Lists with fewer than four entries show no banner.
        return position == 3 ? 0 : 1;
    }

    /**
     * Raising the overlays keeps the video icon and tick drawn over the thumbnail; tick is raised
     * last, so it sits on top where the two share a parent.
     */
    class MediaHolder extends RecyclerView.ViewHolder {

        private AppCompatImageView thumbnail;
        private AppCompatImageView videoIcon;
        private AppCompatImageView tick;

        MediaHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.iv_image);
            videoIcon = view.findViewById(R.id.video_media);
            tick = view.findViewById(R.id.tick);

            videoIcon.bringToFront();
            tick.bringToFront();
        }
    }

    /**
     * Holds the banner view that loadAd and the bind step reload.
     */
    class AdHolder extends RecyclerView.ViewHolder {

        private NativeExpressAdView adView;

        public AdHolder(View view) {
            super(view);

            adView = view.findViewById(R.id.adView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
        // The view type comes from the position alone; the instanceof checks keep a holder of the
        // wrong type from being cast.
        int viewType = getItemViewType(pos);

        switch (viewType) {
            case 0:
                if (h instanceof AdHolder) {

                    AdHolder holder = (AdHolder) h;


                    // First bind: the banner is hidden until the listener reports a loaded ad and
                    // shows it.
                    if (adRequest == null) {
                        holder.adView.setVisibility(View.GONE);
                        loadAd(holder.adView);
                    } else {
                        // Later binds reload with the stored request; visibility is left as the
                        // earlier load set it.
                        if (holder.adView != null) {
                            holder.adView.loadAd(adRequest);
                        }
                    }
                }
                break;
            case 1:
                if (h instanceof MediaHolder) {

                    MediaHolder holder = (MediaHolder) h;

                    // Null entries and items whose file no longer exists return early, with the
                    // content and listeners the holder was last bound with cleared.
                    MediaItem item = items.get(pos);
                    Glide.with(context).clear(holder.thumbnail);
                    holder.thumbnail.setOnClickListener(null);
                    holder.thumbnail.setOnLongClickListener(null);
                    if (item == null)
                        return;


                    if (!new File(item.path).exists())
                        return;

                    ImageLoader.loadImage(holder.thumbnail, item.uri);

                    holder.videoIcon.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
                    holder.tick.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);

                    // pos is captured at bind time; the full refresh in removeMedia rebinds the
                    // rows, so after a removal the captured positions match the new list.
                    holder.thumbnail.setOnClickListener(v -> {
                        onMediaClick(item, pos, holder, v);
                    });

                    holder.thumbnail.setOnLongClickListener(v -> {
                        onMediaLongClick(item, pos, v);
                        return true;
                    });
                }
                break;

        }


    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void setClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    /**
     * Returns the count so callers can branch on whether a selection is active.
     */
    private int updateSpeedDialVisibility() {
        speedDial.setVisibility(selectedCount > 0 ? View.VISIBLE : View.GONE);

        return selectedCount;
    }

    /**
     * Skips the null ad slot; the result is a new list in list order holding the adapter's own
     * item objects.
     */
    public ArrayList<MediaItem> getSelectedMedia() {
        ArrayList<MediaItem> mediaItems = new ArrayList<>();

        for (MediaItem item : items) {
            if (item != null) {
                if (item.isSelected()) {
                    mediaItems.add(item);
                }
            }
        }

        return mediaItems;
    }

    /**
     * The count is recounted from the flags rather than taken from the list size, as the null ad
     * slot can't be selected; ten entries including the slot give 9.
     */
    public void selectAll() {
        for (int i = 0; i < items.size(); i++) {
            MediaItem item = items.get(i);
            if (item != null) {
                if (!item.isSelected()) {
                    item.setSelected(true);
                    notifyItemChanged(i);
                }
            }
        }

        selectedCount = getSelectedMedia().size();
        updateSpeedDialVisibility();
    }

    /**
     * Only rows whose flag changes are rebound; the null ad slot is skipped.
     */
    public void deselectAll() {
        for (int i = 0; i < items.size(); i++) {
            MediaItem item = items.get(i);
            if (item != null) {
                if (item.isSelected()) {
                    item.setSelected(false);
                    notifyItemChanged(i);
                }
            }
        }

        selectedCount = 0;

        updateSpeedDialVisibility();
    }
}
