/*
 * Contract for objects shown as a single map marker: addMarker creates it, show and hide toggle
 * it, and removeMarker deletes it.
 */
package me.evvazo.gpsexplorer.Model;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public interface MyAnnotation  {

    Marker addMarker(GoogleMap map);


    void setMarker(Marker marker);
    Marker getMarker();
     void show();
     void hide();
     void removeMarker();
}
