/*
 * Turns a field object, or a raw value of a given UI type, into display text.
 */
package me.evvazo.gpsexplorer.FMS;

import org.json.JSONObject;

public interface FMSFormatter {
    String formattedDetailStringForField(JSONObject field);


    String formattedDetailStringForUIType(int uiType, String rawValue);
}
