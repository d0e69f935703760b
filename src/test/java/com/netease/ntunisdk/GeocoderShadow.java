package com.netease.ntunisdk;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test shadow (robolectric.properties): every Geocoder, the product's own too, answers the address a test sets. */
@Implements(Geocoder.class)
public class GeocoderShadow {
    static String address = "";

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, address);
        return address.isEmpty() ? Collections.emptyList() : Collections.singletonList(a);
    }
}
