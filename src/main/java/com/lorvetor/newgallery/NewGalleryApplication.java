/*
 * Sets up the process and reacts to memory pressure. On create it installs MultiDex, clears the
 * app cache and starts Crashlytics through Fabric, the last two each in its own try so a failure
 * in one is logged and the other still runs. On low memory it empties Glide's memory cache, trims
 * it fully and asks for garbage collection.
 */
package com.lorvetor.newgallery;

import android.app.Application;
import android.support.multidex.MultiDex;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import com.bumptech.glide.Glide;
import com.lorvetor.newgallery.utils.FileUtils;
import com.crashlytics.android.Crashlytics;

public class NewGalleryApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);

        try {
            FileUtils.clearCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Fabric.with(new Fabric.Builder(this).kits(new Kit[]{new Crashlytics()}).debuggable(true).build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Glide.get(getApplicationContext()).clearMemory();
        Glide.get(getApplicationContext()).trimMemory(TRIM_MEMORY_COMPLETE);
        System.gc();
    }
}
