/*
 * Shows a list of media items full screen in a ViewPager, with a horizontal thumbnail strip and a
 * toolbar that slide in and out together. The list comes from one of three sources in onCreate: a
 * data URI from a view intent, a single path extra, or a position extra with the list handed over
 * through PendingItems. Toolbar buttons act on the current page, and the speed dial acts on
 * thumbnails selected in the MediaAdapter. Copy, delete and bitmap-save tasks are kept in fields
 * while they run and cleared in passText. Leaving sends a scroll_position broadcast and hands any
 * deleted items back through PendingItems.
 */
package com.lorvetor.newgallery.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lorvetor.newgallery.GalleryFileProvider;
import com.lorvetor.newgallery.R;
import com.lorvetor.newgallery.adapters.ImagePagerAdapter;
import com.lorvetor.newgallery.adapters.MediaAdapter;
import com.lorvetor.newgallery.anim.DepthPageTransformer;
import com.lorvetor.newgallery.media.PendingItems;
import com.lorvetor.newgallery.model.ItemActionListener;
import com.lorvetor.newgallery.model.ItemClickListener;
import com.lorvetor.newgallery.model.MediaItem;
import com.lorvetor.newgallery.observer.PhotoPathResolver;
import com.lorvetor.newgallery.utils.FavoritesManager;
import com.lorvetor.newgallery.utils.FileUtils;
import com.lorvetor.newgallery.utils.FormatUtils;
import com.lorvetor.newgallery.utils.ImageLoader;
import com.lorvetor.newgallery.utils.IntentHelper;
import com.lorvetor.newgallery.utils.PassTextListener;
import com.lorvetor.newgallery.utils.ToastHelper;
import com.leinardi.android.speeddial.SpeedDialView;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * One instance serves as the pager's page listener, the click and long-click handler for every
 * toolbar button, the popup menu listener, and the listener given to both adapters and to the file
 * tasks.
 */
