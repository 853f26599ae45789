/*
 * Pairs a coordinate with display text as a mutable bean; nothing checks that the coordinates are
 * in range or that the name matches them.
 */
package com.dordaro.securitycare.classes;

/**
 * A place: its coordinates and the address text shown for it.
 */
public class LatLon {

    private double lat;
    private double lon;
    private String name;

    public LatLon() {
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
