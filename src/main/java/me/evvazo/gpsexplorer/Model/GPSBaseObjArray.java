/*
 * A JSONArray subtype with no members of its own.
 */
package me.evvazo.gpsexplorer.Model;

import org.json.JSONArray;

public class GPSBaseObjArray extends JSONArray {
}
