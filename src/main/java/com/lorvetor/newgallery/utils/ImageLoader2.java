package com.lorvetor.newgallery.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

public class ImageLoader2 {

    /** Loads uri into view with Glide; false when there is nothing to load. */
    public static boolean loadImage(ImageView view, String uri) {
        if (uri == null || uri.isEmpty() || (uri.startsWith("file://") && !new File(uri.substring(7)).exists()))
            return false;
        Glide.with(view.getContext()).load(uri).into(view);
        return true;
    }
}
