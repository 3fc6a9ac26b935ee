/*
 * Plays back a recorded track on a Google map. setMap receives the map, and for a non-empty track
 * prepareWaypoints labels each point and places start, stop and pause flags, addOverlays draws the
 * route as one polyline, and the camera is fitted to the flags. playTrack switches between
 * show-all mode and replay mode, which hides the route and shows a car marker plus a playbar with
 * a seek bar and step buttons. During replay, doReplay advances currentIndex once per
 * REPLAY_ANIM_DURATION seconds through a Handler, and the timer, the slider and the step buttons
 * all drive currentIndex, slider and mCarAnnotation. setView must run before setMap, since setMap
 * reads mRootView.
 */
package me.evvazo.gpsexplorer.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import me.evvazo.gpsexplorer.GPSCarAnnotationView;
import me.evvazo.gpsexplorer.Model.GPSBaseObj;
import me.evvazo.gpsexplorer.Model.GPSWaypoint;
import me.evvazo.gpsexplorer.R;

public class ReplayViewController extends BaseActionController {

    private GoogleMap googleMap;
    /**
     * Static, so one formatter is shared by every instance; created lazily by dateFormatter and
     * given the track's time zone in prepareWaypoints.
     */
    static SimpleDateFormat formatter;
    ArrayList<GPSBaseObj> waypoints;
    ArrayList<Polyline> mPolyLines = new ArrayList<>();
    LatLngBounds.Builder mBoundsBuilder;
    boolean isReplayActive;
    boolean isUserInteractingWithMap;
    /**
     * True only while this code moves the camera itself.
     */
    boolean programmaticRegionChange;
    SeekBar slider;

    Handler mReplayHandler;
    Runnable mRunnable;
    /**
     * Seconds per replay step; doReplay multiplies by 1000 to get milliseconds for postDelayed.
     */
    private static float REPLAY_ANIM_DURATION = 1.0f;
    int currentIndex;
    ImageView mForward, mBack;

  GPSWaypoint movingWaypoint;
  GPSCarAnnotationView mCarAnnotation;
  BitmapDescriptor mStartFlag, mEndFlag, mPauseFlag;

  View mRootView;

  public ReplayViewController(Context context) {
    mContext = context;

    slider = null;
    isReplayActive = false;
    isUserInteractingWithMap = false;
    programmaticRegionChange = false;
  }

