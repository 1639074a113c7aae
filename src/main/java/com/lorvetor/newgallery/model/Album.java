/*
 * Holds one bucket's id, title, sample file path and mime; count is the only mutable field, and
 * the loader raises it for each extra row.
 */
package com.lorvetor.newgallery.model;

/**
 * A MediaStore bucket (album).
 */
public class Album {

    public final String id;
    public final String displayName;
    public final String path;
    public final String mime;
    public int count;

    public Album(String displayName, String path, String id, String mime, int count) {
        this.displayName = displayName;
        this.path = path;
        this.id = id;
        this.mime = mime;
        this.count = count;
    }

}
