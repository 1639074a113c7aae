/*
 * Shows a grid of media items for one album, for all images, for favorites only, or for WhatsApp
 * statuses, and offers a speed-dial menu that acts on the selected items. Items stream from
 * MediaLoader on an io thread and are delivered on the main thread into the images list. A null
 * placeholder is inserted at index 3; the grid gives it a full row, and it is dropped, shifting
 * later indices down by one, when the list is passed to DisplayActivity. Copy, delete and status
 * loading run as AsyncTasks that report back through passText and onListReady. A broadcast
 * receiver registered in onResume brings back a scroll position and a deletion flag, which the
 * next onResume applies.
 */
package com.lorvetor.newgallery.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.lorvetor.newgallery.R;
import com.lorvetor.newgallery.activities.CollageActivity;
import com.lorvetor.newgallery.activities.DisplayActivity;
import com.lorvetor.newgallery.activities.MainActivity;
import com.lorvetor.newgallery.activities.MapsActivity;
import com.lorvetor.newgallery.adapters.MixedAdapter;
import com.lorvetor.newgallery.media.MediaLoader;
import com.lorvetor.newgallery.media.PendingItems;
import com.lorvetor.newgallery.model.ItemClickListener;
import com.lorvetor.newgallery.model.MediaItem;
import com.lorvetor.newgallery.utils.FavoritesManager;
import com.lorvetor.newgallery.utils.FileUtils;
import com.lorvetor.newgallery.utils.IntentHelper;
import com.lorvetor.newgallery.utils.ListCallback;
import com.lorvetor.newgallery.utils.PassTextListener;
import com.lorvetor.newgallery.utils.ToastHelper;
import com.google.android.gms.ads.MobileAds;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class ImagesFragment extends Fragment implements ItemClickListener, PassTextListener, ListCallback {

    /**
     * Tells the next toggleSelectionMode call which way to go: true selects all, false deselects
     * all, and every call flips it. The action handlers set it false before toggling, so the
     * toggle clears the selection and leaves it true again.
     */
    private boolean allSelected = true;
    private MainActivity activity;
    /**
     * A value of -1 means no pending scroll. The receiver sets it, and onResume() applies it once and
     * resets it.
     */
    private int scrollPosition = 0;
    private Toolbar toolbar;

    private ProgressBar progressBar;
    private TextView emptyText;

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Grid entries in display order, including the null placeholder at index 3 once three items
     * have been kept; onItemClick and onComplete index into this list.
     */
    private ArrayList<MediaItem> images = new ArrayList<>();

    /**
     * Each reference is non-null while its task may still be running; passText clears the copy and
     * delete ones, and onDestroy cancels whichever remain.
     */
    private AsyncTask copyTask, whatsAppTask, deleteTask;
    private String albumId, albumName;
    private MixedAdapter adapter;
    private SpeedDialView speedDial;
    private RecyclerView recyclerView;
    /**
     * Ids of favorite items, refreshed only when loadImages is called with loadFavorite true, and
     * used by addItem to filter.
     */
    private ArrayList<String> favoriteNames = new ArrayList<>();
    /**
     * Set by the receiver; onResume removes PendingItems from the adapter only while this is true,
     * then clears it.
     */
    private boolean hasDeleted = false;
    // BroadcastReceiver to receive scroll Position
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // A broadcast without extras makes requireNonNull throw; without the key the position
            // is -1, so onResume does not scroll.
            scrollPosition = Objects.requireNonNull(extras).getInt(getString(R.string.scroll_position), -1);
            hasDeleted = Objects.requireNonNull(intent.getExtras()).getBoolean(getString(R.string.hasDeleted), false);
        }
    };


    /**
     * Dispatches a speed-dial action by id. Share, collage and map go through helpers that always
     * return true and are then followed by clearing the selection; delete returns false, while
     * select, copy and unknown ids return true.
     */
    private boolean onActionSelected(SpeedDialActionItem actionItem) {
        switch (actionItem.getId()) {
            case R.id.fab_share:
                // Trace: allSelected becomes false, so toggleSelectionMode takes its deselect
                // branch and then sets allSelected back to true, ready for the next select-all.
                if (shareSelected()) {
                    allSelected = false;
                    toggleSelectionMode();
                }
                break;
            case R.id.fab_delete:
                if (deleteSelected()) {
                    allSelected = false;
                    toggleSelectionMode();
                }
                speedDial.close();
                return false;
            case R.id.fab_select:
                // Before any adapter exists there is nothing to select, so the menu is left open
                // and false is returned.
                if (adapter == null) return false;
                toggleSelectionMode();
                speedDial.close();
                return true;

            case R.id.fab_collage:
                if (sendToCollage()) {
                    allSelected = false;
                    toggleSelectionMode();
                }
                break;
            case R.id.fab_map:
                if (showOnMap()) {
                    allSelected = false;
                    toggleSelectionMode();
                }
                break;
            case R.id.fab_copy:
                // With an empty selection nothing is copied, but the menu still closes and the
                // selection state is reset below.
                if (hasSelection()) {

                    // The reference is kept so onDestroy() can cancel the task and passText can clear it.
                    copyTask = new FileUtils.CopyStatusesTask(getContext(), this).execute(adapter.getSelectedMedia());
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                }
                speedDial.close();
                allSelected = false;
                toggleSelectionMode();
                return true;
            default:
                return true;
        }
        speedDial.close();
        return true;
    }

    /**
     * Sends the uri strings of the selected items under the arrayList key. Any exception shows a
     * cannot_send toast. It returns true in every case, so the caller always clears the selection.
     */
    private boolean sendToCollage() {
        try {
            if (hasSelection()) {
                ArrayList<String> shortImages = new ArrayList<>();
                for (MediaItem image :
                        adapter.getSelectedMedia()) {
                    shortImages.add(image.uri);
                }
                // Send arrayList to Collage activity;
                Intent intent = new Intent(activity, CollageActivity.class);
                intent.putStringArrayListExtra(activity.getString(R.string.arrayList), shortImages);
                IntentHelper.startActivity(activity, intent);
                adapter.deselectAll();
            }

        } catch (Exception e) {
            ToastHelper.getInstance().showToast(Objects.requireNonNull(getContext()), R.string.cannot_send);
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Unlike sendToCollage, passes the selected MediaItem objects themselves as a parcelable list
     * under the same arrayList key.
     */
    private boolean showOnMap() {
        try {
            if (hasSelection()) {
                // Send arrayList to Maps activity;
                Intent intent = new Intent(activity, MapsActivity.class);
                intent.putParcelableArrayListExtra(activity.getString(R.string.arrayList), adapter.getSelectedMedia());
                IntentHelper.startActivity(activity, intent);
                adapter.deselectAll();
            }

        } catch (Exception e) {
            ToastHelper.getInstance().showToast(Objects.requireNonNull(getContext()), R.string.cannot_send);
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Starts the background delete on the selected items and removes the same items from the
     * adapter at once, without waiting for the task; passText later hides the progress bar and
     * reports the result.
     */
    private boolean deleteSelected() {
        if (hasSelection()) {
            progressBar.setVisibility(View.VISIBLE);
            deleteTask = new FileUtils.DeleteFilesTask(getContext(), this).execute(adapter.getSelectedMedia());
            if (adapter != null) {
                if (adapter.removeMedia(adapter.getSelectedMedia()) && progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    private boolean shareSelected() {

        if (hasSelection()) {
            shareFiles();
            adapter.deselectAll();
        }

        return true;
    }

    private void shareFiles() {
        if (adapter != null) {
            ArrayList<MediaItem> paths = adapter.getSelectedMedia();
            FileUtils.shareFiles(paths, getContext());
        }
    }

    /**
     * False while no adapter exists, which is the case during a load until 15 entries have arrived
     * or the stream completes.
     */
    private boolean hasSelection() {
        return adapter != null && adapter.getSelectedMedia().size() > 0;
    }

    /**
     * Adds six action items whose ids are the cases handled in onActionSelected, then routes every
     * action click there. Tapping the main button returns false from onMainActionSelected.
     */
    private void setupSpeedDial() {

        speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.fab_map, R.drawable.map_grey)
                .setLabel(getString(R.string.display_on_map))
                .setFabBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                .setFabImageTintColor(ContextCompat.getColor(activity, R.color.white))
                .create());


        speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.fab_share, R.drawable.share_grey)
                .setLabel(getString(R.string.share))
                .setFabBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                .setFabImageTintColor(ContextCompat.getColor(activity, R.color.white))
                .create());

        speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.fab_delete, R.drawable.delete_grey)
                        .setLabelColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, activity.getTheme()))
                        .setLabel(R.string.delete)
                        .setFabBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                        .setFabImageTintColor(ContextCompat.getColor(activity, R.color.white))
                        .create()
        );
        speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.fab_collage, R.drawable.collage_grey)
                .setLabel(getString(R.string.collage))
                .setFabBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                .setFabImageTintColor(ContextCompat.getColor(activity, R.color.white))
                .setTheme(R.style.AppTheme_Purple)
                .create());

        speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.fab_select, R.drawable.select_all_grey)
                .setLabel("select all / unSelect all")
                .setFabBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                .setFabImageTintColor(ContextCompat.getColor(activity, R.color.white))
                .create());

        speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.fab_copy, R.drawable.ic_content_copy_black_24dp)
                .setLabel("files copy")
                .setFabBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary))
                .setFabImageTintColor(ContextCompat.getColor(getContext(), R.color.white))
                .create());


        speedDial.setOnChangeListener(new SpeedDialView.OnChangeListener() {
            @Override
            public boolean onMainActionSelected() {


                return false;
            }

            @Override
            public void onToggleChanged(boolean isOpen) {

            }
        });
        speedDial.setOnActionSelectedListener(actionItem -> onActionSelected(actionItem));
    }

    private void toggleSelectionMode() {
        if (allSelected && adapter != null)
            adapter.selectAll();
        else if (adapter != null)
            adapter.deselectAll();

        allSelected = !allSelected;
    }


    /**
     * Run by the swipe-to-refresh gesture; it copies the activity's current title to the pager's
     * second tab, then reloads the same album.
     */
    private void reloadImages() {
        if (activity != null && activity.currentTitle != null)
            activity.pagerAdapter.setSecondTitle(activity.currentTitle);

        // The spinner is shown here and hidden in onComplete when the reload completes.
        swipeRefresh.setRefreshing(true);
        loadImages(albumId, false, activity);
    }

    /**
     * Finds the views and sets up the grid and speed dial. It returns before any lookup when the
     * fragment is not attached, and must run before loadImages, whose callbacks use recyclerView,
     * swipeRefresh, progressBar and emptyText.
     */
    private void initViews(View view) {
        if (activity == null) return;

        recyclerView = view.findViewById(R.id.recycler_images_ad);
        recyclerView.setHasFixedSize(true);

        swipeRefresh = view.findViewById(R.id.swipe_refresh_images_ad);
        emptyText = view.findViewById(R.id.txt_no_images_ad);

        progressBar = view.findViewById(R.id.progress_bar_ad);
        progressBar.bringToFront();

        setupGrid();

        speedDial = activity.findViewById(R.id.speedDial1); // from MainActivity not fragment

        emptyText.setVisibility(View.GONE);

        toolbar = activity.findViewById(R.id.toolbar);
        toolbar.setTitle(albumName);
        activity.setSupportActionBar(toolbar);

        setupSpeedDial();
    }

    private void setupGrid() {

        // Three columns.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 3);
        layoutManager.requestLayout();

        // Position 3 takes the whole row
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With eight entries the rows are 0–2, then 3 alone, then 4–6, then 7.
                return (position == 3) ? 3 : 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Must follow every new MixedAdapter, because grid taps reach onItemClick only through this
     * listener.
     */
    private void attachAdapterListener() {

        adapter.setClickListener(this);
    }

    /**
     * The receiver is registered here and unregistered in onDestroy(). Pending deletions are applied only
     * if a broadcast reported one. hasDeleted is cleared even when this block throws.
     */
    @Override
    public void onResume() {
        // Any exception in this block is printed and ignored, so the fragment still resumes.
        super.onResume();
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(getString(R.string.scroll_position));
            activity.registerReceiver(updateReceiver, filter);
            // Items taken from PendingItems are removed from the adapter only when a broadcast has
            // reported a deletion and an adapter exists.
            if (hasDeleted && PendingItems.hasItems()) {
                ArrayList<MediaItem> items = PendingItems.takeItems();
                if (items.size() > 0 && adapter != null) {
                    adapter.removeMedia(items);
                }
            }
            if (scrollPosition > -1 && recyclerView != null) {
                // The stored position counts items without the placeholder, so one is added past
                // index 2 to skip the null at index 3. Example: 5 becomes grid position 6, while 2
                // stays 2.
                recyclerView.scrollToPosition(scrollPosition + (scrollPosition > 2 ? 1 : 0));
                scrollPosition = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        hasDeleted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A still-set copy or delete reference means that task has not reported back, so the user
        // is told it is in progress before it is cancelled below.
        if (copyTask != null)
            ToastHelper.getInstance().showMessage(activity, getString(R.string.files_coying));
        else if (deleteTask != null)
            ToastHelper.getInstance().showMessage(activity, getString(R.string.files_deleting));
        if (updateReceiver != null)
            activity.unregisterReceiver(updateReceiver);
        // cancel(true) also allows the task's running thread to be interrupted.
        if (copyTask != null && !copyTask.isCancelled())
            copyTask.cancel(true);
        if (deleteTask != null && !deleteTask.isCancelled())
            deleteTask.cancel(true);
        if (whatsAppTask != null && !whatsAppTask.isCancelled())
            whatsAppTask.cancel(true);
        copyTask = null;
        deleteTask = null;
        whatsAppTask = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail_images, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity; any other host makes this cast throw ClassCastException.
        activity = (MainActivity) context;
    }


    @Override
    public void onItemClick(View view, int position) {
        try {
            if (images == null || images.size() <= position || !new File(images.get(position).path).exists())
                return;

            // Drops a null found at index 0 from the fragment's own list.
            if (images != null && images.size() > 0 && images.get(0) == null)
                images.remove(0);

            // The viewer gets the list without the ad slot, so items after it move up by one.
            ArrayList<MediaItem> items = new ArrayList<>(images);
            // ArrayList.remove(Object) removes only the first null, which is the placeholder.
            items.remove(null);
            Intent intent = new Intent(activity, DisplayActivity.class);
            // Example: a tap at grid position 5 opens viewer index 4, while a tap at 2 stays 2.
            intent.putExtra(activity.getString(R.string.position), position > 3 ? position - 1 : position);
            // The whole list goes to the viewer through PendingItems; the intent carries only the
            // position.
            PendingItems.setItems(items);
            activity.startActivity(intent);
            IntentHelper.applyTransition(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs each time the view is created, before any other setup.
        MobileAds.initialize(getContext(), getString(R.string.app_id));


        // Arguments are read only when an album id is present. An album named like the all_images
        // string sets albumId to null for the loader.
        if (getArguments() != null && getArguments().getString(getString(R.string.albumID)) != null) {
            albumId = getArguments().getString(getString(R.string.albumID));
            albumName = getArguments().getString(getString(R.string.album_name));
            if (albumName != null && albumName.equalsIgnoreCase(getString(R.string.all_images))) albumId = null;
        }

        initViews(view);

        // Loads only when the list is empty and the activity reports it is loading. Because the
        // instance is retained, a recreated view keeps the images already held.
        if (images != null && images.size() == 0 && activity != null && activity.isLoading) {
            loadImages(albumId, false, activity);
        }

        swipeRefresh.setOnRefreshListener(() -> reloadImages());
    }

    @SuppressLint("CheckResult")
    public void loadImages(String albumId, boolean loadFavorite, Context conxt) {
        if (activity == null) return;
        scrollPosition = 0;
        if (loadFavorite)
            favoriteNames = FavoritesManager.getFavorites(conxt);
        // Clearing the adapter lets onComplete tell whether addItem built one during this load.
        if (adapter != null) adapter = null;
        images = new ArrayList<>();

        MediaLoader.getBucketItems(albumId, conxt == null ? getContext() : conxt)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MediaItem>() {
                    @Override
                    public void onComplete() {
                        // Runs when the stream completes. The adapter is built here only when
                        // fewer than 15 entries arrived, because addItem builds it at exactly 15;
                        // otherwise it is told of the entries that arrived after.
                        int oldSize = images.size();
                        if (adapter == null) {
                            adapter = new MixedAdapter(activity, images, speedDial);
                            recyclerView.setAdapter(adapter);
                            attachAdapterListener();
                        } else {
                            // Example: with 40 entries the adapter was built at 15, so entries 15
                            // to 39 are announced as 25 insertions. With exactly 15 the adapter
                            // exists and nothing needs announcing.
                            if (adapter != null && oldSize > 15) {
                                adapter.notifyItemRangeInserted(15, oldSize - 15);
                            }

                        }
                        swipeRefresh.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                        // A size of 0 means no item was kept, since the placeholder is only added
                        // after three. The message depends on whether favorites were requested.
                        if (loadFavorite && oldSize == 0) {
                            emptyText.setVisibility(View.VISIBLE);
                            emptyText.setText(R.string.no_fav_found);
                        } else if (oldSize == 0) {
                            emptyText.setVisibility(View.VISIBLE);
                            emptyText.setText(R.string.no_media);
                        } else {
                            emptyText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNext(MediaItem mediaItem) {
                        addItem(mediaItem);

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only the spinners are hidden; the empty text and any adapter are left as
                        // they were.
                        progressBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    // Keeps an item when not loading favorites, when its id is null, or when its
                    // id is a favorite. Example: the third kept item makes the size 3 and the
                    // placeholder makes it 4, so eleven more items reach 15, where the adapter is
                    // built with 14 items and the placeholder.
                    public void addItem(MediaItem mediaItem) {

                        // When loading favorites, keep only the favorite items
                        if (!loadFavorite || mediaItem.id == null || favoriteNames.contains(mediaItem.id))
                            images.add(mediaItem);
                        // Empty slot at position 3
                        if (images.size() == 3)
                            images.add(null);
                        if (images.size() == 15) {
                            adapter = new MixedAdapter(activity, images, speedDial);
                            recyclerView.setAdapter(adapter);
                            attachAdapterListener();
                        }
                    }


                });

    }

    @Override
    public void onListReady(ArrayList<MediaItem> items) {
        // A non-empty list replaces images and gets a fresh adapter. An empty or null one shows
        // the no-status message instead. In both cases the progress bar is hidden.
        if (items != null && items.size() != 0) {
            images = items;
            if (adapter != null) adapter = null;
            adapter = new MixedAdapter(activity, items, speedDial);
            recyclerView.setAdapter(adapter);
            attachAdapterListener();
        } else {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.no_status_found);
        }

        progressBar.setVisibility(View.GONE);
    }

    public void loadWhatsAppStatuses(Context context) {
        // The list is replaced only when it is non-null; the statuses arrive later through
        // onListReady.
        if (images != null)
            images = new ArrayList<>();

        // Loads only when the WhatsApp package is installed and its .Statuses folder exists under
        // external storage; otherwise it shows a message and hides the spinner.
        if (IntentHelper.isAppInstalled("com.whatsapp", context) && new File(Environment.getExternalStorageDirectory() + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + ".Statuses").exists()) {
            whatsAppTask = new FileUtils.LoadStatusesTask(getContext(), this).execute();
        } else {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.whatsApp_not_found);
            ToastHelper.getInstance().showMessage(context, getString(R.string.whatsApp_not_found));
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment
        setRetainInstance(true);
    }

    /**
     * Returns false when it used the back press: first to close an open menu, otherwise to clear a
     * selection and hide the dial. Returns true when there was nothing to undo.
     */
    public boolean onBackPressed() {
        if (speedDial != null && speedDial.isOpen()) {
            speedDial.close();
            return false;
        }
        if (adapter != null && adapter.getSelectedMedia().size() > 0) {
            adapter.deselectAll();
            speedDial.setVisibility(View.GONE);

            return false;
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the album id from the arguments under the key "v" only when one was given.
        if (getArguments() != null && getArguments().getString(getString(R.string.albumID)) != null) {
            outState.putString("v", getArguments().getString(getString(R.string.albumID)));
        }

    }

    @Override
    public void passText(String message, String operation) {
        if (operation == null || message == null) return;
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        if (operation.equalsIgnoreCase("delete")) {
            deleteTask = null;
            if (adapter != null)
                ToastHelper.getInstance().showMessage(activity, getString(R.string.files_deleted));
        } else if (message.equalsIgnoreCase("copied")) {
            copyTask = null;
            ToastHelper.getInstance().showMessage(activity, getString(R.string.file_copied));
        }
    }
}
