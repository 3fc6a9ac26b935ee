/*
 * Exercises the model layer against the local tracking server: the login check, place parsing from
 * search results, the vehicle list merged with live positions, and a day's trip list. The
 * class-level setup resets the server and the DeviceManager singleton once, so the tests share
 * that state. Each test sets the account through TestSupport.account, which GPSAPIClient then
 * uses. Replies come back on network threads, so each asynchronous call records its outcome in a
 * list or flag, and TestSupport.await runs the main looper until that outcome appears.
 */
package me.evvazo.gpsexplorer.Model;

import static org.junit.Assert.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.msebera.android.httpclient.Header;
import me.evvazo.gpsexplorer.TestSupport;
import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    @BeforeClass
    public static void server() {
        // Runs once for the whole class, not before each test, so vehicles loaded by one test are
        // still held by the DeviceManager in the next.
        TestSupport.reset();
        assertNotNull(TestSupport.SERVER);
    }

    /**
     * Sends a checkauth request with the account's own user and password fields and returns the
     * first outcome: a GPSBaseObj on success, or a Throwable from either failure callback.
     */
    private Object checkauth(String user, String password) {
        GPSAccount account = TestSupport.account(user, password);
        List<Object> result = new ArrayList<>();
        RequestParams params = new RequestParams();
        params.put("module", "gpsaccounts");
        params.put("action", "checkauth");
        params.put("loginuser", account.user);
        params.put("loginpwd", account.password);
        // Both onFailure overloads are covered, so a parsed error reply and an unparsable one each
        // end the wait.
        new GPSAPIClient(account).apiCallWithParameters(params, new GPSHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, GPSBaseObj obj) {
                result.add(obj);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, GPSBaseObj response) {
                result.add(error);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                result.add(throwable);
            }
        });
        // Fails with "timed out" after 1500 rounds of looper idling and a 10 ms sleep, which is
        // roughly 15 seconds.
        TestSupport.await(() -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void loginAnswersTheAccountsFlagsOrTheReason() {
        // A successful login returns the account's flags as "1" values and a non-empty sharekey.
        GPSBaseObj flags = (GPSBaseObj) checkauth("demo", "demo123");
        assertEquals(1, flags.getInt("dataoverip"));
        assertEquals(1, flags.getInt("manpos"));
        assertFalse(flags.getString("sharekey").isEmpty());

        // A wrong password has to arrive through a failure callback; a success object here would
        // fail the cast.
        Throwable wrong = (Throwable) checkauth("demo", "wrong");
        assertNotNull(wrong.getMessage());
    }

    @Test
    public void searchResultAndItsDetailsMakeAPlaceWithAMarker() throws Exception {
        // A search result that has geometry.location and a viewport, but no address yet.
        JSONObject result = new JSONObject("{\"place_id\":\"p1\",\"name\":\"Marienplatz\",\"geometry\":{"
                + "\"location\":{\"lat\":48.1374,\"lng\":11.5755},\"viewport\":{\"northeast\":{\"lat\":48.14,\"lng\":11.58}}}}");
        GooglePlace place = new GooglePlace(result);
        assertEquals(new LatLng(48.1374, 11.5755), place.coordinate);
        assertEquals("Marienplatz", place.title);
        // JSONObject.put returns the same object, so the details passed here are the search result
        // plus the two added fields.
        place.configureWithData(result.put("formatted_address", "Marienplatz 8, München")
                .put("icon", "https://maps.gstatic.com/mapfiles/place_api/icons/geocode-71.png"));
        assertEquals("Marienplatz 8, München", place.formattedAddress);
        assertNotNull(place.viewport);
        GoogleMap map = new GoogleMap();
        // The marker is placed at the coordinate read from geometry.location.
        assertEquals(place.coordinate, place.addMarker(map).getPosition());
        // a result without a location gives a place without a coordinate, and no marker
        assertNull(new GooglePlace(new JSONObject("{\"place_id\":\"p2\",\"name\":\"Nirgendwo\"}")).addMarker(map));
    }

    @Test
    public void deviceListIsMergedWithLivePositions() {
        TestSupport.account("demo", "demo123");
        DeviceManager manager = DeviceManager.getDeviceManager();
        boolean[] done = {false};
        // The callback runs once the device list has arrived; the flag lets await see that.
        manager.reloadCars(() -> done[0] = true);
        TestSupport.await(() -> done[0]);
        manager.addObserver((o, arg) -> { });
        manager.updateDevicePositions();
        // Waits on the position task itself, because updateDevicePositions returns before the
        // reply arrives.
        TestSupport.await(() -> manager.mUpdatePositionsTask.isFinished());

        ArrayList<GPSDevice> devices = manager.getSortedDevices();
        // The server's demo account has four vehicles.
        assertEquals(4, devices.size());
        // Each neighbouring pair must be in case-insensitive name order.
        for (int i = 1; i < devices.size(); i++) {
            assertTrue(devices.get(i - 1).name.compareToIgnoreCase(devices.get(i).name) <= 0);
        }
        GPSDevice first = devices.get(0);
        assertTrue(first.hasValidLocation());
        assertNotNull(first.ts);
        // A merged timestamp is never later than the server's clock, which reset moved to 20:00
        // Berlin time.
        assertTrue(first.ts.getTime() <= TrackingServer.now());
    }

    @Test
    public void daysHistoryBecomesAPackageList() {
        TestSupport.account("demo", "demo123");
        DeviceManager manager = DeviceManager.getDeviceManager();
        // Vehicle 1001 is set as the selection directly, without loading the vehicle list first.
        manager.selectedDevice = new GPSDevice(1001, "test");
        List<Object> result = new ArrayList<>();
        // One day before the server's current time, since 24 × 3600 × 1000 = 86,400,000 ms.
        new GPSPackageLoader(manager).loadPackageListForDate(new Date(TrackingServer.now() - 24L * 3600 * 1000), new LoadPackageHandler() {
            @Override
            public void completion(Object data, int err) {
                result.add(data);
            }

            @Override
            public void progress(int progress) {
            }

            @Override
            public void error() {
                result.add("error");
            }
        });
        TestSupport.await(() -> !result.isEmpty());
        GPSPackageList list = (GPSPackageList) result.get(0);
        // That day has more than one trip, and each trip must have a positive duration and
        // distance.
        assertTrue(list.packageInfos.size() > 1);
        for (GPSPackageInfo info : list.packageInfos) {
            assertTrue(info.endTime() > info.startTime());
            assertTrue(info.distance > 0);
        }
        assertTrue(list.totalDistance() > 0);
        // The description holds the package ID and the number of trips.
        assertEquals("<GPSPackageList ID=" + list.packageID + ", " + list.packageInfos.size() + " packets>", list.description());
    }
}
