/*
 * Caches reverse-geocoded Address objects keyed by a 7-character geohash, so all locations in one
 * geohash cell share a single entry. sharedCache creates one process-wide instance on first use,
 * while the public constructor allows separate caches; Hashtable synchronizes each single
 * operation.
 */
package me.evvazo.gpsexplorer.Model;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

import java.util.Hashtable;

import com.github.davidmoten.geo.GeoHash;

///////////////////////////////////////////////////////////////////
// hash-table to speed up placemark resolution
///////////////////////////////////////////////////////////////////
public class PlacemarkCache
{
    static PlacemarkCache shared;
    /**
     * Seven characters give cells of roughly 150 m per side, so nearby points within a cell hit
     * the same entry.
     */
    private static int HASH_LENGTH = 7;  // geohash precision

    Hashtable<String, Address>  _cachedPlacemarks;

    public static PlacemarkCache sharedCache() {
       if (shared == null) {
            shared = new PlacemarkCache();
        }
        return shared;
    }

    public PlacemarkCache() {
       _cachedPlacemarks = new Hashtable();
    }


    public void addPlacemark( Address placemark, LatLng location)
    {
        String hash = GeoHash.encodeHash( location.latitude, location.longitude, HASH_LENGTH);
        if (hash != null) {
            // A later placemark in the same cell replaces the earlier one, and Hashtable throws on
            // a null placemark.
            _cachedPlacemarks.put( hash, placemark);
        }
    }
    ///////////////////////////////////////////////////////////////////
    // return cached placemark if any
    ///////////////////////////////////////////////////////////////////
    public Address cachedPlacemarkForLocation( LatLng location)
    {
        String hash = GeoHash.encodeHash( location.latitude, location.longitude, HASH_LENGTH);
        if (hash != null) {
            // Returns null when nothing is cached for the cell.
            return _cachedPlacemarks.get(hash);
        }

        return null;
    }

    public void clear() {
        // remove all cached placemarks
        _cachedPlacemarks.clear();
    }
}