  void prepareWaypoints() {
    // clear() removes every marker and polyline on the map, so the car marker is dropped too and
    // is rebuilt on the next show.
    googleMap.clear();
    mCarAnnotation = null;

    // With fewer than two points no flags are placed and mBoundsBuilder keeps its previous value.
    if (waypoints.size() < 2)
      return;
    mStartFlag = BitmapDescriptorFactory.fromResource(R.drawable.flag_start);
    mEndFlag = BitmapDescriptorFactory.fromResource(R.drawable.flag_stop);
    mPauseFlag = BitmapDescriptorFactory.fromResource(R.drawable.flag_pause);

    mBoundsBuilder = LatLngBounds.builder();

    GPSWaypoint lastWaypoint;
    GPSWaypoint waypoint;
    GPSWaypoint nextWaypoint;
    SimpleDateFormat formatter = dateFormatter();


    waypoint = (GPSWaypoint) waypoints.get(0);
    // Subtitles are shown in the first waypoint's time zone for the whole track.
    formatter.setTimeZone(waypoint.getTimeZone());

    lastWaypoint = null;
    for (int i = 0; i < waypoints.size(); i++) {
      waypoint = (GPSWaypoint) waypoints.get(i);

      nextWaypoint = null;
      if (i+1 < waypoints.size())
        nextWaypoint = (GPSWaypoint) waypoints.get(i+1);

      // Example: speed 42.36 gives the title "42.4 km/h"; the subtitle is the time of day, e.g.
      // "14:05:09".
      waypoint.title = String.format("%.1f km/h", waypoint.speed);
      waypoint.subtitle = formatter.format(waypoint.date);

      // add annotations
     if (lastWaypoint != null && lastWaypoint.isPausePoint()) {
        // A point right after a pause point gets its title but no flag, so the restart that
        // follows a pause shows no start flag.
        lastWaypoint = waypoint;
        continue;
      }

      // An end point followed directly by a start point marks a break in the drive and is tagged
      // 3.
      if (waypoint.isEndPoint() && nextWaypoint != null && nextWaypoint.isStartPoint()) {
        waypoint.tag = 3;

        // The millisecond difference is a long and is divided as a long, so whole seconds are
        // kept: a 10.9 s gap gives 10 and no flag, while 25 s gives 25 and a pause flag.
        double timeDiff = Math.abs(waypoint.date.getTime() - nextWaypoint.date.getTime()) / 1000;

        if (timeDiff > 10) {
          googleMap.addMarker(new MarkerOptions()
              .position(waypoint.coordinate).icon(mPauseFlag).anchor(0.0f, 1.0f));
          mBoundsBuilder.include(waypoint.coordinate);
        }
      }
      else
      if (waypoint.isStartPoint()) {
        // Only flagged points go into the bounds, so the initial camera fits the flags rather than
        // every point.
        googleMap.addMarker(new MarkerOptions()
            .position(waypoint.coordinate).icon(mStartFlag).anchor(1.0f, 1.0f));
        mBoundsBuilder.include(waypoint.coordinate);
      }
      else
      if (waypoint.isEndPoint()) {
        googleMap.addMarker(new MarkerOptions()
            .position(waypoint.coordinate).icon(mEndFlag).anchor(0.0f, 1.0f));
        mBoundsBuilder.include(waypoint.coordinate);
      }

      lastWaypoint = waypoint;
    }

    googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
      @Override
      public void onCameraChange(CameraPosition cameraPosition) {
        // Set on every camera change, including moves made by this class.
        isUserInteractingWithMap = true;
      }
    });
  }

  void addMovingCar() {

    // Always starts at the first waypoint, regardless of currentIndex.
    movingWaypoint = (GPSWaypoint) waypoints.get(0);

    if (mCarAnnotation == null) {
      mCarAnnotation = new GPSCarAnnotationView(movingWaypoint);
    } else {
      mCarAnnotation.copy(movingWaypoint);
    }
    if (mCarAnnotation != null && mCarAnnotation.hasValidLocation()) {
      mCarAnnotation.addMarker(googleMap);
    }

    float mapRotation = googleMap.getCameraPosition().bearing;
    float annotationDirection = mCarAnnotation.annotationDirection();
    // Turns the car relative to the map: heading 90 with map bearing 30 gives 60.
    float dif = annotationDirection - mapRotation;
    mCarAnnotation.setDirection(dif);

    programmaticRegionChange = true;
    googleMap.moveCamera(CameraUpdateFactory.newLatLng(movingWaypoint.coordinate));
    programmaticRegionChange = false;
  }

  void showMovingCarAnimated(boolean animated) {
    // currentIndex must be a valid index; callers clamp it or set it to 0 first.
    movingWaypoint = (GPSWaypoint) waypoints.get(currentIndex);

    if (mCarAnnotation == null) {
      mCarAnnotation = new GPSCarAnnotationView(movingWaypoint);
    } else {
      mCarAnnotation.copy(movingWaypoint);
    }
    if (mCarAnnotation != null && mCarAnnotation.hasValidLocation()) {
      mCarAnnotation.addMarker(googleMap);
    }

    float mapRotation = googleMap.getCameraPosition().bearing;
    float annotationDirection = mCarAnnotation.annotationDirection();
    float dif = annotationDirection - mapRotation;
    mCarAnnotation.setDirection(dif);

    // The camera only recentres when the car leaves the visible region; moves are instant in both
    // branches.
    if (!checkVisibility(movingWaypoint.coordinate)) {
      programmaticRegionChange = true;
      if (animated) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(movingWaypoint.coordinate));
      } else {
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(movingWaypoint.coordinate));
      }
      programmaticRegionChange = false;
    }
  }

  void resetMovingCar() {
    currentIndex = 0;
    showMovingCarAnimated(true);
    if (slider != null)
      slider.setProgress(0);
  }

  void addOverlays() {

    for (Polyline polyline: mPolyLines) {
      polyline.remove();
    }

    if (waypoints.size() < 2)
      return;

    PolylineOptions options = new PolylineOptions();

    for (GPSBaseObj obj : waypoints) {
      GPSWaypoint waypoint = (GPSWaypoint) obj;
      options.add(waypoint.coordinate);
    }

    options.width(5);
    mPolyLines.add(googleMap.addPolyline(options));
  }

  SimpleDateFormat dateFormatter() {
    if (formatter == null) {
      formatter = new SimpleDateFormat("HH:mm:ss");
    }

    return formatter;
  }

  void doReplay() {
    // Runs only while replay is on and a next point exists; reaching the last point falls to the
    // stop branch below.
    if (isReplayActive && currentIndex + 1 < waypoints.size()) { // next waypoint after animation
      currentIndex++;
      if (currentIndex < waypoints.size()) {
        slider.setProgress(currentIndex);
        movingWaypoint = (GPSWaypoint) waypoints.get(currentIndex);
        if (mCarAnnotation == null)
          return;
        mCarAnnotation.copy(movingWaypoint);
        if (mCarAnnotation != null) {
          // Unlike showMovingCarAnimated, the raw waypoint direction is used here without
          // subtracting the map bearing.
          mCarAnnotation.setDirection(movingWaypoint.direction);
        }
        if (!checkVisibility(movingWaypoint.coordinate)) {
          programmaticRegionChange = true;
          googleMap.moveCamera(CameraUpdateFactory.newLatLng(movingWaypoint.coordinate));
          programmaticRegionChange = false;
        }
      }
      // Each step posts the next step, so the replay is a chain of delayed calls that stopReplay
      // breaks by removing mRunnable.
      mReplayHandler = new Handler();
      mRunnable = this::doReplay;
      mReplayHandler.postDelayed(mRunnable, (long)(REPLAY_ANIM_DURATION * 1000));
    }
    else {
      enablePlayButton();
      stopReplay();
      // Index 0 makes the next Play press reset the car to the start through pressedTBPlay.
      currentIndex = 0;
    }
  }

  void stopReplay() {
    if (mReplayHandler != null) {
      mReplayHandler.removeCallbacks(mRunnable);
      // Nulling the handler makes repeated calls do nothing.
      mReplayHandler = null;
    }
  }

  /**
   * The play and pause states share one image view; its icon and click handler are swapped
   * together.
   */
  void enablePlayButton() {
    View view;

    view = mRootView.findViewById(R.id.playbar);
    if (view != null) {
      ImageView image = (ImageView) view.findViewById(R.id.play);
      if (image != null) {
        image.setImageResource(R.drawable.play);
        image.setOnClickListener(v->pressedTBPlay());
      }
    }
  }

  void enablePauseButton() {
    View view;

    view = mRootView.findViewById(R.id.playbar);
    if (view != null) {
      ImageView image = (ImageView) view.findViewById(R.id.play);
      if (image != null) {
        image.setImageResource(R.drawable.pause);
        image.setOnClickListener(v->pressedTBPause());
      }
    }

  }

  void enableShowAllButton() {
    ((BaseActionActivity)mContext).update_menu(1);
  }

  void enableReplayButton() {
    ((BaseActionActivity)mContext).update_menu(2);
  }

  void setVisibleMapRectAnimated(boolean animated) {
    // Null until prepareWaypoints has run on a track of at least two points; padding is 50 pixels,
    // and the camera jumps without animation.
    if (mBoundsBuilder != null) {
      LatLngBounds rect = mBoundsBuilder.build();
      int padding = 50;
      googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(rect, padding));
    }
  }

  void pressedSwitchMap() {
    int mapType = googleMap.getMapType();
    // Cycles normal, satellite, hybrid; any other type goes back to normal.
    switch (mapType) {
      case GoogleMap.MAP_TYPE_NORMAL:
        mapType = GoogleMap.MAP_TYPE_SATELLITE;
        break;
      case GoogleMap.MAP_TYPE_SATELLITE:
        mapType = GoogleMap.MAP_TYPE_HYBRID;
        break;
      default:
        mapType = GoogleMap.MAP_TYPE_NORMAL;
        break;
    }
    googleMap.setMapType(mapType);
  }

  void pressedReplayPlay() {
    // Route polylines are only hidden here; pressedReplayShowAll removes and redraws them.
    for (Polyline polyline: mPolyLines) {
      polyline.setVisible(false);
    }

    isReplayActive = true;
    addMovingCar();
    // Runs before the slider is fetched below, so on entry it updates the slider only if one is
    // still set.
    resetMovingCar();
    enablePlayButton();
    enableShowAllButton();

    View view = mRootView.findViewById(R.id.playbar);
    if (view != null) {
      view.setVisibility(View.VISIBLE);

      slider = (SeekBar)view.findViewById(R.id.seekbar);
      slider.setProgress(0);
      // Maximum is the last index, so slider progress equals the waypoint index.
      slider.setMax(waypoints.size()-1);
      slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
          if (fromUser)
            sliderValueChanged(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      mForward = (ImageView) view.findViewById(R.id.forward);
      mBack = (ImageView) view.findViewById(R.id.backward);

      // setProgress from code reports fromUser false, so the step buttons call sliderValueChanged
      // themselves.
      mForward.setOnClickListener(v-> {
        int pos = slider.getProgress();
        if (pos < slider.getMax()) {
          slider.setProgress(pos+1);
          sliderValueChanged(pos+1);
        }
      });

      mBack.setOnClickListener(v-> {
        int pos = slider.getProgress();
        if (pos > 0) {
          slider.setProgress(pos-1);
          sliderValueChanged(pos-1);
        }
      });
    }

    // position zoom button
    View zoomButton = mRootView.findViewById(R.id.zoombtn);
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomButton.getLayoutParams();
    // Lifts the zoom button above the playbar, at least 70 px; a playbar not yet laid out has
    // height 0, giving 8 and then 70.
    params.bottomMargin = view.getHeight()+8;
    if (params.bottomMargin < 70)
      params.bottomMargin = 70;
    zoomButton.setLayoutParams(params);
  }

  void pressedReplayShowAll() {
    isReplayActive = false;
    stopReplay();

    // show all polylines
    addOverlays();
    setVisibleMapRectAnimated(true);

    enableReplayButton();

    View view = mRootView.findViewById(R.id.playbar);
    if (view != null) {
      view.setVisibility(View.GONE);
      // Dropping the slider keeps resetMovingCar from touching the hidden bar.
      slider = null;

      // restore zoom button
      View zoomButton = mRootView.findViewById(R.id.zoombtn);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomButton.getLayoutParams();
      params.bottomMargin = 8;
      zoomButton.setLayoutParams(params);
    }
  }

  void sliderValueChanged(int value) {
    // Any manual seek stops a running replay and shows the play button again.
    stopReplay();
    enablePlayButton();

    currentIndex = value;
    // Example: a value of 12 on a 10-point track becomes index 9.
    if (currentIndex >= waypoints.size()) {
      currentIndex = waypoints.size()-1;
    }

    showMovingCarAnimated(false);
  }

  void pressedTBPlay() {

    // Needs a car marker from pressedReplayPlay; opens its info window, which shows the speed
    // title and time subtitle.
    mCarAnnotation.getMarker().showInfoWindow();

    enablePauseButton();

    if (currentIndex == 0)
      resetMovingCar();

    // doReplay advances one point immediately, then continues on the timer.
    doReplay();
  }

  void pressedTBPause() {
    enablePlayButton();
    stopReplay();
  }

  @Override public void setView(View view) {
    mRootView = view;

    ((BaseActionActivity)mContext).setUpMap();
  }

  void refresh() {
    if (googleMap != null) {
      // Re-running setMap with the same map redraws the flags and route and re-wires the zoom
      // button.
      setMap(googleMap);
    }
  }

  protected GoogleMap getMap() {
    return googleMap;
  }

  protected void setMap(GoogleMap googleMap) {
    this.googleMap = googleMap;

    // Flags, route and camera fit are done only for a non-empty track; the zoom button is wired
    // either way.
    if (waypoints != null) {
      if (waypoints.size() > 0) {
        prepareWaypoints();
        addOverlays();
        setVisibleMapRectAnimated(true);
      }
    }

    // setup buttons
    View zoomButton;

    zoomButton = mRootView.findViewById(R.id.zoombtn);
    zoomButton.setOnTouchListener((v, event) -> {

      Rect rect = new Rect();

      // upper half zooms in, lower half zooms out
      if (event.getAction() == MotionEvent.ACTION_UP) {
        if (v.getLocalVisibleRect(rect)) {
          float x = event.getX();
          int y = (int)event.getY();

          // Example: a visible height of 100 px zooms in for y below 50 and out otherwise.
          if (y < rect.bottom/2) {
            if (this.googleMap != null)
              this.googleMap.moveCamera(CameraUpdateFactory.zoomIn());
          }
          else {
            if (this.googleMap != null)
              this.googleMap.moveCamera(CameraUpdateFactory.zoomOut());
          }

        }
      }

      return true;
    });
  }

  public void playTrack() {
    if (isReplayActive) {
      pressedReplayShowAll();
    }
    else {
      pressedReplayPlay();
    }
  }

  private boolean checkVisibility(LatLng ptCenter) {
    // With no map this returns true, so callers skip moving the camera; a null point counts as not
    // visible.
    if (googleMap != null) {
      LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
      if (null != bounds) {
        if (null == ptCenter)
          return false;
        else
          return bounds.contains(ptCenter);
      }

      return false;
    }

    return true;
  }

}
