/*
 * Holds the app's display and refresh options as one shared instance, read from the default shared
 * preferences. getSettings(Context) loads it on first use, newInstance replaces it with freshly
 * read values, and getSettings() without a context returns the field defaults if nothing was
 * loaded yet. Observers registered on the instance hear of changes through notifyObservers.
 */
package me.evvazo.gpsexplorer.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import java.util.Observable;

import me.evvazo.gpsexplorer.R;

// app-wide settings, read from the preferences that SettingsFragment edits
public class GPSAppSettings extends Observable {
    public enum GPSSortOption {
        GPSSortOptionUserDefined,
        GPSSortOptionByName,
        GPSSortOptionByLastActivity
    }

    /**
     * The single shared instance; newInstance replaces it, so holders of an older reference keep
     * the old values.
     */
    private static GPSAppSettings mSettings;

    public int themeID = R.style.AppTheme;
    /**
     * In milliseconds; the default is 10 seconds.
     */
    public long refreshInterval = 10 * 1000;
    public int detailMapZoom = 50;
    public boolean showCarLabels = true;
    public int mapType;
    public boolean autoRotateMap;
    public boolean showTraffic;
    public boolean useStatusColors = true;
    public int mDensityDpi;
    public int listType;
    public GPSSortOption sortOption = GPSSortOption.GPSSortOptionByName;
    public boolean screenLockEnabled;

    public static GPSAppSettings getSettings() {
        if (mSettings == null) {
            mSettings = new GPSAppSettings();
        }
        return mSettings;
    }

    public static GPSAppSettings getSettings(Context context) {
        if (mSettings == null) {
            mSettings = newInstance(context);
        }
        return mSettings;
    }

    public static GPSAppSettings newInstance(Context context) {
        mSettings = new GPSAppSettings();
        mSettings.load(context);
        return mSettings;
    }

    private void load(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // List preferences are stored as strings and parsed here; a non-numeric value throws
        // NumberFormatException.
        listType = Integer.valueOf(p.getString("pref_list_type", "0"));
        // The stored number is an enum ordinal: "1", the default, selects GPSSortOptionByName.
        sortOption = GPSSortOption.values()[Integer.valueOf(p.getString("pref_sort_by", "1"))];
        mapType = Integer.valueOf(p.getString("pref_map_type", "0"));
        autoRotateMap = p.getBoolean("pref_auto_rotation", false);
        showCarLabels = p.getBoolean("pref_vehicle_labels", true);
        useStatusColors = p.getBoolean("pref_status_color", true);
        showTraffic = p.getBoolean("pref_traffic_signals", false);
        detailMapZoom = p.getInt("pref_detailed_map_zoom", 50);
        // Stored in seconds, so "10" gives 10000 ms.
        refreshInterval = Integer.valueOf(p.getString("pref_auto_renew", "10")) * 1000;
        screenLockEnabled = p.getBoolean("pref_lock_screen", false);
        // "0" selects AppTheme; any other value selects HellTheme.
        themeID = "0".equals(p.getString("pref_theme", "0")) ? R.style.AppTheme : R.style.HellTheme;
        mDensityDpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    // SettingsFragment notifies from outside, so the change is marked here
    @Override
    public void notifyObservers(Object arg) {
        // Observable only notifies while its changed flag is set, and setChanged is protected, so
        // it is set here on every call; the no-argument notifyObservers also comes through here.
        setChanged();
        super.notifyObservers(arg);
    }
}
