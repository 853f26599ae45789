// Stand-in for Google Maps' Marker: a pin held in its GoogleMap's marker list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mapMarkers;
    private LatLng position;
    private BitmapDescriptor icon;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker; mapMarkers is that map's list, which remove() takes this pin out of. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.mapMarkers = mapMarkers;
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** The anchor only places the drawn icon, and nothing is drawn here. */
    public void setAnchor(float anchorU, float anchorV) {
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
