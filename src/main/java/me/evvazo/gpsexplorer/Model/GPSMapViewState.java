/*
 * Saves a map camera position together with the ID of the car being followed.
 */
package me.evvazo.gpsexplorer.Model;

import com.google.android.gms.maps.model.CameraPosition;

public class GPSMapViewState {
    public CameraPosition camera;
    public int followedCarID;
}
