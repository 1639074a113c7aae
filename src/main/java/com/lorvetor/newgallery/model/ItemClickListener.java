package com.lorvetor.newgallery.model;

import android.view.View;

/**
 * Handle item click events.
 */
public interface ItemClickListener {
    /**
     * @param itemView itemView
     * @param position adapter position
     */
    void onItemClick(View itemView, int position);
}
