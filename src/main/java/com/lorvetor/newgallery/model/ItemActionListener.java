package com.lorvetor.newgallery.model;

/**
 * Callbacks keyed by adapter position for selection, click and long click.
 */
public interface ItemActionListener {

    /**
     * @param position adapter position.
     */
    void onPositionSelected(int position);

    /**
     * @param position adapter position.
     */
    void onPositionClick(int position);

    /**
     * @param position adapter position.
     */
    void onPositionLongClick(int position);

    }
