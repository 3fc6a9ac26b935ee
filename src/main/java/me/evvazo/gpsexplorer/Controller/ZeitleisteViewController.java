/*
 * Drives a screen that lists the GPS packages recorded on one chosen day, shows them on a
 * scrolling timeline and replays the selected ones on a map. setView stores the root view and
 * starts loadPackageList; its completion callback fills the distance label and calls reloadData,
 * which refills displayedPackageInfos, resets the selection array and binds the list adapter. Taps
 * in the list or calls to clickListItem toggle entries in selectedPackages, which runs parallel to
 * displayedPackageInfos and is mirrored by highlights on timelineView. onSelectTrack offers a
 * full-day or selected-package replay; both loaders hand waypoints to showReplayViewWithWaypoints,
 * which places a map layout over the list.
 */
package me.evvazo.gpsexplorer.Controller;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.evvazo.gpsexplorer.Model.GPSApiUtils;
import me.evvazo.gpsexplorer.Model.GPSBaseObj;
import me.evvazo.gpsexplorer.Model.GPSPackageInfo;
import me.evvazo.gpsexplorer.Model.GPSPackageList;
import me.evvazo.gpsexplorer.Model.GPSPackageLoader;
import me.evvazo.gpsexplorer.Model.LoadPackageHandler;
import me.evvazo.gpsexplorer.R;

public class ZeitleisteViewController extends BaseActionController {

    GPSPackageLoader packageLoader;
    ZeitScrollViewController timelineView;
    View detailRoot;
    View rootView;
    HorizontalScrollView timelineScrollView;
    ListView packageListView;
    PackageListAdapter packageListAdapter;
    ReplayViewController replayViewController;
    TextView footerView;
    TextView headerView;
    ImageView infoActionView;
    TextView tableHeaderKmLabel;

    DateFormat dateFormat;

    /**
     * Day whose packages are loaded; starts as the current moment and is replaced through the date
     * picker.
     */
    Date selectedDate;

    /**
     * The adapter wraps this exact list instance, so it is cleared and refilled in place;
     * assigning a new list would leave the adapter showing stale rows.
     */
    List<GPSPackageInfo> displayedPackageInfos = new ArrayList<>();

    /**
     * Parallel to displayedPackageInfos: slot i holds that entry while it is selected and null
     * otherwise. The whole array is null when the loader has no package infos.
     */
    GPSPackageInfo[] selectedPackages;

    /**
     * Reset before each bulk load so that repeated error callbacks during one load raise the
     * failure alert only once.
     */
    boolean mbErrorReported;
    ProgressDialog progressDialog;


