// Stand-in for Google Play services location (a host program this machine lacks): the settings check
// has nothing to resolve here and its outcome is not read, so it returns nothing.
package com.google.android.gms.location;

public class SettingsClient {
    SettingsClient() {
    }

    public void checkLocationSettings(LocationSettingsRequest request) {
    }
}
