// Stand-in for Firebase Realtime Database (a server this machine lacks): the tree is read from
// the JSON file named by the system property firebase.database.file (none: an empty tree).
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
