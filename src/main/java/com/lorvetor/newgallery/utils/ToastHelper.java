/*
 * Shows short toasts through one shared instance, either from literal text or from a string
 * resource id.
 */
package com.lorvetor.newgallery.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    /**
     * Created eagerly; the class holds no state, so every caller shares it freely.
     */
    private static final ToastHelper INSTANCE = new ToastHelper();

    public static ToastHelper getInstance() {
        return INSTANCE;
    }

    public void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
