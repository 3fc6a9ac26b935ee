/*
 * Drives the main map screen. It takes a GoogleMap from setMap and draws one car marker, plus an
 * optional name label marker, for each device the DeviceManager holds. It keeps those markers
 * current by observing both the DeviceManager and GPSAppSettings through update. Floating buttons
 * cycle the map type, move to the user's location, switch between an all-cars view and the saved
 * camera, and open a search field. Search queries run through a CursorLoader against PlaceProvider
 * and end as a single pin that is shared with the HTTP client as the destination. setView and
 * setMap must both run before the button handlers touch googleMap, and clearup saves the camera
 * and unregisters the observers and location updates.
 */
package me.evvazo.gpsexplorer;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.maps.android.ui.IconGenerator;

import java.net.URL;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

import me.evvazo.gpsexplorer.Controller.BaseActionActivity;
import me.evvazo.gpsexplorer.Controller.BaseActionController;
import me.evvazo.gpsexplorer.Controller.PlaceDetailActivity;
import me.evvazo.gpsexplorer.Controller.PlaceDetailViewController;
import me.evvazo.gpsexplorer.Model.CarAnnotation;
import me.evvazo.gpsexplorer.Model.CoordinatePlace;
import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSAppSettings;
import me.evvazo.gpsexplorer.Model.GPSDevice;
import me.evvazo.gpsexplorer.Model.GPSMapViewState;
import me.evvazo.gpsexplorer.Model.GooglePlace;
import me.evvazo.gpsexplorer.Model.PermissionUtils;
import me.evvazo.gpsexplorer.Model.Place;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.target.ShapeTarget;

/**
 * One object listens for map, marker, search, permission and loader callbacks, so all of those
 * handlers read and write the same follow, selection and pin fields below.
 */
