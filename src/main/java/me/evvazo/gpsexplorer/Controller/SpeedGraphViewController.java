/*
 * Loads the GPS waypoints for one selected date and plots speed against minute of day in a
 * scrollable, zoomable graph, with a map that can show the waypoint under the graph's centre. The
 * constructor wires the views and runs viewDidLoad, which hides the map, sets up an empty graph
 * and calls startDownload; that fetches the package list, loadPackages then fetches every package,
 * and updateWithWaypoints rebuilds plotData and calls reloadData. Once a series is drawn, this
 * object listens to x-axis changes: zooming recomputes mRangeSects, while other changes pick the
 * nearest waypoint with getClosestK, move the _lupe image and update the info text and map. A
 * Timer-driven play mode scrolls the graph on its own, and pressedReplay hands _waypoints to a
 * ReplayViewController.
 */
package me.evvazo.gpsexplorer.Controller;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import me.evvazo.gpsexplorer.GPSCarAnnotationView;
import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSApiUtils;
import me.evvazo.gpsexplorer.Model.GPSAppSettings;
import me.evvazo.gpsexplorer.Model.GPSBaseObj;
import me.evvazo.gpsexplorer.Model.GPSPackageList;
import me.evvazo.gpsexplorer.Model.GPSPackageLoader;
import me.evvazo.gpsexplorer.Model.GPSWaypoint;
import me.evvazo.gpsexplorer.Model.LoadPackageHandler;
import me.evvazo.gpsexplorer.R;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.target.ShapeTarget;

public class SpeedGraphViewController extends BaseActionController implements GoogleMap.OnMapClickListener, Viewport.OnXAxisBoundsChangedListener {


    // MapFragments
    GoogleMap googleMap;
    SupportMapFragment mapFragment;
    ReplayViewController mReplayView;
    /**
     * Reset at the start of each package batch so that a failing batch raises its download alert
     * once, even if error() fires several times.
     */
    boolean mbErrorReported = false;

    ProgressDialog mPD;
    /**
     * Waypoints of the current date in the loader's order; null before any load and after a date
     * with no packages, which the callbacks use as "nothing to show". getClosestK assumes they are
     * sorted by time of day.
     */
    ArrayList<GPSBaseObj> _waypoints;
    /**
     * Last second of day computed from the graph centre; -1 means no position has been picked yet,
     * and lupeSelected then does nothing.
     */
    int _lupeIndex = -1;

    private int mRangeS = 0;
    /**
     * Seconds in one day, so the graph spans 86400 / mScale = 1440 x units.
     */
    private int mRangeE = 60 * 60 * 24;
    /**
     * Seconds per graph x unit, so an x value is a minute of the day.
     */
    private int mScale = 60;
    private int mRangeSects = 4;  // mRangeE / mRangeSects is the visible part of the data

    ImageView _lupe;
    TextView txt_maxspeed;
    TextView txt_avgspeed;
    TextView txt_info;
    GraphView graph;

    ArrayList<SpeedGraphViewController.PlotData> plotData;
    Date selectedDate;
    ImageView mVPlay;
    ImageView mVTrack;

    GPSPackageList packageList;
    GPSPackageLoader packageLoader;

    View mRootView;
    View mDetailRoot;

    SimpleDateFormat mDateFormatter;
    Context mContext;
    GPSCarAnnotationView mCarAnnotation;
    Timer _timer;

