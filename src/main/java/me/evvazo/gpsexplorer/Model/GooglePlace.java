/*
 * Builds a Place from a place-search JSON result: the constructor reads the id, coordinate and
 * name, and configureWithData adds the viewport, address and icon URL from a details result and
 * refreshes the coordinate and name. JSON errors are swallowed, leaving whatever fields were
 * already set.
 */
package me.evvazo.gpsexplorer.Model;

import com.google.android.gms.maps.model.LatLng;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlace extends Place
{
    JSONObject viewport;

    boolean detailsLoaded;
    String placeID;

    GooglePlace( JSONObject result)
    {
        // Coordinate is reset to null, so a result without a usable location gives a place that
        // hasValidLocation rejects; the title is set only together with the coordinate.
        detailsLoaded = false;

        try {
            placeID = result.getString("place_id");

            coordinate = null;
            JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            // Requires at least two members before reading lat and lng; a missing key throws and
            // is swallowed.
            if (location != null && location.length() >= 2)
            {
                double lng = location.getDouble("lng");
                double lat = location.getDouble("lat");
                coordinate = new LatLng(lat, lng);

                title = result.getString("name");
            }
        } catch (JSONException e) {
        }
    }

    void configureWithData ( JSONObject result)
    {
        // Fields are assigned in order, and a failure stops the rest, so a result lacking "icon"
        // keeps its old coordinate and title.
        try {
            viewport = result.getJSONObject("geometry").getJSONObject("viewport");
            formattedAddress = result.getString("formatted_address");

            String iconURLStr = result.getString("icon");
            if ( iconURLStr != null) {
                iconURL = new URL ( iconURLStr);
            }

            JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            if (location != null && location.length() >= 2) {
                double lng = location.getDouble("lng");
                double  lat = location.getDouble("lat");
                coordinate =new LatLng( lat, lng);
            }

            title = result.getString("name");
        }
        catch (Exception e) {}
    }

    @Override
    void loadDetailsIfNeeded()
    {
        // no details to load
    }

    // description of location
    String description()
    {
        // getClass().toString() includes the "class " prefix and the full class name.
        return String.format("<%s %s>", getClass().toString(), title);
    }

}
