/*
 * Fills the event detail layout with one GPSEvent's device ID, time, rule text, address and
 * coordinates, then asks the hosting EventActivity for the map. When the map comes back through
 * setMap, it is cleared and the camera is centred on the event with a marker. The event field must
 * be set before setView, because setView reads it straight away.
 */
package me.evvazo.gpsexplorer.Event;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;

import me.evvazo.gpsexplorer.Controller.BaseActionController;
import me.evvazo.gpsexplorer.Model.GPSAppSettings;
import me.evvazo.gpsexplorer.Model.GPSEvent;
import me.evvazo.gpsexplorer.R;

public class EventDetailViewController extends BaseActionController {

    View mRootView;
    TextView deviceIDLabel;
    TextView timestampLabel;
    TextView ruleLabel;
    TextView addressLabel;
    TextView positionLabel;
    GPSEvent event;
    private GoogleMap googleMap;

    public EventDetailViewController(Context context) {
        mContext = context;
    }

    public void setView(View root) {
        mRootView = root;
        deviceIDLabel = (TextView)mRootView.findViewById(R.id.DeviceID);
        timestampLabel = (TextView)mRootView.findViewById(R.id.Timestamp);
        ruleLabel = (TextView)mRootView.findViewById(R.id.Rule);
        addressLabel = (TextView)mRootView.findViewById(R.id.Address);
        positionLabel = (TextView)mRootView.findViewById(R.id.Position);

        GPSEvent event = this.event;
        deviceIDLabel.setText(String.format("ID: %d", event.deviceID));
        SimpleDateFormat tf = new SimpleDateFormat();
        tf.applyPattern("MMMMM dd, yyyy, hh:mm a");
        timestampLabel.setText(tf.format(event.timestamp));
        String rule = event.name;
        // The rule label shows the name alone, or the name with the description on a second line
        // when a description exists.
        if (event.eventDescription.length() > 0) {
            rule = String.format("%s\n%s", event.name, event.eventDescription);
        }
        ruleLabel.setText(rule);
        addressLabel.setText(createAddressString());
        positionLabel.setText(String.format("%.6f; %.6f", event.coordinate.latitude, event.coordinate.longitude));

        ((EventActivity)mContext).setUpMap();
    }

    // Map
    protected GoogleMap getMap() {
        return googleMap;
    }

    protected void setMap(GoogleMap map) {
        googleMap = map;
        googleMap.clear(); // the map still shows the event opened before
        viewForAnnotation(event);
    }

    String createAddressString() {
        GPSEvent event = this.event;
        String address = event.street;
        if (event.housenumber.length() > 0)
            address += " " + event.housenumber;
        // Example: street "Main", housenumber "5", city "Town", country "DE" and an empty zipCode
        // give "Main 5 Town DE " and trim turns it into "Main 5 Town DE"; when every part is empty
        // only spaces remain, so "---" is shown.
        address += " " + event.city + " " + event.country + " " + event.zipCode;
        address = address.trim();
        if (address.isEmpty())
            address = "---";
        return address;
    }

    float calZoomLevel() {
        float maxLevel = googleMap.getMaxZoomLevel();
        float minLevel = googleMap.getMinZoomLevel();
        float gap = maxLevel - minLevel;
        GPSAppSettings settings = GPSAppSettings.getSettings();
        // detailMapZoom works as a percentage of the map's zoom range: with min 2, max 21 and a
        // setting of 50, 2 + 19 * 50 / 100 = 11.5; 0 gives the minimum and 100 the maximum.
        return minLevel + gap * settings.detailMapZoom / 100;
    }

    void viewForAnnotation(GPSEvent evtAnnotation) {
        if (evtAnnotation.coordinate != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(evtAnnotation.coordinate, calZoomLevel()));
            MarkerOptions mo = new MarkerOptions();
            mo.position(evtAnnotation.coordinate).title(evtAnnotation.carName());
            googleMap.addMarker(mo);
        }
    }
}
