/*
 * Pages through a list of MediaItem, inflating display_item for each and loading item.uri into a
 * ZoomageView with Glide, with disk caching enabled. When a load ends, whether it succeeds or
 * fails, the Glide listener hides the spinner and shows the video icon only for videos. Zooming is
 * turned off for videos. Taps on the image reach the listener through the ZoomageView, and taps on
 * the video icon reach it through notifyItemClick. removeItem and removeItems change the list, and
 * because getItemPosition returns POSITION_NONE, every page is then rebuilt.
 */
package com.lorvetor.newgallery.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.lorvetor.newgallery.R;
import com.lorvetor.newgallery.model.ItemActionListener;
import com.lorvetor.newgallery.model.MediaItem;
import com.lorvetor.newgallery.utils.ZoomageView;

import java.io.File;
import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

  private Context context;
  private ArrayList<MediaItem> items = new ArrayList<>();
  private ItemActionListener itemClickListener;

  public ImagePagerAdapter(Context context, ArrayList<MediaItem> items, ItemActionListener listener) {
    this.context = context;
    // The caller's list reference is kept, so removals here change that same list.
    this.items = items;
    this.itemClickListener = listener;
  }

  private void notifyItemClick(int position, View view) {
    if (itemClickListener != null) {
      itemClickListener.onPositionSelected(position);
    }
  }

  @Override
  public int getItemPosition(Object object) {
    return POSITION_NONE;
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public Object instantiateItem(final ViewGroup container, final int position) {
    final View view = LayoutInflater.from(context).inflate(R.layout.display_item, null);
    final AppCompatImageView videoIcon = view.findViewById(R.id.video_display);
    final ZoomageView displayImage = view.findViewById(R.id.display_iv);
    final ProgressBar progressBar = view.findViewById(R.id.pb_da);
    final MediaItem item = items.get(position);

    // When the file is missing, no Glide load starts, and the spinner and video icon stay as
    // inflated.
    if (!new File(item.path).exists()) {
      return view;
    }

    Glide.with(context)
            .load(item.uri)
            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
            .listener(new RequestListener<Drawable>() {
              @Override
              public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                videoIcon.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
                // Returning false lets Glide carry on with its default handling of the target
                // after the listener runs.
                return false;
              }

              @Override
              public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                videoIcon.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
                return false;
              }
            })
            .into(displayImage);

    // Videos get no pinch or double-tap zoom; their playback is reached through the video icon.
    displayImage.setZoomable(!item.isVideo());
    displayImage.setDoubleTapToZoom(!item.isVideo());
    displayImage.setOnClickListner(itemClickListener);

    videoIcon.setOnClickListener(v -> {
      // Only the page position is reported to the listener; the clicked view is not passed on.
      notifyItemClick(position, v);
    });

    container.addView(view);
    return view;
  }

  public void removeItem(final int position) {
    items.remove(position);
    notifyDataSetChanged();
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  public void removeItems(ArrayList<MediaItem> mFiles) {
    for (MediaItem m : mFiles) {
      // Each item is found by equality through indexOf before it is removed.
      int id = items.indexOf(m);
      items.remove(id);
    }
    notifyDataSetChanged();
  }
}
