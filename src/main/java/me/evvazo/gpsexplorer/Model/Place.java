/*
 * Abstract base for map locations that holds the coordinate, text and at most one Marker, and can
 * notify observers through java.util.Observable. addMarker adds a marker only for a valid
 * location, and show, hide and removeMarker do nothing while no marker exists.
 */
package me.evvazo.gpsexplorer.Model;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URL;
import java.util.Observable;

public abstract class Place extends Observable implements MyAnnotation
{
    public String   formattedAddress;
    public LatLng coordinate;
    public String title, subtitle;
    URL iconURL;
    // map marker for this place
    Marker mMarker;

    public boolean hasValidLocation()
    {
        // (0, 0) counts as unset, while a point with latitude 0 and longitude 12 is valid.
        return coordinate != null && (coordinate.latitude != 0 || coordinate.longitude != 0);
    }
    @Override
    public void setMarker( Marker marker){
        mMarker = marker;
    }
    @Override
    public Marker getMarker() {
        return mMarker;
    }

    @Override
    public void show(){
        if (mMarker != null){
            mMarker.setVisible(true);
        }
    }
    @Override
    public  void hide(){
        if (mMarker != null){
            mMarker.setVisible(false);
        }
    }
    @Override
    public void removeMarker(){
        if(mMarker != null)
            mMarker.remove();
        // Clearing the reference turns later show and hide into no-ops and lets addMarker create a
        // new marker.
        mMarker = null;
    }
    @Override
    public Marker addMarker(GoogleMap map){
         // For an invalid location the map is left untouched, and the current mMarker, possibly
         // null, is returned.
         if(hasValidLocation()){
                   mMarker = map.addMarker(new MarkerOptions()
                    .position(coordinate)
                             .title(title)
                             .snippet(subtitle));
         }
         return mMarker;
    }
    /**
     * Subclasses fetch extra data here; GooglePlace does nothing.
     */
    abstract void loadDetailsIfNeeded();
}