    class DateSetListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The deprecated Date constructor expects the year minus 1900 and a zero-based month,
            // which is what the picker supplies; the time is local midnight.
            selectedDate = new Date(year - 1900, monthOfYear, dayOfMonth);
            headerView.setText(dateFormat.format(selectedDate));
            // A new day invalidates the list, timeline and selection, so everything is reloaded.
            loadPackageList();
        }
    }

    ZeitleisteViewController(Context context) {
        super();
        mContext = context;

        // Long date style in the device locale, used for the list header text.
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG, mContext.getResources().getConfiguration().locale);

        selectedDate = new Date();
        // setupViews creates headerView, so it must run before the header text is set below.
        setupViews();

        timelineView = new ZeitScrollViewController(mContext, this);
        headerView.setText(dateFormat.format(selectedDate));
        // The timeline takes the bit mode of the device currently selected in the device manager.
        timelineView._deviceMode = getDeviceManager().selectedDevice().bitMode;
    }

    private void setupViews() {
        AppCompatActivity act = (AppCompatActivity) mContext;
        timelineScrollView = (HorizontalScrollView) act.findViewById(R.id.scrollView);
        packageListView = (ListView) act.findViewById(R.id.listView);
        footerView = new TextView(mContext);
        footerView.setTextColor(getAttrColor(R.attr.listtextColor));
        // Header and footer are added here, before reloadData sets the adapter; older Android
        // versions require this order for addHeaderView and addFooterView.
        packageListView.addFooterView(footerView);

        headerView = new TextView(mContext);
        headerView.setPadding(10, 0, 0, 0);
        headerView.setTextSize(24);
        headerView.setTextColor(getAttrColor(R.attr.listtextColor));
        // The header takes adapter position 0, which is why the item click handler subtracts one.
        packageListView.addHeaderView(headerView);
        tableHeaderKmLabel = (TextView) act.findViewById(R.id.timeLabel);

        infoActionView = (ImageView) act.findViewById(R.id.action_info);
        if (infoActionView != null) {
            // The lambda reads timelineView when tapped, so it works even though the field is
            // assigned after setupViews returns.
            infoActionView.setOnClickListener(view -> timelineView.showInfoView());
        }
    }

    void loadPackageList() {
        // The loader is created once and reused; reloadData and both replay loaders dereference
        // it, so a list load must have started first.
        if (packageLoader == null) {
            packageLoader = new GPSPackageLoader(getDeviceManager());
        }

        // Placeholder shown until the load completes; it stays if the load fails.
        tableHeaderKmLabel.setText("---    ----");
        ProgressDialog dlg = GPSApiUtils.progressDlg(mContext, 0, R.string.Lade_Paketliste);
        packageLoader.loadPackageListForDate(selectedDate, new LoadPackageHandler() {

            @Override
            public void progress(int current) {

            }

            @Override
            public void error() {
                // On failure only the dialog closes; list, timeline and footer keep their previous
                // content.
                dlg.dismiss();
            }

            @Override
            public void completion(Object data, int error) {
                dlg.dismiss();
                GPSPackageList result = (GPSPackageList) data;
                if (result != null) {
                    // Dividing by 1000 converts to the km shown; for example 12345 gives 12.345,
                    // printed as 12.35 km.
                    float totalDistKm = (float) result.totalDistance() / 1000;
                    // A total duration of 1 or less is treated as unknown and shown as dashes.
                    if ((float) result.totalDuration() > 1) {
                        tableHeaderKmLabel.setText(String.format("%s    %1.2f km", result.totalDurationFormatted(), totalDistKm));
                    } else {
                        tableHeaderKmLabel.setText(String.format("---    %1.2f km", totalDistKm));
                    }
                    // reloadData must rebuild displayedPackageInfos before the timeline and footer
                    // read it.
                    reloadData(0);
                    timelineView.updateFromArray(displayedPackageInfos, selectedDate);
                    // The footer says no data when every package was filtered out as zero-length.
                    footerView.setText(displayedPackageInfos.isEmpty() ? "no data" : "");
                } else {
                    footerView.setText("no data");
                }
            }
        });
    }

    /**
     * Builds a fresh replay controller each time, hides the list screen and swaps in a new map
     * view.
     */
    void showReplayViewWithWaypoints(ArrayList<GPSBaseObj> waypoints) {
        replayViewController = new ReplayViewController(mContext);
        replayViewController.waypoints = waypoints;

        rootView.setVisibility(View.GONE);

        FrameLayout layout = (FrameLayout) ((Activity) mContext).findViewById(R.id.timeline_base);
        // A map view from an earlier replay is removed and the map reset before the new one is
        // added.
        if (detailRoot != null) {
            ((TimelineActivity) mContext).resetMap();
            layout.removeView(detailRoot);
        }

        // Posting defers inflation and insertion to a later pass of the UI thread's message queue,
        // after the removal above.
        layout.post(() -> {
            detailRoot = LayoutInflater.from(mContext).inflate(R.layout.map, null, false);
            detailRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            layout.addView(detailRoot);
            // Waypoints were assigned above, before the controller receives its map container.
            replayViewController.setView(detailRoot.findViewById(R.id.mapcontainer));
            ((BaseActionActivity) mContext).setHome(R.drawable.back_arrow, R.string.Zeitstrahl);
            ((TimelineActivity) mContext).next();
        });
    }

    void loadAllPacketsAndShowReplay() {
        // Returns quietly if no package list is available or it is empty.
        if (packageLoader.getPackInfoList() == null) return;
        int packetCount = packageLoader.getPackInfoList().size();
        if (packetCount == 0) return;

        // The resource format takes a package count, for example loading 5 packages.
        String msgFormat = mContext.getString(R.string.Lade_d_Pakete);
        String msg = String.format(msgFormat, packetCount);
        // Cancelling stops the loader and nulls the field so later callbacks skip the dismissed
        // dialog.
        progressDialog = GPSApiUtils.progressDlg(mContext, msg, "", true, dialogInterface -> {
            if (packageLoader != null) {
                packageLoader.cancel();
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        });

        mbErrorReported = false;
        packageLoader.loadAllPackages(packageLoader.getPackList(), new LoadPackageHandler() {
            @Override
            public void progress(int current) {
                // Shows the packages still to load: with 5 packages and current at 2 the message
                // reports 3.
                String remainingMsg = String.format(msgFormat, packetCount - current);
                if (progressDialog != null) progressDialog.setMessage(remainingMsg);
            }

            @Override
            public void completion(Object data, int error) {
                if (data != null && data instanceof ArrayList) {
                    showReplayViewWithWaypoints((ArrayList) data);
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }

            @Override
            public void error() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
                // Alert at most once per load; completion and error both close the dialog.
                if (!mbErrorReported) {
                    GPSApiUtils.alertView(mContext, R.string.Download_failed);
                    mbErrorReported = true;
                }
            }

        });
    }

    void loadSelectedPacketsAndShowReplay() {
        // Collects selected slots compacted at the front; packageNumber minus 1 gives the
        // zero-based index into the loader's pack list, so packages numbered 2 and 5 yield ids 1
        // and 4.
        long packetIds[] = new long[selectedPackages.length];
        int count = 0;
        if (selectedPackages != null) {
            for (int i = 0; i < selectedPackages.length; i++) {
                if (selectedPackages[i] != null) {
                    packetIds[count] = selectedPackages[i].packageNumber - 1;
                    count++;
                }
            }
        }
        if (count == 0) return;

        if (packageLoader.getPackList() == null) return;
        // Trims the unused tail so only the collected ids are passed on.
        packetIds = Arrays.copyOf(packetIds, count);
        int packetCount = packetIds.length;

        String msgFormat = mContext.getString(R.string.Lade_d_Pakete);
        String msg = String.format(msgFormat, packetCount);
        progressDialog = GPSApiUtils.progressDlg(mContext, msg, "", true, dialogInterface -> {
            if (packageLoader != null) {
                packageLoader.cancel();
            }
            progressDialog.dismiss();
        });

        mbErrorReported = false;
        packageLoader.loadPackagesWithIndexes(packetIds, packageLoader.getPackList(), new LoadPackageHandler() {
            @Override
            public void progress(int current) {
                // Same remaining-count message as the full-day load: packetCount minus current.
                if (progressDialog != null) progressDialog.setMessage(String.format(msgFormat, packetCount - current));
            }

            @Override
            public void completion(Object data, int error) {
                if (data != null && data instanceof ArrayList) {
                    showReplayViewWithWaypoints((ArrayList) data);
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            @Override
            public void error() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (!mbErrorReported) {
                    GPSApiUtils.alertView(mContext, R.string.Download_failed);
                    mbErrorReported = true;
                }
            }
        });
    }

    @Override
    public void setView(View root) {
        // reloadData later finds the list view through this root, so it is stored before the load
        // starts.
        rootView = root;
        loadPackageList();
    }

    @Override
    public void reloadData(int updateFlag) {
        // Refills the visible list from the loader, skipping zero-length packages.
        updateDisplayedPackageInfos();

        if (packageLoader.getPackInfoList().size() > 0) {
            // Any reload drops the current selection: the array is rebuilt to the displayed size
            // with every slot null.
            selectedPackages = new GPSPackageInfo[displayedPackageInfos.size()];
            for (int i = 0; i < displayedPackageInfos.size(); i++) {
                selectedPackages[i] = null;
            }
        } else {
            selectedPackages = null;
        }

        // The adapter and its click listener are created on the first reload only; later reloads
        // just notify it, since it wraps the same list.
        if (packageListAdapter != null) {
            packageListAdapter.notifyDataSetChanged();
            if (packageListView != null) {
                packageListView.invalidateViews();
                packageListView.refreshDrawableState();
            }
        } else {
            packageListAdapter = new PackageListAdapter(mContext, R.layout.timeline_cell, displayedPackageInfos);
            ListView listView = (ListView) rootView.findViewById(R.id.listView);
            listView.setAdapter(packageListAdapter);

            listView.setOnItemClickListener((adapterView, view, i, l) -> {
                // row 0 is the date header
                if (i == 0) return;
                // Converts the list row to a data index: row 3 is position 2, shown as package 3
                // and timeline image ID 3.
                int position = i - 1;
                // The footer row arrives as position equal to the list size and is ignored.
                if (position >= displayedPackageInfos.size()) return;
                GPSPackageInfo packageInfo = displayedPackageInfos.get(position);
                if (packageInfo != null)
                    if (selectedPackages != null && selectedPackages[position] == null) {
                        selectedPackages[position] = displayedPackageInfos.get(position);
                        view.setBackgroundColor(mContext.getResources().getColor(R.color.colorAccent));
                        timelineView.highlightImgWithID(position + 1);
                        // scroll the timeline to the package's start
                        int number = (int) packageInfo.startTime() / 60;
                        float screenDensity = mContext.getResources().getDisplayMetrics().xdpi;
                        float dpNumber = number - screenDensity / 2;
                        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpNumber, mContext.getResources().getDisplayMetrics());
                        timelineScrollView.scrollTo(pixels, 0);
                    } else {
                        selectedPackages[position] = null;
                        view.setBackgroundColor(getAttrColor(R.attr.listbackColor));
                        timelineView.unhighlightImgWithID(position + 1);
                    }
            });

        }
    }

    public void OnSelectDate() {
        // The picker opens on the currently selected day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(selectedDate);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(mContext, new DateSetListener(), year, month, day);
        dialog.show();
    }

    public boolean onSelectTrack() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        boolean hasSelected = false;
        // Looks for at least one selected slot to decide whether to offer the second choice.
        if (selectedPackages != null)
            for (int i = 0; i < selectedPackages.length; i++) {
                if (selectedPackages[i] != null) {
                    hasSelected = true;
                    break;
                }
            }
        CharSequence sel[];
        String sFullDay = mContext.getString(R.string.alertFullday);
        String sSelectedPacket = mContext.getString(R.string.alertSelectedPackage);
        // The selected-packages item exists only when something is selected, so which is 1 only in
        // that case.
        if (hasSelected) {
            sel = new CharSequence[2];
            sel[0] = sFullDay;
            sel[1] = sSelectedPacket;
        } else {
            sel = new CharSequence[1];
            sel[0] = sFullDay;
        }

        // which is the tapped item's index in sel: 0 is the full day, 1 the selected packages.
        builder.setItems(sel, (dialog, which) -> {
            if (which == 0) {
                loadAllPacketsAndShowReplay();
            } else if (which == 1) {
                loadSelectedPacketsAndShowReplay();
            }
        });
        builder.setNegativeButton(R.string.Abbrechen, null);
        builder.setTitle(R.string.Fahrspur);
        builder.show();

        // Returns true in every case once the dialog is shown.
        return true;
    }

    public void closeTrack() {
        // Acts only after a replay has been shown; the map view is hidden, not removed, and the
        // next replay removes it.
        if (replayViewController != null) {
            rootView.setVisibility(View.VISIBLE);
            detailRoot.setVisibility(View.GONE);
        }
    }

    ReplayViewController getReplayView() {
        return replayViewController;
    }

    //MARK: helpers to fill out the list source

    void updateDisplayedPackageInfos() {
        displayedPackageInfos.clear();
        for (GPSPackageInfo packInfo : packageLoader.getPackInfoList()) {
            // Packages whose start equals their end are skipped, so list positions can differ from
            // loader indexes; loadSelectedPacketsAndShowReplay maps back through packageNumber.
            if (packInfo.startTime() == packInfo.endTime()) continue;
            displayedPackageInfos.add(packInfo);
        }
    }

    public void clickListItem(int index) {
        // Subtracting the header count turns the first visible row into a data index; index minus
        // this value is then used as a child index among the visible rows.
        int firstVisiblePosition = packageListView.getFirstVisiblePosition() - packageListView.getHeaderViewsCount();
        int lastVisiblePosition = packageListView.getLastVisiblePosition();

        // Same toggle as the item click handler, but for a data index; rows off screen get their
        // colour from selectedPackages when getView next binds them.
        if (selectedPackages != null && selectedPackages[index] == null) {
            selectedPackages[index] = displayedPackageInfos.get(index);

            if (index >= firstVisiblePosition && index <= lastVisiblePosition) {
                int childIndex = index - firstVisiblePosition;
                View view = packageListView.getChildAt(childIndex);
                if (view != null)
                    view.setBackgroundColor(mContext.getResources().getColor(R.color.colorAccent));
            }
            // Timeline image IDs are one-based, so data index 0 maps to ID 1.
            timelineView.highlightImgWithID(index + 1);
        } else {
            selectedPackages[index] = null;
            if (index >= firstVisiblePosition && index <= lastVisiblePosition) {
                int childIndex = index - firstVisiblePosition;
                View view = packageListView.getChildAt(childIndex);
                if (view != null) view.setBackgroundColor(getAttrColor(R.attr.listbackColor));
            }
            timelineView.unhighlightImgWithID(index + 1);
        }
    }

    /**
     * Binds each package to a timeline_cell row: one-based number, time range, duration and
     * distance in km.
     */
    class PackageListAdapter extends ArrayAdapter<GPSPackageInfo> {

        public PackageListAdapter(Context context, int textViewResourceId, List<GPSPackageInfo> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GPSPackageInfo pack = getItem(position);

            // Recycled row views are reused, so the background is always set from selectedPackages
            // to avoid carrying over another row's colour.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.timeline_cell, parent, false);
            }
            if (selectedPackages[position] == null) {
                convertView.setBackgroundColor(getAttrColor(R.attr.listbackColor));
            } else {
                convertView.setBackgroundColor(mContext.getResources().getColor(R.color.colorAccent));
            }
            ((TextView) convertView.findViewById(R.id.number)).setText(String.valueOf(position + 1));
            ((TextView) convertView.findViewById(R.id.vonbis)).setText(String.format("%s - %s", pack.fromTime, pack.toTime));
            ((TextView) convertView.findViewById(R.id.dauer)).setText(pack.durationString());
            ((TextView) convertView.findViewById(R.id.km)).setText(String.format("%1.2f km", ((double) pack.distance) / 1000));
            // The row number is position plus one, matching the timeline image ID used for
            // highlighting.
            return convertView;
        }
    }
}
