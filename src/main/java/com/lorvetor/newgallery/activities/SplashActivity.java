/*
 * Entry screen that checks storage permission before moving on. On Android M and later, if
 * write-storage access is already granted, or on older versions always, it opens MainActivity
 * straight away. Otherwise it requests storage and location permissions.
 * onRequestPermissionsResult opens IntroductionActivity on success, or shows a rationale dialog
 * whose button asks for storage access again.
 */
package com.lorvetor.newgallery.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.lorvetor.newgallery.R;
import com.lorvetor.newgallery.utils.FavoritesManager;

public class SplashActivity extends AppCompatActivity {

    public boolean hasStoragePermission(Context context) {

        // Before M, permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    public void showPermissionRationale(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle("Permission Required");
        builder.setMessage("Storage permission is necessary for accessing media files");
        builder.setPositiveButton(android.R.string.yes, (dialog, which) ->
                requestStoragePermission(context, dialog, which));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private static void requestStoragePermission(Context context, DialogInterface dialog, int which) {
        // The context must be an Activity because of the cast. Reusing code 101 routes the result
        // back to onRequestPermissionsResult.
        ActivityCompat.requestPermissions((Activity) context, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                101);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Resets the stored "type" to "allMedia" on every launch.
        FavoritesManager.getPrefs(this).edit().putString("type", "allMedia").apply();

        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasStoragePermission(this)) {
                intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, 101);
            }
        } else {
            intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 101) {
            // Success needs the first requested permission (read storage) granted plus write
            // storage. The location permissions are not required to continue.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && hasStoragePermission(this)) {
                startActivity(new Intent(this, IntroductionActivity.class));
                finish();
            } else {
                showPermissionRationale(this);
            }
        }
    }


}