public class MapViewController extends BaseActionController
        implements Observer, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, ActivityCompat.OnRequestPermissionsResultCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerDragListener, SearchView.OnQueryTextListener, GoogleMap.OnCameraChangeListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Static, so the last query survives across instances of this controller; it is stored when
     * the search view closes and put back into the view when the search button is pressed again.
     */
    private static CharSequence s_lastSearchText;
    /**
     * Default label background; the constructor replaces it with the transparent_black resource
     * before any label is drawn.
     */
    private int mColorLabelBack = 0x80000000;
    private int mColorLabelText = 0xFFFFFFFF;
    /**
     * Created in setMap. Its type is switched between 0 for car callouts and 1 for place callouts,
     * and onInfoWindowClick reads mType back to decide what a tap on a callout means.
     */
    CustomInfoWindowAdapter mCustomInfoWindowAdapter;
    private boolean mMapInMyLocation = false;
    /**
     * Zoom used when centring on the selected device; seeded by calZoomLevel in setUp and then
     * overwritten by every camera change.
     */
    private float mZoomLevel = 0;
    private FloatingActionButton mFabToggleLabel;
    private View mRootView;
    /**
     * Car annotations keyed by device id number. Created lazily by reloadMapAnnotations and
     * emptied in setMap, because clearing the map removes all their markers.
     */
    private Hashtable<Integer, CarAnnotation> _carAnnotations;
    boolean programmaticRegionChange;
    /**
     * Non-null only while the all-cars view is shown; it holds the camera and followed car id to
     * return to when the label button is pressed again.
     */
    private GPSMapViewState _state;
    /**
     * True while the camera should track followedCar. Showing all cars or the user's location
     * clears it; the left callout tap, showDeviceOnMap or a restored state sets it.
     */
    private boolean followCar;
    /**
     * Camera and followed car saved by clearup, applied once by restoreMapState during the next
     * setUp, then set back to null.
     */
    private GPSMapViewState mMapState;
    private IconGenerator iconFactory;
    private boolean followPaused;
    /**
     * The car tracked while followCar is true. shouldFollowCarAnnotation compares by identity, so
     * this must be the same instance that is stored in _carAnnotations.
     */
    private CarAnnotation followedCar;
    private boolean fullscreenMode;
    private TileOverlay tileOverlay;
    private GoogleMap googleMap;
    private BitmapDescriptor mCarBD;
    private BitmapDescriptor mCarBDdir;
    /**
     * Car whose callout was last opened by a marker tap; onMapClick closes its window, redraws its
     * label and resets this field to null.
     */
    private CarAnnotation selectedCar;
    /**
     * The user's pin. setPlaceMarker moves this one object instead of creating another, removing
     * its old marker first.
     */
    private CoordinatePlace coordPlace;
    private PlaceDetailViewController placeDetailVC;
    /**
     * Created on the first fallback to location updates and reused after that; clearup removes its
     * updates.
     */
    private LocationListener mLocationListener;

    /**
     * Sets followCar after the main constructor, so the reloadMapAnnotations call inside setMap
     * can start following the selected device.
     */
    public MapViewController(Context aContext, boolean follow) {
        this(aContext);
        followCar = follow;
    }

    /**
     * Registers with the settings observable right away, so clearup must run to unregister it.
     * Later methods cast mContext to AppCompatActivity, BaseActionActivity or MapActivity, so it
     * has to be such an activity.
     */
    public MapViewController(Context aContext) {
        mContext = aContext;
        iconFactory = new IconGenerator(mContext);
        GPSAppSettings.getSettings().addObserver(this);
        mColorLabelBack = mContext.getResources().getColor(R.color.transparent_black);
        mColorLabelText = Color.WHITE;
    }

    @Override
    public void setView(View aView) {
        // Wires the four floating buttons and the zoom strip of the given root view. Most handlers
        // use googleMap without a null check, so they expect setMap to have run.
        mRootView = aView;
        FloatingActionButton btn = (FloatingActionButton) mRootView.findViewById(R.id.fab_toggle_map_type);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressedMapTypeBtn();
            }
        });

        btn = (FloatingActionButton) mRootView.findViewById(R.id.fab_my_location);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressedShowMyLocation();
            }
        });

        mFabToggleLabel = (FloatingActionButton) mRootView.findViewById(R.id.fab_toggle_label);
        mFabToggleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressedShowAll();
            }
        });
        btn = (FloatingActionButton) mRootView.findViewById(R.id.fab_search);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressedSearch();
            }
        });
        // One view serves as both zoom in and zoom out, split by where the finger lifts.
        final View zoombtn = mRootView.findViewById(R.id.zoombtn);
        zoombtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // getLocalVisibleRect fills aRect in the view's own coordinates, and getY is local
                // too, so the two compare directly. For a 100 px tall strip, a lift at y 30 zooms
                // in and a lift at y 70 zooms out.
                Rect aRect = new Rect();
                if( motionEvent.getAction() == MotionEvent.ACTION_UP &&
                        view.getLocalVisibleRect(aRect) ){
                    int y = (int)motionEvent.getY();
                    // upper half zooms in, lower half zooms out
                    if( y < aRect.bottom / 2 ){
                        if( googleMap != null )
                            googleMap.moveCamera(CameraUpdateFactory.zoomIn());
                    }
                    else {
                        if( googleMap != null )
                            googleMap.moveCamera(CameraUpdateFactory.zoomOut());
                    }
                }

                // Consumes every touch event, including down and move, so the view gets no default
                // click handling.
                return true;
            }
        });
    }

    /**
     * Enables the my location layer, requesting the Manifest.permission.ACCESS_FINE_LOCATION
     * permission first if it has not been granted.
     */
    private void enableMyLocation() {
        // 1. If the permission is not granted, request it from the user.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Returns at once; the answer arrives in onRequestPermissionsResult, which calls this
            // method again once access is granted.
            PermissionUtils.requestPermission((AppCompatActivity) mContext, LOCATION_PERMISSION_REQUEST_CODE,
                    Manifest.permission.ACCESS_FINE_LOCATION, true);
            return;
        }

        // 2. Otherwise, enable the my location layer.
        if (googleMap != null) {
            // Turns on the blue dot but hides the layer's own button; the compass toggle in
            // pressedShowMyLocation may turn that button back on.
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setRotateGesturesEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult; other request codes fall through the
     * switch untouched.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Set when the user refuses location access. enableMyLocation does not read it, so the next
     * setMap asks for permission again.
     */
    private boolean mPermissionDenied = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE:
                if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Enable the my location layer if the permission has been granted.
                    enableMyLocation();
                }
                else {
                    // Remember that the permission was denied.
                    mPermissionDenied = true;
                }
                break;
        }
    }


    /**
     * Stops following, then looks for a position in three steps. First it tries the last fix of
     * the best provider for an empty Criteria, where enabledOnly false allows disabled providers.
     * Next it tries the last network fix. Last, it registers a listener on the network provider
     * that pans to every new fix. The provider-enabled flags and the isMyLocationEnabled result
     * are read but not used.
     */
    private void pressedShowMyLocation() {
        mMapInMyLocation = true;
        UiSettings ui = googleMap.getUiSettings();
        followCar = false;
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        googleMap.isMyLocationEnabled();
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Criteria criteria = new Criteria();
        String providerName = locationManager.getBestProvider(criteria,
                false);
        // Each press swaps the compass and the map's own location button: if the compass was on,
        // it is turned off and the button on, and the other way round.
        boolean showCompass = ui.isCompassEnabled();
        ui.setMyLocationButtonEnabled(!showCompass);
        ui.setCompassEnabled(!showCompass);
        try {
            // Needs location permission; without it the call throws SecurityException, which is
            // caught below and leaves the camera where it is.
            @SuppressWarnings("MissingPermission") Location coordinate = locationManager.getLastKnownLocation(providerName);
            if(coordinate != null){
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(coordinate.getLatitude(), coordinate.getLongitude())));
            } else {

                coordinate = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                providerName = LocationManager.NETWORK_PROVIDER;
                if(coordinate != null){
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(coordinate.getLatitude(), coordinate.getLongitude())));
                } else {
                    // no known location yet, move the camera once updates arrive
                    if (mLocationListener == null) mLocationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {

                        }

                        @Override
                        public void onProviderEnabled(String provider) {

                        }

                        @Override
                        public void onProviderDisabled(String provider) {

                        }
                    };

                    // Asks for updates at most every 2000 ms and after 1 m of movement; the
                    // listener keeps panning to each fix until clearup removes it.
                    locationManager.requestLocationUpdates(providerName, 2000L, 1, mLocationListener);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

    }

    /**
     * The label button works as a toggle. The first press stores the camera and frames all cars,
     * and the next press returns to the stored camera; whether _state is null tells the two cases
     * apart.
     */
    private void pressedShowAll() {
        if (_state == null) {
            saveStateAndShowBackButton();
            showAllCarsAnimated(true);

        } else {
            restoreStateAndShowDefaultButton();
        }
    }

    /**
     * Cycles normal, satellite, hybrid; any other type, such as terrain, goes back to normal. The
     * choice is saved as "0", "1" or "2" under pref_map_type, which setMap reads on the next
     * start.
     */
    private void pressedMapTypeBtn() {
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
                break;
        }
        String stype = mapType == GoogleMap.MAP_TYPE_NORMAL ? "standard" : (mapType == GoogleMap.MAP_TYPE_SATELLITE ? "satellite" : "hybrid");
        String prefValue = mapType == GoogleMap.MAP_TYPE_NORMAL ? "0" : (mapType == GoogleMap.MAP_TYPE_SATELLITE ? "1" : "2");
        Toast toast = Toast.makeText(mContext, "Switched to " + stype + " mode.", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
        // When the toast has a view, a white globe icon is inserted at index 0, ahead of the text;
        // with a null view the toast shows only its text.
        LinearLayout row = (LinearLayout) toast.getView();
        if (row != null) {
            ImageView fab = new ImageView(mContext);
            fab.setColorFilter(Color.WHITE);
            fab.setImageResource(R.drawable.ic_globe);
            row.addView(fab, 0);
        }
        toast.show();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("pref_map_type", prefValue);
        // apply writes in the background, so the new map type is set straight after without
        // waiting for the write to finish.
        editor.apply();
        googleMap.setMapType(mapType);
    }

    /**
     * Acts only if the activity has a SearchView with id searchView. The view is expanded, tied to
     * the activity's searchable configuration, given this class as query listener, refilled with
     * the last query and made visible.
     */
    private void pressedSearch() {
        View aView = ((AppCompatActivity) mContext).findViewById(R.id.searchView);
        if (aView != null && aView instanceof SearchView) {
            final SearchView searchView = (SearchView) ((AppCompatActivity) mContext).findViewById(R.id.searchView);
            SearchManager searchManager = (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchView != null) {
                searchView.setIconified(false);
                searchView.setSearchableInfo(searchManager.getSearchableInfo(((BaseActionActivity) mContext).getComponentName()));
                searchView.setSubmitButtonEnabled(true);
                searchView.setOnQueryTextListener(this);
            }
            if (s_lastSearchText != null) {
                searchView.setQuery(s_lastSearchText, false);
            }
            searchView.setVisibility(View.VISIBLE);
            if (searchView != null) {
                searchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                // Closing stores the query for the next open and hides the view; returning false
                // lets SearchView also run its default close.
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        s_lastSearchText = searchView.getQuery();
                        searchView.setVisibility(View.GONE);
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Entry point once the map exists. Clearing the map drops every marker, so the annotation
     * table is emptied too and setUp rebuilds both. The stored map type accepts both the words and
     * the digits written by pressedMapTypeBtn: "1" gives satellite, and a missing or unknown value
     * gives the normal map.
     */
    public void setMap(GoogleMap aMap) {

        googleMap = aMap;
        googleMap.clear();
        if (_carAnnotations != null) {
            _carAnnotations.clear();
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String mapType = pref.getString("pref_map_type", "standard");
        switch (mapType) {
            case "hybrid":
            case "2":
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case "satellite":
            case "1":
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            default:
            case "standard":
            case "0":
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }
        // Must exist before setUp, because reloadMapAnnotations and restoreMapState call setType
        // on it.
        mCustomInfoWindowAdapter = new CustomInfoWindowAdapter(mContext);
        googleMap.setInfoWindowAdapter(mCustomInfoWindowAdapter);
        this.setUp();


        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnMarkerDragListener(this);
        googleMap.setOnCameraChangeListener(this);
        googleMap.setTrafficEnabled(GPSAppSettings.getSettings().showTraffic);
        // Runs after the listeners are attached, so the map is fully set up whether permission is
        // already granted or granted later.
        enableMyLocation();
        showMapTabTutorial();
    }

    // this method is slow but only call when clicked
    private CarAnnotation findCar(Marker aMarker) {
        // Compares each stored marker for equality with the tapped one; cars without a marker,
        // which have had no valid position yet, are skipped.
        for (CarAnnotation car : _carAnnotations.values()) {
            Marker m = car.getMarker();
            if (m != null) {
                if (m.equals(aMarker)) {
                    return car;
                }
            }
        }
        return null;
    }

    private GooglePlace findGooglePlace(Marker aMarker) {
        return null;
    }

    private CoordinatePlace findCoordinatePlace(Marker aMarker) {
        // Only the destination place held by the HTTP client is checked, and the cast requires
        // that a destination with a matching marker is a CoordinatePlace.
        Place place = getHttpClient().getDestinationPlace();
        if (place != null) {
            if (place.getMarker() != null && place.getMarker().equals(aMarker)) {
                return (CoordinatePlace) place;
            }
        }

        return null;
    }

    /**
     * For car markers, the title and snippet are filled on each tap, with speed shown to one
     * decimal (42.36 becomes "42.4 km/h"). The info window is forced to redraw by hiding and then
     * showing it, and the label marker is removed. Returning false lets the map also apply its
     * default marker-click handling. Any other marker switches the adapter to place mode, and
     * returning true suppresses that default handling.
     */
    @Override
    public boolean onMarkerClick(Marker aMarker) {
        CarAnnotation car = findCar(aMarker);
        if (car != null) {
            selectedCar = car;
            String spd = String.format("%.1f km/h", car._device.speed);
            aMarker.setTitle(car._device.name);
            aMarker.setSnippet(spd);
            mCustomInfoWindowAdapter.setType(0);
            car.selectDevice();
            // Flat markers lie on the map surface and turn with it; a car marker is flat only
            // while following is on.
            car.getMarker().setFlat(followCar);
            car.getMarker().hideInfoWindow();
            //now just show the car marker
            car.getMarker().showInfoWindow();
            car.removeLabelMarker();
            return false;
        }
        DeviceManager manager = DeviceManager.getDeviceManager();
        manager.getClient();
        GooglePlace place = findGooglePlace(aMarker);
        mCustomInfoWindowAdapter.setType(1);

        if (place != null) {
            getHttpClient().setDestinationPlace(place);
            return true;
        } else {
            CoordinatePlace coordinate = findCoordinatePlace(aMarker);
            if (coordinate != null) {
                getHttpClient().setDestinationPlace(coordinate);
                coordinate.getMarker().hideInfoWindow();
                coordinate.getMarker().showInfoWindow();
            }
        }

        return true;
    }

    /**
     * Maps the detailMapZoom percentage linearly onto the map's zoom range. With min 2, max 21 and
     * a setting of 80, the result is 2 + 19 × 0.8 = 17.2.
     */
    private float calZoomLevel() {
        float maxZoom = googleMap.getMaxZoomLevel();
        float minZoom = googleMap.getMinZoomLevel();
        float zoomLevel = minZoom + (maxZoom - minZoom) * GPSAppSettings.getSettings().detailMapZoom / 100.0f;
        return zoomLevel;
    }

    /**
     * Order matters: reloadMapAnnotations inside loadView needs mZoomLevel, and restoreMapState
     * needs the annotations built there to find the followed car. The device observer added here
     * is removed in clearup.
     */
    private void setUp() {
        mZoomLevel = calZoomLevel();
        DeviceManager.getDeviceManager().addObserver(this);

        programmaticRegionChange = true;
        this.loadView();
        googleMap.setOnMarkerClickListener(this);
        this.restoreMapState();

    }

    @Override
    public void clearup() {
        this.saveMapState();
        DeviceManager.getDeviceManager().deleteObserver(this);
        GPSAppSettings.getSettings().deleteObserver(this);
        if (mLocationListener != null) {
            ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
        }
    }

    private void loadView() {

        // Tile overlay first, then markers; the argument 1 lets the marker step move the camera.
        this.reloadTileOverlay();
        this.reloadMapAnnotations(1);
    }

    void repositionControlsView() {
        float bearing = Math.abs(googleMap.getCameraPosition().bearing);
    }


    /**
     * Syncs the car table with the DeviceManager's devices. A new car, or a car that had no
     * position before but has one now, gets a fresh annotation with a marker and, if labels are
     * on, a label; existing cars are updated in place through copy. With zoomtoSelected equal to 1
     * and no selected device, the camera frames every valid car. With a selected device, it
     * centres on that device at mZoomLevel and, if followCar is set, that car becomes followedCar
     * with its callout open. The call with 0 from update only syncs.
     */
    private void reloadMapAnnotations(final int zoomtoSelected) {
        if (_carAnnotations == null) {
            _carAnnotations = new Hashtable<>();
        }

        LatLngBounds.Builder builder = LatLngBounds.builder();
        DeviceManager manager = DeviceManager.getDeviceManager();
        GPSDevice oldDevice = manager.selectedDevice();
        CarAnnotation oldCarAnno = null;
        int valids = 0;
        // Returns before any marker work when the manager has no device map yet; the table created
        // above stays empty.
        if (manager.mDevices == null) {
            return;
        }
        for (GPSDevice device : manager.mDevices.values()) {
            CarAnnotation car = _carAnnotations.get(device.getIdNum());
            if (car != null && car.getMarker() == null && device.hasValidLocation()) {
                car = null;   // no valid position before: its marker (and label) come now, as for a new vehicle
            }
            if (car == null) {
                car = new CarAnnotation(device, manager);
                _carAnnotations.put(device.getIdNum(), car);
                if (device.hasValidLocation()) {
                    builder.include(device.coordinates);
                    car.addMarker(googleMap);
                    if (GPSAppSettings.getSettings().showCarLabels) {
                        iconFactory.setColor(mColorLabelBack);
                        Marker m = addIcon(iconFactory, device.name, device.coordinates);
                        car.setLabelMarker(m);
                    }
                    valids++;
                }
            } else {
                car.copy(device, manager);
                if (device.hasValidLocation()) {
                    builder.include(device.coordinates);
                    valids++;
                }
            }
            // Remembers the annotation of the previously selected device so the block below can
            // follow it.
            if (oldDevice != null) {
                if (device != null) {
                    if (oldDevice.getIdNum() == device.getIdNum()) {
                        oldCarAnno = car;
                    }
                }
            }
        }
        if (oldDevice == null) {
            if (zoomtoSelected == 1) {
                if (valids > 0) showAllCarsAnimated(false);
            }
        } else {
            if (zoomtoSelected == 1) {
                if (oldDevice.coordinates != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(oldDevice.coordinates, mZoomLevel));
                }
            }
            this.selectDevice(oldDevice);
            if (oldCarAnno != null) {
                if (zoomtoSelected == 1 && followCar) {
                    followedCar = oldCarAnno;
                    mCustomInfoWindowAdapter.setType(0);
                    if (oldCarAnno.getMarker() != null) {
                        oldCarAnno.getMarker().setFlat(followCar);
                        //now just show the car marker
                        oldCarAnno.getMarker().showInfoWindow();
                        oldCarAnno.removeLabelMarker();

                    }
                }
            }
        }
    }

    /**
     * Frames only cars with a valid location, with 20 px padding; with no such car the camera
     * stays where it is. The animation is posted 100 ms later on the root view, and any exception
     * it throws is swallowed, for example newLatLngBounds failing before the map has been laid
     * out.
     */
    private void showAllCarsAnimated(boolean animated) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        int valids = 0;
        for (CarAnnotation car : _carAnnotations.values()) {
            if (car.hasValidLocation()) {
                car.show();
                builder.include(car._device.coordinates);
                valids++;
            }
        }

        if (valids > 0) {
            final LatLngBounds bounds = builder.build();

            programmaticRegionChange = true;
            mRootView.postDelayed(() -> {
                try {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                } catch (Exception ex) {
                }

            }, 100);


            // Runs right after posting, before the delayed animation starts, so the flag is
            // already false while that animation plays.
            programmaticRegionChange = false;
        }
        // Showing all cars ends following in every case, even when no car has a position.
        followCar = false;
    }

    void setFollowCar(boolean follow) {
    }

    /**
     * Expects a device whose id is in _carAnnotations; the only effect is resetting
     * programmaticRegionChange when that car is the one being followed.
     */
    private void selectDevice(GPSDevice device) {

        if (_carAnnotations == null) {
            return;
        }
        CarAnnotation car = _carAnnotations.get(device.getIdNum());
        if (device != null) {
            if (car.hasValidLocation() && shouldFollowCarAnnotation(car)) {
                programmaticRegionChange = false;
            }
        }
    }

    private boolean shouldFollowCarAnnotation(CarAnnotation annotation) {
        // Following applies only to the exact instance in followedCar, and not while followPaused
        // is set.
        return followCar && !followPaused && followedCar != null && annotation == (this.followedCar);
    }

    /**
     * Stores the camera and, only while following, the selected device's id; an id of 0 means
     * there is no car to follow on restore.
     */
    private void saveMapState() {
        if (googleMap != null) {
            mMapState = new GPSMapViewState();
            mMapState.camera = googleMap.getCameraPosition();
            if (followCar) {
                GPSDevice device = DeviceManager.getDeviceManager().selectedDevice();
                if (device != null) {
                    mMapState.followedCarID = device.getIdNum();
                }
            }
        }
    }

    /**
     * Applies and then drops the state saved by clearup. It resumes following the saved car if
     * that car still has a position, redraws the destination pin that the map clear removed, and
     * animates back to the saved target and zoom. The bearing and tilt are not restored.
     */
    private void restoreMapState() {
        if (googleMap == null) {
            return;
        }
        if (mMapState != null) {
            if (mMapState.followedCarID != 0) {
                CarAnnotation car = _carAnnotations.get(mMapState.followedCarID);
                if (car != null && car.hasValidLocation()) {
                    followedCar = car;
                    followCar = true;
                }
            }
            // restore the marker of the destination place, if any
            Place place = getHttpClient().getDestinationPlace();
            if (place != null) {
                mCustomInfoWindowAdapter.setType(1);
                // Requires every destination place to be a CoordinatePlace.
                coordPlace = (CoordinatePlace) place;
                coordPlace.addMarker(googleMap);
            }
            programmaticRegionChange = true;
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mMapState.camera.target, mMapState.camera.zoom));
            programmaticRegionChange = false;
            mMapState = null;
        }
    }

    /**
     * Saves the same fields as saveMapState, but into _state, kept apart from mMapState; the label
     * button shows a back arrow until the state is restored.
     */
    private void saveStateAndShowBackButton() {
        _state = new GPSMapViewState();
        _state.camera = googleMap.getCameraPosition();
        if (followCar) {
            GPSDevice device = DeviceManager.getDeviceManager().selectedDevice();
            if (device != null) {
                _state.followedCarID = device.getIdNum();
            }
        }
        mFabToggleLabel.setImageResource(R.drawable.back_arrow);

    }

    private void restoreStateAndShowDefaultButton() {
        // Precondition: _state is non-null, which pressedShowAll ensures. The saved car id is
        // looked up without a null check, so that car must still be in _carAnnotations.
        if (_state.followedCarID != 0) {
            CarAnnotation car = _carAnnotations.get(_state.followedCarID);
            if (car.hasValidLocation()) {
                followedCar = car;
                followCar = true;
            }
        }
        programmaticRegionChange = true;
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(_state.camera.target, _state.camera.zoom));
        programmaticRegionChange = false;
        _state = null;
        mFabToggleLabel.setImageResource(R.drawable.tabbar_fahrzeuge);
    }

    /**
     * Removes any previous overlay first, so at most one overlay from this method is on the map.
     * The normal, satellite and terrain settings get a URL provider; every other type gets a
     * provider whose getTile returns null. Any exception, such as a malformed URL, is swallowed
     * and leaves no overlay in place.
     */
    private void reloadTileOverlay() {
        int mapType = GPSAppSettings.getSettings().mapType;
        String url = null;
        if (tileOverlay != null) {
            tileOverlay.remove();
        }
        if (mapType == GoogleMap.MAP_TYPE_NORMAL)
            url = "https://mt0.google.com/vt/lyrs=m&x={x}&y={y}&z={z}";
        else if (mapType == GoogleMap.MAP_TYPE_SATELLITE)
            url = "https://mt0.google.com/vt/lyrs=s&x={x}&y={y}&z={z}";
        else if (mapType == GoogleMap.MAP_TYPE_TERRAIN)
            url = "https://mt0.google.com/vt/lyrs=p&x={x}&y={y}&z={z}";

        try {
            if (url != null) {
                final URL tileUrl = new URL(url);
                TileProvider provider = new UrlTileProvider(0, 0) {
                    @Override
                    public URL getTileUrl(int x, int y, int z) {

                        return tileUrl;
                    }
                };
                tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(provider));
            } else {
                TileProvider provider = new TileProvider() {
                    @Override
                    public Tile getTile(int x, int y, int z) {
                        return null;
                    }
                };
                tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(provider));
            }
        } catch (Exception outExc) {
        }
    }

    /**
     * Sets each car's heading from annotationDirection and then lets zoomToSelectedCar pan to the
     * followed car if needed.
     */
    void updatedPositions() {
        for (CarAnnotation car : _carAnnotations.values()) {
            if (car instanceof CarAnnotation) {
                int cardir = car.annotationDirection();
                if (!GPSAppSettings.getSettings().autoRotateMap) {
                    shouldFollowCarAnnotation(car);
                }
                car.setDirection(cardir);
            }
        }
        this.zoomToSelectedCar();
    }

    /**
     * Moves the camera without animation, and only when the followed car has a marker that has
     * left the visible region, so the view is not re-centred on every position update.
     */
    void zoomToSelectedCar() {
        if (followedCar == null) {
            return;
        }
        if (shouldFollowCarAnnotation(followedCar)) {
            CarAnnotation car = followedCar;
            if (car.getMarker() != null) {
                if (!googleMap.getProjection().getVisibleRegion().latLngBounds.contains(car.coordinate)) {
                    programmaticRegionChange = true;
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(car.coordinate));
                    programmaticRegionChange = false;
                }

            }
        }
    }

    private void showMapTabTutorial() {
        // Shown after a 2000 ms delay; the cast requires mContext to be a BaseActionActivity.
        new MaterialShowcaseView.Builder((BaseActionActivity) mContext)
                .setTarget(new ShapeTarget(200, 20, 200, 200))
                .setContentText(R.string.Hier_tippen_um_Karte_auf_alle_Fahrzeuge_zu_zoomen)
                .setDelay(2000)
                .singleUse("mapview") // provide a unique ID used to ensure it is only shown once
                .show();
    }

    /**
     * Starts following the selected device's car if it has a position; the camera itself moves on
     * the next zoomToSelectedCar.
     */
    void showDeviceOnMap(){
        GPSDevice device = DeviceManager.getDeviceManager().selectedDevice();
        if (device == null) {
            return;
        }
        CarAnnotation car = _carAnnotations.get(device.getIdNum());
        if (car != null) {
            if (car.hasValidLocation()) {
                followedCar = car;
                followCar = true;
            }
        }
    }

    /**
     * Reacts to changes of the device list and of the app settings.
     */
    @Override
    public void update(Observable observable, Object data) {

    // Device events: "sortedDevices" syncs the markers without moving the camera and refreshes
    // headings, while "selectedDevice" has an effect only while following.
    if (observable instanceof DeviceManager) {
        if (data instanceof String) {
            String action = (String) data;
            if (action.equals("sortedDevices")) {
                this.reloadMapAnnotations(0);
                this.updatedPositions();
            } else if (action.equals("selectedDevice")) {
                if (followCar) {
                    GPSDevice device = DeviceManager.getDeviceManager().selectedDevice();
                    if (device != null) {
                        this.selectDevice(device);
                    }
                }
            }
        }
    }
        else if (observable instanceof GPSAppSettings) {
        // Settings notifications must carry the changed key as a String; keys other than the four
        // checked below are ignored.
        String key = (String) data;
        if (key.equals("mapType")) {
            this.reloadTileOverlay();
        } else if (key.equals("useStatusColors")) {
            for (CarAnnotation car : _carAnnotations.values()) {
                car.updateCarColor();
            }

        } else if (key.equals("showCarLabels")) {
            // Toggling labels adds a fresh label marker for each car that has a position and
            // removes labels from every other car.
            boolean showlabel = GPSAppSettings.getSettings().showCarLabels;
            for (CarAnnotation car : _carAnnotations.values()) {
                if (showlabel && car.hasValidLocation()) {
                    iconFactory.setColor(mColorLabelBack);
                    iconFactory.setTextColor(mColorLabelText);
                    Marker m = addIcon(iconFactory, car._device.name, car._device.coordinates);
                    car.setLabelMarker(m);
                } else {
                    car.removeLabelMarker();
                }
            }
        } else if (key.equals("showTraffic")) {
            boolean showtraffic = GPSAppSettings.getSettings().showTraffic;
            googleMap.setTrafficEnabled(showtraffic);

        }
    }
}

    /**
     * Decides the action from where the last touch landed relative to the marker's screen point,
     * using the raw event kept by MySupportMapFragment. More than 20 px to the left counts as the
     * left callout button, more than 20 px to the right as the right one, and the 40 px band
     * between does nothing. For a marker at x 500, a tap at 470 is left, 530 is right, and 500 is
     * ignored.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        if (mCustomInfoWindowAdapter != null) {
            MySupportMapFragment mf = (MySupportMapFragment) ((AppCompatActivity) mContext).getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            if (mf.mLastEvent != null) {
                float x = mf.mLastEvent.getRawX();
                float y = mf.mLastEvent.getRawY();
                Point pt = googleMap.getProjection().toScreenLocation(marker.getPosition());
                if (x < pt.x - 20) {
                    // Car callout, left side: toggles following, then redraws the window so its
                    // content matches the new state.
                    if (mCustomInfoWindowAdapter.mType == 0) {
                        this.pressedLeftCarCallout(marker);
                        marker.hideInfoWindow();
                        marker.showInfoWindow();
                    } else {
                        // clear the place
                        getHttpClient().setDestinationPlace(null);
                        coordPlace.removeMarker();
                        coordPlace = null;
                    }
                } else if (x > pt.x + 20) {
                    if (mCustomInfoWindowAdapter.mType == 0) {
                        BottomMenuFragment bfrag = new BottomMenuFragment() ;
                        bfrag.setAllDevice(false,mContext);
                        bfrag.show(((AppCompatActivity) mContext).getSupportFragmentManager(), bfrag.getTag());
                    } else {
                        // Place callout, right side: opens the detail screen with the pin's
                        // coordinates and address; REORDER_TO_FRONT brings an existing instance
                        // forward instead of stacking a new one.
                        final Intent intent = new Intent(mContext, PlaceDetailActivity.class);
                        intent.putExtra("contentid", R.layout.place_detail);
                        intent.putExtra("bottombar", false);
                        intent.putExtra("lat", coordPlace.coordinate.latitude);
                        intent.putExtra("lon", coordPlace.coordinate.longitude);
                        intent.putExtra("desc", coordPlace.formattedAddress);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        ((AppCompatActivity) mContext).startActivityForResult(intent, 0);
                    }
                }
            }
        }
    }

    /**
     * Toggles following: if it is on, it is turned off; if it is off, this car is selected and
     * becomes the followed car. The marker is flat only while following.
     */
    void pressedLeftCarCallout(Marker marker) {
        CarAnnotation car = findCar(marker);
        if (car != null) {
            if (followCar) {
                followCar = false;
            } else {
                car.selectDevice();
                followedCar = car;
                followCar = true;
            }
            marker.setFlat(followCar);
        }
    }


    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Keeps mZoomLevel equal to the last camera zoom, so a later centring on the selected
        // device keeps the user's zoom instead of recomputing it from settings.
        mZoomLevel = cameraPosition.zoom;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks the submit as handled, so SearchView does not also launch its
        // searchable activity.
        doSearch(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to SearchView's own handling, such as suggestions.
        return false;
    }

    /**
     * A tap on empty map closes the open car callout, falling back to the followed car if none was
     * tapped, and puts its label back when labels are on. Every tap then notifies MapActivity with
     * 1.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if (selectedCar == null) {
            selectedCar = followedCar;
        }
        if (selectedCar != null) {
            if (selectedCar.getMarker() != null) {
                selectedCar.getMarker().hideInfoWindow();
                if (GPSAppSettings.getSettings().showCarLabels) {
                    iconFactory.setColor(mColorLabelBack);
                    iconFactory.setTextColor(mColorLabelText);
                    selectedCar.setLabelMarker(addIcon(iconFactory, selectedCar.annotationName(), selectedCar.coordinate));
                }
            }
            selectedCar = null;
        }
        ((MapActivity) mContext).OnChangeListener(1);
    }

    /**
     * Creates the pin on first use with a default title; otherwise it moves the existing pin by
     * removing its marker and adding a new one. Either way the pin becomes the destination place.
     */
    public void setPlaceMarker(LatLng coordinate) {
        mCustomInfoWindowAdapter.setType(1);
        CoordinatePlace coord = coordPlace;
        if (coordPlace == null) {
            coord = new CoordinatePlace(mContext);
            coord.coordinate = coordinate;
            coord.title = mContext.getResources().getString(R.string.Gesetzte_Stecknadel);

        } else {
            coordPlace.removeMarker();
            coord = coordPlace;
            coord.coordinate = coordinate;
        }
        coord.addMarker(googleMap);
        coordPlace = coord;
        getHttpClient().setDestinationPlace(coord);
    }


    @Override
    public void onMapLongClick(LatLng latLng) {
        setPlaceMarker(latLng);
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Only the pin's own marker is handled, matched by marker id; drags of other markers
        // change nothing here.
        if (coordPlace != null) {
            if (coordPlace.getMarker() != null && coordPlace.getMarker().getId().equals(marker.getId())) {
                coordPlace.updateLocation(marker);
            }
        }
    }

    /**
     * Reports whether a coordinate is on screen. A null bounds or null coordinate counts as not
     * visible, while having no map yet counts as visible.
     */
    private boolean checkVisibility(LatLng coordinate) {
        if (googleMap != null) {
            LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            if (latLngBounds == null) {
                return false;
            } else {
                if (coordinate == null) {
                    return false;
                } else return latLngBounds.contains(coordinate);
            }
        } else {
            return true;
        }
    }

    /**
     * A label is a plain marker whose icon is a bitmap of the text drawn by the generator with its
     * current colours, so callers set the colours first.
     */
    private Marker addIcon(IconGenerator iconFactory, CharSequence text, LatLng position) {
        MarkerOptions markerOptions = new MarkerOptions().
                icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(text))).
                position(position);
        return googleMap.addMarker(markerOptions);
    }

    /**
     * Loader id 0 is the place search; restartLoader discards any earlier load for that id, so
     * only the newest query reaches onLoadFinished.
     */
    public void doSearch(String qstr) {
        // Use the cursor loader for the search
        Bundle args = new Bundle();
        args.putString("query", qstr);
        ((AppCompatActivity) mContext).getSupportLoaderManager().restartLoader(0, args, this);
    }

    /**
     * Loader id 1 fetches place details and stops following, so the camera can move to the result.
     */
    public void getPlace(String qstr) {
        // Use the cursor loader for the place details
        Bundle args = new Bundle();
        args.putString("query", qstr);
        followCar = false;
        ((AppCompatActivity) mContext).getSupportLoaderManager().restartLoader(1, args, this);
    }

    /**
     * Both loaders pass the query as the only selection argument to PlaceProvider and differ only
     * in URI; any other id gets null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            CursorLoader loader = new CursorLoader(mContext,
                    PlaceProvider.SEARCH_URI,
                    null, null,
                    new String[]{args.getString("query")}, null);
            return loader;
        } else if (id == 1) {
            CursorLoader loader = new CursorLoader(mContext,
                    PlaceProvider.DETAILS_URI,
                    null, null,
                    new String[]{args.getString("query")}, null);
            return loader;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Search and detail results both go through the same handler.
        showLocations(cursor);
    }

    /**
     * Expects latitude and longitude as strings in columns 1 and 2. Each row moves the single pin,
     * so only the last row keeps it, and the camera animates there. With rows (48.1, 11.5) and
     * (52.5, 13.4), the pin ends at 52.5, 13.4. An empty or null cursor changes nothing.
     */
    private void showLocations(Cursor cursor) {
        MarkerOptions markerOptions = null;
        LatLng position = null;
        // set a place marker for each result
        while (cursor != null && cursor.moveToNext()) {
            markerOptions = new MarkerOptions();
            position = new LatLng(Double.parseDouble(cursor.getString(1)),
                    Double.parseDouble(cursor.getString(2)));
            setPlaceMarker(position);
        }
        //move the map's camera to the last position
        if (position != null) {
            CameraUpdate update =
                    CameraUpdateFactory.newLatLng(position);
            googleMap.animateCamera(update);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
