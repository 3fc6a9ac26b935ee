/*
 * Shows the fleet's vehicles in a searchable list and opens a vehicle's detail screen when a row
 * is tapped. DeviceListVC observes the device manager, the app settings and the job manager; each
 * change posts mReloadRunnable, which copies the manager's sorted devices into the adapter and
 * re-applies the current search. GPSDeviceSimpleAdapter draws each row as a simple cell (name,
 * speed) or a detailed cell (ID, mileage, job, two configurable FMS values, status icons), chosen
 * by the static mDetailed flag. Tapping an FMS slot or the Bluetooth icon leads to dialogs that
 * change or save the per-vehicle short-view configuration. setView must run before any reload can
 * build the adapter, because the list view is looked up in mRootView.
 */
package me.evvazo.gpsexplorer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import me.evvazo.gpsexplorer.Controller.BaseActionController;
import me.evvazo.gpsexplorer.Controller.MyArrayAdapter;
import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSApiUtils;
import me.evvazo.gpsexplorer.Model.GPSAppSettings;
import me.evvazo.gpsexplorer.Model.GPSDevice;
import me.evvazo.gpsexplorer.update.Repository;
import me.evvazo.gpsexplorer.update.callbacks.JobsUpdatedCallback;
import me.evvazo.gpsexplorer.update.controller.selectfmsfield.SelectFmsFieldActivity;
import me.evvazo.gpsexplorer.update.data.responses.bluetooth.tags.BluetoothTagModel;
import me.evvazo.gpsexplorer.update.data.responses.fms.fields.FmsFieldResponse;
import me.evvazo.gpsexplorer.update.data.responses.fms.getlive.FmsValue;
import me.evvazo.gpsexplorer.update.data.responses.job.Job;
import me.evvazo.gpsexplorer.update.manager.devices.IDevicesManager;
import me.evvazo.gpsexplorer.update.manager.fms.IFmsCacheManager;
import me.evvazo.gpsexplorer.update.utils.debug.Logger;

/**
 * Controller for the vehicle list screen. It is registered with up to three observables: settings
 * from the constructor, the device manager and job manager from onResume. clearup removes it from
 * all three again.
 */
public class DeviceListVC extends BaseActionController implements Observer, JobsUpdatedCallback {

    /**
     * Static, so its value is shared by every instance and read directly by the adapter's getView
     * and setItemColor; true selects the detailed row layout.
     */
    static boolean mDetailed;
    /**
     * Latest result of getSortedDevices; reassigned on every reloadData, and mReloadRunnable reads
     * this field when it runs, so it picks up the newest list.
     */
    ArrayList<GPSDevice> mDeviceList;
    ListView mListView;
    View mRootView;
    /**
     * Created once per layout change in reloadData; stays null until setView has run, so
     * switchDetail and filter do nothing before then.
     */
    GPSDeviceSimpleAdapter vehicleAdapter;
    /**
     * Built together with the adapter and reused by every later reload, so it always refers to the
     * adapter current at that time.
     */
    Runnable mReloadRunnable;
    /**
     * Last search text, kept so a data reload can filter the fresh list again instead of showing
     * every vehicle.
     */
    String mSearch = "";

    /**
     * The context is cast to AppCompatActivity and Activity elsewhere, so it must be an activity,
     * not an application context.
     */
    public DeviceListVC(Context c){
        mContext = c;
        mDetailed = GPSAppSettings.getSettings().listType == 1; // pref_list_type: the style the list opens with
        GPSAppSettings.getSettings().addObserver(this);
    }

    @Override
    public void onResume() {
        // Pairs with the deleteObserver calls in clearup; the settings observer is added once in
        // the constructor instead.
        getDeviceManager().addObserver(this);
        Repository.JOB_MANAGER.registerObserver(this);
    }

    @Override
    public void setView(View rootView) {
        mRootView = rootView;
        // Passing the current mDetailed means the adapter is built only when none exists yet; this
        // is the normal first build.
        reloadData(mDetailed);
    }

    @Override
    public void clearup() {
        // Removes all three registrations so the observables no longer hold or notify this
        // controller after the screen goes away.
        getDeviceManager().deleteObserver(this);
        Repository.JOB_MANAGER.unregisterObserver(this);
        GPSAppSettings.getSettings().deleteObserver(this);
    }

    /**
     * Positions refer to the adapter's current rows, so after a search for "van" position 0 is the
     * first matching vehicle, not the first in mDeviceList.
     */
    GPSDevice deviceForIndexPath(int indexPath) {
        GPSDevice dev = vehicleAdapter.getItem(indexPath);   // the shown (searched) rows
        return dev;
    }

    void didSelectItemAtIndexPath(int indexPath) {
        GPSDevice dev = deviceForIndexPath(indexPath);
        showDetailViewForDevice(dev);
    }

    // switch to car detail view
    void showDetailViewForDevice(GPSDevice device) {
        // Marks the vehicle as selected in the device manager before the activity starts; the
        // detail screen gets no device in its intent, only the layout ID.
        getDeviceManager().selectDeviceWithID(device.getIdNum());

        Intent intent = new Intent(mContext, CarDetailActivity.class);
        intent.putExtra("contentid", R.layout.activity_car_detail);
        mContext.startActivity(intent);
    }

