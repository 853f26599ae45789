package com.dordaro.securitycare;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.List;
import java.util.Locale;

/**
 * Robolectric's own Geocoder shadow answers only through the instance a test holds, while the app
 * makes a new Geocoder for each lookup; with this one every Geocoder finds the address set here.
 */
@Implements(Geocoder.class)
public class ShadowAnyGeocoder {
    private static Address address;

    /** The one address found from now on, by coordinates or by name. */
    public static void answer(String line, double lat, double lng) {
        address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        address.setLatitude(lat);
        address.setLongitude(lng);
        address.setCountryCode("BR");
    }

    @Resetter
    public static void reset() {
        address = null;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return address == null ? List.of() : List.of(address);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return address == null ? List.of() : List.of(address);
    }
}
