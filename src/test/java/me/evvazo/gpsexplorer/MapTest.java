/*
 * Robolectric tests that open MapActivity from the vehicle list and check what reaches the
 * GoogleMap: vehicle markers and callouts, camera follow, the zoom buttons and one-time hint, the
 * map type and settings, my-location permission, search and long-press pins, and sending a
 * destination to a vehicle. setUp clears the shared static state, and openMap logs in, loads the
 * vehicles, optionally runs one position refresh, and then starts the map from the intent the
 * bottom bar's map tab fires. refresh runs DeviceManager's private position update by reflection
 * and waits for its observer notification, so markers move at a point the test controls.
 * tapCallout plants a MotionEvent in the map fragment's mLastEvent before the info-window click,
 * so the callout can tell which side was hit.
 */
package me.evvazo.gpsexplorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import me.evvazo.gpsexplorer.Controller.BaseActionController;
import me.evvazo.gpsexplorer.Controller.PlaceDetailActivity;
import me.evvazo.gpsexplorer.Event.EventActivity;
import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSAPIClient;
import me.evvazo.gpsexplorer.Model.GPSAppSettings;
import me.evvazo.gpsexplorer.Model.GPSDevice;
import me.evvazo.gpsexplorer.Model.PlacemarkCache;
import trackingserver.TrackingServer;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Kept so startMap can start a fresh MapActivity with the same extras, as the tests that check
     * what survives a reopen (map type, one-time hint) do.
     */
    private Intent mMapIntent;
    private MapActivity mMap;
    /**
     * Kept so a test can drive the activity through pause, stop and destroy.
     */
    private ActivityController<MapActivity> mMapStarted;
    /**
     * Set by the getMapAsync callback in startMap and replaced each time the map is reopened.
     */
    private GoogleMap mGoogleMap;

    @Before
    public void setUp() throws Exception {
        // Reset runs first, so server data and static state from an earlier test are gone before
        // the clock and settings are set.
        TestSupport.reset();
        // 09:05 in Berlin today: the Sprinter (1001) is on its way, the others stand apart
        TestSupport.serverTime(0, 9, 5);
        GPSAppSettings.newInstance(RuntimeEnvironment.getApplication());
        // The destination place and the placemark cache are static state that the pin tests assert
        // on; clearing both keeps a pin or cached address from an earlier test out of this one.
        BaseActionController.getHttpClient().setDestinationPlace(null);
        PlacemarkCache.sharedCache().clear();
    }

    @After
    public void stopBackground() {
        // Ends background work after each test, so none of it runs into the next test's reset.
        TestSupport.stopBackground();
    }

    // the vehicle list as after login (with the first live positions if positionsFirst), then the bottom bar's map tab
    private MapActivity openMap(boolean positionsFirst) throws Exception {
        TestSupport.account("demo", "demo123");
        // These extras open MainActivity on the vehicle list with the bottom bar, as after login.
        Intent list = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("bottombar", true).putExtra("contentid", R.layout.fragment_vehicles);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, list).setup().get();
        // A one-element array lets the lambda set a flag that the await on the next lines polls.
        boolean[] loaded = {false};
        DeviceManager.getDeviceManager(main).reloadCars(() -> loaded[0] = true);
        TestSupport.await(() -> loaded[0]);
        // With positionsFirst the markers exist when the map opens; without it, the map starts
        // with no vehicle markers, which the first test checks.
        if (positionsFirst) refresh();
        main.findViewById(R.id.nav_map).performClick();
        // The tab's click is captured as an intent rather than run, and startMap then builds the
        // activity from it.
        mMapIntent = shadowOf(main).getNextStartedActivity();
        return startMap();
    }

    private MapActivity startMap() {
        // setup carries the activity through create, start and resume.
        mMapStarted = Robolectric.buildActivity(MapActivity.class, mMapIntent).setup();
        mMap = mMapStarted.get();
        ((MySupportMapFragment) mMap.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mGoogleMap = m);
        // The getMapAsync callback may be posted, so the main looper is idled before mGoogleMap is
        // checked.
        ShadowLooper.idleMainLooper();
        assertNotNull(mGoogleMap);
        return mMap;
    }

    // the next refresh of the live positions (what DeviceManager's timer runs)
    private static void refresh() throws Exception {
        DeviceManager manager = DeviceManager.getDeviceManager();
        int[] notified = {0};
        // The counter counts DeviceManager notifications; waiting for the first one means the
        // update has finished and observers such as the map have been told.
        Observer counter = (o, arg) -> notified[0]++;
        manager.addObserver(counter);
        // getDeclaredMethod with setAccessible reaches the update that DeviceManager's timer runs,
        // without waiting for the timer.
        Method update = DeviceManager.class.getDeclaredMethod("updateDevicePositions");
        update.setAccessible(true);
        update.invoke(manager);
        TestSupport.await(() -> notified[0] > 0);
        // The observer is removed so later refreshes don't report to a counter that nothing reads.
        manager.deleteObserver(counter);
    }

    private static GPSDevice device(int id) {
        // mDevices is keyed by device id, for example 1001.
        return DeviceManager.getDeviceManager().mDevices.get(id);
    }

    private List<Marker> carMarkers() {
        List<Marker> cars = new ArrayList<>();
        for (Marker m : mGoogleMap.getMarkers()) {
            // Only titled markers other than the pin are kept; the tests expect this to leave one
            // per vehicle, for example 4 cars while 8 markers are shown with name labels.
            if (m.getTitle() != null && !m.getTitle().equals(mMap.getString(R.string.Gesetzte_Stecknadel))) cars.add(m);
        }
        return cars;
    }

    private Marker marker(String title) {
        for (Marker m : mGoogleMap.getMarkers()) {
            if (title.equals(m.getTitle())) return m;
        }
        // null when no marker has the title, which the tests use to assert that the pin has gone.
        return null;
    }

    private static String callout(Marker marker, int id) {
        // Reads the text of one view inside the marker's info window by its id.
        return ((TextView) marker.getInfoWindowView().findViewById(id)).getText().toString();
    }

    // a tap on the callout's left (-1) or right (+1) side
    private void tapCallout(Marker marker, int side) {
        Point pt = mGoogleMap.getProjection().toScreenLocation(marker.getPosition());
        ((MySupportMapFragment) mMap.getSupportFragmentManager().findFragmentById(R.id.map)).mLastEvent =
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pt.x + side * 60, pt.y - 60, 0);
        mGoogleMap.performInfoWindowClick(marker);
        ShadowLooper.idleMainLooper();
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock so posts delayed by up to ms run, for example the hint
        // that needs 2500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Progress dialogs are ignored, so only an alert with a message counts; null means there
        // is none.
        return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void fleetMapShowsEachVehicleWithItsCalloutAndMovesOnRefresh() throws Exception {
        openMap(false);   // before the first live positions
        assertEquals(0, carMarkers().size());
        refresh();
        // Four vehicles come back from the first refresh, each at its device's coordinates and
        // found by its name.
        assertEquals(4, carMarkers().size());
        for (GPSDevice d : DeviceManager.getDeviceManager().mDevices.values()) {
            assertEquals(d.coordinates, marker(d.name).getPosition());
        }
        Marker m = marker(device(1001).name);
        mGoogleMap.performMarkerClick(m);
        assertEquals(device(1001).name, callout(m, R.id.info_title));
        // The snippet is the speed with one decimal, for example 42.34 gives "42.1 km/h" only if
        // the speed is 42.1; the name is the title.
        assertEquals(String.format("%.1f km/h", device(1001).speed), callout(m, R.id.info_snippet));

        LatLng before = m.getPosition();
        // Moves the tracking server on, so the moving vehicle 1001 reports a new position at the
        // next refresh.
        TrackingServer.advance(5);
        refresh();
        assertEquals(device(1001).coordinates, m.getPosition());
        assertNotEquals(before, m.getPosition());
    }

    @Test
    public void zoomButtonsZoomToAllAndTheOneTimeHint() throws Exception {
        openMap(true);
        // After 2.5 s the one-time hint has been added as the last child of the window's decor
        // view.
        idleFor(2500);
        ViewGroup decor = (ViewGroup) mMap.getWindow().getDecorView();
        View hint = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(hint instanceof MaterialShowcaseView);

        View zoom = mMap.findViewById(R.id.zoombtn);
        float z = mGoogleMap.getCameraPosition().zoom;
        // A touch near the top of the zoom control (y = 5) zooms in by one level, and a touch near
        // its bottom zooms back out.
        zoom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(z + 1, mGoogleMap.getCameraPosition().zoom, 0.01);
        zoom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, zoom.getHeight() - 5, 0));
        assertEquals(z, mGoogleMap.getCameraPosition().zoom, 0.01);

        // The camera is moved well away first, so fitting all vehicles into view has to move it.
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 15));
        mMap.findViewById(R.id.fab_toggle_label).performClick();
        // 200 ms lets the camera move finish before the bounds are checked.
        idleFor(200);
        for (Marker car : carMarkers()) {
            assertTrue(mGoogleMap.getProjection().getVisibleRegion().latLngBounds.contains(car.getPosition()));
        }
        mMap.findViewById(R.id.fab_toggle_label).performClick();
        // A second click on the same button returns the camera to where it was before the fit.
        assertEquals(new LatLng(0, 0), mGoogleMap.getCameraPosition().target);

        // Reopening with the same intent must not show the hint again.
        startMap();
        idleFor(2500);
        decor = (ViewGroup) mMap.getWindow().getDecorView();
        assertFalse(decor.getChildAt(decor.getChildCount() - 1) instanceof MaterialShowcaseView);
    }

    @Test
    public void calloutLeftFollowsTheVehicleAndRightOpensItsMenu() throws Exception {
        openMap(true);
        Marker m = marker(device(1001).name);
        mGoogleMap.performMarkerClick(m);
        assertEquals(mMap.getString(R.string.map_follow), callout(m, R.id.info_left));
        // The left side of a vehicle's callout toggles following, and its label switches between
        // follow and unfollow.
        tapCallout(m, -1);
        assertEquals(mMap.getString(R.string.map_unfollow), callout(m, R.id.info_left));
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), 17));
        TrackingServer.advance(4);
        refresh();
        // While following, each refresh recentres the camera on the vehicle's new position.
        assertEquals(device(1001).coordinates, mGoogleMap.getCameraPosition().target);

        tapCallout(m, -1);
        assertEquals(mMap.getString(R.string.map_follow), callout(m, R.id.info_left));
        LatLng camera = mGoogleMap.getCameraPosition().target;
        TrackingServer.advance(4);
        refresh();
        // After unfollowing, the camera stays put while the marker keeps moving.
        assertEquals(camera, mGoogleMap.getCameraPosition().target);
        assertNotEquals(camera, m.getPosition());

        // The right side opens a BottomMenuFragment whose first entry is the event list.
        tapCallout(m, 1);
        BottomMenuFragment menu = null;
        for (Fragment f : mMap.getSupportFragmentManager().getFragments()) {
            if (f instanceof BottomMenuFragment) menu = (BottomMenuFragment) f;
        }
        assertNotNull(menu);
        ListView list = (ListView) menu.getView();
        assertEquals(mMap.getString(R.string.Ereignisliste), list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertEquals(EventActivity.class.getName(), shadowOf(mMap).getNextStartedActivity().getComponent().getClassName());
        // The event list opens for the vehicle whose callout was tapped, so 1001 is then the
        // selected device.
        assertEquals(1001, DeviceManager.getDeviceManager().selectedDevice().getIdNum());
    }

    @Test
    public void mapTypeToggleCyclesAndIsKeptLabelsAndTrafficFollowTheSettings() throws Exception {
        openMap(true);
        View toggle = mMap.findViewById(R.id.fab_toggle_map_type);
        // Each click moves on one type: satellite, hybrid, normal, and then satellite again.
        int[] types = {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE};
        for (int type : types) {
            toggle.performClick();
            assertEquals(type, mGoogleMap.getMapType());
        }
        // The chosen type is stored in the default preferences, and reopening the map restores it.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(mMap).getString("pref_map_type", null));
        startMap();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mGoogleMap.getMapType());

        assertEquals(8, mGoogleMap.getMarkers().size());   // the vehicles and their name labels
        mMap.findViewById(R.id.nav_settings).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(mMap).getNextStartedActivity()).setup().get();
        // commit writes at once, and the open map reacts to the change without being reopened:
        // with labels off only the four vehicle markers remain.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("pref_vehicle_labels", false).commit();
        assertEquals(4, mGoogleMap.getMarkers().size());
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("pref_vehicle_labels", true)
                .putBoolean("pref_traffic_signals", true).commit();
        assertEquals(8, mGoogleMap.getMarkers().size());
        // Turning labels back on restores the 8 markers, and the traffic setting switches traffic
        // on in the same edit.
        assertTrue(mGoogleMap.isTrafficEnabled());
    }

    @Test
    public void myLocationWithAndWithoutThePermission() throws Exception {
        openMap(true);
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Opening the map requests the fine location permission.
        assertArrayEquals(fine, shadowOf(mMap).getLastRequestedPermission().requestedPermissions);
        mMap.onRequestPermissionsResult(1, fine, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(mGoogleMap.isMyLocationEnabled());
        LatLng camera = mGoogleMap.getCameraPosition().target;
        mMap.findViewById(R.id.fab_my_location).performClick();
        // When the permission is denied, my-location stays off and the button leaves the camera
        // where it was.
        assertEquals(camera, mGoogleMap.getCameraPosition().target);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(fine);
        // The permission is granted on the application before the result is delivered, so the map
        // can enable my-location.
        mMap.onRequestPermissionsResult(1, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(mGoogleMap.isMyLocationEnabled());
        mMap.findViewById(R.id.fab_my_location).performClick();   // no location known yet: the map waits for one
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        LocationManager lm = (LocationManager) mMap.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Once a last known location exists, the button centres the camera on it.
        mMap.findViewById(R.id.fab_my_location).performClick();
        assertEquals(new LatLng(52.52, 13.405), mGoogleMap.getCameraPosition().target);
        // the vehicles still move on the map; once it is closed, it takes no more location updates
        TrackingServer.advance(4);
        refresh();
        assertEquals(device(1001).coordinates, marker(device(1001).name).getPosition());
        mMapStarted.pause().stop().destroy();
        // Destroying the activity must leave no location listener registered on the
        // LocationManager.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    private static Address address(String line, double lat, double lon) {
        // A German-locale Address with one address line and coordinates, for geocoder stubs and
        // the placemark cache.
        Address a = new Address(Locale.GERMANY);
        a.setAddressLine(0, line);
        a.setLatitude(lat);
        a.setLongitude(lon);
        return a;
    }

    @Test
    public void searchSetsThePinAtTheFoundPlaces() throws Exception {
        openMap(true);
        PlaceProvider provider = (PlaceProvider) mMap.getContentResolver()
                .acquireContentProviderClient(PlaceProvider.AUTHORITY).getLocalContentProvider();
        // The place provider's geocoder is stubbed with two results, and the test expects the pin
        // and camera at the second one.
        shadowOf(provider.mGeocoder).setFromLocation(Arrays.asList(
                address("Alexanderplatz 1, Berlin", 52.5219, 13.4132), address("Alexanderplatz 1, Dortmund", 51.5136, 7.4653)));
        mMap.findViewById(R.id.fab_search).performClick();
        SearchView search = (SearchView) mMap.findViewById(R.id.searchView);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setQuery("Alexanderplatz", true);
        // The search runs asynchronously, so the test waits for both the pin and the camera move.
        TestSupport.await(() -> marker(mMap.getString(R.string.Gesetzte_Stecknadel)) != null
                && new LatLng(51.5136, 7.4653).equals(mGoogleMap.getCameraPosition().target));
        Marker pin = marker(mMap.getString(R.string.Gesetzte_Stecknadel));
        assertEquals(new LatLng(51.5136, 7.4653), pin.getPosition());
        // 4 vehicles plus 4 name labels plus the one pin gives 9 markers.
        assertEquals(9, mGoogleMap.getMarkers().size());   // one pin besides the vehicles and their labels
    }

    @Test
    public void longPressPinShowsTheAddressAndItsLeftSideClearsIt() throws Exception {
        openMap(true);
        LatLng point = new LatLng(48.1374, 11.5755);
        // The address is cached in advance, so the long press shows it at once without a lookup.
        PlacemarkCache.sharedCache().addPlacemark(address("Marienplatz 8", 48.1374, 11.5755), point);
        mGoogleMap.performMapLongClick(point);
        Marker pin = marker(mMap.getString(R.string.Gesetzte_Stecknadel));
        assertEquals(point, pin.getPosition());
        assertEquals("Marienplatz 8", callout(pin, R.id.info_snippet));
        assertEquals(mMap.getString(R.string.map_clear_pin), callout(pin, R.id.info_left));
        // Setting a pin also sets the HTTP client's destination place.
        assertNotNull(BaseActionController.getHttpClient().getDestinationPlace());

        tapCallout(pin, -1);
        // The left side of the pin's callout removes the pin and clears the destination place.
        assertNull(marker(mMap.getString(R.string.Gesetzte_Stecknadel)));
        assertNull(BaseActionController.getHttpClient().getDestinationPlace());

        // an address not known yet is looked up off the main thread: the callout says so until the answer comes
        mGoogleMap.performMapLongClick(new LatLng(48.2, 11.6));
        Marker other = marker(mMap.getString(R.string.Gesetzte_Stecknadel));
        assertEquals(mMap.getString(R.string.Adresse_suchen), callout(other, R.id.info_snippet));
        TestSupport.await(() -> "(unbekannte Adresse)".equals(callout(other, R.id.info_snippet)));
    }

    private static String jobs() throws Exception {
        // Asks the test server for the job list with gpx=1, using the account's md5Password.
        String url = TestSupport.SERVER + "/?module=job&action=list&gpx=1&user=demo&pwd=" + GPSAPIClient.getAccount().md5Password();
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes the whole stream one token, read as ISO-8859-1.
            return new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next();
        }
    }

    @Test
    public void pinDetailsSendTheDestinationToTheSelectedVehicle() throws Exception {
        openMap(true);
        // Clicking the 1002 marker makes 1002 the vehicle the destination is sent to.
        mGoogleMap.performMarkerClick(marker(device(1002).name));
        LatLng point = new LatLng(48.1374, 11.5755);
        PlacemarkCache.sharedCache().addPlacemark(address("Marienplatz 8", 48.1374, 11.5755), point);
        mGoogleMap.performMapLongClick(point);
        Marker pin = marker(mMap.getString(R.string.Gesetzte_Stecknadel));
        tapCallout(pin, 1);
        // The right side of the pin's callout starts PlaceDetailActivity for a result, with the
        // pin's address and position shown to six decimals.
        Intent details = shadowOf(mMap).getNextStartedActivityForResult().intent;
        PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class, details).setup().get();
        assertEquals("Marienplatz 8", ((TextView) detail.findViewById(R.id.place_desc)).getText().toString());
        assertEquals("48.137400, 11.575500", ((TextView) detail.findViewById(R.id.place_position)).getText().toString());
        // The first click of menu item 200 shows no alert; the test expects the second click to
        // finish the details screen.
        shadowOf(detail).clickMenuItem(200);
        assertNull(latestAlert());
        shadowOf(detail).clickMenuItem(200);
        assertTrue(detail.isFinishing());
        // The job is created asynchronously, so the test polls the server until one appears for
        // device 1002; an IOException ends the wait as a test failure.
        TestSupport.await(() -> {
            try {
                return jobs().contains("\"deviceid\":\"1002\",\"uniqueid\":\"Zielfuehrung\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The job also carries the pin's coordinates as a waypoint.
        assertTrue(jobs(), jobs().contains("<wpt lat=\\\"48.1374\\\" lon=\\\"11.5755\\\">"));

        tapCallout(pin, -1);   // no pin any more: the details screen asks for one
        // A new details screen built from the same intent, once no pin is set, answers menu item
        // 200 with an alert.
        detail = Robolectric.buildActivity(PlaceDetailActivity.class, details).setup().get();
        shadowOf(detail).clickMenuItem(200);
        assertEquals(detail.getString(R.string.Bitte_erst_Zieladresse_in_der_Karte_setzen), latestAlert());
    }
}
