package me.evvazo.gpsexplorer;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import me.evvazo.gpsexplorer.Model.GPSAPIClient;
import me.evvazo.gpsexplorer.Model.GPSAccount;
import trackingserver.TrackingServer;

// starts the tracking server stand-in once per JVM and points the app's URLs at it, before the app reads them
public final class TestSupport {
    public static final String SERVER = TrackingServer.start();

    static {
        System.setProperty("gpsexplorer.server", SERVER);
    }

    private TestSupport() {
    }

    public static GPSAccount account(String user, String password) {
        GPSAccount account = new GPSAccount(user, password, null);
        GPSAPIClient.setAccount(account);
        return account;
    }

    // replies come from network threads: run the main looper until the state shows
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }
}
