/*
 * Fetches a device's package list for one day, then loads the waypoints of each package
 * concurrently and hands them, sorted by date, to a LoadPackageHandler. loadPackageListForDate
 * posts a list request and turns the reply into the shared mPackageList through paketeArray and
 * packageListFromAPIData. loadAllPackages and loadPackagesWithIndexes reset the shared counters
 * and allWaypoints, then a background thread posts at most 25 package loads at a time to the main
 * looper. Each finished package decrements packagesRemaining, and the last one sorts and reports
 * allWaypoints. A 20-second check on mHandler watches the stored request handles, and cancel sets
 * isCancelled so that late replies are dropped.
 */
package me.evvazo.gpsexplorer.Model;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import me.evvazo.gpsexplorer.update.Repository;
import me.evvazo.gpsexplorer.update.data.responses.positions.PositionHistoryResponse;
import me.evvazo.gpsexplorer.update.utils.debug.Logger;

// manages loading GPS packages asynchronous and multi-threaded
public class GPSPackageLoader {
    /**
     * The single list reused by packageListFromAPIData: each list reply clears and refills it, so
     * every caller holding it sees the newest contents.
     */
    GPSPackageList mPackageList;
    DeviceManager sharedMgr;
    /**
     * Collects the points of every package in the current load; it is cleared when a load starts
     * and on cancel, and this same list object is passed to handler.completion.
     */
    ArrayList<GPSBaseObj> allWaypoints;
    GPSAPIClient _apiClient;
    /**
     * Counts plain failures over all requests of one load, so the retry limit in issueRequest is
     * shared by every package; only the constructor and loadPackagesWithIndexes reset it.
     */
    int mErrCount;
    /**
     * Volatile because the loader thread reads these while main-looper callbacks write them;
     * totalNumPackages - packagesRemaining is the progress value.
     */
    volatile int packagesRemaining, totalNumPackages;

    volatile boolean isCancelled, bAllFinished;
    // request management for cancelling connections
    HashMap <Integer, RequestHandle>    mapReq = new HashMap();
    /**
     * Bound to the looper of the thread that constructs the loader; the periodic check runs there.
     */
    private Handler mHandler = new Handler();

    public GPSPackageLoader(DeviceManager sharedManager) {
        if (_apiClient == null) {
            _apiClient = new GPSAPIClient();
        }
        sharedMgr = sharedManager;
        mPackageList = new GPSPackageList();
        allWaypoints = new ArrayList<>();
        mErrCount = 0;
    }

