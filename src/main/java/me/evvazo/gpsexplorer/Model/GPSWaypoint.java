/*
 * Holds one position fix (time, coordinate, speed, direction, altitude and satellite count) as a
 * GPSBaseObj. The tag byte marks its role in a track, and getTimeZone resolves the zone for its
 * place and moment over HTTP, caching the result in mTZ.
 */
package me.evvazo.gpsexplorer.Model;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class GPSWaypoint extends GPSBaseObj
{
    public Date date;
    public int altitude;
    public float speed;
    public int direction;
    public byte bits;
    /**
     * 1 marks a start, 2 an end and 3 a pause; GPSPackageLoader sets 1 and 2 on the first and last
     * point of a package.
     */
    public byte tag;
    public byte satCount;
    public LatLng coordinate;
    public String title, subtitle;

    /**
     * Null until getTimeZone first succeeds or falls back.
     */
    TimeZone mTZ;
    public GPSWaypoint() {
        mTZ = null;
    }

    public boolean isStartPoint() {
        return tag == 1;
    }

    public boolean isEndPoint() {
        return tag == 2;
    }

    public boolean isPausePoint() {
        return tag == 3;
    }

    ///////////////////////////////////////////////////
    // get the time zone for this coordinate
    // (falls back to Europe/Berlin on errors)
    ///////////////////////////////////////////////////
    public TimeZone getTimeZone() {

        // Once a zone is cached, no further request is made; otherwise coordinate and date must be
        // non-null.
        if (mTZ != null) {
            return mTZ;
        }
        double currentLatitude = coordinate.latitude;
        double currentLongitude = coordinate.longitude;

        HttpURLConnection conn = null;
        InputStream stream = null;
        BufferedReader reader = null;

        String timezoneId = null;
        try {
            // The timestamp is in whole seconds: 90,500 ms becomes 90.
            String resURL = GPSAPIClient.server("https://maps.googleapis.com/maps/api/timezone/json") + "?location=" + currentLatitude + "," + currentLongitude + "&timestamp=" + date.getTime() / 1000;
            URL url = new URL(resURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            stream = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(stream));
            StringBuffer buffer = new StringBuffer();
            String data = null;
            // Joins the body lines without separators, which does not affect JSON parsing.
            while ((data = reader.readLine()) != null) {
                buffer.append(data);
            }
            timezoneId = buffer.toString();
            reader.close();
        } catch (Exception e) {
            // Any network or I/O error caches Europe/Berlin, so later calls do not retry.
            return mTZ = TimeZone.getTimeZone("Europe/Berlin");
        } finally {
            // The connection is disconnected only when a stream was opened.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                conn.disconnect();
            }
        }
        if (timezoneId != null) {
            try {
                JSONObject jo = new JSONObject(timezoneId);
                // A missing timeZoneId field throws and falls back to Europe/Berlin; an unknown ID
                // makes TimeZone.getTimeZone return GMT.
                timezoneId = jo.getString("timeZoneId");
                mTZ = TimeZone.getTimeZone(timezoneId);
                return mTZ;
            } catch (Exception e) {
                return mTZ = TimeZone.getTimeZone("Europe/Berlin");
            }
        }
        return null;
    }

    // description of waypoint
    String description() {
        // Speed is shown with one decimal, so 12.34 prints as 12.3.
        return String.format("<GPSWaypoint %s %.1f %d>", date, speed, direction);
    }

}