    void pressedSwitchDetail() {
        // switchDetail reruns the reload runnable, and getView reads the static flag to pick the
        // new layout for each row.
        mDetailed = !mDetailed; // flip bool
        switchDetail(); // update
    }

    @Override
    public void update(Observable what, Object data) {
        // A "sortedDevices" notification (matched ignoring case) from any observable reloads the
        // list; other strings are handled only when they come from the settings.
        if (data.getClass() == String.class && "sortedDevices".equalsIgnoreCase((String) data)) {
            reloadData(mDetailed);
        } else if (what instanceof GPSAppSettings) {
            // After a theme change the context's theme is reapplied so getAttrColor resolves the
            // new listbackColor, then the rows are redrawn with it.
            if ( ((String)data).equals("theme") && mListView!=null) {
                mContext.setTheme( GPSAppSettings.getSettings().themeID);
                int backColor = getAttrColor (R.attr.listbackColor);
                mListView.setBackgroundColor(backColor);
                mListView.invalidateViews();
                mListView.refreshDrawableState();
            } else if (data.equals("listType")) {
                // Reads the stored list type again instead of toggling, so the flag ends up
                // matching the setting even if it was flipped locally by pressedSwitchDetail.
                mDetailed = GPSAppSettings.getSettings().listType == 1;
                switchDetail();
            }
        }
    }

    @Override
    public void onNewJobInformationAvailable() {
        // reload data
        reloadData(mDetailed);
    }

