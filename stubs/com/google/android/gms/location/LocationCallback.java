// Stand-in for Google Play services location (a host program this machine lacks).
package com.google.android.gms.location;

import android.location.LocationListener;

public class LocationCallback {
    LocationListener listener;

    public void onLocationResult(LocationResult result) {
    }
}