    // Parses the package definition string into a key/value object.
    GPSBaseObj paketeArray( String paketInfo)
    {
        if (paketInfo== null || paketInfo.isEmpty()) {
            return null;
        }

        // key/value pairs are delimited by , and internally by §
        String[] pairs = paketInfo.split(",");
        GPSBaseObj results = new GPSBaseObj();
        for (String item : pairs) {
            String[] keyValue = item.split("§");
            if (keyValue.length == 2) {

                results.put(keyValue[0], keyValue[1]);
            }
        }
        // return result
        return results;
    }
    ///////////////////////////////////////////////////////
    // load package database
    ///////////////////////////////////////////////////////
    public void loadPackageListForDate(final Date date, final LoadPackageHandler handler) {
        final GPSDevice curDev = sharedMgr.selectedDevice;
        // Returns without calling the handler, so the caller gets no callback when no device is
        // selected or the date is null.
        if (curDev == null || date == null) {
            return;
        }

        final SimpleDateFormat dateFormat = new SimpleDateFormat();
        // Day, month and four-digit year joined by dashes, formatted in the device's default time
        // zone.
        dateFormat.applyPattern("dd-MM-yyyy");

        final String dateStr = dateFormat.format(date);
        final int deviceId = curDev.idNum;
        // Clears a previous cancel so that it does not swallow this reply.
        isCancelled = false;

        RequestParams params = new RequestParams();
        params.put("module", "devices");
        params.put("action", "get");
        params.put("mode", "packagelist");
        params.put("deviceid", deviceId);
        params.put("date", dateStr);
        params.put("kms", "1");

        // request the details and handle response
        _apiClient.apiCallWithParameters(params, "POST", GPSAPIClient.server("https://gps-api.example"), new GPSHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, GPSBaseObj result) {
                // A cancel made while the request was running drops the result with no handler
                // call.
                if (isCancelled) {
                    return;
                }
                GPSPackageList packList = packageListFromAPIData(result);
                // The day and device stored here are read later by loadPackageNumberNodeApi to
                // build time ranges and to pick the device.
                packList.requestedTimestamp = date;
                packList.deviceId = deviceId;
                // An error code of 0 means success.
                handler.completion(packList, 0);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, GPSBaseObjArray responseData) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String string, Throwable throwable) {
                handler.error();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, GPSBaseObj responseData) {
                handler.error();
            }
        });
    }

    //////////////////////////////////////////////////////////////
    // Issue request for packages
    //////////////////////////////////////////////////////////////
    RequestHandle issueRequest(final int packageNumber, final RequestParams params, final LoadPackageHandler handler) {

        // ascending sort by date
        Comparator<GPSBaseObj> cmp = (GPSBaseObj l, GPSBaseObj r) -> {
            // Casts every element to GPSWaypoint and needs a non-null date on each point.
            GPSWaypoint wp1 = (GPSWaypoint)l;
            GPSWaypoint wp2 = (GPSWaypoint)r;
            return wp1.date.compareTo(wp2.date);
        };

        // On a list reply, points are added, one package is counted as done, and the last package
        // stops the check, sorts and completes. A plain failure reissues the same params under the
        // same key until the shared error count passes 15.
        RequestHandle req = _apiClient.apiCallWithParameters( params, "post", GPSAPIClient.server("https://gps-api.example"), new GPSHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, ArrayList<GPSBaseObj> data) {
                if (isCancelled) {
                    return;
                }

                if (data != null) {
                    // A package with a single point is skipped but still counted as done, so
                    // progress still reaches totalNumPackages.
                    if (data.size() > 1) {
                        allWaypoints.addAll(data);
                    }
                    packagesRemaining--;
                    handler.progress( totalNumPackages - packagesRemaining);
                    if ( packagesRemaining == 0) {
                        // mark it done
                        if (runnable != null) {
                            // Stops the periodic check so that it cannot report an error after a
                            // successful completion.
                            mHandler.removeCallbacks(runnable);
                        }
                        // Packages finish in any order, so one sort at the end restores time
                        // order.
                        Collections.sort(allWaypoints, cmp);
                        handler.completion(allWaypoints, 0);
                    }
                }
                else {
                    // abort and report the error
                    cancel();
                    handler.error();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, GPSBaseObjArray data) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, GPSBaseObj data) {
                // This failure form is neither retried nor followed by a cancel.
                handler.error();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String string, Throwable throwable) {
                mErrCount++;
                // The first 15 failures in a load each reissue their request; the 16th reports an
                // error instead.
                if (mErrCount > 15) {
                    handler.error();
                }
                else {
                    issueRequest(packageNumber, params, handler);
                }
            }
        });

        // save request for this package (overwriting on retry)
        synchronized (mapReq) {
            mapReq.put(packageNumber, req);
        }
        return req;
    }


    ///////////////////////////////////////////////////////
    // load one package section from the API
    ///////////////////////////////////////////////////////
    public void loadPackageNumberNodeApi(final int packageNumber, final GPSPackageList packageList, final LoadPackageHandler handler)
    {
        // get the requested package
        GPSPackageInfo packageInfo = null;
        // Package numbers are 1-based, matching the numbering made by packageListFromAPIData.
        for (GPSPackageInfo info : packageList.packageInfos) {
            if (info.packageNumber == packageNumber) {
                packageInfo = info;
                break;
            }
        }
        if (packageInfo == null) {
            // An unknown package number aborts the whole load, not just this package.
            cancel();
            handler.error();
            return;
        }

        // query support
        String strDate = new SimpleDateFormat("yyyy-MM-dd").format(packageList.requestedTimestamp);
        // Prefixes the request day to each time of day, so a fromTime of "08:00:00" becomes "<day>
        // 08:00:00"; fromTime and toTime must therefore be HH:mm:ss.
        String s1 = strDate + " " + packageInfo.fromTime;
        String s2 = strDate + " " + packageInfo.toTime;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
        // The range is read as Europe/Berlin time whatever the device zone is.
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        Date fromTime;
        Date toTime;
        try {
            fromTime = dateFormat.parse(s1);
            toTime = dateFormat.parse(s2);
        } catch (ParseException e) {
            Logger.e(e, "Error parsing package time string");
            cancel();
            handler.error();
            return;
        }

        // ascending sort by date
        Comparator<GPSBaseObj> cmp = (GPSBaseObj l, GPSBaseObj r) -> {
            GPSWaypoint wp1 = (GPSWaypoint)l;
            GPSWaypoint wp2 = (GPSWaypoint)r;
            return wp1.date.compareTo(wp2.date);
        };

        // Registers the success and fail callbacks first; run() then starts the position-history
        // query.
        Repository.POSITIONS_DATA_SOURCE.getPositionHistory(packageList.deviceId, fromTime, toTime).success(response -> {
            List<GPSWaypoint> gpsWaypoints = new ArrayList<>();
            for (PositionHistoryResponse pos : response) {
                gpsWaypoints.add(pos.toWaypoint());
            }
            // Start and end tags (1 and 2, read by isStartPoint and isEndPoint) are set only when
            // the package has at least two points.
            if (gpsWaypoints.size() > 1) {
                GPSWaypoint wp = gpsWaypoints.get(0);
                // start point
                wp.tag = 1;
                if (wp.isStartPoint()) {
                    // resolves and caches the time zone
                    wp.getTimeZone();
                }
                wp = gpsWaypoints.get(gpsWaypoints.size() - 1);
                // end point
                wp.tag = 2;
            }
            // Checked before the counters change, because cancel has already zeroed them and a
            // decrement here would drive them negative.
            if (isCancelled) {
                return;
            }

            if (gpsWaypoints.size() > 1) {
                allWaypoints.addAll(gpsWaypoints);
            }
            // Counted whether or not points were added, as in issueRequest.
            packagesRemaining--;
            handler.progress( totalNumPackages - packagesRemaining);
            if ( packagesRemaining == 0) {
                if (runnable != null) {
                    mHandler.removeCallbacks(runnable);
                }
                Collections.sort(allWaypoints, cmp);
                handler.completion(allWaypoints, 0);
            }
        })
                .fail(error -> {
                    // Any failure cancels the whole load and reports one error; later successes
                    // from other packages are then dropped by the isCancelled check.
                    Logger.e(error, "Error loading packages", packageList.deviceId, fromTime, "->", toTime);
                    cancel();
                    handler.error();
                }).run();
    }

    ///////////////////////////////////////////////////////
    // load one package section from the API
    ///////////////////////////////////////////////////////
    RequestHandle loadPackageNumber( final int packageNumber, GPSPackageList packageList,  final LoadPackageHandler handler)
    {
        // A null list returns null without calling the handler; otherwise the request names the
        // list by packageID and the package by range.
        if (packageList == null) {
            return null;
        }

        // issue request with params
        RequestParams params = new RequestParams();

        params.put("module", "devices");
        params.put("action", "get");
        params.put("mode", "package");
        params.put("package", packageList.packageID);
        params.put("range", packageNumber);

        return issueRequest(packageNumber, params, handler);
    }

    /**
     * The current periodic check; each call of loadPackagesWithIndexes replaces it, and a
     * completion removes it.
     */
    private Runnable runnable;
    // Loads the given packages with at most 25 requests in flight at a time,
    // and periodically checks whether all requests have finished.
    public void loadPackagesWithIndexes( final long[] indexes, final GPSPackageList packageList,  final LoadPackageHandler handler) {

        // An empty array issues nothing and leaves packagesRemaining at 0, so the first check
        // stops quietly and neither completion nor error is called.
        final int totalLoops = indexes.length;

        // number of outstanding packages
        totalNumPackages = packagesRemaining = indexes.length;

        allWaypoints.clear();
        handler.progress(0);
        mErrCount = 0;
        bAllFinished = false; // reset flag
        isCancelled = false;

        // The background thread only paces the work; each load is posted to the main looper, so
        // its callbacks update the counters there.
        new Thread(new Runnable()
        {
            public void run()
            {
                // number of requests currently in flight
                int total2Process = 0;
                // number of packages processed at the last check
                int lastProcessed = 0;
                // With 60 indexes, the first pass posts 25 and then waits; once 10 have finished,
                // total2Process drops to 15 and the next pass posts 10 more.
                for (int packIndex = 0; packIndex < totalLoops && !isCancelled; ) {
                    // number of current packages to attempt to load simultaneously
                    while (total2Process < 25) {
                        // get the actual package number from the array to load
                        final int packageNumber = (int)(indexes[packIndex]);

                        // issue the request on the main thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Indexes are 0-based and package numbers 1-based, so index 0
                                // loads package 1.
                                loadPackageNumberNodeApi(packageNumber + 1, packageList, handler);
                            }
                        });
                        total2Process++;
                        // increment our element and count
                        packIndex++;

                        // are we at the end?
                        if (packIndex == totalLoops) {
                            break;
                        }
                    }

                    int processedNow = totalNumPackages - packagesRemaining;

                    // packages processed since the last check are no longer in flight
                    total2Process -= Math.abs(processedNow - lastProcessed);
                    lastProcessed = processedNow;

                    // still at the limit: wait briefly before checking again
                    if (total2Process >= 25) {
                        try {
                            // Polls every 250 ms while all slots are taken.
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                        }
                    }
                }

            }
        }).start();
        // every 20 seconds, check whether we have finished
        runnable = new Runnable(){
            // Stops when the previous check saw every stored handle finished or when no packages
            // remain, and reports an error if packages are still pending. loadPackageNumberNodeApi
            // stores no handles, so for it only the counter ends the checks.
            public void run(){
                synchronized (mapReq) {
                    if (bAllFinished || packagesRemaining <= 0 ) {
                        mapReq.clear();
                        mHandler.removeCallbacks(this);
                        if (packagesRemaining > 0) {
                            handler.error();   // requests finished but packages remain
                        }
                        return;
                    }
                    // are we all finished? (the position-history path keeps no requests here: its counter tells)
                    bAllFinished = !mapReq.isEmpty();
                    for (Map.Entry<Integer, RequestHandle> entry : mapReq.entrySet()) {
                        if (!entry.getValue().isFinished()) {
                            bAllFinished = false;
                            break;
                        }
                    }
                }

                // schedule next check
                mHandler.postDelayed(this, 20 * 1000);
            }
        };
        // start the initial check
        mHandler.postDelayed(runnable, 20*1000);
    }

    /**
     * Passes indexes 0..n-1 for the n packages of the list, which loadPackagesWithIndexes turns
     * into package numbers 1..n.
     */
    public void loadAllPackages( final GPSPackageList packageList, final LoadPackageHandler handler) {
        // load all the packages for this list
        long[] indexes = new long[packageList.packageInfos.size()];
        for (int i=0;i<packageList.packageInfos.size();i++) {
            indexes[i] = i;
        }
        loadPackagesWithIndexes(indexes, packageList, handler);
    }

    //
    // cancel
    //
    public void cancel() {
        // cancel all running processes
        if (isCancelled) {
            // Repeat calls do nothing until a new load clears isCancelled.
            return;
        }
        // Requests still running elsewhere are not stopped here; their results are dropped by the
        // isCancelled checks in the callbacks.
        _apiClient.cancel();

        allWaypoints.clear();
        // With both counters at zero, the next periodic check stops without reporting an error.
        totalNumPackages = packagesRemaining = 0;
        isCancelled = true;
    }

    // populate our list of packages from the API data
    GPSPackageList packageListFromAPIData( GPSBaseObj data)
    {
        // convert the data first
        GPSBaseObj packages = paketeArray(data.getString("pakete"));
        // Returns the shared mPackageList after clearing it, so any list returned earlier is this
        // same object.
        GPSPackageList packageList = mPackageList;
        packageList.clear();

        // A missing or empty package string yields the cleared list with no infos and with
        // packageID left unset.
        if (packages == null) {
            return packageList;
        }

        packageList.packageID = data.getInt("paketid");
        ArrayList<GPSPackageInfo> packageInfos = packageList.packageInfos;

        // Reads numbered keys from 1 until getString("km"+n) is empty; with km1 and km2 present
        // and km3 absent, it builds infos numbered 1 and 2.
        int packageNumber = 1;
        String km = packages.getString("km" + packageNumber);
        while (!km.isEmpty()) {
            GPSPackageInfo packageInfo = new GPSPackageInfo();
            packageInfo.list = packageList;
            packageInfo.fromTime = packages.getString("von" + packageNumber);
            packageInfo.toTime = packages.getString("bis" + packageNumber);
            // kilometer
            packageInfo.distance = packages.getInt("km" + packageNumber);
            // status
            packageInfo.status = packages.getInt("st" + packageNumber);
            packageInfo.fromKM = packages.getInt("kmv" + packageNumber);
            packageInfo.toKM = packages.getInt("kmb" + packageNumber);

            // current package number
            packageInfo.packageNumber = packageNumber;
            packageInfos.add(packageInfo);

            ++packageNumber;
            km = packages.getString("km" + packageNumber);
        }
        packageList.packageInfos = packageInfos;

        return packageList;
    }

    /**
     * Both getters expose the shared list itself, which the next list load refills.
     */
    public GPSPackageList getPackList() { return mPackageList; }
    public ArrayList<GPSPackageInfo> getPackInfoList() {
        return mPackageList.packageInfos;
    }
}