    /**
     * The context is cast to AppCompatActivity for every view lookup, so it must be an activity
     * whose layout holds these ids.
     */
    SpeedGraphViewController (Context context) {
        mContext = context;
        mRootView = ((AppCompatActivity)(mContext)).findViewById(R.id.container);
        txt_maxspeed = (TextView) ((AppCompatActivity)(mContext)).findViewById(R.id.max_speed);
        txt_avgspeed = (TextView) ((AppCompatActivity)(mContext)).findViewById(R.id.av_speed);
        txt_info = (TextView) ((AppCompatActivity)(mContext)).findViewById(R.id.info);
        // Tapping the info text acts like tapping the map: it shows the map at the selected
        // waypoint or hides it again.
        txt_info.setOnClickListener((view) -> {
            tappedMapContainer();
        });


        plotData = new ArrayList<>();
        // Two zero-speed points at x 0 and x 1439 (86400 / 60 - 1) make the graph span the whole
        // day before any data has loaded.
        plotData.add (new SpeedGraphViewController.PlotData(mRangeS, 0, 0, 0));
        plotData.add (new SpeedGraphViewController.PlotData(mRangeE/mScale-1, 0, 0, 0));

        mVPlay = (ImageView)((AppCompatActivity)(mContext)).findViewById(R.id.play);
        mVPlay.setOnClickListener((view) -> {
            this.pressedPlayPause();
        });
        mVTrack = (ImageView)((AppCompatActivity)(mContext)).findViewById(R.id.waypoint);
        mVTrack.setOnClickListener((view) -> {
            this.pressedReplay ();
        });

        mDateFormatter = new SimpleDateFormat("dd.MM.yyyy");
        _lupe = (ImageView) ((AppCompatActivity)(mContext)).findViewById(R.id.fab_search);
        // Must come last because it reads the graph and the views found above.
        viewDidLoad();
    }

    ReplayViewController getReplayView () {
        return mReplayView;
    }

    void viewDidLoad () {
        mapFragment = (SupportMapFragment) ((BaseActionActivity)mContext).getSupportFragmentManager()
                .findFragmentById(R.id.map1);

        // The map starts hidden; it is shown only when a waypoint is picked.
        hideMap();
        selectedDate = new Date();
        updateTitle();
        showGraph();
        startDownload();
    }

