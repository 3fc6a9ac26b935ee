/*
 * Represents a free map coordinate as a Place whose callout subtitle is its reverse-geocoded
 * address. startGeocoding looks the address up synchronously, first in PlacemarkCache, and stores
 * new results there. startGeocodingInBackground runs that lookup on a separate instance through
 * AsyncWorker and copies the result back only if the coordinate is unchanged. Adding the marker
 * and dragging it both start background lookups. The instance observes itself, so any
 * notifyObservers re-runs a synchronous lookup.
 */
package me.evvazo.gpsexplorer.Model;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import me.evvazo.gpsexplorer.R;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;

public class CoordinatePlace extends Place implements Observer {

    public CoordinatePlace(Context context) {
        this.mContext = context;
        try {

            iconURL = new URL("https://maps.gstatic.com/mapfiles/place_api/icons/geocode-71.png");

        } catch (Exception e) {;}
        // Registers itself as its own observer, so notifying this place triggers update.
        this.addObserver(this);
    }

    void loadDetailsIfNeeded()
    {
        startGeocoding();
    }

    /**
     * Joins every address line with ",\n". With no lines (max index -1) it builds street, number,
     * postal code, locality and country instead. A null address gives a fixed placeholder, and the
     * result is also kept in formattedAddress.
     */
    String formattedAddress(Address pm)
    {
        if (pm == null) {
            formattedAddress = "(unbekannte Adresse)";
            return formattedAddress;
        }

        String adr;

        int lines = pm.getMaxAddressLineIndex();
        if(lines >= 0){
            adr = pm.getAddressLine(0);
            for(int i=1; i <= lines; i ++) {
                pm.getAddressLine(i);
                adr += ",\n";
                adr += pm.getAddressLine(i);
            }
        }else{
            adr = String.format("%s %s,\n%s %s, %s", pm.getThoroughfare(), pm.getSubThoroughfare(), pm.getPostalCode(), pm.getLocality(), pm.getCountryName());
        }
        formattedAddress = adr;
        return adr;
    }

    void startGeocoding() {

        // Created lazily and dropped after each uncached lookup, so each lookup gets a new
        // Geocoder.
        if (mReverseGeocoder == null)
            mReverseGeocoder = new Geocoder(mContext);

        LatLng coord = coordinate;
        Address cached = PlacemarkCache.sharedCache().cachedPlacemarkForLocation(coord);

        if (cached==null)
        {
            // Shows the searching text while the blocking lookup runs.
            subtitle = mContext.getResources().getString(R.string.Adresse_suchen);

            List<Address> results = null;
            try {
                results = mReverseGeocoder.getFromLocation(coord.latitude, coord.longitude, 1);

                if (results != null && results.size()>0)
                {
                    Address pm = results.get(0);
                    PlacemarkCache.sharedCache().addPlacemark(pm, coord); // add to cache
                    subtitle = formattedAddress(pm);
                    // Subtitles over 20 chars become the first 16 plus "...", e.g. 30 chars
                    // becomes 19; 20 or fewer stay whole.
                    if (subtitle != null && subtitle.length()>20)
                        subtitle = subtitle.substring(0, 16) + "...";

                }
                else {
                    subtitle = "(unbekannte Adresse)";
                }
            } catch (IOException e) {
                e.printStackTrace();
                subtitle ="(unbekannte Adresse)";
            }
            mReverseGeocoder = null;
        } else {
            // A cache hit is formatted without any Geocoder call.
            subtitle = formattedAddress(cached);
            if (subtitle != null && subtitle.length()>20)
                subtitle = subtitle.substring(0, 16) + "...";
        }
    }

    // a cached address at once; else a lookup off the main thread, whose address then shows in the marker's callout
    void startGeocodingInBackground() {
        if (PlacemarkCache.sharedCache().cachedPlacemarkForLocation(coordinate) != null) {
            startGeocoding();
            return;
        }
        // Shows the searching text until the worker finishes.
        subtitle = mContext.getResources().getString(R.string.Adresse_suchen);
        final LatLng coord = coordinate;
        // A new instance does the blocking lookup, so this place's fields are written only in the
        // success callback.
        AsyncWorker.call(() -> {
            CoordinatePlace place = new CoordinatePlace(mContext);
            place.coordinate = coord;
            place.startGeocoding();
            return place;
        }).success(place -> {
            if (!coord.equals(coordinate)) return; // moved on since: a later lookup shows its address
            subtitle = place.subtitle;
            if (place.formattedAddress != null) formattedAddress = place.formattedAddress;
            if (mMarker != null) {
                mMarker.setSnippet(subtitle);
                // Reopening the callout makes it show the new snippet.
                mMarker.hideInfoWindow();
                mMarker.showInfoWindow();
            }
        }).run();
    }

    public void update(Observable observable, Object o) {
        startGeocoding();
    }

    void dealloc()
    {
        deleteObserver(this);
    }

    Geocoder	mReverseGeocoder;
    Context     mContext;

    @Override
    public Marker addMarker(GoogleMap map) {
        startGeocodingInBackground();
        Marker marker = super.addMarker(map);
        if(marker!= null){
            // Made draggable so the user can move the point; updateLocation handles the drop.
            marker.setDraggable(true);
            marker.showInfoWindow();
        }
        return marker;
    }

    /**
     * Shows whatever subtitle is ready right away: a cached address, or the searching text until
     * the background result arrives.
     */
    public void updateLocation(Marker marker) {
        coordinate = marker.getPosition();
        startGeocodingInBackground();
        marker.setSnippet(subtitle);
        marker.hideInfoWindow();
        marker.showInfoWindow();
    }
}
