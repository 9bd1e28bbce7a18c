/*
 * A Robolectric shadow for Geocoder that replaces only the bounded name look-up taking a listener.
 * It calls the listener with null synchronously, on the calling thread, so the callback has
 * already run when the look-up returns.
 */
package com.welratec.btrackmanager;

import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host has no geocoding service: a look-up answers at once with no list, as Geocoder may, instead of waiting for a service that never answers. */
@Implements(Geocoder.class)
public class NoGeocoderShadow {
    @Implementation
    protected void getFromLocationName(String name, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
                                       double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
        listener.onGeocode(null);
    }
}
