/*
 * Keeps one shared table of tracked devices, keyed by device id, and tells Observable observers
 * when it changes. A device load has two steps: updateDeviceCars fetches the device list, and
 * getAllDevicePhoneNumbers then fetches phone numbers and passes both to mergeCarData. A Timer
 * posts updateDevicePositions, which passes live positions to mergePositionData. Both merges
 * create mDevices when it is null, skip ids in removedDevicesSet, and clear sortedDevices when
 * devices were added or removed, so getSortedDevices rebuilds the list on its next call. Moving
 * the selection follows the order of sortedDevices.
 */
package me.evvazo.gpsexplorer.Model;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import me.evvazo.gpsexplorer.update.Repository;
import me.evvazo.gpsexplorer.update.data.responses.devices.GetDevicesResponse;
import me.evvazo.gpsexplorer.update.data.responses.positions.LivePositionsResponse;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.debug.Logger;

public class DeviceManager extends Observable {
    static final private String TAG = "DeviceManager";
    /**
     * Created on the first call to either getDeviceManager overload and shared after that.
     */
    static DeviceManager mDeviceManager;

    /**
     * Null until the first merge of cars or positions, and set back to null by reloadCars and
     * clearDevices. startUpdatingDevices checks for null to decide whether it must start a full
     * device load.
     */
    public Hashtable<Integer, GPSDevice> mDevices;
    /**
     * Each of these three handles lets its update method return early while the request is still
     * running, and lets clearDevices cancel it.
     */
    AsyncWorker.Call<List<GetDevicesResponse>> mUpdateCarsTask;
    AsyncWorker.Call<List<LivePositionsResponse>> mUpdatePositionsTask;
    RequestHandle mUpdatePhoneNumbersTask;


    Context mContext;
    /**
     * Ids passed to removeDevice. Both merges skip these ids when they are not yet in mDevices, so
     * a removed device does not come back on reload.
     */
    final Set<Integer> removedDevicesSet = new HashSet<>();
    /**
     * Ids the device list reported as disabled. mergeCarData adds and removes entries, and
     * mergePositionData uses the set so that a live position does not bring a disabled device
     * back.
     */
    final Set<Integer> disabledDevicesSet = new HashSet<>();

    SimpleDateFormat mDateFormatter;
    SimpleDateFormat mDateFormatter2;
    GPSDevice selectedDevice;
    /**
     * Non-null while position updates are running. setUpdateInterval checks this to decide whether
     * it must restart the timer.
     */
    Timer updateTimer = null;
    /**
     * Period in milliseconds of the position timer, read from settings in the constructor.
     */
    long updateInterval;
    GPSAPIClient mhttpClient;
    /**
     * Cached values of mDevices in display order. An empty list counts as out of date, and
     * getSortedDevices rebuilds it.
     */
    ArrayList<GPSDevice> sortedDevices;


    DeviceManager() {
        super();

        mhttpClient = new GPSAPIClient();
        updateInterval = GPSAppSettings.getSettings().refreshInterval;
        sortedDevices = new ArrayList<GPSDevice>();
    }

    public GPSAPIClient getClient() {
        return mhttpClient;
    }

    /**
     * Each call replaces the stored context, so the progress spinner and alerts go to the latest
     * caller. The update code casts this context to AppCompatActivity.
     */
    public static DeviceManager getDeviceManager(Context context) {
        if (mDeviceManager == null) {
            mDeviceManager = new DeviceManager();
        }
        mDeviceManager.mContext = context;

        return mDeviceManager;
    }

    /**
     * Returns the shared instance without changing the stored context, which stays null if no
     * caller has ever passed one.
     */
    public static DeviceManager getDeviceManager() {
        if (mDeviceManager == null) {
            mDeviceManager = new DeviceManager();
        }

        return mDeviceManager;
    }