public class DisplayActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        View.OnLongClickListener, PopupMenu.OnMenuItemClickListener, ItemActionListener,
        ItemClickListener, PassTextListener {
    /**
     * Set to this in onCreate and used as the Context for adapters, menus, toasts and launches.
     */
    private Activity activity;
    private Toolbar toolbar;
    /**
     * Index into items of the page on screen. It starts at 0 and is changed by onPageScrolled, the
     * position extra, saved state and scrollReceiver.
     */
    private int currentPosition;
    /**
     * Count shown in the toolbar title, recomputed after loading and after each delete.
     */
    private int totalCount;
    private ViewPager viewPager;
    private TextView titleText;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Starts true so that the toggleControls call at the end of initViews shows the toolbar and
     * strip on first display.
     */
    private boolean controlsHidden = true;
    private ImagePagerAdapter pagerAdapter;
    private MediaAdapter thumbnailAdapter;
    /**
     * List behind the pager and the thumbnail strip; the same object is passed to both adapters
     * when they are built.
     */
    private ArrayList<MediaItem> items = new ArrayList<>();
    /**
     * Set only by the toolbar delete button. It tells passText that the finished delete was for
     * the single current page, so that page is removed then. Speed-dial deletes leave it false and
     * remove their items at once.
     */
    private boolean deleteRequested = false;
    /**
     * The three task fields are non-null while their task is running; handleBackPress refuses to
     * leave while any is set, and passText or onDestroy clear them.
     */
    private AsyncTask copyTask;
    private AsyncTask deleteTask;
    private AsyncTask bitmapTask;
    private String imagePath;
    /**
     * Toggled by the select speed-dial action; updateSelectionState selects every thumbnail when
     * true and clears the selection when false.
     */
    private boolean selectionMode = false;
    private AppCompatImageView favoriteButton;
    /**
     * In-memory copy of the favourite ids, loaded in initViews and kept in step with the favourite
     * button so that onPageScrolled can pick the icon without reading storage.
     */
    private ArrayList<String> favorites = new ArrayList<>();
    /**
     * Created with the activity on the main thread, so HideControlsTask runs there two seconds
     * after a position launch.
     */
    private final Handler handler = new Handler();
    /**
     * True only for the position-extra launch; it decides which extras the back broadcast carries.
     */
    private boolean openedFromPosition = false;
    /**
     * Items deleted during this visit, from either delete path; handed over through PendingItems
     * on leaving.
     */
    private ArrayList<MediaItem> deletedItems = new ArrayList<>();
    private SpeedDialView speedDial;

    /**
     * Slides the toolbar up by its height plus 20 px and the strip down by its own height over 200
     * ms, then hides the system UI. For example, a 168 px toolbar ends at translationY -188.
     */
    private void hideControls() {
        toolbar.animate()
                .translationY(-(toolbar.getHeight() + 20))
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(200)
                .start();
        recyclerView.animate()
                .translationY(recyclerView.getHeight())
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(200)
                .start();

        IntentHelper.setSystemUiVisible(getWindow(), false);
        controlsHidden = true;
        // The speed dial moves off screen only while something is selected, matching showControls,
        // which brings it back only in that case.
        if (thumbnailAdapter != null && speedDial != null && thumbnailAdapter.getSelectedMedia().size() > 0) {
            speedDial.animate().translationY(speedDial.getHeight() +
                    IntentHelper.dpToPx(45))
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(200).start();
        }

    }

    /**
     * Needs items and currentPosition filled first, because both adapters and setCurrentItem read
     * them. The title is 1-based: position 2 of 10 gives 3 and 10 to the format string.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        recyclerView = findViewById(R.id.recycler_display);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        toolbar = findViewById(R.id.toolbar_display);
        toolbar.bringToFront();
        titleText = findViewById(R.id.tool_text);
        viewPager = findViewById(R.id.display_vp);
        pagerAdapter = new ImagePagerAdapter(activity, items,
                this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPosition);
        titleText.setText(getString(R.string.toolbar_title, currentPosition + 1, totalCount));
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        // Registered after setCurrentItem, so onPageScrolled keeps currentPosition and the title
        // in step from here on.
        viewPager.addOnPageChangeListener(this);

        thumbnailAdapter = new MediaAdapter(this, items);
        recyclerView.setAdapter(thumbnailAdapter);
        thumbnailAdapter.setClickListener(this);

        ImageView buttonShare = findViewById(R.id.tool_share);
        ImageView buttonDelete = findViewById(R.id.tool_delete);
        ImageView buttonBack = findViewById(R.id.tool_back);
        ImageView buttonMenu = findViewById(R.id.tool_menu);
        ImageView buttonCrop = findViewById(R.id.tool_crop);
        speedDial = findViewById(R.id.speedDial);
        progressBar = findViewById(R.id.pb_dp);
        progressBar.bringToFront();
        favoriteButton = findViewById(R.id.button_favorite);
        favoriteButton.setOnClickListener(this);
        favoriteButton.setOnLongClickListener(this);
        buttonShare.setOnClickListener(this);
        buttonDelete.setOnClickListener(this);
        buttonBack.setOnClickListener(this);
        buttonMenu.setOnClickListener(this);
        buttonCrop.setOnClickListener(this);
        buttonShare.setOnLongClickListener(this);
        buttonDelete.setOnLongClickListener(this);
        buttonBack.setOnLongClickListener(this);
        buttonMenu.setOnLongClickListener(this);
        buttonCrop.setOnLongClickListener(this);

        // With controlsHidden still true this call shows the controls.
        toggleControls();
        // Loaded after the pager is wired; until then the field holds an empty list, so an early
        // onPageScrolled finds no favourite instead of failing.
        favorites = FavoritesManager.getFavorites(getApplicationContext());
        setupSpeedDial();
    }

    /**
     * Only the position goes in the intent; the whole list goes through the static PendingItems
     * handoff.
     */
    private void startSlideShow() {
        Intent intent = new Intent(DisplayActivity.this, SlideShowActivity.class);
        PendingItems.setItems(items);
        intent.putExtra((getString(R.string.position)), currentPosition);
        startActivity(intent);
    }

    /**
     * Checks run in order: an open speed dial is closed, then leaving is refused while any task
     * field is set, then a selection is cleared. Each of these uses up the press. Only after all
     * three does the screen broadcast and finish. Any exception on the way still finishes.
     */
    private void handleBackPress() {
        try {
            if (speedDial != null && speedDial.isOpen()) {
                speedDial.close();
                return;
            }

            if (copyTask != null || bitmapTask != null || deleteTask != null) {
                // A running bitmapTask also blocks leaving, but it shows no message; only copy and
                // delete have one.
                if (copyTask != null)
                    ToastHelper.getInstance().showMessage(getApplicationContext(),
                            getString(R.string.files_coying));
                else if (deleteTask != null)
                    ToastHelper.getInstance().showMessage(getApplicationContext(),
                            getString(R.string.files_deleting));

                return;
            }

            if (thumbnailAdapter != null && thumbnailAdapter.getSelectedMedia().size() > 0) {
                thumbnailAdapter.deselectAll();
                closeSpeedDial();
                return;
            }
            Intent intent;
            // Both branches send the same action, and only the extra differs: the page index when
            // opened from a list, with a hasDeleted flag after deletions, otherwise a hasDeleted
            // flag. This activity's own scrollReceiver is registered for that action, so it
            // receives the broadcast too, and without a position it keeps its page.
            if (openedFromPosition) {
                intent = new Intent(getString(R.string.scroll_position));
                intent.putExtra(getString(R.string.scroll_position), currentPosition);
                intent.putExtra(getString(R.string.hasDeleted), deletedItems.size() > 0);
            } else {
                intent = new Intent(getString(R.string.scroll_position));
                intent.putExtra(getString(R.string.hasDeleted), true);
            }

            sendBroadcast(intent);

            // Replaces the PendingItems content only when at least one item was deleted, so the
            // screen that receives the broadcast can read which ones.
            if (deletedItems.size() > 0) {
                PendingItems.setItems(deletedItems);
            }

            finish();
        }
        catch (Exception e) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * Moves the strip and the pager one page back; currentPosition itself is updated by
     * onPageScrolled when the pager moves.
     */
    public void left(View v) {
        recyclerView.scrollToPosition(currentPosition - 1);
        viewPager.setCurrentItem(currentPosition - 1);
    }

    /**
     * Same as left, one page forward.
     */
    public void right(View v) {
        recyclerView.scrollToPosition(currentPosition + 1);
        viewPager.setCurrentItem(currentPosition + 1);
    }

    private void toggleControls() {
        if (controlsHidden)
            showControls();
        else
            hideControls();
    }

    /**
     * Wrapped in runOnUiThread because HideControlsTask and the click paths share this entry
     * point.
     */
    private void hideControlsOnUiThread() {
        runOnUiThread(() -> hideControls());
    }

    private void showControlsOnUiThread() {
        runOnUiThread(() -> showControls());
    }

    @Override
    public void onPageSelected(int position) {

    }

    /**
     * Called many times during a drag, with position being the first page shown, so
     * currentPosition and the favourite icon follow the page whose left edge is on screen. A drag
     * between pages 3 and 4 reports 3 until page 4 fills the view.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPosition = position;
        titleText.setText(getString(R.string.toolbar_title, position + 1, totalCount));
        recyclerView.scrollToPosition(position);
        if (favorites.contains(getCurrentItem().id)) {
            favoriteButton.setImageDrawable(ContextCompat.getDrawable(DisplayActivity.this, R.drawable.ic_favorite_black_24dp));
        } else {
            favoriteButton.setImageDrawable(ContextCompat.getDrawable(DisplayActivity.this, R.drawable.ic_favorite_border_black_24dp));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Falls back to the first item when currentPosition is past the end or names a null entry. For
     * example, with 4 items left and currentPosition 4 it returns items.get(0).
     */
    private MediaItem getCurrentItem() {
        return currentPosition < items.size() && items.get(currentPosition) != null ?
                items.get(currentPosition) : items.get(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tool_share:
                hideControlsOnUiThread();
                ArrayList<MediaItem> shareArray = new ArrayList<>();
                // Sharing goes through the same list-based FileUtils.shareFiles as the
                // multi-select share, with one entry.
                shareArray.add(getCurrentItem());
                FileUtils.shareFiles(shareArray, activity);
                break;

            case R.id.tool_delete:
                // The page stays in the pager until passText receives the delete result, which
                // then removes the page at currentPosition.
                deleteRequested = true;
                ArrayList<MediaItem> deleteArray = new ArrayList<>();
                deleteArray.add(getCurrentItem());
                deleteTask = new FileUtils.DeleteFilesTask(getApplicationContext(),
                        this).execute(deleteArray);
                break;

            case R.id.tool_back:
                handleBackPress();
                break;

            case R.id.tool_menu:
                PopupMenu popupMenu = new PopupMenu(activity, v);
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.inflate(R.menu.popup_menu);
                popupMenu.show();
                break;

            case R.id.tool_crop:
                // Videos are refused before the cropper starts; images are sent as the item's uri
                // string parsed into a Uri.
                if (getCurrentItem().isVideo()) {
                    Toast.makeText(activity, R.string.crop_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                CropImage.activity(Uri.parse(getCurrentItem().uri)).start(DisplayActivity.this);
                break;

            case R.id.button_favorite:
                // Updates the stored favourites through FavoritesManager and the in-memory list
                // together, so the icon chosen in onPageScrolled matches storage.
                if (getCurrentItem() == null || getCurrentItem().id == null) {
                    return;
                }
                if (favorites.contains(getCurrentItem().id)) {
                    favorites.remove(getCurrentItem().id);
                    FavoritesManager.removeFavorite(getCurrentItem().id, getApplicationContext());
                    favoriteButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                            R.drawable.ic_favorite_border_black_24dp));
                } else {
                    favorites.add(getCurrentItem().id);
                    FavoritesManager.addFavorite(getCurrentItem().id, getApplicationContext());
                    favoriteButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                            R.drawable.ic_favorite_black_24dp));
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.tool_back:
                ToastHelper.getInstance().showToast(getApplicationContext(), R.string.back);
                break;

            case R.id.tool_share:
                ToastHelper.getInstance().showToast(getApplicationContext(), R.string.share);
                break;

            case R.id.tool_delete:
                ToastHelper.getInstance().showToast(getApplicationContext(), R.string.delete);
                break;

            case R.id.tool_crop:
                ToastHelper.getInstance().showToast(getApplicationContext(), R.string.crop);
                break;

            case R.id.tool_menu:
                ToastHelper.getInstance().showToast(getApplicationContext(), R.string.menu);
                break;

            case R.id.button_favorite:
               if (getCurrentItem() == null) {
                   return false;
               }
                // Stores the current item's file path under the "my_pic" key in the
                // FavoritesManager preferences and confirms with a Snackbar on the pressed view.
                FavoritesManager.getPrefs(getApplicationContext()).edit().
                        putString("my_pic", getCurrentItem().path).apply();
                Snackbar.make(v, "Navigation profile pic updated", Snackbar.LENGTH_SHORT).show();
                break;
        }
        // The long press is consumed, so no onClick follows on release (no favourite toggle, no
        // delete).
        return true;
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.open_with:

                // The file is handed out through GalleryFileProvider with a read grant, so the
                // chosen app can open it without direct file access.
                if (getCurrentFile() != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = GalleryFileProvider.getFileUri(activity, getCurrentFile());
                    intent.setDataAndType(uri, getCurrentItem().mimeType);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent,
                            getString(R.string.open_with)));
                }
                else ToastHelper.getInstance().showToast(activity, R.string.file_not_found);
                return true;

            case R.id.details:

                ImageLoader.showInfoDialog(activity,
                        FormatUtils.getFileInfo(getCurrentItem(), activity));
                return true;

            case R.id.use_as:
                // Sends an ATTACH_DATA chooser with the current file's provider URI and mime type,
                // using the same read grant as open_with.
                Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                intent.setDataAndType(GalleryFileProvider.getFileUri(activity,
                        getCurrentFile()), getCurrentItem().mimeType);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent,
                        getString(R.string.use_as)));
                return true;

            case R.id.edit:
                // Returning false here reports the pick as unhandled when the file is no longer on
                // disk.
                if (getCurrentFile() == null)
                    return false;

                Intent editIntent = new Intent(this, EditImageActivity.class);
                // Reads items at currentPosition directly instead of through getCurrentItem, so
                // there is no fallback to the first item.
                editIntent.putExtra(getString(R.string.path), items.get(currentPosition).uri);
                IntentHelper.launchActivity(this, editIntent);
                overridePendingTransition(R.anim.slide_up_enter,
                        R.anim.slide_up_exit);
                return true;

            case R.id.slide_show:
                startSlideShow();
                return true;

            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                overridePendingTransition(R.anim.slide_up_enter,
                        R.anim.slide_up_exit);
                return true;

            case R.id.copy:
                ArrayList<MediaItem> copyArray = new ArrayList<>();
                copyArray.add(getCurrentItem());
                // Starts the copy task for the current item; copyTask stays set until passText
                // gets the copied action.
                copyTask = new FileUtils.CopyStatusesTask(getApplicationContext(), this)
                        .execute(copyArray);
                return true;
        }
        // Menu ids not listed above are reported as unhandled.
        return false;
    }

    /**
     * Returns null when the current item's path no longer exists on disk; callers use that to show
     * file_not_found or stop.
     */
    private File getCurrentFile() {
        File file = new File(items.get(currentPosition).path);
        return !file.exists() ? null : file;
    }

    /**
     * Does nothing with an empty selection. It sends the selected MediaItems as a parcelable list,
     * and clears the selection afterwards even when the launch threw.
     */
    private void openMap() {
        try {
            if (thumbnailAdapter == null || thumbnailAdapter.getSelectedMedia().size() == 0)
                return;

            Intent intent = new Intent(this, MapsActivity.class);
            intent.putParcelableArrayListExtra(getString(R.string.arrayList), thumbnailAdapter.getSelectedMedia());
            IntentHelper.launchActivity(activity, intent);
        } catch (Exception e) {
            ToastHelper.getInstance().showToast(getApplicationContext(), R.string.cannot_send);
             e.printStackTrace();
        }
        clearSelection();
    }

    /**
     * Sends only the uri strings of the selected items. The selection is cleared only after a
     * successful launch, so a failed one keeps it for a retry.
     */
    private void openCollage() {
        if (thumbnailAdapter == null || thumbnailAdapter.getSelectedMedia().size() == 0)
            return;

        ArrayList<String> paths = new ArrayList<>();
        for (MediaItem item : thumbnailAdapter.getSelectedMedia()) {
            paths.add(item.uri);
        }
        try {
            Intent intent = new Intent(this, CollageActivity.class);
            intent.putStringArrayListExtra(getString(R.string.arrayList), paths);
            IntentHelper.launchActivity(activity, intent);
            clearSelection();
        } catch (Exception e) {
            ToastHelper.getInstance().showToast(getApplicationContext(), R.string.cannot_send);
            e.printStackTrace();
        }
    }

    /**
     * Opens VideoActivity with the list handed over in the same way as the slideshow, through
     * PendingItems with only the position in the intent.
     */
    @Override
    public void onPositionSelected(int position) {
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra(getString(R.string.position), position);
        PendingItems.setItems(items);
        startActivity(intent);
    }

    @Override
    public void onPositionLongClick(int position) {
        startSlideShow();

    }

    /**
     * A tap on the page shows or hides the toolbar and strip.
     */
    @Override
    public void onPositionClick(int position) {
        toggleControls();
    }

    /**
     * Closes an open speed dial as well, but only when the thumbnail adapter exists.
     */
    private void clearSelection() {
        if (thumbnailAdapter != null) {
            thumbnailAdapter.deselectAll();
            if (speedDial != null && speedDial.isOpen()) {
                speedDial.close();
            }
        }
    }

    /**
     * Tapping a thumbnail moves the pager, which in turn updates currentPosition through
     * onPageScrolled.
     */
    @Override
    public void onItemClick(View view, int position) {
        viewPager.setCurrentItem(position);
        recyclerView.scrollToPosition(position);
    }

    /**
     * Adds seven actions whose ids are matched in onSpeedDialAction; each uses the primary
     * background and a white icon tint.
     */
    private void setupSpeedDial() {
        speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.fab_fav, R.drawable.ic_favorite_border_black_24dp)
                .setLabel(getString(R.string.add_fav))
                .setFabBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setFabImageTintColor(ContextCompat.getColor(getApplicationContext(), R.color.white))
                .create());

        speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.fab_map, R.drawable.map_grey)
                .setLabel(getString(R.string.display_on_map))
                .setFabBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setFabImageTintColor(ContextCompat.getColor(getApplicationContext(), R.color.white))
                .create());

        speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.fab_share, R.drawable.share_grey)
                .setLabel(getString(R.string.share))
                .setFabBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setFabImageTintColor(ContextCompat.getColor(getApplicationContext(), R.color.white))
                .create());

        speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.fab_delete, R.drawable.delete_grey)
                .setLabelColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getApplicationContext().getTheme()))
                .setLabel(R.string.delete)
                .setFabBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setFabImageTintColor(ContextCompat.getColor(getApplicationContext(), R.color.white))
                .create());

        speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.fab_collage, R.drawable.collage_grey)
                .setLabel(getString(R.string.collage))
                .setFabBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setFabImageTintColor(ContextCompat.getColor(getApplicationContext(), R.color.white))
                .setTheme(R.style.AppTheme_Purple)
                .create());

        speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.fab_select, R.drawable.select_all_grey)
                .setLabel("select all / unSelect all")
                .setFabBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setFabImageTintColor(ContextCompat.getColor(getApplicationContext(), R.color.white))
                .create());

        speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.fab_copy, R.drawable.ic_content_copy_black_24dp)
                .setLabel("files copy")
                .setFabBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setFabImageTintColor(ContextCompat.getColor(getApplicationContext(), R.color.white))
                .create());


        speedDial.setOnChangeListener(new SpeedDialView.OnChangeListener() {
            @Override
            public boolean onMainActionSelected() {
                return false;
            }
            @Override
            public void onToggleChanged(boolean isOpen) {
                Log.d("DisplayActivity", "Speed dial toggle state changed. Open = " + isOpen);
            }
        });

        // Every action pick is routed to onSpeedDialAction.
        speedDial.setOnActionSelectedListener(actionItem -> onSpeedDialAction(actionItem));
    }

    /**
     * Cases that end with break fall through to the shared close-and-hide at the end; delete,
     * select and favourite return on their own.
     */
    private boolean onSpeedDialAction(SpeedDialActionItem actionItem) {
        switch (actionItem.getId()) {
            case R.id.fab_delete:
                if (thumbnailAdapter == null || thumbnailAdapter.getSelectedMedia().size() == 0)
                    return true;

                // Recorded before the task starts, so the back broadcast reports deletions even if
                // the screen is left before the task ends.
                deletedItems.addAll(thumbnailAdapter.getSelectedMedia());
                deleteTask = new FileUtils.DeleteFilesTask(getApplicationContext(),
                        this).execute(thumbnailAdapter.getSelectedMedia());

                if (viewPager != null && recyclerView != null) {
                    // Items are removed from both adapters at once instead of waiting for the task
                    // result; deleteRequested stays false, so passText only shows the plural
                    // message.
                    thumbnailAdapter.removeAllMedia(thumbnailAdapter.getSelectedMedia());
                    // Recomputed right after the thumbnail removal so the title count follows the
                    // shorter list.
                    totalCount = items.size();
                    pagerAdapter.removeItems(thumbnailAdapter.getSelectedMedia());
                }
                selectionMode = false;
                updateSelectionState();
                speedDial.close();
                speedDial.setVisibility(View.GONE);
                return false;

            case R.id.fab_copy:
                if (thumbnailAdapter == null || thumbnailAdapter.getSelectedMedia().size() == 0)
                    return true;

                // Unlike the single-item copy, the selection is cleared right after the task
                // starts.
                copyTask = new FileUtils.CopyStatusesTask(getApplicationContext(), DisplayActivity.this)
                    .execute(thumbnailAdapter.getSelectedMedia());
                selectionMode = false;
                updateSelectionState();
                break;

            case R.id.fab_select:
                // Each press flips between selecting every thumbnail and clearing the selection,
                // and the dial stays open.
                selectionMode = !selectionMode;
                updateSelectionState();
                return true;

            case R.id.fab_share:
                // The controls are hidden even when nothing is selected and the share is skipped.
                hideControlsOnUiThread();
                if (thumbnailAdapter == null || thumbnailAdapter.getSelectedMedia().size() == 0)
                    return true;

                FileUtils.shareFiles(thumbnailAdapter.getSelectedMedia(), activity);
                break;

            case R.id.fab_map:
                openMap();
                selectionMode = false;
                updateSelectionState();
                break;

            case R.id.fab_collage:
                openCollage();
                selectionMode = false;
                updateSelectionState();
                break;

            // Only the stored favourites change here through FavoritesManager.updateFavorites. An
            // empty selection skips that call but still closes and hides the dial.
            case R.id.fab_fav:
                if (thumbnailAdapter == null)
                    return true;
                ArrayList<String> ids = new ArrayList<>();
                for (MediaItem item: thumbnailAdapter.getSelectedMedia()) {
                    ids.add(item.id);
                }
                if (ids.size() > 0)
                    FavoritesManager.updateFavorites(ids, getApplicationContext());
                speedDial.close();
                speedDial.setVisibility(View.GONE);
                selectionMode = false;
                updateSelectionState();
                return true;
            default:
                return true;
        }

        // Shared tail for copy, share, map and collage.
        speedDial.close();
        speedDial.setVisibility(View.GONE);
        return true;
    }

    private void updateSelectionState() {
        if (selectionMode && thumbnailAdapter != null)
            thumbnailAdapter.selectAll();
        else
            clearSelection();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // 203: result of the image cropper, 204: cropper error
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is read from the result intent before the result code is checked, so
            // both the success and error branches share it.
            CropImage.ActivityResult cropResult = CropImage.getActivityResult(result);
            if (resultCode == RESULT_OK) {
                try {
                    // The progress bar stays visible until passText receives bitmapDone, or until
                    // decoding fails. The decode itself runs here on the main thread, and only the
                    // save runs in SaveBitmapTask.
                    if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(),
                            cropResult.getUri());
                    if (bitmap != null) {
                        bitmapTask = new FileUtils.SaveBitmapTask(getApplicationContext(), DisplayActivity.this)
                                .execute(bitmap);
                    } else {
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (IOException e) {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Other result codes, such as a cancelled crop, change nothing here.
                if (progressBar != null) progressBar.setVisibility(View.GONE);
            }
        }
    }

    public void openSpeedDial() {
        speedDial.open();
    }

    public void closeSpeedDial() {
        speedDial.close();
    }

    /**
     * Builds items from the launch intent, then runs initViews. Returning early when no path can
     * be found skips initViews, which leaves recyclerView null for the check in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no enter transition and a transparent status bar the media fills the screen from
        // the first frame.
        getWindow().setEnterTransition(null);
        activity = this;
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));

        setContentView(R.layout.activity_display);
        try {
            if (getIntent() != null) {
                if (getIntent().getData() != null) {
                    // Three ways to turn the data URI into a path are tried in order, each only
                    // when the one before gave null: the resolver, the URI's own path, then the
                    // resolver's fallback.
                    String filePath = PhotoPathResolver.getPath(this, getIntent().getData());
                    if (filePath == null)
                        filePath = getIntent().getData().getPath();

                    if (filePath == null)
                        filePath = PhotoPathResolver.getFallbackPath(getApplicationContext(),
                                getIntent().getData());

                    if (filePath == null) {
                        ToastHelper.getInstance().showMessage(getApplicationContext(),
                                getString(R.string.file_not_found));
                        return;
                    }

                    File file = new File(filePath);
                    // A path that exists and looks like an image or video becomes a single item.
                    // Otherwise the content resolver is asked for the file's DATA column.
                    if (file.exists() && (IntentHelper.isImagePath(filePath) || IntentHelper.isVideoPath(filePath))) {
                        MediaItem mediaItem = new MediaItem();
                        mediaItem.path = file.getAbsolutePath();
                        mediaItem.mimeType = FileUtils.getMimeType(file.getAbsolutePath());
                        mediaItem.uri = "file://" + file.getAbsolutePath();
                        // The last-modified time in milliseconds, stored as a decimal string.
                        mediaItem.dateTaken = "" + file.lastModified();
                        mediaItem.size = file.length();
                        items.add(mediaItem);
                    } else if (getIntent().getData() != null) {
                        Cursor cursor = getContentResolver().query(getIntent().getData(),
                                new String[]{MediaStore.Files.FileColumns.DISPLAY_NAME,
                                        MediaStore.Images.Media.DATA}, null, null, null);

                        // When the query returns several rows, the last one is used.
                        if (cursor != null && cursor.moveToLast()) {
                            String photoPath = cursor.getString(cursor
                                    .getColumnIndex(MediaStore.Images.Media.DATA));
                            if (photoPath == null)
                                ToastHelper.getInstance().showMessage(getApplicationContext(),
                                        getString(R.string.file_not_found));
                            else if (new File(photoPath).exists()) {
                                File photoFile = new File(photoPath);
                                MediaItem mediaItem = new MediaItem();
                                mediaItem.path = photoFile.getAbsolutePath();
                                mediaItem.mimeType = FileUtils.getMimeType(photoFile.getAbsolutePath());
                                mediaItem.uri = "file://" + photoFile.getAbsolutePath();
                                mediaItem.dateTaken = "" + photoFile.lastModified();
                                mediaItem.size = photoFile.length();
                                items.add(mediaItem);
                            }
                        }
                        if (cursor != null) cursor.close();
                    } else
                        ToastHelper.getInstance().showMessage(getApplicationContext(),
                                getString(R.string.file_not_found));

                } else if (getIntent().hasExtra("PATH_INTENT_KEY")) {
                    // Used when a saved crop reopens this screen through passText. The item is
                    // built the same way as for a data URI, but it is not checked to be an image
                    // or video.
                    imagePath = getIntent().getStringExtra("PATH_INTENT_KEY");
                    File file = new File(imagePath);
                    if (file.exists()) {
                        MediaItem mediaItem = new MediaItem();
                        mediaItem.path = file.getAbsolutePath();
                        mediaItem.mimeType = FileUtils.getMimeType(imagePath);
                        mediaItem.uri = "file://" + file.getAbsolutePath();
                        mediaItem.dateTaken = "" + file.lastModified();
                        mediaItem.size = file.length();
                        items.add(mediaItem);
                    }
                    else
                        ToastHelper.getInstance().showMessage(getApplicationContext(),
                                getString(R.string.file_not_found));

                } else if (getIntent().hasExtra(getString(R.string.position))) {
                    // The position defaults to 0; the list is handed over through
                    // PendingItems.
                    currentPosition = getIntent().getIntExtra(getString(R.string.position), 0);
                    // A recreated screen goes on from the position saved in onSaveInstanceState.
                    if (savedInstanceState != null)
                        currentPosition = savedInstanceState.getInt(getString(R.string.position), currentPosition);
                    // When nothing is pending, items stays empty and initViews still runs with a
                    // count of 0.
                    if (PendingItems.hasItems()) {
                        items.addAll(PendingItems.takeItems());
                        totalCount = items.size();
                    }
                    openedFromPosition = true;
                    // Controls shown at start hide after two seconds unless the user has hidden
                    // them or selected something by then.
                    handler.postDelayed(new HideControlsTask(), 2000);
                }
            }
            // Set here for every launch path, including those that did not set it themselves.
            totalCount = items.size();
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once from the handler. It does nothing when the controls are already hidden or
     * thumbnails are selected, so the toolbar stays up during a selection.
     */
    private class HideControlsTask implements Runnable {

        @Override
        public void run() {
            if (!controlsHidden && thumbnailAdapter != null && thumbnailAdapter.getSelectedMedia().size() == 0)
                hideControlsOnUiThread();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the visible state is reapplied when returning to the screen; hidden controls are
        // not re-hidden here.
        if (!controlsHidden) {
            IntentHelper.setSystemUiVisible(getWindow(), true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(getString(R.string.position), currentPosition);
        // A recreated screen is started with the same position-extra intent, so this list refills
        // items through the position branch of onCreate.
        PendingItems.setItems(items);
    }

    /**
     * Brings the toolbar and strip back to their resting offsets and shows the system UI. The
     * speed dial returns only while something is selected.
     */
    private void showControls() {
        toolbar.animate()
                .translationY(0)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(200)
                .start();
        recyclerView.animate()
                .translationY(0)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(200)
                .start();

        controlsHidden = false;
        IntentHelper.setSystemUiVisible(getWindow(), true);
        if (speedDial != null && thumbnailAdapter != null && thumbnailAdapter.getSelectedMedia().size() > 0) {
            speedDial.animate().translationY(0)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(200).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getString(R.string.scroll_position));
        // Registered on every resume and unregistered in onDestroy.
        registerReceiver(scrollReceiver, intentFilter);
        // -1 means that no position was sent. A null recyclerView means
        // initViews never ran, and viewPager is assigned in that same method.
        if (currentPosition > -1 && recyclerView != null) {
            // Moves the pager to currentPosition, which may have been changed by scrollReceiver
            // while the screen was paused.
            viewPager.setCurrentItem(currentPosition, true);
            recyclerView.scrollToPosition(currentPosition);
        }
    }

    /**
     * Changes only currentPosition; the pager follows on the next onResume.
     */
    private final BroadcastReceiver scrollReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // requireNonNull throws if the broadcast has no extras at all. A missing key keeps the
            // current page.
            currentPosition = Objects.requireNonNull(intent.getExtras())
                    .getInt(DisplayActivity.this.getString(R.string.scroll_position), currentPosition);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(scrollReceiver);
        // Tasks still running are cancelled with interruption and every field is cleared, so
        // nothing is left pointing at this destroyed activity.
        if (copyTask != null && !copyTask.isCancelled())
            copyTask.cancel(true);
        if (deleteTask != null && !deleteTask.isCancelled())
            deleteTask.cancel(true);
        if (bitmapTask != null && !bitmapTask.isCancelled())
            bitmapTask.cancel(true);
        copyTask = null;
        deleteTask = null;
        bitmapTask = null;
    }

    /**
     * Handles task results by action name. A null action or path is ignored, and exceptions are
     * only printed.
     */
    @Override
    public void passText(String action, String path) {
        if (path == null || action == null)
            return;
        try {
            if (action.equalsIgnoreCase("delete")) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                deleteTask = null;
                // A result with deleteRequested set belongs to the toolbar delete of the current
                // page. A speed-dial delete has already removed its items and only gets the
                // message.
                if (deleteRequested && pagerAdapter != null && thumbnailAdapter != null) {
                    if (currentPosition < items.size() && items.get(currentPosition) != null)
                        deletedItems.add(items.get(currentPosition));
                    // Computed before the removal: with 5 items, deleting the one at index 2 sets
                    // the title count to 4.
                    totalCount = items.size() - 1;
                    pagerAdapter.removeItem(currentPosition);
                    // The strip is only told that the row went; the item itself is removed through
                    // pagerAdapter.removeItem.
                    thumbnailAdapter.notifyItemRemoved(currentPosition);
                    deleteRequested = false;
                    ToastHelper.getInstance().showMessage(getApplicationContext(),
                            getString(R.string.file_deleted));
                } else if (viewPager != null && pagerAdapter != null) {
                    ToastHelper.getInstance().showMessage(getApplicationContext(),
                            getString(R.string.files_deleted));
                }
                // With every item deleted there is nothing left to show or act on.
                if (items.isEmpty()) handleBackPress();
            } else if (action.equalsIgnoreCase("copied")) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                copyTask = null;
                ToastHelper.getInstance().showMessage(getApplicationContext(), getString(R.string.file_copied));
            } else if (action.equalsIgnoreCase("bitmapDone")) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                bitmapTask = null;
                // Opens a new DisplayActivity on the saved file through PATH_INTENT_KEY; this
                // screen stays below it.
                Intent intent = new Intent(DisplayActivity.this, DisplayActivity.class);
                intent.putExtra("PATH_INTENT_KEY", path);
                DisplayActivity.this.startActivity(intent);
            }
            else if (action.equalsIgnoreCase(getString(R.string.re_name))) {
                // For a rename the path argument holds the new name. FileUtils.replaceFileName
                // builds the destination from it and the current item's path.
                if (getCurrentItem() == null || getCurrentItem().path == null) {
                    ToastHelper.getInstance().showMessage(getApplicationContext(),
                            getString(R.string.rename_failed));
                    return;
                }
                File src = new File(getCurrentItem().path);
                File dest = new File(FileUtils.replaceFileName(getCurrentItem().getPath(), path));
                // The item is changed only after renameFile reports success, so a failed rename
                // leaves the path and uri untouched.
                if (src.exists()) {
                    if (FileUtils.renameFile(src, dest)) {
                        // Share, delete and open go on with the renamed file.
                        getCurrentItem().path = dest.getPath();
                        getCurrentItem().uri = "file://" + dest.getPath();
                        ToastHelper.getInstance().showMessage(getApplicationContext(),
                                getString(R.string.file_rename_success));
                    }
                    else {
                        ToastHelper.getInstance().showMessage(getApplicationContext(),
                                getString(R.string.rename_failed));
                    }

                }
                else {
                    ToastHelper.getInstance().showMessage(getApplicationContext(),
                            getString(R.string.file_not_found));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Clears Glide's in-memory cache and trims it fully, then asks the JVM for a garbage
        // collection.
        Glide.get(getApplicationContext()).clearMemory();
        Glide.get(getApplicationContext()).trimMemory(TRIM_MEMORY_COMPLETE);
        System.gc();
    }

}
