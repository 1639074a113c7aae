package com.lorvetor.newgallery.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lorvetor.newgallery.R;
import com.lorvetor.newgallery.activities.DisplayActivity;

import java.io.File;

public class ImageLoader {

    /** Opens the image at a file:// uri or a path in DisplayActivity. */
    public static void open(Context context, String uri, String title) {
        String path = uri;
        if (path.startsWith("file://")) path = path.substring(7);
        context.startActivity(new Intent(context, DisplayActivity.class).putExtra("PATH_INTENT_KEY", path));
    }

    /** The details dialog; a new name entered there goes to the activity as passText(re_name, name). */
    public static void showInfoDialog(Activity activity, String info) {
        EditText input = new EditText(activity);
        input.setHint(R.string.dialog_new_name);
        new AlertDialog.Builder(activity)
                .setMessage(info)
                .setView(input)
                .setPositiveButton(R.string.dialog_rename, (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    if (!name.isEmpty() && activity instanceof PassTextListener)
                        ((PassTextListener) activity).passText(activity.getString(R.string.re_name), name);
                })
                .setNegativeButton(R.string.dialog_close, null)
                .show();
    }

    /** Loads uri into view with Glide; false when there is nothing to load. */
    public static boolean loadImage(ImageView view, String uri) {
        if (uri == null || uri.isEmpty() || (uri.startsWith("file://") && !new File(uri.substring(7)).exists()))
            return false;
        Glide.with(view.getContext()).load(uri).into(view);
        return true;
    }
}