    /**
     * reload the data
     */
    public void reloadData(final boolean detailed) {
        // A null list from the manager leaves the current adapter and rows untouched.
        mDeviceList = getDeviceManager().getSortedDevices();
        if (mDeviceList == null) {
            return;
        }
        // With an adapter already in place and no layout change, only the list contents are
        // refreshed on the UI thread, since observer callbacks may come from other threads.
        if (vehicleAdapter != null && mDetailed == detailed) {

            AppCompatActivity activity = (AppCompatActivity) mContext;
            activity.runOnUiThread(mReloadRunnable);

        } else {

            // Building a new adapter: the list view, its three listeners and the reload runnable
            // are all set up again around it.
            mDetailed = detailed;

            // a copy: the search empties and refills the adapter's list, the manager's list stays whole
            vehicleAdapter = new GPSDeviceSimpleAdapter(mContext, R.layout.list_item_vehicle_simple, new ArrayList<>(mDeviceList));

            // Needs setView to have stored mRootView first; the list view reference is also used
            // by the runnable and by setItemColor.
            mListView = ((ListView) mRootView.findViewById(R.id.lv_vehicles));
            mListView.setAdapter(vehicleAdapter);
            // Click positions include header rows, so the header count is subtracted to get the
            // adapter index; with one header, a tap on i = 3 opens adapter row 2.
            mListView.setOnItemClickListener((AdapterView<?> adapterView, final View view, int i, long l) -> {
                        int pos=i-mListView.getHeaderViewsCount();
                        vehicleAdapter.doItemSelected(mListView, view,pos );
                        didSelectItemAtIndexPath(pos);
                    });
            mListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    int pos=i-mListView.getHeaderViewsCount();
                    vehicleAdapter.doItemSelected(mListView, view, pos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // Long press only highlights the row; returning false leaves the event unconsumed, so
            // the click path can still run.
            mListView.setOnItemLongClickListener((AdapterView<?> adapter, View view, int position, long l) -> {
                        vehicleAdapter.doItemSelected(mListView, view, position);
                        return false;
                    });

           // Runs on the UI thread. It replaces the adapter's source lists with a fresh copy of
           // mDeviceList and filters it right away, without Filter's background step, so the rows
           // never flash unfiltered.
           mReloadRunnable = () -> {
                // the manager's current vehicles, with the search still applied
                vehicleAdapter.items = (ArrayList<GPSDevice>) mDeviceList.clone();
                // Both fields now point to one list; the empty-search path returns items, the
                // non-empty path copies from unfilteredItems.
                vehicleAdapter.unfilteredItems = vehicleAdapter.items;
                GPSDeviceSimpleAdapter.NameFilter filter = (GPSDeviceSimpleAdapter.NameFilter) vehicleAdapter.getFilter();
                // Calls both filter steps directly in sequence; with mSearch "" the adapter ends
                // up holding every device from the copy.
                filter.publishResults(mSearch, filter.performFiltering(mSearch));
                if (mListView!=null){
                    mListView.invalidateViews();
                    mListView.refreshDrawableState();
                }

            };

        }
    }


    /**
     * Does not rebuild the adapter; the reload and the invalidateViews inside the runnable make
     * getView re-inflate rows in the other layout.
     */
    void switchDetail() {
        if (vehicleAdapter != null) {

            AppCompatActivity activity = (AppCompatActivity) mContext;
            activity.runOnUiThread(mReloadRunnable);
        }
    }

    @Override
    public void filter(String text) {
        // Stored before filtering so a later data reload keeps the same search.
        mSearch = text;
        if (vehicleAdapter!=null){
            // Android's Filter runs performFiltering on a worker thread and publishResults on the
            // UI thread afterwards.
            vehicleAdapter.getFilter().filter(text);
        }
    }

    /**
     * Builds the mileage text for a device ID from cached FMS values. total_vehicle_distance is
     * preferred; gps_km is the fallback and is never calibrated. Example: distance 12000,
     * calibration_km 500, calibration_km_ref 11800 gives 12000 - 11800 + 500 = 700, shown as "700
     * km". Unparsable values throw NumberFormatException, which the caller catches.
     */
    private String getMileageString(int i) {
        Float numValue = null;

        // try total_vehicle_distance
        FmsValue distance = Repository.FMS_CACHE_MANAGER.getFmsValue(i, "total_vehicle_distance");
        boolean usesGPS = false;

        // fallback to gps
        if (distance == null) {
            distance = Repository.FMS_CACHE_MANAGER.getFmsValue(i, "gps_km");
            usesGPS = true;
        }

        if (distance != null) {
            numValue = Float.parseFloat(distance.getValue());

            // check for calibration_km
            FmsValue calibration = Repository.FMS_CACHE_MANAGER.getFmsValue(i, "calibration_km");

            // check for calibration_km_ref
            FmsValue referenceCalibration = Repository.FMS_CACHE_MANAGER.getFmsValue(i, "calibration_km_ref");

            // An empty calibration_km_ref counts as missing, so the GPS reference key is tried
            // next and may replace it.
            if (referenceCalibration == null || "".equals(referenceCalibration.getValue())) {
                // check for gps calibration key
                referenceCalibration = Repository.FMS_CACHE_MANAGER.getFmsValue(i, "calibration_km_ref_gps");
            }

            // Calibration applies only to total_vehicle_distance, and only when both the offset
            // and a reference were found.
            if (calibration != null && referenceCalibration != null && !usesGPS) {
                float calibrationvalue = Float.parseFloat(calibration.getValue());
                float referencevalue = Float.parseFloat(referenceCalibration.getValue());

                numValue = (numValue - referencevalue + calibrationvalue);
            }

        }

        if (numValue == null) {
            return "---";
        } else {
            // The German locale groups thousands with dots and the pattern rounds to whole
            // kilometres, so 123456.7 becomes "123.457 km".
            return String.format(Locale.GERMANY,"%,.0f km", numValue);
        }
    }

    /**
     * Handles a tap on FMS slot 0 or 1 of a detailed row. An empty slot opens the field picker; a
     * filled slot asks whether to clear it for every vehicle or for this one only.
     */
    private void pressedFmsShortView(int deviceId, final int shortViewIndex) {
        // Without the loaded configuration the current field cannot be known, so the tap is
        // ignored.
        if (!Repository.DEVICES_MANAGER.isShortViewConfigLoaded()) {
            // fms short view configuration not loaded
            return;
        }

        String currentKey = Repository.DEVICES_MANAGER.getFmsShortViewField(deviceId, shortViewIndex);

        if (currentKey == null) {
            this.selectFmsValue(deviceId, shortViewIndex);
        } else {
            // ask user if he wants to clear the selected field
            new AlertDialog.Builder(mContext).setTitle(R.string.please_confirm)
                    .setMessage(R.string.fms_short_view_clear_description)
                    .setPositiveButton(R.string.fms_short_view_all,
                            (DialogInterface dialog, int which) -> {
                                // Iterates over every device ID known to the device manager, not
                                // just the rows left after a search.
                                Set<Integer> deviceIds = DeviceManager.getDeviceManager().mDevices.keySet();
                                for (int deviceid : deviceIds) {
                                    Repository.DEVICES_MANAGER.setFmsShortViewField(deviceid, shortViewIndex, null);
                                }
                                // Redraws rows before the save completes, so the cleared slot
                                // shows right away even if saving fails.
                                vehicleAdapter.notifyDataSetChanged();
                                saveFmsShortViewConfig();
                            })
                    .setNegativeButton(R.string.fms_short_view_clear_this,
                            (DialogInterface dialog, int which) -> {
                                Repository.DEVICES_MANAGER.setFmsShortViewField(deviceId, shortViewIndex, null);
                                vehicleAdapter.notifyDataSetChanged();
                                saveFmsShortViewConfig();
                            }).show();
        }
    }

    /**
     * Pushes the short-view configuration to the manager's save call behind a blocking progress
     * dialog. On failure the error is logged and shown; in every case the dialog is dismissed.
     */
    private void saveFmsShortViewConfig() {
        final ProgressDialog progress = GPSApiUtils.progressDlg(mContext, R.string.loading, 0);
        progress.show();
        Repository.DEVICES_MANAGER.saveFmsShortViewConfig().fail(e -> {
            Logger.e(e);
            GPSApiUtils.alertView(mContext, e);
        }).always(progress::dismiss).run();
    }


    /**
     * Opens the FMS field picker for one slot. The device ID and slot index travel in the extras,
     * and request code 1 is the one under which the result comes back to the activity.
     */
    private void selectFmsValue(int deviceId, int shortViewIndex) {
        Intent intent = new Intent(mContext, SelectFmsFieldActivity.class);
        intent.putExtra("contentid", R.layout.activity_select_fms_field);
        intent.putExtra("bottombar", false);
        intent.putExtra(SelectFmsFieldActivity.EXTRA_KEY_DEVICE_ID,deviceId);
        intent.putExtra(SelectFmsFieldActivity.EXTRA_KEY_INDEX,shortViewIndex);

        ((Activity)mContext).startActivityForResult(intent, 1);
    }

    /**
     * Applies a picked FMS field to one slot, either for every known device or only for deviceId,
     * as the user chooses. Each choice then redraws the rows, saves the configuration and asks the
     * manager to reload the short-view values.
     */
    public void userSelectedFmsValue(final int deviceId, final int shortViewIndex, final String fmsFieldName) {
        new AlertDialog.Builder(mContext).setTitle(R.string.please_confirm)
                .setMessage(R.string.fms_short_view_apply_description)
                .setPositiveButton(R.string.fms_short_view_all,
                        (DialogInterface dialog, int which) -> {
                            // Same device set as the clearing dialog: every ID in the device
                            // manager's map.
                            Set<Integer> deviceIds = DeviceManager.getDeviceManager().mDevices.keySet();
                            for (int deviceid : deviceIds) {
                                Repository.DEVICES_MANAGER.setFmsShortViewField(deviceid,
                                        shortViewIndex, fmsFieldName);
                            }
                            vehicleAdapter.notifyDataSetChanged();
                            // Save config
                            saveFmsShortViewConfig();
                            // Update values
                            Repository.DEVICES_MANAGER.reloadFmsShortViewValues();
                        })
                .setNegativeButton(R.string.fms_short_view_apply_this,
                        (DialogInterface dialog, int which) -> {
                            Repository.DEVICES_MANAGER.setFmsShortViewField(deviceId,
                                    shortViewIndex, fmsFieldName);
                            vehicleAdapter.notifyDataSetChanged();
                            // Save config
                            saveFmsShortViewConfig();
                            // Update values
                            Repository.DEVICES_MANAGER.reloadFmsShortViewValues();
                        }).show();
    }

    /**
     * Lists the trailer Bluetooth tags connected to the vehicle, one "name (MAC)" line per tag
     * below a heading; a null or empty collection shows the no-tags message instead.
     */
    private void pressedBluetoothConnectionState(GPSDevice device) {
        Collection<BluetoothTagModel> connectedTags = Repository.BLUETOOTH_MANAGER.
                getTrailerBluetoothTagsForDeviceId(device.getIdNum());
        AlertDialog.Builder builder = new AlertDialog.Builder (mContext);

        if (connectedTags != null && !connectedTags.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(mContext.getString(R.string.bluetooth_trailer_tags_connected));

            for (BluetoothTagModel tag : connectedTags) {
                sb.append("\n").append(tag.getName()).append(" (").append(tag.getMacAddress()).append(")");
            }

            builder.setMessage(sb.toString());
        } else {
            builder.setMessage(R.string.bluetooth_trailer_no_tags_connected);
        }

        builder.setPositiveButton(R.string.action_ok,null).show();
    }

    /**
     * Row adapter with a name search. Three lists are involved: unfilteredItems is the source for
     * searches, items is returned for an empty search, and filtered is the last result copied into
     * the adapter's own list.
     */
    class GPSDeviceSimpleAdapter extends MyArrayAdapter<GPSDevice>  {
        Filter mFilter;
        public ArrayList<GPSDevice> filtered;
        public ArrayList<GPSDevice> items;
        public ArrayList<GPSDevice> unfilteredItems;
        private final Object mLock = new Object();

        /**
         * Constructor
         *
         * @param context        The current context.
         * @param resource       The resource ID for a layout file containing a TextView to use when
         *                       instantiating views.
         * @param origdevices     The objects to represent in the ListView.
         */
        public GPSDeviceSimpleAdapter(Context context, int resource, ArrayList<GPSDevice> origdevices) {
            // The adapter keeps the given list as its backing list, so clear and add in
            // publishResults change that list; reloadData passes a copy for this reason.
            super(context, resource, origdevices);
            filtered = origdevices;
            // items and unfilteredItems start as separate copies; the reload runnable later points
            // both at one new copy.
            items = (ArrayList<GPSDevice>) origdevices.clone();
            unfilteredItems =(ArrayList<GPSDevice>) origdevices.clone();
        }

        @Override
        public Filter getFilter() {
            // Created lazily and reused, so the reload runnable and filter() work with the same
            // NameFilter.
            if (mFilter == null) {
                mFilter = new NameFilter();
            }
            return mFilter;
        }

        /**
         * Matches devices whose name contains the search text, ignoring case. Example: "tru"
         * matches "Truck 7" and "Big Truck" but not "Van 2".
         */
        private class NameFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // NOTE: this function is *always* called from a background thread, and
                // not the UI thread.

                final CharSequence lowercaseString =  constraint.toString().toLowerCase();

                FilterResults results = new FilterResults();
                // An empty search returns the items list itself rather than a copy, with its size
                // as the count.
                if (lowercaseString == null || lowercaseString.toString().length() <= 0) {
                    synchronized (this) {
                        results.values = items;
                        results.count = items.size();
                    }
                } else {
                    ArrayList<GPSDevice> filteritems = new ArrayList<>();
                    ArrayList<GPSDevice> values = new ArrayList<>();
                    synchronized(this) {
                        // Copied under the lock, so the loop works on a snapshot while the reload
                        // runnable may swap unfilteredItems.
                        values.addAll(unfilteredItems);
                    }
                    final int count = values.size();
                    for (int i = 0; i < count; i++) {
                        final GPSDevice item = values.get(i);
                        if (item.name.toLowerCase().contains(lowercaseString)) {
                            filteritems.add(item);
                        }
                    }
                    results.count = filteritems.size();
                    results.values = filteritems;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Also called directly by the reload runnable, so it must run on the UI thread
                // there too.
                filtered = (ArrayList<GPSDevice>) results.values;
                notifyDataSetChanged();
                // Empties the adapter's backing list and re-adds each match, so getCount and
                // getItem reflect only the shown rows.
                clear();
                final int count = filtered.size();
                for (int i = 0; i < count; i++) {
                    add(filtered.get(i));
                }
                notifyDataSetInvalidated();
            }
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A position outside the current rows gets no view.
            if (position >= getCount()) {
                return null;
            }

            GPSDevice device = getItem(position);

            View cellView = convertView;

            // create basic device cell
            if (!mDetailed) { // simple view

                // reuse an existing cell if possible
                if (cellView == null) {
                    cellView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_vehicle_simple, parent, false);
                } else {
                    // A recycled view may come from the other layout after the list type changes;
                    // a view containing car_detail_cell is taken as detailed and replaced by a
                    // fresh simple cell.
                    LinearLayout carCellLayout = (LinearLayout) cellView.findViewById(R.id.car_detail_cell);

                    if (carCellLayout != null) {
                        // we wanted to reuse a simple cell but found a detailed one
                        // we need to recreate the view
                        cellView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_vehicle_simple, parent, false);
                    }
                }

                setupBasicDeviceCell(position, cellView, device);

            } else { // "detailed"
                // reuse an existing cell if possible
                if (cellView == null) {
                    cellView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_vehicle_detailed, parent, false);
                } else {
                    // The opposite check: a view containing car_simple_cell is a simple one and is
                    // inflated again as detailed.
                    View carSimpleCell = cellView.findViewById(R.id.car_simple_cell);
                    if (carSimpleCell != null) {
                        // we wanted to reuse a detailed cell but found a simple one
                        cellView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_vehicle_detailed, parent, false);
                    }
                }

                setupDetailedDeviceCell(position, cellView, device);
            }

            return cellView;
        }

        /**
         * Sets up a simple cell that shows the vehicle's name
         * & speed
         */
        private void setupBasicDeviceCell (int position, View cellView, GPSDevice device) {
            // All three views are looked up in the simple layout; a view without the name field is
            // left unchanged.
            TextView vehicleName = (TextView) cellView.findViewById(R.id.list_item_vehicle_simple_vehicle_name);
            TextView vehicleSpeed = (TextView) cellView.findViewById(R.id.list_item_vehicle_simple_vehicle_speed);
            ImageView statusIndicator = (ImageView) cellView.findViewById(R.id.list_item_vehicle_simple_status_indicator);

            if(vehicleName == null ){
                return;
            }

            // set vehicle name
            vehicleName.setText(device.name);
            setItemColor(cellView,position);

            // set speed
            vehicleSpeed.setText(String.format("%.1f km/h", (float) device.speed));

            // set "satellite" image colour
            this.setupActiveStatusForDetailView(device, statusIndicator);
        }

        /**
         * Sets up a "detailed" cell that shows the vehicle's name
         * & speed, as well as additional
         * useful information that's useful to know
         */
        private void setupDetailedDeviceCell (int position, View cellView, GPSDevice device) {

            TextView vehicleName = (TextView) cellView.findViewById(R.id.list_item_vehicle_detailed_vehicle_name);
            TextView vehicleSpeed = (TextView) cellView.findViewById(R.id.list_item_vehicle_detailed_vehicle_speed);
            ImageView statusIndicator = (ImageView) cellView.findViewById(R.id.list_item_vehicle_detailed_status_indicator);
            TextView vehicleID = (TextView) cellView.findViewById(R.id.list_item_vehicle_detailed_vehicle_id);

            if(vehicleName == null) {
                return;
            }

            // set vehicle name
            vehicleName.setText(device.name);
            // Compares the row position with the adapter's selected index to decide whether to
            // highlight.
            int selectedItem = this.getSelectedItem();
            this.setItemColor(cellView, device, position == selectedItem);

            // set vehicle ID number
            if (vehicleID != null) {
                // The ID is zero-padded to six digits, so 1234 is shown as "ID:001234".
                vehicleID.setText(String.format("ID:%06d",device.getIdNum()));
            }

            // set speed
            vehicleSpeed.setText(String.format("%.1f km/h", (float) device.speed));

            // set mileage info
            this.setupMileageViewForDetailView(cellView, device);

            // set job info
            this.setupJobViewForDetailView(cellView, device);

            // setup FMS values
            this.setupFmsShortViewForDetailView(cellView, device);

            // set "satellite" image colour
            this.setupActiveStatusForDetailView(device, statusIndicator);

            this.setupBluetoothConnectionStateForDetailView(cellView, device);

            // set "taxi" status image
            this.setupTaxiStatusForDetailView(cellView, device);

            // set status board state
            this.setupStatusboardForDetailView(cellView, device);

            // set battery state
            this.setupBatteryViewForDetailView(cellView, device);

            // set digital status view content
            this.setupDigitalStatusViewForDetailView(cellView, device);

            // The message indicator is shown only when the device has at least one message.
            if (device.numMessages == 0) {
                cellView.findViewById(R.id.list_item_vehicle_message).
                        setVisibility(View.GONE);
            } else {
                cellView.findViewById(R.id.list_item_vehicle_message).
                        setVisibility(View.VISIBLE);
            }
        }

        private void setupMileageViewForDetailView(View cellView, GPSDevice device){
            TextView mileage = (TextView) cellView.findViewById(R.id.mileage_text_view);

            if (mileage != null) {
                // Any exception from getMileageString, such as an unparsable FMS value, is logged
                // and the row shows "---" instead of failing.
                try {
                    mileage.setText(getMileageString(device.getIdNum()));
                } catch (Exception e) {
                    Logger.e(e, "Error generting milage string for " + device.getIdNum());
                    mileage.setText("---");
                }
            }
        }

        private void setupJobViewForDetailView (View cellView, GPSDevice device) {
            TextView vehicleJobName = (TextView) cellView.findViewById(R.id.list_item_vehicle_detailed_vehicle_job);
            Job currentJob = Repository.JOB_MANAGER.getJob(device.getIdNum());

            //Let's check if we should display the job info.
            boolean displayJob = (currentJob != null && PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("pref_show_job", true));

            // The job line is filled only if the device has a job and the pref_show_job setting is
            // on (true when never set); otherwise the text is cleared.
            if (displayJob == true) {
                vehicleJobName.setText(currentJob.getName());
                int stateColor = currentJob.getStateColor();

                // A state color of 0 means no resource, so the text color is not changed.
                if (stateColor != 0) {
                    vehicleJobName.setTextColor(mContext.getResources().getColor(stateColor));
                }
            } else {
                vehicleJobName.setText(null);
            }
        }

        // setupDigitalStatusViewForDetailView: maps the device's digital status to its image
        private void setupDigitalStatusViewForDetailView (View cellView, GPSDevice device) {
            ImageView digitalStatusView = (ImageView) cellView.findViewById(R.id.digital_status);

            int digiStatus = 0;

            // digi values 1 to 4 select the matching d1 to d4 image; any other value uses the grey
            // one.
            switch (device.digi) {
                case 1:
                    digiStatus = R.drawable.dt_digitalanzeige_d1;
                    break;
                case 2:
                    digiStatus = R.drawable.dt_digitalanzeige_d2;
                    break;
                case 3:
                    digiStatus = R.drawable.dt_digitalanzeige_d3;
                    break;
                case 4:
                    digiStatus = R.drawable.dt_digitalanzeige_d4;
                    break;
                default:
                    digiStatus = R.drawable.dt_digitalanzeige_grau;
                    break;
            }

            if (digitalStatusView!=null)
                digitalStatusView.setImageResource(digiStatus);
        }

        // setupBatteryViewForDetailView: shows the icon for the device's battery (akku) state, hidden if unknown
        private void setupBatteryViewForDetailView(View cellView, GPSDevice device){
            ImageView batteryActionStatus = (ImageView)cellView.findViewById(R.id.list_item_vehicle_detailed_battery);
            int batteryImage = 0;

            // akku 1 and 2 select the two battery images; any other value leaves 0, which hides
            // the icon.
            if(device.akku == 1){
                batteryImage = R.drawable.batterie_voll;
            } else if (device.akku == 2){
                batteryImage = R.drawable.batterie_leer;
            }

            if(batteryImage == 0){
                batteryActionStatus.setVisibility(View.GONE);
            } else {
                batteryActionStatus.setImageResource(batteryImage);
                batteryActionStatus.setVisibility(View.VISIBLE);
            }
        }

        // setupStatusboardForDetailView: similar to digital & battery status, is a status indicator
        private void setupStatusboardForDetailView(View cellView, GPSDevice device){
            int statusBoardImage = 0;

            ImageView statusBoard = (ImageView) cellView.findViewById(R.id.list_item_vehicle_detailed_status_board);

            // status values 1 to 4 select the four statusboard images; anything else uses the
            // inactive one.
            switch (device.status) {
                case 1:
                    statusBoardImage = R.drawable.statusboard_rot;
                    break;
                case 2:
                    statusBoardImage = R.drawable.statusboard_gelb;
                    break;
                case 3:
                    statusBoardImage = R.drawable.statusboard_gruen;
                    break;
                case 4:
                    statusBoardImage = R.drawable.statusboard_blau;
                    break;
                default:
                    statusBoardImage = R.drawable.statusboard_inaktiv;
                    break;
            }

            statusBoard.setImageResource(statusBoardImage);

        }

        private void setupTaxiStatusForDetailView (View cellView, GPSDevice device) {
            int taxiStatusImage = 0;
            ImageView taxiStatus = (ImageView) cellView.findViewById(R.id.list_item_vehicle_detailed_taxi);

            if(taxiStatus == null){
                return;
            }

            // The taxi icon is shown only for bitMode 3, 4, 5 or 6; for bitMode 2 or 7 it is
            // hidden. Within that range device.taxi chooses taxi_gelb, otherwise taxi_rot is used.
            if ((device.bitMode >= 3) && (device.bitMode <= 6)) { // use the taxi icon

                if(device.taxi){
                    taxiStatusImage = R.drawable.taxi_gelb;
                } else {
                    taxiStatusImage = R.drawable.taxi_rot;
                }

                taxiStatus.setImageResource(taxiStatusImage);
                taxiStatus.setVisibility(View.VISIBLE);

            } else { // bitmode not enabled, hide taxi image
                taxiStatus.setVisibility(View.GONE);
            }
        }
        private void setupActiveStatusForDetailView(GPSDevice device, ImageView statusIndicator){
            // Tints the status image by the device's active status: green, yellow or red, and grey
            // for any other value.
            switch (device.activeStatus()) {
                case GPSActiveStatusGreen:
                    statusIndicator.setColorFilter(Color.GREEN);
                    break;

                case GPSActiveStatusYellow:
                    statusIndicator.setColorFilter(Color.YELLOW);
                    break;
                case GPSActiveStatusRed:
                    statusIndicator.setColorFilter(Color.RED);
                    break;
                default:
                    statusIndicator.setColorFilter(Color.GRAY);
                    break;
            }
        }

        /**
         * Fills the two FMS slots of a detailed row. For each slot the field key configured for
         * this device is resolved to a field definition, which supplies the label and unit; the
         * cached value is shown, or "---" if it is missing or empty.
         */
        private void setupFmsShortViewForDetailView (View cellView, GPSDevice device) {
            View shortView1 = cellView.findViewById(R.id.short_view_1);
            View shortView2 = cellView.findViewById(R.id.short_view_2);
            TextView shortView1Name = (TextView) cellView.findViewById(R.id.short_view_1_name);
            TextView shortView2Name = (TextView) cellView.findViewById(R.id.short_view_2_name);
            TextView shortView1Value = (TextView) cellView.findViewById(R.id.short_view_1_value);
            TextView shortView2Value = (TextView) cellView.findViewById(R.id.short_view_2_value);
            TextView shortView1Unit = (TextView) cellView.findViewById(R.id.short_view_1_unit);
            TextView shortView2Unit = (TextView) cellView.findViewById(R.id.short_view_2_unit);

            // A layout without both name fields has no short-view slots, so nothing is set.
            if (shortView1Name == null || shortView2Name == null)
                return;

            IDevicesManager devicesManager = Repository.DEVICES_MANAGER;
            IFmsCacheManager fmsCacheManager = Repository.FMS_CACHE_MANAGER;

            // Slot indices 0 and 1 are the same values pressedFmsShortView and the picker use.
            String field1Key = devicesManager.getFmsShortViewField(device.getIdNum(), 0);
            String field2Key = devicesManager.getFmsShortViewField(device.getIdNum(), 1);

            FmsFieldResponse fmsField1 = fmsCacheManager.getField(field1Key);
            FmsFieldResponse fmsField2 = fmsCacheManager.getField(field2Key);

            // short view 1
            if (fmsField1 != null) {
                shortView1Name.setText(fmsField1.getLabel());
                shortView1Unit.setText(fmsField1.getLabelInfo1());

                FmsValue fmsValue = fmsCacheManager.getFmsValue(device.getIdNum(), fmsField1.getName());

                if (fmsValue != null && !fmsValue.getValue().isEmpty()) {
                    shortView1Value.setText(fmsValue.getValue());
                } else {
                    shortView1Value.setText("---");
                }

            } else {
                // An unknown or unset field clears all three texts, so a recycled row does not
                // keep another vehicle's values.
                shortView1Name.setText(null);
                shortView1Unit.setText(null);
                shortView1Value.setText(null);
            }

            // short view 2
            if (fmsField2 != null) {
                shortView2Name.setText(fmsField2.getLabel());
                shortView2Unit.setText(fmsField2.getLabelInfo1());

                FmsValue fmsValue = fmsCacheManager.getFmsValue(device.getIdNum(), fmsField2.getName());

                if (fmsValue != null && !fmsValue.getValue().isEmpty()) {
                    shortView2Value.setText(fmsValue.getValue());
                } else {
                    shortView2Value.setText("---");
                }

            } else {
                shortView2Name.setText(null);
                shortView2Unit.setText(null);
                shortView2Value.setText(null);
            }

            // Once the configuration is loaded, an empty slot shows the select-field prompt in
            // place of a label, telling the user it can be tapped.
            if (devicesManager.isShortViewConfigLoaded()) {
                // setup short view 1
                if (field1Key == null) {
                    shortView1Name.setText(R.string.fms_short_view_select_field);
                }

                // setup short view 2
                if (field2Key == null) {
                    shortView2Name.setText(R.string.fms_short_view_select_field);
                }
            }

            // click listener
            shortView1.setOnClickListener((View v) ->    {
                    // Listeners are set again on every bind, so a recycled row always acts on the
                    // vehicle it now shows.
                    pressedFmsShortView(device.getIdNum(), 0);
                    });

            shortView2.setOnClickListener((View v) ->    {
                        pressedFmsShortView(device.getIdNum(), 1);
                    });
        }

        private void setupBluetoothConnectionStateForDetailView (View cellView, GPSDevice device) {
            ImageView bluetooth = (ImageView) cellView.findViewById(R.id.list_item_vehicle_detailed_bluetooth);

            // A tap shows the connected-tag dialog for this row's device.
            bluetooth.setOnClickListener((View v) -> pressedBluetoothConnectionState(device));

            // expand touch area
            View parent = (View) bluetooth.getParent();
            // Posted so the icon's hit rect is read after layout, when its bounds are known; the
            // parent then routes touches in the widened rect to the icon.
            parent.post(() -> {
                        final Rect rect = new Rect();
                        bluetooth.getHitRect(rect);
                        // Widens the touch area by 40 pixels on the left and right only; top and
                        // bottom stay the same.
                        rect.left -= 40;
                        rect.right += 40;
                        parent.setTouchDelegate(new TouchDelegate(rect,
                            bluetooth));
                    });

            Collection<BluetoothTagModel> connectedTags = Repository.BLUETOOTH_MANAGER.
                    getTrailerBluetoothTagsForDeviceId(device.getIdNum());

            // Any connected trailer tag gives the connected icon; a null or empty collection gives
            // the disconnected one.
            if (connectedTags != null && !connectedTags.isEmpty()) {
                bluetooth.setImageResource(R.drawable.bluetooth_icon_connected);
            } else {
                bluetooth.setImageResource(R.drawable.bluetooth_icon_disconnected);
            }
        }

        /**
         * Highlights the row when its position equals the adapter's selected index.
         */
        public void setItemColor(View view, int position) {
            GPSDevice device = getItem(position);
            setItemColor(view, device, (position == getSelectedItem()));
        }

        @Override
        public void setItemColor(View view, boolean selected) {
           // Finds the device from the view's place in the list view, so the view must still be
           // attached to mListView.
           GPSDevice device = getItem(mListView.getPositionForView(view));
            setItemColor(view, device, selected);
        }

        /**
         * Colors a row for selection and speed. Selected rows get the accent background and white
         * text; others use the theme's list colors, with speed in accent when the device is moving
         * (speed > 0) and light grey when it is at rest.
         */
        public void setItemColor(View view, GPSDevice device, boolean selected) {
            TextView name, speed;
            TextView id;
            int textColor = getAttrColor( R.attr.listtextColor);
            int backColor = getAttrColor( R.attr.listbackColor);

            if (selected) {     // highlight
                view.setBackgroundColor( mContext.getResources().getColor(R.color.colorAccent));  // accent color
            } else {    // no highlight
                view.setBackgroundColor(backColor);
            }
            // The detailed layout also has the ID field, so it is colored too; the static flag
            // must match the layout the view was inflated from.
            if (mDetailed) {
                name = (TextView) view.findViewById(R.id.list_item_vehicle_detailed_vehicle_name);
                speed = (TextView) view.findViewById(R.id.list_item_vehicle_detailed_vehicle_speed);
                id = (TextView) view.findViewById(R.id.list_item_vehicle_detailed_vehicle_id);
                if (selected) {
                    int color = mContext.getResources().getColor(R.color.white);
                    name.setTextColor(color);
                    id.setTextColor(color);
                    speed.setTextColor(color);
                } else {
                    name.setTextColor(textColor);
                    id.setTextColor(textColor);
                    if (device.speed > 0) {
                        speed.setTextColor(mContext.getResources().getColor( R.color.colorAccent));
                    } else {
                        speed.setTextColor(mContext.getResources().getColor( R.color.light_gray));
                    }
                }
            } else {
                name = (TextView) view.findViewById(R.id.list_item_vehicle_simple_vehicle_name);
                speed = (TextView) view.findViewById(R.id.list_item_vehicle_simple_vehicle_speed);
                if (selected) {
                    int color = mContext.getResources().getColor(R.color.white);
                    name.setTextColor(color);
                    speed.setTextColor(color);
                } else {
                    name.setTextColor(textColor);
                    if (device.speed > 0) {
                        speed.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                    } else {
                        speed.setTextColor(mContext.getResources().getColor(R.color.light_gray));
                    }
                }
            }
        }
    }
}
