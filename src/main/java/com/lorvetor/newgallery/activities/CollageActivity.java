/*
 * Receives image paths through the launching intent, keeps at most the first four, and passes them
 * to a React Native app shown in reactRootView as the "message" initial property. The progress bar
 * is shown in onCreate and hidden after a fixed delay once the React app starts. A save click
 * shows the progress bar again, then captures the root view as a bitmap and hands it to
 * FileUtils.SaveBitmapTask with this activity as the PassTextListener. passText hides the bar and
 * opens DisplayActivity with the saved path. Pause, resume and destroy are forwarded to the
 * ReactInstanceManager.
 */
package com.lorvetor.newgallery.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.lorvetor.newgallery.R;
import com.lorvetor.newgallery.utils.FileUtils;
import com.lorvetor.newgallery.utils.IntentHelper;
import com.lorvetor.newgallery.utils.PassTextListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;

/**
 * Creates a Collage
 */
public class CollageActivity extends Activity implements PassTextListener, DefaultHardwareBackBtnHandler {

  private final int initialState = 1;
  private ReactInstanceManager reactInstanceManager;
  private ReactRootView reactRootView;
  private ArrayList<String> imagePaths = new ArrayList<>();
  private ArrayList<String> selectedPaths = new ArrayList<>();
  private ProgressBar progressBar;

  /**
   * Starts the React Native app in the root view
   */
  private void startReactApp() {

    // Developer support is off, so the JavaScript is loaded from the packaged bundle asset rather
    // than from a development server.
    reactInstanceManager = ReactInstanceManager.builder()
                            .setApplication(getApplication())
                            .setBundleAssetName("index.android.bundle")
                            .setJSMainModulePath("index")
                            .addPackage(new MainReactPackage())
                            .setUseDeveloperSupport(false)
                            .setInitialLifecycleState(LifecycleState.RESUMED)
                            .build();

    Bundle initialProperties = new Bundle();
    // Only the trimmed selectedPaths list reaches the JavaScript side, under the "message" key of
    // the "NewGallery" component.
    initialProperties.putStringArrayList("message", selectedPaths);
    reactRootView.startReactApplication(reactInstanceManager, "NewGallery", initialProperties);
    // Hides the bar after a fixed 1500 ms, whether or not rendering has finished; hideProgress
    // checks for null because onDestroy may have cleared the field by then.
    new Handler().postDelayed(this::hideProgress, 1500);
  }

  /**
   * Saves the collage
   */
  private void saveCollage() {

    // The drawing cache must be enabled before getDrawingCache can return a bitmap of what the
    // view currently shows.
    reactRootView.setDrawingCacheEnabled(true);
    Bitmap bitmap = reactRootView.getDrawingCache();

    // The save runs as an asynchronous task; its outcome comes back through passText on this
    // activity.
    new FileUtils.SaveBitmapTask(getApplicationContext(), this).execute(bitmap);

  }

  /**
   * Hide ProgressBar
   */
  private void hideProgress() {
    if (progressBar != null) {
      progressBar.setVisibility(View.GONE);
    }
  }

  @Override
  public void invokeDefaultOnBackPressed() {

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

  }

  @Override
  public void onBackPressed() {
    finish();
    if (reactInstanceManager != null) {
      reactInstanceManager.onBackPressed();
    }
    else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_collage);

    reactRootView = findViewById(R.id.rootView);

    progressBar = findViewById(R.id.pb);
    progressBar.bringToFront();
    progressBar.setVisibility(View.VISIBLE);

    if (getIntent() != null) {
      imagePaths = getIntent().getStringArrayListExtra("arrayList");

      // Caps the collage at four images: 6 paths keep indices 0 to 3, while 3 paths are all
      // copied.
      if (imagePaths.size() > 4) {
        for (int i = 0; i < 4; i++) {
          selectedPaths.add(imagePaths.get(i));
        }
      }
      else {
        selectedPaths.addAll(imagePaths);
      }
    }


    startReactApp();

  }

  @Override
  protected void onDestroy() {
    // Nulling the field makes the delayed hideProgress and a late passText skip the bar.
    if (progressBar != null) {
      progressBar.setVisibility(View.GONE);
      progressBar = null;
    }

    if (reactInstanceManager != null) {
      reactInstanceManager.onHostDestroy(this);
    }
    if (reactRootView != null) {
      reactRootView.unmountReactApplication();
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {

    // The menu key opens the React developer options dialog and consumes the event; other keys
    // fall through to the default handling.
    if (keyCode == KeyEvent.KEYCODE_MENU && reactInstanceManager != null) {
      reactInstanceManager.showDevOptionsDialog();
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onPause() {

    if (reactInstanceManager != null) {
      reactInstanceManager.onHostPause(this);
    }
    super.onPause();

  }

  @Override
  protected void onResume() {
    // The window is configured before the React host is resumed.
    IntentHelper.configureWindow(this.getWindow(), false);
    if (reactInstanceManager != null) {
      reactInstanceManager.onHostResume(this, this);
    }
    super.onResume();
  }

  @Override
  public void passText(String saveState, String uriPath) {
    if (progressBar != null) {
      progressBar.setVisibility(View.GONE);
    }

    // Only a "bitmapDone" state, in any letter case, opens DisplayActivity with the path; any
    // other state only hides the bar.
    if (saveState.equalsIgnoreCase("bitmapDone")) {
      Intent intent = new Intent(this, DisplayActivity.class);
      intent.putExtra("PATH_INTENT_KEY", uriPath);
      startActivity(intent);
    }
  }

  /**
   * onClick of Save button
   *
   * @param view View
   */
  public void save(View view) {

    if (reactRootView == null) {
      return;
    }
    if (progressBar != null) {
      progressBar.setVisibility(View.VISIBLE);
    }

    // Posting defers the capture until this click callback has returned, after the bar has been
    // made visible.
    new Handler().post(this::saveCollage);
  }

  public void BackCa(View view) {
    finish();
  }
}