    void hideMap() {
        if (mapFragment.isHidden()) return;
        FragmentTransaction transaction = ((BaseActionActivity)mContext).getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations (
                android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        transaction.hide(mapFragment);
        transaction.commit();
    }
    // setting 0 .. 100 -> min .. max zoom level
    float calZoomLevel() {
        float z1 = googleMap.getMaxZoomLevel();
        float z0 = googleMap.getMinZoomLevel();
        float deltaZ = z1 - z0;
        float zoomLevel = z0 + deltaZ * (float)GPSAppSettings.getSettings().detailMapZoom / 100.0f;
        return zoomLevel;
    }
    void showMapAnimated(boolean animated) {
        // Returns early when the map is already visible, so repeated calls start no new fragment
        // transaction.
        if (!mapFragment.isHidden()) return;
        FragmentTransaction transaction = ((BaseActionActivity)mContext).getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations (
                android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        transaction.show(mapFragment);
        transaction.commit();
        // The camera moves only when the car marker has a usable location; otherwise the map keeps
        // its last view.
        if (mCarAnnotation != null && mCarAnnotation.hasValidLocation()) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mCarAnnotation._waypoint.coordinate, calZoomLevel()));
        }
    }

    void updateTitle() {
        ((BaseActionActivity)mContext).setTitle(mDateFormatter.format(selectedDate));
    }

    /**
     * Stops every running task this controller owns: the package download, its progress dialog and
     * the play timer.
     */
    void closeView() {
        if (packageLoader != null) packageLoader.cancel();
        if (mPD != null) mPD.dismiss();
        if (_timer != null) _timer.cancel();
    }
    void startDownload () {
        // Clears the old list first so that nothing from the previous date is reused while the new
        // list loads.
        packageList = null;
        packageLoader = new GPSPackageLoader(DeviceManager.getDeviceManager());
        // Speed labels read zero until updateWithWaypoints fills them with values from the new
        // data.
        if (txt_maxspeed != null) txt_maxspeed.setText("0 km/h");
        if (txt_avgspeed != null) txt_avgspeed.setText("0 km/h");
        ProgressDialog pd = GPSApiUtils.progressDlg (mContext, 0, R.string.Lade_Paketliste);
        packageLoader.loadPackageListForDate(selectedDate, new LoadPackageHandler() {
            @Override
            public void completion(Object result, int errorCode) {
                pd.dismiss();
                // A null result means the list request failed, and errorCode then picks the alert
                // that is shown.
                GPSPackageList pkl = (GPSPackageList) result;
                if (pkl != null) {
                    packageList = pkl;
                    loadPackages ();
                    pd.dismiss();
                } else {
                    pd.dismiss();
                    GPSApiUtils.alertView(mContext, errorCode);
                }
            }
            @Override
            public void error() {
                pd.dismiss();
            }

            @Override
            public void progress(int packagesLoaded) {

            }
        });
    }

    void loadPackages () {
        // Called only after packageList has been set by startDownload's completion.
        int numPackets = packageList.packageInfos.size();
        if (numPackets == 0) {
            // nothing to show for this date: drop the previous date's graph and waypoints
            _waypoints = null;
            graph.removeAllSeries();
            graph.getViewport().setOnXAxisBoundsChangedListener(null);
            txt_info.setText("");
            return; // Nothing to do
        }
        String strFmt = mContext.getString(R.string.Lade_d_Pakete);
        String strProgFmt = String.format(strFmt, numPackets);
        // The dialog can be cancelled; cancelling also stops the loader and clears mPD so that
        // later callbacks skip the null dialog.
        mPD = GPSApiUtils.progressDlg (mContext, strProgFmt, "", true,
                (dialog) -> {
                    // cancel
                    if (packageLoader != null) {
                        packageLoader.cancel();
                    }
                    mPD.dismiss();
                    mPD = null;
                });
        mbErrorReported = false;

        packageLoader.loadAllPackages(packageList, new LoadPackageHandler() {
            @Override
            public void completion(Object result, int errorCode) {

                // Only an ArrayList result counts as waypoints; any other result shows the alert
                // for errorCode.
                if (result != null && result instanceof ArrayList) {
                    ArrayList<GPSBaseObj> waypoints = (ArrayList<GPSBaseObj>) result;
                    updateWithWaypoints(waypoints);
                }
                else {
                    GPSApiUtils.alertView (mContext, errorCode);
                }

                if (mPD != null) {
                    mPD.dismiss();
                    mPD = null;
                }
                // Dropping the loader marks the load as finished, so closeView and the cancel
                // handler have nothing left to stop.
                packageLoader = null;
            }

            @Override
            public void progress(int packagesLoaded) {
                // The message counts down the packages still to load, e.g. 10 packages with 3 done
                // show 7.
                int remains = numPackets-packagesLoaded;
                String newTitle = String.format(strFmt, remains);
                if (mPD != null) mPD.setMessage(newTitle);
            }

            @Override
            public void error() {
                if (mPD  != null) {
                    mPD.dismiss();
                    mPD = null;
                }
                if (!mbErrorReported) {
                    GPSApiUtils.alertView (mContext, R.string.Download_failed);
                    mbErrorReported = true;
                }
            }
        });
    }

    void updateWithWaypoints (ArrayList<GPSBaseObj> dps) {
        // An empty result keeps the previous graph and statistics on screen.
        if (dps.size() == 0) return;
        ArrayList<PlotData> pds = new ArrayList<>();
        // Play mode is stopped because the graph is about to be rebuilt under it.
        pauseReplay ();
        _waypoints = dps;
        for (int i = 0; i < dps.size(); ++i) {

            GPSWaypoint waypoint_;

            try {
                waypoint_ = (GPSWaypoint)dps.get(i);
            }
            catch (Exception e) {
                // The first element that is not a GPSWaypoint ends the conversion, so only the
                // waypoints before it are plotted.
                break;
            }
            // Time of day in seconds, then divided by mScale into a minute index, e.g. 03:03:30
            // gives 10980 + 30 = 11010 seconds and x = 183.
            long secondOfDay = waypoint_.date.getHours() *60*60 + waypoint_.date.getMinutes() *60 + waypoint_.date.getSeconds();
            secondOfDay /= mScale;
            // Start and end points are framed by extra zero-speed points at the same x, so
            // separate trips drop to zero on the graph instead of being joined by a line.
            if (waypoint_.isStartPoint()) {
                pds.add (new PlotData(secondOfDay, 0, 0, 0));
            }
            pds.add (new PlotData(secondOfDay, waypoint_.speed, waypoint_.coordinate.latitude, waypoint_.coordinate.longitude));
            if (waypoint_.isEndPoint()) {
                pds.add (new PlotData(secondOfDay, 0, 0, 0));
            }
        }
        plotData = pds;
        // Draws the new series and, through reloadData, recomputes mRangeSects before the axis
        // listener is attached.
        reloadData(0);
        if (dps.isEmpty()) {
            return;
        }
        float vmax = maxSpeedForWaypoints(pds);
        float avg = averageSpeedForWaypoints(pds);
        txt_avgspeed.setText(String.format("%.1f km/h", avg));
        txt_maxspeed.setText(String.format("%.1f km/h", vmax));
        // MaterialShowcaseSequence is created with the id "SpeedGraph", which that library uses to
        // show the sequence only once per id.
        showTutorial();
    }
    void showTutorial () {
        ShowcaseConfig config = new ShowcaseConfig();
        // Delay in milliseconds between the showcase views.
        config.setDelay(500); // half second between each showcase view

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence((BaseActionActivity)mContext, "SpeedGraph");

        sequence.setConfig(config);

        // Both hints point at the same 300 by 300 shape near the top centre of the root view.
        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder((BaseActionActivity)mContext)
                        .setTarget
                                (new ShapeTarget(mRootView.getWidth() / 2, 40, 300, 300))
                        .setContentText(R.string.Pinch_to_zoom)
                        .build()
        );
        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder((BaseActionActivity)mContext)
                        .setTarget
                                (new ShapeTarget(mRootView.getWidth() / 2, 40, 300, 300))
                        .setContentText(R.string.Double_tap_to_zoom_out)
                        .build()
        );
        sequence.start();
        return;
    }
    /**
     * Averages only real waypoints: zero-speed framing points added in updateWithWaypoints have
     * lat and lon 0 too and are skipped.
     */
    float averageSpeedForWaypoints (ArrayList<PlotData> pds) {
        float av = 0;
        int n = 0;
        for (PlotData pd : pds) {
            if (pd.speed == 0 && pd.lat == 0 && pd.lon == 0) continue; // a start or end marker, no waypoint
            av += pd.speed;
            n++;
        }
        av /= n;
        return av;
    }

    float maxSpeedForWaypoints (ArrayList<PlotData> pds) {
        // Starts from 0, so the result is never negative and is 0 for a list without moving
        // points.
        float vmax = 0;
        for (PlotData pd : pds) {
            if (vmax < pd.speed) vmax = pd.speed;
        }
        return vmax;
    }

    /**
     * Reuses one car annotation, copying each new waypoint into it, so only that one marker object
     * is moved around.
     */
    void followLupe (GPSWaypoint wpt) {
        if (_waypoints == null) return;
        if (mCarAnnotation == null) {
            mCarAnnotation = new GPSCarAnnotationView(wpt);
        }
        else {
            mCarAnnotation.copy(wpt);
        }
        mCarAnnotation.setDefBmp(true);
       if (mCarAnnotation != null && mCarAnnotation.hasValidLocation()) {
            mCarAnnotation.addMarker(googleMap);
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(wpt.coordinate));
        }
        showMapAnimated (true);
    }
    void lupeSelected() {
        if (_lupeIndex != -1 && _waypoints != null) {
            // _lupeIndex is a second of day, which getClosestK turns into an index into
            // _waypoints.
            int lo = getClosestK(_lupeIndex);
            GPSWaypoint wpt = (GPSWaypoint) _waypoints.get(lo);
            followLupe (wpt);
        }
    }
    void swipedMap () {
        // Each swipe cycles normal, satellite and hybrid; any other map type falls back to normal.
        int mapType = googleMap.getMapType();
        switch (mapType) {
            case GoogleMap.MAP_TYPE_NORMAL:
                mapType = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                mapType = GoogleMap.MAP_TYPE_HYBRID;
                break;
            default:
                mapType = GoogleMap.MAP_TYPE_NORMAL;
        }
        googleMap.setMapType(mapType);
    }

    void tappedMapContainer () {
        // Toggles the map: a hidden map is opened at the waypoint under the graph centre, a
        // visible one is hidden.
        if (mapFragment.isHidden()) {
            lupeSelected();
        }
        else {
            hideMap();
        }
    }

    void pressedReplay () {
        // Replay needs loaded waypoints, so before the first successful load this does nothing.
        if (_waypoints == null) return;
        if (mReplayView == null) {
            mReplayView = new ReplayViewController(mContext);
        }
        // The replay controller gets the same list object, not a copy, each time replay opens.
        mReplayView.waypoints = _waypoints;
        ((BaseActionActivity)mContext).next();
        // The graph screen stays in memory and is only hidden; closeTrack makes it visible again.
        mRootView.setVisibility(View.GONE);
        // The map layout is inflated and added to the activity only on the first replay; later
        // replays refresh the controller and show the existing view.
        if (mDetailRoot == null) {
            mDetailRoot = LayoutInflater.from(mContext).inflate(R.layout.map, null, false);
            ((BaseActionActivity)mContext).addContentView(mDetailRoot, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            SupportMapFragment mapFragment = (SupportMapFragment)
                    ((BaseActionActivity)mContext).getSupportFragmentManager().findFragmentById(R.id.map);
            mReplayView.setView(mDetailRoot.findViewById(R.id.mapcontainer));
        }
        else {
            mReplayView.refresh();
            mDetailRoot.setVisibility(View.VISIBLE);
        }
    }

    void pressedPlayPause () {
        // A non-null _timer is the sole sign that play mode is running.
        if (_timer != null) {
            pauseReplay ();
        }
        else {
            startPlaying ();
        }
    }

    void startPlaying () {
        // The null check keeps a second timer from starting while one is running.
        if(_timer == null){
            _timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                // The Handler is created in startPlaying on the calling thread, and the Timer
                // thread posts each tick to it, so timerFired runs on that thread's looper.
                final Handler handler = new Handler();
                @Override
                public void run() {
                    handler.post(() -> {
                        timerFired();
                    });
                }
            };
            // First tick after 500 ms, then one every 5000 ms.
            _timer.schedule(timerTask, 500, 5000);
            mVPlay.setImageResource(R.drawable.pause);
            mVPlay.setColorFilter(Color.WHITE);
        }
    }
    void pauseReplay () {
        if(_timer != null){
            _timer.cancel();
            // The timer is set back to null because a cancelled Timer cannot be scheduled again;
            // startPlaying makes a new one.
            _timer = null;
            mVPlay.setImageResource(R.drawable.play);
        }
    }
    void timerFired() {
        // Each tick asks the viewport to scroll by 2, which in turn triggers onXAxisBoundsChanged.
        graph.getViewport().doXScroll(2);
    }
    public void OnSelectDate() {
        // The picker always opens at today's date, not at selectedDate.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog =new DatePickerDialog(mContext,new OwnDateSetListener(), year, month, day);
        dialog.show();
    }

    public void showGraph()
    {
        graph = (GraphView) mRootView.findViewById(R.id.graphview);

        // The speed axis is fixed at 0 to 200, so higher speeds are drawn off the top.
        graph.getViewport().setYAxisBoundsManual(true);
        graph.getViewport().setMinY(0);
        graph.getViewport().setMaxY(200);

        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(0);

        graph.setScale(mScale);

        // With mRangeE 86400 and mScale 60 the complete range is -720 to 720, and the first
        // visible window is 0 to 86400 / 4 / 60 = 360 minutes, a quarter of the day.
        graph.getViewport().setCompletMinX(-mRangeE/mScale/2);
        graph.getViewport().setCompletMaxX(mRangeE/mScale/2);
        graph.getViewport().setMaxX(mRangeE/mRangeSects/mScale);

        // The graph redraws with the new bounds before scrolling and pinch zoom are turned on.
        graph.onDataChanged(false, false);

        graph.getViewport().setScrollable(true);
        graph.getViewport().setScalable(true);
    }


    @Override
    public void setView(View aView) {
        mRootView = aView;
    }


    @Override
    public void reloadData(int currentMoment) {

        // plotData entries serve directly as data points: x is the minute key and y the speed.
        LineGraphSeries series = new LineGraphSeries(plotData);
        series.setColor(mContext.getResources().getColor(R.color.colorPrimary));
        series.setBackgroundColor(mContext.getResources().getColor(R.color.colorAccent));
        series.setDrawBackground(true);

        // The old series is removed first so that only one day's series is ever drawn.
        graph.removeAllSeries();
        graph.addSeries(series);
        int[] location = new int[2];
        _lupe.getLocationInWindow(location);
        // A SCALE call recomputes mRangeSects from the current window; it runs before the listener
        // is set, so the setup does not reach the scroll branch.
        onXAxisBoundsChanged(graph.getViewport().getMinX(false), graph.getViewport().getMaxX(false), Viewport.OnXAxisBoundsChangedListener.Reason.SCALE);

        graph.getViewport().setOnXAxisBoundsChangedListener(this);
    }

    protected GoogleMap getMap() {
        return googleMap;
    }


    protected void setMap(GoogleMap map) {
        googleMap = map;
        // Map taps go to onMapClick, which hides the visible map.
        googleMap.setOnMapClickListener(this);
        // Returning true consumes the marker click, so the map does not run its default marker
        // behaviour.
        googleMap.setOnMarkerClickListener(marker -> {
            // consume marker clicks
            return true;
        });
    }




    // Interface OnMapClickListener

    @Override
    public void onMapClick(LatLng latLng) {
        tappedMapContainer();
    }

    @Override
    public void onXAxisBoundsChanged(double minX, double maxX, Viewport.OnXAxisBoundsChangedListener.Reason reason) {
        // range has changed Scale and Scroll change that
        if(reason == Viewport.OnXAxisBoundsChangedListener.Reason.SCALE) {
            // Number of visible windows that fit into the day, e.g. a 360 minute window gives 1440
            // / 360 = 4. The int cast truncates, so a 500 minute window gives 2.
            mRangeSects = (int) ((mRangeE / mScale) / (maxX - minX));
        }
        else {

            // Centre x times mScale gives seconds, and a part of the complete range's lower edge
            // is subtracted; e.g. window 0 to 360, completMinX -720 and mRangeSects 4 give 180 *
            // 60 + 180 = 10980.
            int selectedSecondOfDay = (int) (((maxX + minX) / 2 * mScale - graph.getViewport().getCompletMinX()/mRangeSects));
            _lupeIndex = selectedSecondOfDay;

                int k = getClosestK(selectedSecondOfDay);
                // getClosestK returns -1 only for an empty waypoint list; info then shows the time
                // with zero speed.
                if (k >= 0) {
                    GPSWaypoint waypoint = (GPSWaypoint) _waypoints.get(k);

                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _lupe.getLayoutParams();
                    // Pixels per speed unit, so the _lupe's bottom margin lifts it to the
                    // waypoint's speed on the curve.
                    double scaleY = (graph.getGraphContentHeight() / (graph.getViewport().getMaxY(false) - graph.getViewport().getMinY(false)));
                    params.bottomMargin = ((int) (scaleY * waypoint.speed)) + graph.getGraphContentTop();
                    int contentLeft = graph.getGraphContentLeft();
                    // Centres the _lupe horizontally over the graph content, where the selected
                    // time sits.
                    params.leftMargin = (contentLeft + (contentLeft + graph.getGraphContentWidth())) / 2 - _lupe.getWidth() / 2;
                    _lupe.setLayoutParams(params);

                    txt_info.setText(formatTimeFromSecondOfDay(_lupeIndex) + "\n" + String.format("%.1f km/h", waypoint.speed));
                    // The map follows the selected waypoint only while it is visible; a hidden map
                    // stays hidden.
                    if (!mapFragment.isHidden()) {
                        followLupe(waypoint);
                    }
                }
                else {
                    txt_info.setText(formatTimeFromSecondOfDay(_lupeIndex) + "\n" + String.format("%.1f km/h", 0.0f));
                }
        }


        // scroller
        if (reason == Viewport.OnXAxisBoundsChangedListener.Reason.SCROLL) {
            double completMaxX = graph.getViewport().getCompletMaxX();
            double completMinX = graph.getViewport().getCompletMinX();

            // Equal magnitudes mean the symmetric frame (-720 to 720) is active; otherwise the 0
            // to 1440 frame is in use.
            if (Math.abs(completMaxX) ==  Math.abs(completMinX)) {
                int exactSteps = (int) graph.getGridLabelRenderer().getExactSteps();
                // Near either edge of the symmetric frame, the complete range switches to 0 to
                // 1440 and the window is placed between (mRangeSects - 1) and (mRangeSects + 1)
                // grid steps.
                if (maxX >= completMaxX || maxX <= completMinX + exactSteps * 2 + 1) {
                    // recenter
                    graph.getViewport().setCompletMinX(0);
                    graph.getViewport().setCompletMaxX(mRangeE / mScale);
                    graph.getViewport().setMinX((mRangeSects -1) * exactSteps);
                    graph.getViewport().setMaxX((mRangeSects +1) * exactSteps);
                }
            }
            else {
                double exactSteps = graph.getGridLabelRenderer().getExactSteps();
                // Near either edge of the 0 to 1440 frame, the complete range switches back to
                // -720 to 720 and the window returns to 0 to mRangeE / mRangeSects / mScale.
                if (minX <= completMinX || minX >= completMaxX - exactSteps * 2 - 1) {
                    // recenter
                    graph.getViewport().setCompletMinX(-mRangeE / mScale / 2);
                    graph.getViewport().setCompletMaxX(mRangeE / mScale / 2);
                    graph.getViewport().setMinX(0);
                    graph.getViewport().setMaxX(mRangeE / mRangeSects / mScale);
                }
            }
        }
    }
    public String formatTimeFromSecondOfDay(int sec)
    {
        // Only a single day is added, so any value from -86400 up maps to a time; a value of 86400
        // or more gives hours above 23.
        if(sec<0) sec+=60*60*24; // wenn der Zeiger zu weit nach links kommt..

        // Splits into hours, minutes and seconds, e.g. 10980 gives 3, 3 and 0, formatted as
        // 03:03:00.
        int seconds=sec%60;
        int minutes=(sec-seconds)/60;
        int hours=(minutes-minutes%60)/60;
        minutes=sec%(60*60)/60;
        return String.format("%02d:%02d:%02d",hours,minutes,seconds);
    }

    /**
     * Binary search for the waypoint whose time of day is closest to sec, given in seconds, not in
     * graph minutes. It relies on _waypoints being sorted by time of day.
     */
    public int getClosestK(int sec) {

        int lo = 0;
        // An empty list gives hi = -1, the loop is skipped and -1 is returned; a null _waypoints
        // throws.
        int hi = _waypoints.size() - 1;
        while(lo <  hi)
        {
            int mid = (lo+hi)/2;
            GPSWaypoint waypoint_ = (GPSWaypoint) _waypoints.get(mid);
            GPSWaypoint waypoint1_ = (GPSWaypoint) _waypoints.get(mid+1);

            int dist1 = Math.abs(waypoint_.date.getHours()*60*60 + waypoint_.date.getMinutes()*60 + waypoint_.date.getSeconds() - sec);
            int dist2 = Math.abs(waypoint1_.date.getHours()*60*60 + waypoint1_.date.getMinutes()*60 + waypoint1_.date.getSeconds() - sec);
            // Moves right while the next waypoint is at least as close, so ties go to the later
            // one; e.g. times 100, 200, 300 and sec 210 end at index 1.
            if( dist2 <= dist1)
            {
                lo = mid+1;
            }
            else
            {
                hi = mid;
            }
        }
        return hi;
    }

    public void closeTrack() {
        // mDetailRoot is created in the same pressedReplay call as mReplayView, so it is set
        // whenever this branch runs.
        if (mReplayView != null) {
            mRootView.setVisibility(View.VISIBLE);
            mDetailRoot.setVisibility(View.GONE);
        }
    }

    /**
     * One graph point: key is the minute of day and speed the y value. Points with speed, lat and
     * lon all 0 are the zero-speed points added around trips.
     */
    class PlotData implements DataPointInterface
    {
        float speed;
        double lat;
        double lon;
        float key;

        PlotData (float _key, float _speed, double _lat, double _lon) {
            speed = _speed; lat = _lat; lon = _lon; key = _key;
        }
        @Override
        public double getX() {
            return key;
        }

        @Override
        public double getY() {
            return speed;
        }
    }

    class OwnDateSetListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // Date's year counts from 1900 and its month from 0, the same month numbering that
            // DatePicker passes.
            selectedDate = new Date(year-1900, month, dayOfMonth);
            ((BaseActionActivity)mContext).setTitle(mDateFormatter.format(selectedDate));
            // Picking a date reloads everything for that day, leaving the old graph until the new
            // waypoints arrive.
            startDownload();
        }
    }

}
