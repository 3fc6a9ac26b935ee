/*
 * Settings screen loaded from R.xml.preferences that copies each change into the shared
 * GPSAppSettings object. The fragment listens for preference changes only between onResume and
 * onPause. onSharedPreferenceChanged maps each key to a settings field, parses list values stored
 * as strings, and notifies observers by name. The click handlers cast the host to SettingActivity,
 * so that must be the hosting activity. Logout clears the account and device state and starts the
 * login screen in a fresh task.
 */
package me.evvazo.gpsexplorer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSAPIClient;
import me.evvazo.gpsexplorer.Model.GPSAppSettings;
import me.evvazo.gpsexplorer.update.Repository;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener{

    GPSAppSettings mSettings;
    View mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.Einstellungen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);
        // set list background from the theme's list background attribute
        TypedValue ta = new TypedValue();
        // If the attribute resolves to a literal value rather than a resource, resourceId is 0 and
        // setBackgroundResource(0) clears the background.
        getActivity().getTheme().resolveAttribute(R.attr.listbackColor, ta, true);
        mView.setBackgroundResource(ta.resourceId);
        return mView;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // A shared instance, so field changes made here are seen by every other reader of the
        // settings.
        mSettings = GPSAppSettings.getSettings();

        Preference logout = findPreference("action_log_out");
        logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                pressedLogout();
                return true;
            }
        });

        Preference feedback = findPreference("action_feedback");
        feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FeedbackFragment feedbackFragment = new FeedbackFragment();
                // Replaces the whole activity content and adds the change to the back stack, so
                // Back returns to the preference list. updateOptionsMenu(1) lets the activity
                // adjust its menu for the feedback page.
                getFragmentManager().beginTransaction().replace(android.R.id.content, feedbackFragment).
                        addToBackStack(null).commit();
                ((SettingActivity)getActivity()).updateOptionsMenu(1);
                return true;
            }
        });

        Preference about = findPreference("action_about");
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.Über_GPSoverIP);
                builder.setView(R.layout.about_dialog);
                // The empty handler means OK only dismisses the dialog.
                builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }});

                AlertDialog about = builder.create();
                about.show();
                return true;
            }
        });

        Preference legal = findPreference("action_legal");
        legal.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((SettingActivity)getActivity()).showLegalInfo();
                return true;
            }
        });

        Preference versionPref = findPreference("action_version");
        // The summary is fixed text in code.
        versionPref.setSummary("1.30 (31)");
    }
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        findPreference(key);

        if (key.equals("pref_list_type")) {
            // List preferences store strings, so each value is parsed here. Non-numeric text makes
            // Integer.valueOf throw NumberFormatException.
            String value = sharedPreferences.getString(key, "0");
            mSettings.listType = Integer.valueOf(value);
            mSettings.notifyObservers("listType");
        }
        else if (key.equals("pref_sort_by")) {
            String value = sharedPreferences.getString(key, "1");
            // The parsed number is used as the enum's ordinal. For example, "1" selects the second
            // constant, and a value past the last constant throws ArrayIndexOutOfBoundsException.
            mSettings.sortOption = GPSAppSettings.GPSSortOption.values()[Integer.valueOf(value)];
            mSettings.notifyObservers("sortOption");
        }
        else if (key.equals("pref_map_type")) {
            String value = sharedPreferences.getString(key, "0");
            mSettings.mapType = Integer.valueOf(value);
            mSettings.notifyObservers("mapType");
        }
        else if (key.equals("pref_auto_rotation")) {
            // No observers are notified for this key, so readers see the new value the next time
            // they read the field.
            mSettings.autoRotateMap = sharedPreferences.getBoolean(key, false);
        }
        else if (key.equals("pref_vehicle_labels")) {
            mSettings.showCarLabels = sharedPreferences.getBoolean(key, true);
            mSettings.notifyObservers("showCarLabels");
        }
        else if (key.equals("pref_status_color")) {
            mSettings.useStatusColors = sharedPreferences.getBoolean(key, true);
            mSettings.notifyObservers("useStatusColors");
        }
        else if (key.equals("pref_traffic_signals")) {
            mSettings.showTraffic = sharedPreferences.getBoolean(key, false);
            mSettings.notifyObservers("showTraffic");
        }
        else if (key.equals("pref_detailed_map_zoom")) {
            // The observer event name "mapZoom" differs from the key, so observers must match that
            // exact string.
            mSettings.detailMapZoom = sharedPreferences.getInt(key, 50);
            mSettings.notifyObservers("mapZoom");
        }
        else if (key.equals("pref_auto_renew")) {
            String value = sharedPreferences.getString(key, "10");
            // Converts seconds to milliseconds: "10" becomes 10000, which is passed to the device
            // manager at once.
            mSettings.refreshInterval = Integer.valueOf(value) * 1000;
            DeviceManager.getDeviceManager().setUpdateInterval(mSettings.refreshInterval);
        }
        else if (key.equals("pref_lock_screen")) {
            // Calling the application's resume hook applies the new lock setting right away
            // instead of waiting for the next resume.
            mSettings.screenLockEnabled = sharedPreferences.getBoolean(key, false);
            ((GpsExplorer) getActivity().getApplication()).onActivityResumed(getActivity()); // this screen too
        }
        else if (key.equals("pref_theme")) {
            // "0" selects AppTheme and any other number selects HellTheme. Activities pick up the
            // new id where they call setTheme with themeID, and the list view is asked to redraw.
            int v = Integer.valueOf(sharedPreferences.getString(key, "0"));
            if (v == 0) {
                mSettings.themeID = R.style.AppTheme;
            }
            else {
                mSettings.themeID = R.style.HellTheme;
            }
            mSettings.notifyObservers("theme");
            if (getListView() != null) {
                getListView().invalidate();
                getListView().refreshDrawableState();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so changes are handled only while this
        // screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
                this);
    }

    void pressedLogout() {
        // clear the current account, stop background updates and return to the login screen
        GPSAPIClient.setAccount(null);
        DeviceManager.getDeviceManager().stopUpdatingDevices();
        DeviceManager.getDeviceManager().clearDevices(); // the next login loads its own vehicles
        Repository.UPDATE_MANAGER.stopUpdating();
        Intent intent = new Intent(getContext(), LoginActivity.class);
        intent.putExtra("contentid", R.layout.activity_login);
        intent.putExtra("bottombar", false);
        intent.putExtra("autologin", false);
        // NEW_TASK with CLEAR_TASK removes the existing activities, so Back cannot return to
        // screens from the signed-out session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

}
