// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.VisibleRegion): the part
// of the earth the stand-in map's camera shows, as the bounds of its four screen corners.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
