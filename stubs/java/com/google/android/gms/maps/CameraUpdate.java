// Stand-in for Google Play services Maps (com.google.android.gms.maps.CameraUpdate): a change of
// camera, made by CameraUpdateFactory and applied by GoogleMap.moveCamera / animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** The camera after this update, for the map's current camera and view size. */
    abstract CameraPosition apply(CameraPosition current, int width, int height, float minZoom, float maxZoom);
}
