// Stand-in for the Places SDK's Place: the fields a picked place carries (null when not asked for).
package com.google.android.libraries.places.api.model;

public class Place {

    public enum Field {
        ID,
        ADDRESS
    }

    private final String id;
    private final String address;

    public Place(String id, String address) {
        this.id = id;
        this.address = address;
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "Place{address=" + address + ", id=" + id + "}";
    }
}
