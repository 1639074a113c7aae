// Stand-in for Firebase Realtime Database: the tree's file could not be read.
package com.google.firebase.database;

public class DatabaseError {
}
