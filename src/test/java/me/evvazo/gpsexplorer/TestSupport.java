package me.evvazo.gpsexplorer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSAPIClient;
import me.evvazo.gpsexplorer.Model.GPSAccount;
import me.evvazo.gpsexplorer.update.Repository;
import trackingserver.TrackingServer;

// starts the tracking server stand-in once per JVM and points the app's URLs at it, before the app reads them
public final class TestSupport {
    /**
     * SERVER is initialised before the static block sets the property. Both run on the first use
     * of this class, before any app code reads the setting.
     */
    public static final String SERVER = TrackingServer.start();

    static {
        System.setProperty("gpsexplorer.server", SERVER);
    }

    private TestSupport() {
    }

    // app singletons outlive a test: the server's seed again at 20:00 Berlin, when the seeded working day is over
    // whatever the hour the tests run at, and no vehicles loaded (a new DeviceManager)
    public static void reset() {
        // a test class with other Robolectric settings (StartApp's graphics) has its own sandbox and server stand-in,
        // and its start points the JVM-wide setting at that one: the app talks to this sandbox's server again
        System.setProperty("gpsexplorer.server", SERVER);
        TrackingServer.reset();
        serverTime(0, 20, 0);
        try {
            // mDeviceManager is the private singleton field. Setting it to null gives the next
            // getDeviceManager call a fresh manager.
            Field manager = DeviceManager.class.getDeclaredField("mDeviceManager");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // the background updates that login starts
    public static void stopBackground() {
        DeviceManager.getDeviceManager().stopUpdatingDevices();
        Repository.UPDATE_MANAGER.stopUpdating();
    }

    // the server's clock to hour:minute Berlin time, days after its date (before, if negative)
    public static void serverTime(int days, int hour, int minute) {
        ZoneId berlin = ZoneId.of("Europe/Berlin");
        // Takes the current Berlin date, adds the days, sets hour:minute and converts back to
        // epoch ms, with daylight saving applied by the zone. At 14:05, the call (0, 20, 0)
        // targets 5 h 55 min later.
        long target = Instant.ofEpochMilli(TrackingServer.now()).atZone(berlin).toLocalDate().plusDays(days)
                .atTime(hour, minute).atZone(berlin).toInstant().toEpochMilli();
        // advance counts in minutes, so seconds below a full minute are dropped by the division.
        TrackingServer.advance((target - TrackingServer.now()) / 60000);
    }

    // logs in through the login screen as a user does; gives the intent it starts, the vehicle list's
    public static Intent login(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_account)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // Login finishes its activity only after the reply is handled. Only then is the started
        // intent recorded.
        await(login::isFinishing);
        return shadowOf(login).getNextStartedActivity();
    }

    public static GPSAccount account(String user, String password) {
        GPSAccount account = new GPSAccount(user, password, null);
        GPSAPIClient.setAccount(account);
        return account;
    }

    // the command API of the stand-in, as demo
    public static String api(String query) throws Exception {
        // The API takes the MD5 of the password, not the password itself.
        String pwd = new GPSAccount("demo", "demo123", null).md5Password();
        try (InputStream in = new URL(SERVER + "/?user=demo&pwd=" + pwd + "&" + query).openStream()) {
            // The "\\A" delimiter reads the whole stream as one token. An empty reply makes next()
            // throw.
            return new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next();
        }
    }

    // replies come from network threads: run the main looper until the state shows
    public static void await(BooleanSupplier done) {
        // At most 1500 rounds of 10 ms, about 15 s, before failing with "timed out".
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle, so callbacks posted after the last check still run before the assertion.
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }
}
