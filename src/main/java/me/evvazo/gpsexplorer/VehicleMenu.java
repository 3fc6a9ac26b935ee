/*
 * Builds the list of per-vehicle screens that the current account may open and shows it in a
 * ListView. The constructor fills two parallel lists through add, one title and one Intent per
 * entry in the same order. show binds the titles to an adapter, so a tapped row's position picks
 * the matching Intent.
 */
package me.evvazo.gpsexplorer;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import me.evvazo.gpsexplorer.Controller.DoIPActivity;
import me.evvazo.gpsexplorer.Controller.ManposActivity;
import me.evvazo.gpsexplorer.Controller.OutputBoxActivity;
import me.evvazo.gpsexplorer.Controller.SpeedGraphActivity;
import me.evvazo.gpsexplorer.Controller.TimelineActivity;
import me.evvazo.gpsexplorer.Event.EventActivity;
import me.evvazo.gpsexplorer.FMS.FMSMainActivity;
import me.evvazo.gpsexplorer.GoeFence.AlarmAlertActivity;
import me.evvazo.gpsexplorer.GoeFence.FreigabeActivity;
import me.evvazo.gpsexplorer.GoeFence.GeoFenceActivity;
import me.evvazo.gpsexplorer.HLD.HLDActivity;
import me.evvazo.gpsexplorer.Model.GPSAPIClient;
import me.evvazo.gpsexplorer.Model.GPSAccount;

/**
 * The screens of the selected vehicle, listed by CarDetailActivity and BottomMenuFragment.
 * An entry shows only where the logged-in account allows it.
 */
class VehicleMenu {

    /**
     * Titles and intents share indexes; add is the only place that appends to them.
     */
    final ArrayList<String> mTitles = new ArrayList<>();
    final ArrayList<Intent> mIntents = new ArrayList<>();
    private final Context mContext;

    VehicleMenu(Context context, boolean allDevice) {
        mContext = context;
        // Without an account every flag is false and only the six unconditional entries are
        // listed; with all flags set there are eleven.
        GPSAccount account = GPSAPIClient.getAccount();
        boolean dataOverIP = account != null && account.mCanUseDataOverIP;
        boolean geofencing = account != null && account.mCanUseGeofencing;
        boolean manPos = account != null && account.mCanUseManPos;
        boolean share = account != null && account.mCanShare;

        add(R.string.Ereignisliste, EventActivity.class, R.layout.activity_event);
        if (geofencing) {
            add(R.string.GeoFencing, GeoFenceActivity.class, R.layout.activity_alert_wizard);
            add(R.string.AlarmTitle, AlarmAlertActivity.class, R.layout.activity_alert_wizard);
        }
        if (share) {
            add(R.string.WebAccess, FreigabeActivity.class, R.layout.activity_alert_wizard);
        }
        if (manPos) {
            add(R.string.ManPosTitle, ManposActivity.class, R.layout.activity_manpos);
        }
        if (dataOverIP) {
            // The messages screen is always opened with "alldevice" false, whatever allDevice
            // says.
            add(R.string.Messages, DoIPActivity.class, R.layout.activity_messages).putExtra("alldevice", false);
        }
        add(R.string.Zeitstrahl, TimelineActivity.class, R.layout.activity_timeline);
        add(R.string.about_address_string, SpeedGraphActivity.class, R.layout.activity_speed_graph);
        add(R.string.FMS, FMSMainActivity.class, R.layout.activity_fms);
        // Only the HLD screen receives allDevice.
        add(R.string.HLD_Files, HLDActivity.class, R.layout.activity_hld).putExtra("alldevice", allDevice);
        add(R.string.Outbox, OutputBoxActivity.class, R.layout.activity_outbox);
    }

    private Intent add(int title, Class<?> activity, int layout) {
        Intent intent = new Intent(mContext, activity);
        // Each screen gets the layout to show and is opened without the bottom bar.
        intent.putExtra("contentid", layout);
        intent.putExtra("bottombar", false);
        mTitles.add(mContext.getString(title));
        mIntents.add(intent);
        // The Intent is returned so the caller can add extras to that entry.
        return intent;
    }

    /**
     * Shows the entries in list (rows menu_item_row); a tap starts the screen, then runs chosen if given.
     */
    static void show(Context context, ListView list, boolean allDevice, final Runnable chosen) {
        // A new menu is built on each call, so it reflects the account at that moment.
        final VehicleMenu menu = new VehicleMenu(context, allDevice);
        list.setAdapter(new ArrayAdapter<>(context, R.layout.menu_item_row, R.id.menu_item_title, menu.mTitles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position from the adapter is also the index into mIntents.
                menu.mContext.startActivity(menu.mIntents.get(position));
                if (chosen != null) {
                    // Runs after startActivity, on the same tap.
                    chosen.run();
                }
            }
        });
    }
}
