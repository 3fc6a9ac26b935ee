/*
 * A JSONObject whose getters return defaults instead of throwing, so a missing key reads as "", 0
 * or 0f.
 */
package me.evvazo.gpsexplorer.Model;

import org.json.JSONException;
import org.json.JSONObject;

// a record of the www API ("key:=value;..."), read without checked exceptions
public class GPSBaseObj extends JSONObject {

    public GPSBaseObj() {
        super();
    }

    @Override
    public String getString(String key) {
        return optString(key);
    }

    @Override
    public int getInt(String key) {
        return optInt(key);
    }

    public float getFloat(String key) {
        return (float) optDouble(key, 0);
    }

    @Override
    public JSONObject put(String key, Object value) {
        try {
            // A key or value that org.json rejects, such as a non-finite number, is dropped and
            // this object is returned unchanged.
            return super.put(key, value);
        } catch (JSONException e) {
            return this;
        }
    }
}
