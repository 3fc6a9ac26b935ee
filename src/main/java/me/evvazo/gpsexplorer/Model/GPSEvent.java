/*
 * Holds one alarm or geofence event reported for a tracked device, with its time, position, speed
 * and address parts, and turns the event's type code and device into display text. The Context
 * passed to the constructor is kept so typeString can look up localized labels from the app's
 * resources; carName and title fall back to the numeric device ID when no name is set.
 */
package me.evvazo.gpsexplorer.Model;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

import me.evvazo.gpsexplorer.R;

public class GPSEvent {
    private static final String LOG_TAG = "GPSEvent";
    /**
     * Only typeString reads this, for resource lookups, so it must be non-null before that is
     * called.
     */
    Context context;
    public int eventID;
    public String type;     // speed, bit, protection, marker, polygon
    public int deviceID;
    public int ruleID;
    public Date timestamp;
    public LatLng coordinate;
    public String eventDescription;
    public float speed;
    public String name;
    public int refID;
    public String country;
    public String city;
    public String zipCode;
    public String street;
    public String housenumber;
    public String mCarName;

    String title() {
        return carName();
    }

    String subtitle() {
        return null;
    }



    public GPSEvent (Context context) {
        super();
        this.context = context;
    }

    public String carName() {
        // With no name set, a deviceID of 42 gives "42".
        return mCarName == null ? String.valueOf(deviceID) : mCarName;
    }

    /**
     * Compares type case-sensitively against known codes, and several codes share one label:
     * circle, address and circle_obsolete all give the circle geofence label, while polygon and
     * polyline both give the polygon label.
     */
    public String typeString(){
        Resources resources = context.getResources();
        if (type.equals("marker")) {
            return resources.getString(R.string.Marker_Alarm);
        } else if (type.equals("circle") || type.equals("address") || type.equals("circle_obsolete")) {
            return resources.getString(R.string.Geofencing_Kreis);
        } else if (type.equals("polygon") || type.equals("polyline")) {
            return resources.getString(R.string.Geofencing_Polygon);
        } else if (type.equals("protection")) {
            return resources.getString(R.string.GeoFencing);
        } else if (type.equals("bit")) {
            return resources.getString(R.string.Bitwert_Alarm);
        } else if (type.equals("cross")) {
            return resources.getString(R.string.Geofencing_Schranke);
        } else if (type.equals("speed")) {
            return resources.getString(R.string.Geschwindigkeits_Überwachung);
        } else if (type.equals("speedgeofencing")) {
            return resources.getString(R.string.Geschwindigkeits_Überschreitung_innerhalb_einer_Geozone);
        } else if (type.equals("jobgeofencing")) {
            return resources.getString(R.string.Geofencing_Auftrag_Tour);
        } else if (type.equals("jobnotification")) {
            return resources.getString(R.string.Nachricht_bei_Statusänderung_Auftrag_Tour);
        } else if (type.equals("jobalert")) {
            return resources.getString(R.string.Alarm_bei_Statusänderung_Auftrag_Tour);
        } else if (type.equals("battery")) {
            return resources.getString(R.string.Akku_Alarm);
        } else if (type.equals("route")) {
            return resources.getString(R.string.Fahrspurüberwachung);
        }

        // An unknown code is shown as the raw type string instead of a label.
        return type;
    }

}