    /**
     * Restarts the timer only when updates are running, so the new period applies at once. When
     * updates are stopped, the value is used on the next start.
     */
    public void setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
        if(updateTimer!=null)
        {
            stopUpdatingDevices();
            startUpdatingDevices();
        }
    }

    /**
     * Rebuilds the list only when the cache is empty, and returns null before any device data has
     * arrived. If mDevices exists but has no entries, the list stays empty and is rebuilt on every
     * call.
     */
    public ArrayList<GPSDevice> getSortedDevices() {
        if (sortedDevices.size() == 0) {
            if(mDevices==null)
                return null;

            // The option is fixed to by-name here, so the result is a case-insensitive name order,
            // for example "bus", "Car", "van".
            final GPSAppSettings.GPSSortOption so = GPSAppSettings.GPSSortOption.GPSSortOptionByName;
            Comparator<GPSDevice> customcomparator = new Comparator<GPSDevice>() {
                @Override
                public int compare(GPSDevice a, GPSDevice b) {
                    if (so == GPSAppSettings.GPSSortOption.GPSSortOptionUserDefined) {
                        if (a.order < b.order) {
                            return 1;
                        }
                        else {
                            if (a.order > b.order) {
                                return -1;
                            }
                            else {
                                return 0;
                            }
                        }

                    }
                    if (so == GPSAppSettings.GPSSortOption.GPSSortOptionByName) {
                        return a.name.compareToIgnoreCase(b.name);
                    }
                    if (so == GPSAppSettings.GPSSortOption.GPSSortOptionByLastActivity) {
                        return b.ts.compareTo(b.ts);
                    }
                    return a.idNum <= b.idNum ? 1 : -1;

                }
            };

            for (GPSDevice d : mDevices.values()) {
                sortedDevices.add(d);
            }

            Collections.sort(sortedDevices, customcomparator);
        }


        return sortedDevices;
    }

    Hashtable<Integer, GPSDevice> getDevices() {
        return mDevices;
    }

    public GPSDevice selectedDevice() {
        return (selectedDevice);
    }

    /**
     * Returns early when that id is already selected. An id not in the table sets the selection to
     * null. Unlike the next and previous methods, this sends no notification.
     */
    public void selectDeviceWithID(int idNum) {
        if (selectedDevice != null && selectedDevice.idNum == idNum)
            return;
        selectedDevice = mDevices.get(idNum);
    }


    /**
     * Moves forward through sortedDevices and wraps from the last device to the first; for
     * example, with 3 devices index 2 becomes 0. If the selected device is not in a non-empty
     * list, indexOf returns -1, which is incremented to 0, so the first device is selected.
     */
    public void selectNextDevice() {
        if (selectedDevice != null) {
            int index;
            index = sortedDevices.indexOf(selectedDevice);
            if (index == sortedDevices.size() - 1) {
                index = 0;
            } else {
                index++;
            }

            if (index >= 0) {
                selectedDevice = sortedDevices.get(index);
                setChanged();
                notifyObservers("selectedDevice");
            }

        }
    }

    /**
     * Moves backward and wraps from the first device to the last; for example, with 3 devices
     * index 0 becomes 2. If the selected device is not in the list, -1 is decremented to -2, so
     * neither the selection nor the observers change.
     */
    public void selectPreviousDevice() {
        if (selectedDevice != null) {
            int index;
            index = sortedDevices.indexOf(selectedDevice);
            if (index == 0) {
                index = sortedDevices.size() - 1;
            } else {
                index--;
            }
            if (index >= 0) {
                selectedDevice = sortedDevices.get(index);
                setChanged();
                notifyObservers("selectedDevice");
            }
        }
    }


    /**
     * Schedules position refreshes, with the first run after half the interval. For example, 30000
     * ms gives runs at about 15 s, 45 s and 75 s. If no devices are loaded yet, it also starts a
     * full device load at once.
     */
    public void startUpdatingDevices() {
        updateTimer = new Timer();
        TimerTask updateDeviceTask = new TimerTask() {
            // Created when the task is built, so it is bound to the Looper of the thread that
            // calls startUpdatingDevices, and updateDevicePositions runs on that thread.
            private Handler handler = new Handler();

            @Override
            public void run() {
                // post back to the handler's thread so updates run off the timer thread
                handler.post(new Runnable() {
                    public void run() {
                        updateDevicePositions();
                    }
                });
            }
        };
        updateTimer.schedule(updateDeviceTask, updateInterval / 2, updateInterval);

        if (mDevices == null) {
            updateDeviceCars(null);

        }
    }

    /**
     * Does nothing when updates are not running. A refresh already posted to the handler can still
     * run once after cancel.
     */
    public void stopUpdatingDevices() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * Clears the selection, the table and the sort cache before fetching, so the new list holds no
     * old devices. onComplete runs after success or failure, but not when updateDeviceCars returns
     * early because a load is still in flight.
     */
    public void reloadCars(final Runnable onComplete) {
        selectedDevice = null;
        if (mDevices != null)
            mDevices.clear();
        mDevices = null;
        sortedDevices.clear();

        updateDeviceCars(onComplete);

    }

    // at logout: nothing of the account stays, and no reply still on its way brings it back
    public void clearDevices() {
        if (mUpdateCarsTask != null) mUpdateCarsTask.cancel();
        if (mUpdatePositionsTask != null) mUpdatePositionsTask.cancel();
        if (mUpdatePhoneNumbersTask != null) mUpdatePhoneNumbersTask.cancel(true);
        // With the handles null, the in-flight checks in updateDeviceCars and
        // updateDevicePositions let the next account start new requests.
        mUpdateCarsTask = null;
        mUpdatePositionsTask = null;
        mUpdatePhoneNumbersTask = null;
        selectedDevice = null;
        mDevices = null;
        sortedDevices.clear();
    }

    /**
     * Returns without doing anything while the device list request or the phone number request is
     * still running. On success the list goes to getAllDevicePhoneNumbers, which hides the spinner
     * and runs onComplete. On failure this method does both itself after showing an alert.
     */
    void updateDeviceCars(final Runnable onComplete) {
        if (mUpdateCarsTask != null && !mUpdateCarsTask.isFinished()) return;
        if (mUpdatePhoneNumbersTask != null && !mUpdatePhoneNumbersTask.isFinished()) return;

        if (mContext != null) ((AppCompatActivity) mContext).setProgressBarIndeterminateVisibility(true);

        mUpdateCarsTask = Repository.DEVICES_DATA_SOURCE.getDevices()
                .success((devices) -> getAllDevicePhoneNumbers(devices, onComplete))
                .fail((e) -> {
                    if (mContext != null) ((AppCompatActivity) mContext).setProgressBarIndeterminateVisibility(false);
                    GPSApiUtils.alertView(mContext, e);
                    if (onComplete != null) onComplete.run();
                })
                .run();
    }

    /**
     * Timer-driven refresh. It is skipped when nothing observes this object and while a previous
     * position request is still running, so slow responses do not stack up.
     */
    void updateDevicePositions() {
        if(this.countObservers()==0)
        {
            return; // no need to update, nothing is observing this
        }

        if (mUpdatePositionsTask != null && !mUpdatePositionsTask.isFinished()) return;

        if (mContext != null) ((AppCompatActivity) mContext).setProgressBarIndeterminateVisibility(true);

        mUpdatePositionsTask = Repository.POSITIONS_DATA_SOURCE.getLivePositions()
                .success((list) -> {
                    mergePositionData(list);
                    if (mContext != null) ((AppCompatActivity) mContext).setProgressBarIndeterminateVisibility(false);
                })
                .fail((e) -> {
                    if (mContext != null) ((AppCompatActivity) mContext).setProgressBarIndeterminateVisibility(false);
                    Logger.e(e, "Error updating live positions");
                })
                .run();
    }


    /**
     * Second step of a device load: it asks the web API server for the car list (module devices,
     * action list, mode cars) and reads the phone numbers from the reply. Only the object-shaped
     * success callback merges data; the array-shaped callback has an empty body.
     */
    private void getAllDevicePhoneNumbers(final List<GetDevicesResponse> cars, final Runnable onComplete) {
        RequestParams para = new RequestParams();
        para.put("module", "devices");
        para.put("action", "list");
        para.put("mode", "cars");
        if (mContext != null) ((AppCompatActivity) mContext).setProgressBarIndeterminateVisibility(true);
        mUpdatePhoneNumbersTask = mhttpClient.apiCallWithParameters(para, new GPSHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, GPSBaseObj response) {
                        mergeCarData(cars, response);
                        if (mContext != null) ((AppCompatActivity) mContext).setProgressBarIndeterminateVisibility(false);
                        if (onComplete != null) onComplete.run();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, GPSBaseObjArray response) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        if (mContext != null) ((AppCompatActivity) mContext).setProgressBarIndeterminateVisibility(false);
                        GPSApiUtils.alertView(mContext, throwable);
                        if (onComplete != null) onComplete.run();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, GPSBaseObj response) {
                        if (mContext != null) ((AppCompatActivity) mContext).setProgressBarIndeterminateVisibility(false);
                        GPSApiUtils.alertView(mContext, throwable);
                        if (onComplete != null) onComplete.run();
                    }
                }

        );
    }

    /**
     * Builds a map from id to phone number out of numbered keys. For example, an anzahl of 2 reads
     * id1/privatePhone1 and id2/privatePhone2. The keys are id strings, so the lookup below uses
     * String.valueOf of the device id.
     */
    void mergeCarData(List<GetDevicesResponse> response, GPSBaseObj baseObj) {
        Map<String, String> phones = new HashMap<String, String>();

        int anzahl = GPSApiUtils.getInt(baseObj, "anzahl");
        for (int j = 1; j <= anzahl; j++) {
            String idnum = GPSApiUtils.getString(baseObj, "id" + j);
            String telenum = GPSApiUtils.getString(baseObj, "privatePhone" + j);
            phones.put(idnum, telenum);
        }

        boolean changed = false;
        if (mDevices == null) {
            changed = true;
            mDevices = new Hashtable<Integer, GPSDevice>();
        }

        // add new devices, update existing ones, drop disabled ones
        for (int i = 0; i < response.size(); i++) {
            GetDevicesResponse obj = response.get(i);
            int idnum = obj.getDeviceId();
            // Entries with id 0 are ignored.
            if (idnum == 0) continue;

            GPSDevice d = mDevices.get(idnum);
            if (d == null) {
                // this is a new device

                // make sure we haven't removed this
                d = new GPSDevice(idnum, obj.getName()); // we just create the device
                if (removedDevicesSet.contains(idnum)) {
                    continue;
                }
                mDevices.put(idnum, d);
                changed = true;
                // order is the entry's position in this response, and it is set only when the
                // device is first added.
                d.order = i;
            }
            d.name = obj.getName();
            d.telFahrer = obj.getSmsDriver();
            d.sms = obj.getSms();
            d.fahrtenbuchActive = obj.getDriversBook() > 0;
            d.sharedDevice = obj.getShared() > 0;
            d.sharedBy = obj.getSharedBy();
            d.sharedFrom = obj.getSharedFrom();

            // The cast to byte keeps only the low 8 bits; for example, 300 becomes 44.
            d.bitValue = (byte) obj.getBits();
            d.bitMode = (byte) obj.getPmMode();
            d.bitDisplayMode = (byte) obj.getFzMode();
            d.akku = obj.getAkkuStatus();
            // Null when the phone number reply had no entry for this id.
            d.privatePhone=phones.get(String.valueOf(obj.getDeviceId()));

            String zm3x = obj.getZm3Factor();
            String zm3d = obj.getZm3Delta();
            // Null or empty text gives 0; any other text must parse as a float, or Float.valueOf
            // throws NumberFormatException.
            if (zm3x != null && !zm3x.isEmpty()) {
                d.zm3f = Float.valueOf(zm3x);
            } else {
                d.zm3f = 0.0f;
            }
            if (zm3d != null && !zm3d.isEmpty()) {
                d.zm3d = Float.valueOf(zm3d);
            } else {
                d.zm3d = 0.0f;
            }
            // A disabled device is recorded and then removed after its fields were set. A disabled
            // device that is new in this response is first put into the table and then removed,
            // and either step marks the table as changed.
            if (obj.isDisabled()) {
                disabledDevicesSet.add(idnum);
                if (mDevices.containsKey(idnum)) {
                    mDevices.remove(idnum);  // remove it, since it has been disabled
                    changed = true;
                }
            } else {
                disabledDevicesSet.remove(idnum);
            }

        }

        // setChanged runs only when devices were added or removed, so the notify call below
        // reaches observers only in that case. Changes to fields alone do not notify.
        if (changed) {
            // we need to resort
            sortedDevices.clear();
            setChanged();
        }

        notifyObservers("sortedDevices");

        // Starts the FMS value and short-view config loads once the device table is up to date.
        Repository.FMS_CACHE_MANAGER.loadFmsValues();
        Repository.DEVICES_MANAGER.loadFmsShortViewConfig();
    }

    /**
     * Unlike mergeCarData, this always calls setChanged, so observers are notified on every
     * refresh even when only positions moved. A device first seen here gets only the fields in the
     * position response, and ids marked disabled by the last device list are skipped.
     */
    void mergePositionData(List<LivePositionsResponse> response) {
        boolean changed = false;
        if (mDevices == null) {
            changed = true;
            mDevices = new Hashtable<>();
        }


        // add new devices and update the positions of existing ones
        for (int i = 0; i < response.size(); i++) {
            LivePositionsResponse obj = response.get(i);
            int idnum = obj.getDeviceId();
            if (idnum == 0) continue;

            GPSDevice d = mDevices.get(idnum);
            if (d == null) {
                // this is a new device

                // make sure we have not removed this
                d = new GPSDevice();
                if (removedDevicesSet.contains(idnum) || disabledDevicesSet.contains(idnum)) {
                    continue;
                }
                mDevices.put(idnum, d);

                changed = true;
                d.idNum = idnum;
                d.order = i;

            }
            d.name = obj.getName();
            d.coordinates = new LatLng(obj.getLatitude(), obj.getLongitude());

            d.height = obj.getHeight();
            d.speed = obj.getSpeed();
            d.direction = (int) obj.getDirection();

            d.satCount = obj.getSatellites();
            d.km = obj.getMileage();
            d.bits = obj.getBits();
            d.ts = obj.getTimestamp();
            // A missing timestamp becomes the epoch, so ts is never null after a position merge.
            if(d.ts==null)
            {
                d.ts = new Date(0);
            }
            d.numMessages = obj.getUnreadMessages();
            d.akku = obj.getAkkuStatus();
            d.status=(short)obj.getStatus();
            d.digi = (short) obj.getDigi();
            d.digiText = obj.getDigit();
            d.taxi = obj.getTaxi() > 0;
            d.engineOn = obj.getEngineOn() > 0;

        }

        if (changed) {
            // we need to resort
            sortedDevices.clear();
        }


        setChanged();
        notifyObservers("sortedDevices");
    }

    /**
     * Parses day.month.year text in the default time zone. Text that does not parse gives the
     * current time, not null. The formatter is created once and reused, and SimpleDateFormat must
     * not be used by two threads at once.
     */
    Date fulldateFormatter(String dateStr) {
        if (mDateFormatter == null) {
            mDateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            mDateFormatter.setTimeZone(TimeZone.getDefault());
        }

        try {
            return (mDateFormatter.parse(dateStr));
        } catch (java.text.ParseException exception) {
            return new Date();

        }

    }

    /**
     * Same as fulldateFormatter, but for year-month-day text, with its own lazily created
     * formatter.
     */
    Date dateFormatter2(String dateStr) {
        if (mDateFormatter2 == null) {
            mDateFormatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            mDateFormatter2.setTimeZone(TimeZone.getDefault());
        }

        try {
            return (mDateFormatter2.parse(dateStr));
        } catch (java.text.ParseException exception) {
            return new Date();

        }

    }

    /**
     * Only passes the call on. Observers are notified only after setChanged, and the inherited
     * method clears that flag.
     */
    @Override
    public void notifyObservers(Object arg) {
        super.notifyObservers(arg);
    }

    /**
     * Removal takes effect through the reload: clearing the table makes every id count as new, and
     * the merges skip new ids that are in removedDevicesSet.
     */
    public void removeDevice(int idNum) {
        removedDevicesSet.add(idNum);
        reloadCars(null);

    }
}
