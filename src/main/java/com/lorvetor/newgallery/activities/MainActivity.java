/*
 * Runs the gallery's main screen: a navigation drawer, a ViewPager with an albums tab and an
 * images tab, and a camera button. Taking a photo first inserts an empty MediaStore row
 * (capturePhoto), hands its uri to the camera under request code 101, and onActivityResult then
 * either offers to open the photo and reloads the albums tab, or deletes the row. Location updates
 * run until the first fix lands in lastLocation, which capturePhoto writes into the new row.
 * Drawer items write a "type" preference and call refreshTabs, or put favourites or statuses into
 * the second tab; openAlbum swaps that tab's fragment. albumId and albumName survive recreation
 * through the saved instance state, and a Firebase "version" listener offers an update dialog.
 */
package com.lorvetor.newgallery.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.bumptech.glide.Glide;
import com.lorvetor.newgallery.R;
import com.lorvetor.newgallery.adapters.FragmentTabAdapter;
import com.lorvetor.newgallery.fragments.AlbumsFragment;
import com.lorvetor.newgallery.fragments.ImagesFragment;
import com.lorvetor.newgallery.model.Album;
import com.lorvetor.newgallery.observer.PhotoPathResolver;
import com.lorvetor.newgallery.utils.CircleImageView;
import com.lorvetor.newgallery.utils.FavoritesManager;
import com.lorvetor.newgallery.utils.FileUtils;
import com.lorvetor.newgallery.utils.PassTextListener;
import com.lorvetor.newgallery.utils.ToastHelper;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Acts as the drawer's item listener and as the PassTextListener whose passText shows a snackbar
 * that opens a given path in DisplayActivity.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, PassTextListener {

    /**
     * Starts empty and is replaced in onCreate only when the launching intent carries a list under
     * the R.string.arrayList key.
     */
    public ArrayList<Album> mediaList = new ArrayList<>();
    /**
     * Set true by setupViewPager and openAlbum, and false by refreshTabs and the favourites drawer
     * item.
     */
    public boolean isLoading = false;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Holds the AlbumsFragment at index 0 and an ImagesFragment at index 1, which openAlbum can
     * replace. It is set to null in onDestroy, which is why each use checks it first.
     */
    public FragmentTabAdapter pagerAdapter;
    private SharedPreferences prefs;
    private FloatingActionButton cameraFab;
    private CircleImageView profileImage;
    private DatabaseReference versionRef;
    /**
     * Uri of the row inserted by the latest capturePhoto call; onActivityResult and
     * openCapturedPhoto read it.
     */
    private Uri photoUri;
    /**
     * albumId is passed to ImagesFragment.loadImages by refreshTabs. albumName is the second tab's
     * current title; it is compared case-insensitively to skip reopening the same album and to
     * tell when favourites or statuses are showing.
     */
    private String albumId, albumName;
    /**
     * The last real album title, restored as the second tab's title when refreshTabs leaves the
     * favourites or statuses view.
     */
    public String currentTitle;
    private LocationRequest locationRequest;
    /**
     * Null until the first location fix arrives; capturePhoto adds coordinates only when it is
     * set.
     */
    private Location lastLocation;
    /**
     * Gates showUpdateDialog, because the Firebase callback can arrive after onDestroy has run.
     * onResume sets it back to false.
     */
    private boolean isDestroyed;
    /**
     * Kept so onDestroy can remove the updates if no fix has arrived by then.
     */
    private LocationCallback locationCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Links the toolbar's home icon to the drawer, using the two strings as accessibility
        // descriptions for opening and closing.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        // Makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        if (getIntent() != null) {
            if (getIntent().hasExtra(getString(R.string.arrayList))) {
                // Raw cast of the parcelable list read from the intent extra.
                mediaList = (ArrayList) getIntent().getParcelableArrayListExtra(getString(R.string.arrayList));
            }
        }

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.view_pager);
        // This sets albumName to the "all images" title before the saved state is read, so a
        // restored album name overwrites the default rather than the other way round.
        setupViewPager(viewPager);
        // The open album, as onSaveInstanceState stored it.
        if (savedInstanceState != null) {
            albumId = savedInstanceState.getString(getString(R.string.albumID));
            albumName = savedInstanceState.getString(getString(R.string.album_name));
        }

        tabLayout = findViewById(R.id.tabs);
        // Called after the adapter is set, so the tab titles come from the adapter's fragment
        // titles.
        tabLayout.setupWithViewPager(viewPager);

        // The profile picture sits in the first header view of the drawer; onStart loads the saved
        // picture into it.
        profileImage = navigationView.getHeaderView(0).findViewById(R.id.imageView);

        profileImage.setOnClickListener(this::onIconHintClicked);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        cameraFab = findViewById(R.id.fab);
        cameraFab.setOnClickListener(this::onCaptureClicked);
        // A long press shows a hint about location-tagged photos.
        cameraFab.setOnLongClickListener(this::showLocationHint);
        // addValueEventListener delivers the current value once and then again on every change to
        // the "version" node.
        versionRef = FirebaseDatabase.getInstance().getReference().child("version");
        versionRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // A missing "id" child makes String.valueOf give "null", so parseInt throws
                    // NumberFormatException, which is caught below and printed without showing a
                    // dialog.
                    int newVersion = Integer.parseInt(String.valueOf(dataSnapshot.child(
                            "id").getValue()));
                    // a higher version id in the database means an update is available
                    if (6 < newVersion) {
                        showUpdateDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // At startup, updates start only when permission is already held (or the SDK is below M)
        // and no fix exists yet.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasLocationPermission(this)) {
            if (lastLocation == null) {
                startLocationUpdates();
            }
        }


    }

    /**
     * Snackbar action after a capture: resolves photoUri to a file path with PhotoPathResolver and
     * passes it to DisplayActivity under "PATH_INTENT_KEY".
     */
    private void openCapturedPhoto(View v) {

        Intent intent = new Intent(MainActivity.this, DisplayActivity.class);

        String mPhotoPath = PhotoPathResolver.getPath(this, photoUri);

        intent.putExtra("PATH_INTENT_KEY", mPhotoPath);

        startActivity(intent);
    }

    /**
     * Same launch as openCapturedPhoto, but with a path handed in by passText.
     */
    private void openDisplay(String path, View v) {
        Intent intent = new Intent(MainActivity.this, DisplayActivity.class);

        intent.putExtra("PATH_INTENT_KEY", path);

        startActivity(intent);
    }


    /**
     * Returns false, so the long press is not reported as consumed.
     */
    private boolean showLocationHint(View v) {

        ToastHelper.getInstance().showMessage(MainActivity.this, "photos with your current location");
        return false;
    }

    /**
     * With permission, location updates start here if no request exists yet, and the capture
     * begins at once. Without it, fine and coarse location are requested under code 102, and
     * onRequestPermissionsResult starts the capture whether or not they are granted.
     */
    private void onCaptureClicked(View v) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasLocationPermission(this)) {
            if (locationRequest == null) {
                startLocationUpdates();
            }

            capturePhoto();
        } else {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 102);
        }

    }

    /**
     * The header image only shows a hint; the picture itself is changed from the preview screen.
     */
    private void onIconHintClicked(View v) {

        ToastHelper.getInstance().showMessage(getApplicationContext(), "Change icon from long press of favorite icon in preview screen");
    }

    /**
     * Inserts an empty MediaStore row first so the camera app writes into that uri. photoUri is
     * kept for onActivityResult and openCapturedPhoto. Without a camera app the row is deleted
     * again; any other failure is only printed.
     */
    private void capturePhoto() {

        try {

            ContentValues values = new ContentValues();

            // The title takes the current time in milliseconds, e.g. "IMG - 1500000000000", so
            // rows made in different milliseconds get different titles.
            values.put(MediaStore.Images.Media.TITLE, "IMG - " + System.currentTimeMillis());
            values.put(MediaStore.Images.Media.DESCRIPTION, "NewGallery Camera");

            // Coordinates are stored as strings built by concatenating with "", and only when a
            // fix has arrived.
            if (lastLocation != null) {
                values.put(MediaStore.Images.Media.LATITUDE, "" + lastLocation.getLatitude());
                values.put(MediaStore.Images.Media.LONGITUDE, "" + lastLocation.getLongitude());
            }

            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Code 101 is what onActivityResult checks before treating the result as a capture.
            startActivityForResult(cameraIntent, 101);

        } catch (ActivityNotFoundException e) {
            getContentResolver().delete(photoUri, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a cancelable "update available" dialog whose button opens the store listing. It is
     * skipped once the activity is flagged as destroyed, and any exception is only printed.
     */
    private void showUpdateDialog() {

        try {
            if (!isDestroyed) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        MainActivity.this);

                alertDialogBuilder.setTitle(R.string.update_ava);
                alertDialogBuilder.setCancelable(true);

                alertDialogBuilder.setPositiveButton(getString(R.string.update), this::openStoreListing);

                alertDialogBuilder.create();
                alertDialogBuilder.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the app's listing by https link first, and falls back to the market: scheme only when
     * no activity can handle the web link.
     */
    private void openStoreListing(DialogInterface dialog, int id) {

        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id="
                            + appPackageName)));
        }
    }

    /**
     * Below SDK M this is always true. From M on it checks coarse location only, although
     * onCaptureClicked asks for fine and coarse together.
     */
    public boolean hasLocationPermission(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {

            return true;
        }
    }

    /**
     * Sends the store link for this package as plain text through a system chooser titled with
     * R.string.send_to.
     */
    private void shareApp() {

        final String appPackageName = getPackageName();

        try {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + appPackageName);
            share.setType("text/plain");
            startActivity(Intent.createChooser(share, getResources().getText(R.string.send_to)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the two tabs in order: albums at 0, all images at 1. An offscreen limit of 1 keeps
     * the neighbouring page alive, so with two pages both stay loaded. Both titles start as the
     * "all images" string.
     */
    private void setupViewPager(ViewPager viewPager) {

        isLoading = true;

        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new AlbumsFragment(), getString(R.string.albums));
        pagerAdapter.addFragment(new ImagesFragment(), getString(R.string.all_images));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(1);

        currentTitle = getString(R.string.all_images);
        albumName = currentTitle;
    }

    /**
     * Only a title that differs from albumName, ignoring case, replaces the second tab. The new
     * fragment gets the album id and a loading flag as arguments, and the pager moves to that tab.
     * For example, opening "Camera" while "Camera" is showing only switches to tab 1 and reloads
     * nothing.
     */
    public void openAlbum(Fragment fragment, String title, String albumId) {
        if (!albumName.equalsIgnoreCase(title) && pagerAdapter != null && viewPager != null) {
            isLoading = true;

            this.albumId = albumId;
            this.currentTitle = title;
            this.albumName = title;

            Bundle b = new Bundle();
            b.putString(getString(R.string.albumID), albumId);
            b.putBoolean(getString(R.string.loading), true);
            fragment.setArguments(b);

            pagerAdapter.replaceFragment(fragment, title);
            viewPager.setCurrentItem(1, true);

            // Tells the pager that its fragments changed after replaceFragment swapped the second
            // one.
            pagerAdapter.notifyDataSetChanged();
        } else {
            if (viewPager != null) {
                viewPager.setCurrentItem(1, true);
            }
        }
    }


    /**
     * The first three items set the "type" preference to all media, images or videos and reload
     * both tabs. The others show favourites, show statuses, open the map, or share the app. Every
     * path closes the drawer and returns true.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.nav_camera) {
            FavoritesManager.getPrefs(getApplicationContext()).edit().putString("type",
                    getString(R.string.allMedia)).apply();
            refreshTabs(false);

        } else if (id == R.id.nav_gallery) {
            FavoritesManager.getPrefs(getApplicationContext()).edit().putString("type",
                    getString(R.string.images)).apply();
            refreshTabs(false);

        } else if (id == R.id.nav_slideshow) {
            FavoritesManager.getPrefs(getApplicationContext()).edit().putString("type",
                    getString(R.string.videos)).apply();
            refreshTabs(false);

        } else if (id == R.id.nav_manage) {
            // Favourites reset "type" to all media and set albumName to the favourites title, so a
            // later refreshTabs(false) restores currentTitle on the tab.
            isLoading = false;
            if (viewPager != null && pagerAdapter != null) {
                FavoritesManager.getPrefs(MainActivity.this).edit().putString("type",
                        getString(R.string.allMedia)).apply();

                // Unlike refreshTabs, this cast does not check instanceof first.
                ImagesFragment fragment = (ImagesFragment) pagerAdapter.getItem(1);
                if (fragment != null) {
                    albumName = getString(R.string.favrouite);
                    pagerAdapter.setSecondTitle(getString(R.string.favrouite));

                    fragment.loadImages(null, true, MainActivity.this);
                }
                viewPager.setCurrentItem(1);
            }

        } else if (id == R.id.nav_share) {
            refreshTabs(true);

        } else if (id == R.id.location) {
            startActivity(new Intent(MainActivity.this, MapsActivity.class));

        } else if (id == R.id.share) {
            shareApp();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * With true, the second tab loads statuses and the pager shows it. With false, the albums tab
     * reloads and the second tab reloads albumId with favourites off.
     */
    private void refreshTabs(boolean isWhatAppStatuses) {

        isLoading = false;
        if (isWhatAppStatuses) {

            if (pagerAdapter != null && pagerAdapter.getCount() > 1) {

                if (pagerAdapter.getItem(1) != null && pagerAdapter.getItem(1) instanceof ImagesFragment) {

                    ImagesFragment fragment = (ImagesFragment) pagerAdapter.getItem(1);
                    if (fragment != null) {

                        albumName = getString(R.string.whatapp_statuses);
                        pagerAdapter.setSecondTitle(getString(R.string.whatapp_statuses));
                        fragment.loadWhatsAppStatuses(MainActivity.this);
                        viewPager.setCurrentItem(1);
                    }
                }
            }
        } else {

            if (pagerAdapter != null && pagerAdapter.getCount() > 1) {

                if (pagerAdapter.getItem(0) != null && pagerAdapter.getItem(0) instanceof AlbumsFragment) {

                    AlbumsFragment albumsFragment = (AlbumsFragment) pagerAdapter.getItem(0);
                    if (albumsFragment != null) {

                        albumsFragment.loadAlbums(this);
                    }
                }

                if (pagerAdapter.getItem(1) != null && pagerAdapter.getItem(1) instanceof ImagesFragment) {

                    // E.g. with favourites showing and currentTitle "Camera", the tab is renamed
                    // back to "Camera" before the reload.
                    if (albumName.equalsIgnoreCase(getString(R.string.whatapp_statuses)) || albumName.equalsIgnoreCase(getString(R.string.favrouite))) {
                        if (currentTitle != null) {
                            pagerAdapter.setSecondTitle(currentTitle);
                        }
                    }

                    ImagesFragment fragment = (ImagesFragment) pagerAdapter.getItem(1);
                    if (fragment != null) {
                        fragment.loadImages(albumId, false, MainActivity.this);
                    }
                }
            }
        }
    }

    /**
     * Builds a high-accuracy request with the intervals below, then asks whether the device's
     * location settings satisfy it. It returns without subscribing when neither fine nor coarse
     * permission is held. Any exception is only printed.
     */
    protected void startLocationUpdates() {

        try {
            // Create the location request to start receiving updates

            locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(updateInterval);
            locationRequest.setFastestInterval(fastestInterval);
            // Create LocationSettingsRequest object using location request

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            LocationSettingsRequest locationSettingsRequest = builder.build();

            // Check whether location settings are satisfied
            SettingsClient settingsClient = LocationServices.getSettingsClient(MainActivity.this);
            settingsClient.checkLocationSettings(locationSettingsRequest);

            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return;
            }
            // The callback is stored in the field so onDestroy can remove it, and it runs on the
            // calling thread's looper.
            LocationServices.getFusedLocationProviderClient(MainActivity.this).requestLocationUpdates(locationRequest, locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            lastLocation = locationResult.getLastLocation();


                            // one fix is enough, stop listening
                            if (lastLocation != null) {
                                // Unsubscribes this callback after the first non-null fix, so
                                // lastLocation keeps that first fix.
                                LocationServices.getFusedLocationProviderClient(MainActivity.this).removeLocationUpdates(this);
                            }

                        }
                    },
                    Looper.myLooper());


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Field initialisers run when the activity is constructed, so these values are already set
     * when startLocationUpdates reads them.
     */
    private long updateInterval = 10000; //in Milli Second = 10 Sec
    private long fastestInterval = 2000; // 2 sec

    /**
     * Only request code 101 is handled. On RESULT_OK, getBitmap reads the captured image and
     * discards it; if the uri cannot be read it throws, and the catch skips both the snackbar and
     * the album reload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {

            if (resultCode == RESULT_OK) {

                if (requestCode == 101) {
                    if (photoUri != null) {

                        MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);

                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_msg), Snackbar.LENGTH_LONG)
                                .setAction(getString(R.string.snackbar_action), this::openCapturedPhoto).show();


                        // Reloads the albums tab so the new photo's album shows up.
                        if (pagerAdapter != null && pagerAdapter.getCount() > 1 && pagerAdapter.getItem(0) instanceof AlbumsFragment) {

                            AlbumsFragment albumsFragment = (AlbumsFragment) pagerAdapter.getItem(0);

                            if (albumsFragment != null) {

                                albumsFragment.loadAlbums(this);
                            }
                        }
                    }
                }
            } else if (requestCode == 101 && photoUri != null) {
                // No photo was taken: the empty row inserted for it goes.
                getContentResolver().delete(photoUri, null, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * An open drawer closes first. On the second tab, the fragment's onBackPressed decides, and
     * only a true result moves the pager to the albums tab. On the albums tab, the activity
     * finishes with a slide animation.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (viewPager.getCurrentItem() == 1) {

                if (pagerAdapter != null) {

                    if (pagerAdapter.getItem(1) != null) {

                        ImagesFragment fragment = (ImagesFragment) pagerAdapter.getItem(1);
                        if (fragment != null) {

                            if (fragment.onBackPressed()) {
                                viewPager.setCurrentItem(0, true);
                            }
                        }
                    }
                }
            } else {
                finish();
                overridePendingTransition(R.anim.push_in_from_right, R.anim.push_out_to_left);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    /**
     * Marks the activity destroyed for late Firebase callbacks, drops the adapter, stops pending
     * location updates, and clears the cache through FileUtils, printing any failure.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        pagerAdapter = null;
        isDestroyed = true;
        // Updates still running without a fix stop with the screen.
        if (locationCallback != null)
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);

        try {
            FileUtils.clearCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops Glide's memory cache and trims it fully.
        Glide.get(getApplicationContext()).clearMemory();
        Glide.get(getApplicationContext()).trimMemory(TRIM_MEMORY_COMPLETE);
        System.gc();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
            return true;
        }
        // Home opens the drawer, then falls through to the superclass handler.
        if (id == android.R.id.home) {
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.openDrawer(GravityCompat.START);
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 102 comes from onCaptureClicked. Updates start only if permission now holds, but
        // the capture runs either way; without location the row simply gets no coordinates.
        if (requestCode == 102) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasLocationPermission(MainActivity.this)) {
                if (lastLocation == null) {
                    startLocationUpdates();
                }
            }
            capturePhoto();
        }

    }

    @Override
    protected void onResume() {
        // Cleared on each resume so the update dialog can show again.
        isDestroyed = false;
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys match the ones onCreate reads when restoring the open album.
        savedInstanceState.putString(getString(R.string.albumID), albumId);
        savedInstanceState.putString(getString(R.string.album_name), albumName);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The camera button shows when the "camera" preference is true or unset, and stays hidden
        // when the preferences are unavailable.
        if (prefs != null && cameraFab != null) {
            if (prefs.getBoolean("camera", true)) {
                cameraFab.show();
            } else {
                cameraFab.hide();
            }
        } else if (cameraFab != null) {
            cameraFab.hide();
        }

        // Runs on every start, so a profile picture saved elsewhere shows when the user returns.
        // An empty path skips the load.
        String pth = FavoritesManager.getPrefs(getApplicationContext()).getString("my_pic", "");

        if (profileImage != null && !pth.equalsIgnoreCase("")) {
            Glide.with(this)
                    .load(pth)
                    .into(profileImage);

        }

    }

    @Override
    public void passText(String albumId, String path) {

        // The albumId argument is not used here; the snackbar action opens the given path.
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.snackbar_msg), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.snackbar_action), view -> openDisplay(path, view)).show();
    }
}
