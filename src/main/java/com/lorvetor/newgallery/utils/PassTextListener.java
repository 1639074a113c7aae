package com.lorvetor.newgallery.utils;

/** Receives a background task's or dialog's result as two strings. */
public interface PassTextListener {
    void passText(String first, String second);
}
