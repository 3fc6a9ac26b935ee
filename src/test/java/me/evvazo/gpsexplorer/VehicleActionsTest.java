/*
 * Robolectric tests that drive the vehicle detail screen's menu into the event list, the geofence,
 * sensor alarm and web-access wizards, and the manual position request. carDetail logs in as demo,
 * loads the vehicles through DeviceManager and selects one before it starts CarDetailActivity.
 * open then taps a menu entry and builds whichever activity that tap started. Wizards step forward
 * with next, and the tests read the outcome from the latest non-progress alert, the custom
 * action-bar title and the pager's current page. TrackingServer.advance moves the server's time
 * on, so that new events and positions reach the app with a later refresh.
 */
package me.evvazo.gpsexplorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import me.evvazo.gpsexplorer.Controller.ManposActivity;
import me.evvazo.gpsexplorer.Event.EventActivity;
import me.evvazo.gpsexplorer.GoeFence.AlarmAlertActivity;
import me.evvazo.gpsexplorer.GoeFence.FreigabeActivity;
import me.evvazo.gpsexplorer.GoeFence.GeoFenceActivity;
import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSDevice;
import trackingserver.TrackingServer;

// issue 8: events, geofence, sensor alarm, web access and manual position from the vehicle's menu (jobs J11-J15)
@RunWith(RobolectricTestRunner.class)
public class VehicleActionsTest {
    /**
     * Device ID of the vehicle that every test selects; the event detail shows it as "ID: 1001".
     */
    private static final int SPRINTER = 1001;

    @Before
    public void server() {
        // Runs before each test, so every test starts from the state TestSupport.reset sets up
        // instead of the one the previous test left behind.
        TestSupport.reset();
    }

    @After
    public void stopBackground() {
        // Runs after each test, so background work started by one test's activities does not carry
        // on into the next.
        TestSupport.stopBackground();
    }

    // the device's contacts: Erika Muster with an e-mail address and a phone number
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A URI with a single path segment is the contacts list itself and gets one row with
            // ID 7, flagged as having a phone number. Any deeper URI is a data query: a last
            // segment of "emails" returns the e-mail column, and anything else returns the phone
            // number.
            if (uri.getPathSegments().size() == 1) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                c.addRow(new Object[]{"7", "Erika Muster", "1"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Data.DATA1});
            c.addRow(new Object[]{uri.getLastPathSegment().equals("emails") ? "erika@example.org" : "+49 170 1234567"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // The provider holds no further data, so type lookup, insert, delete and update return
            // null or zero.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }


    // logs in as demo, loads the vehicles as the vehicle list does and opens the vehicle's detail (DeviceListVC)
    private CarDetailActivity carDetail(int vehicle, boolean withPosition) {
        Intent list = TestSupport.login("demo", "demo123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, list)
                .setup().get();
        // A one-element array lets the callback lambda set the flag, since a local boolean
        // captured by a lambda must stay effectively final.
        boolean[] loaded = {false};
        DeviceManager.getDeviceManager(main).reloadCars(() -> loaded[0] = true);
        TestSupport.await(() -> loaded[0]);
        // Selecting by ID sets the manager's selected device, which is the one CarDetailActivity
        // and the tests below work with.
        DeviceManager.getDeviceManager().selectDeviceWithID(vehicle);
        GPSDevice device = DeviceManager.getDeviceManager().selectedDevice();
        // Coordinates only come with a live update, so tests that need a position wait through
        // awaitUpdate's longer window.
        if (withPosition) {
            awaitUpdate(() -> device.coordinates != null);
        }
        // The contentid extra carries the layout resource the detail activity is started with.
        Intent intent = new Intent(main, CarDetailActivity.class).putExtra("contentid", R.layout.activity_car_detail);
        return Robolectric.buildActivity(CarDetailActivity.class, intent).setup().get();
    }

    // the live positions come with the vehicle list's update timer, which may run later than one await
    private static void awaitUpdate(BooleanSupplier done) {
        // Makes up to three attempts at TestSupport.await. The AssertionError from attempts 1 and
        // 2 is swallowed, and the one from attempt 3 is rethrown, so the total wait is at most
        // three of await's timeouts.
        for (int i = 1; ; i++) {
            try {
                TestSupport.await(done);
                return;
            } catch (AssertionError e) {
                if (i == 3) throw e;
            }
        }
    }

    // taps the entry of the vehicle's menu and starts the screen as the app does
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(CarDetailActivity car, int title, Class<T> screen) {
        ListView menu = (ListView) car.findViewById(R.id.car_detail_menu);
        // getPosition returns -1 when the adapter has no entry equal to the localized title, and
        // the assertion below fails on that with the title as its message.
        int position = ((ArrayAdapter<String>) menu.getAdapter()).getPosition(car.getString(title));
        assertTrue(car.getString(title), position >= 0);
        // The tap goes through the list's item click listener, so the intent checked next is the
        // one the app itself sent.
        menu.performItemClick(null, position, position);
        Intent intent = shadowOf(car).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is a subclass of AlertDialog, so it is ruled out explicitly. A wait on
        // this helper therefore ends only when a dialog with a real message appears, not while a
        // sending dialog is shown.
        return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
    }

    private static String title(AppCompatActivity activity) {
        // The screens show their title in a custom action-bar view, not through the bar's own
        // title.
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
    }

    private static void next(Activity wizard) {
        // Menu item 200 is the item these tests use to step a wizard forward, and to submit it on
        // its last page. Idling the main looper afterwards runs the posted page change before the
        // caller checks anything.
        shadowOf(wizard).clickMenuItem(200);
        ShadowLooper.idleMainLooper();
    }

    // the recipient field of the wizard's e-mail (0) or SMS (1) page
    private static EditText recipient(Activity wizard, int page) {
        // The page view is taken directly from the pager's children, not through its adapter, so
        // the page must be one that the pager currently holds as a child view.
        return (EditText) ((ViewGroup) wizard.findViewById(R.id.subpags)).getChildAt(page).findViewById(R.id.editText);
    }

    private static int page(Activity wizard) {
        // Zero-based index of the wizard page that is currently shown.
        return ((ViewPager) wizard.findViewById(R.id.subpags)).getCurrentItem();
    }

    private static ListView laidOut(ListView list) {
        // Measuring with 0 (unspecified, size 0), then laying out at 480 × 4000 px, makes the
        // ListView create its row views. Until a layout pass, getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    // the titles of the vehicle's events, as the event list shows them
    private static String eventTitles(CarDetailActivity car) {
        // A fresh EventActivity is opened on each call, so the list reflects the events the server
        // holds at that moment.
        EventActivity events = open(car, R.string.Ereignisliste, EventActivity.class);
        ListView list = (ListView) events.findViewById(R.id.eventlist);
        TestSupport.await(() -> list.getAdapter() != null);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row through the adapter instead of the laid-out children, so every event
            // is included however tall the list is. Each title ends with a newline, so a caller
            // can match "title\n" to require a whole title.
            View cell = list.getAdapter().getView(i, null, list);
            titles.append(((TextView) cell.findViewById(R.id.titleLabel)).getText()).append('\n');
        }
        return titles.toString();
    }

    @Test
    public void eventListShowsTheVehiclesEventsAndOneOnTheMap() {
        EventActivity events = open(carDetail(SPRINTER, false), R.string.Ereignisliste, EventActivity.class);
        // The first layout happens before the adapter is set, so the list is laid out again once
        // the wait sees rows.
        ListView list = laidOut((ListView) events.findViewById(R.id.eventlist));
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        laidOut(list);
        View cell = list.getChildAt(0);
        assertEquals("Depot Freimann", ((TextView) cell.findViewById(R.id.titleLabel)).getText().toString());
        assertEquals(events.getString(R.string.GeoFencing), ((TextView) cell.findViewById(R.id.infoLabel)).getText().toString());
        // Expects a month name, then a two-digit day, a comma and a four-digit year.
        assertTrue(((TextView) cell.findViewById(R.id.dayLabel)).getText().toString().matches("\\D+ \\d\\d, \\d{4}"));
        // Expects two-digit hours and minutes, with any suffix allowed after them.
        assertTrue(((TextView) cell.findViewById(R.id.timeLabel)).getText().toString().matches("\\d\\d:\\d\\d.*"));

        // Tapping a row switches the same activity into its detail mode instead of starting a new
        // screen, as the hidden list and the changed title below show.
        list.performItemClick(cell, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Depot Freimann", title(events));
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("ID: 1001", ((TextView) events.findViewById(R.id.DeviceID)).getText().toString());
        assertEquals("Depot Freimann\nGeofence verlassen: Depot Freimann",
                ((TextView) events.findViewById(R.id.Rule)).getText().toString());
        // "---" is what the address field shows when it has no address, so any other text means
        // one was filled in.
        assertNotEquals("---", ((TextView) events.findViewById(R.id.Address)).getText().toString());
        String position = ((TextView) events.findViewById(R.id.Position)).getText().toString();
        // The one-element array captures the map handed to getMapAsync, and idling the looper lets
        // that callback run.
        GoogleMap[] map = {null};
        ((SupportMapFragment) events.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        assertEquals(1, map[0].getMarkers().size());
        Marker marker = map[0].getMarkers().get(0);
        // The position text shows the marker's latitude and longitude with six decimals each,
        // separated by "; ".
        assertEquals(String.format("%.6f; %.6f", marker.getPosition().latitude, marker.getPosition().longitude), position);

        // In detail mode, the first back press returns to the list and does not finish the
        // activity.
        events.onBackPressed();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(events.getString(R.string.Ereignisliste), title(events));
        assertFalse(events.isFinishing());
        // a second event on the same map: its marker alone
        laidOut(list).performItemClick(list.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, map[0].getMarkers().size());
        marker = map[0].getMarkers().get(0);
        assertEquals(String.format("%.6f; %.6f", marker.getPosition().latitude, marker.getPosition().longitude),
                ((TextView) events.findViewById(R.id.Position)).getText().toString());
        // The first back press leaves the second event's detail and the second one finishes the
        // activity.
        events.onBackPressed();
        events.onBackPressed();
        assertTrue(events.isFinishing());
    }

    @Test
    public void geofenceWithAContactsAddressIsKeptAndRaisesItsEvent() {
        // Granting READ_CONTACTS and registering Contacts under the contacts authority make the
        // wizard's first page list the test contact.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        TestSupport.serverTime(-1, 6, 0); // yesterday 06:00 Berlin: the Sprinter stands at its depot until 07:37
        CarDetailActivity car = carDetail(SPRINTER, true);
        GeoFenceActivity wizard = open(car, R.string.GeoFencing, GeoFenceActivity.class);
        ListView contacts = laidOut((ListView) ((ViewGroup) wizard.findViewById(R.id.subpags)).getChildAt(0)
                .findViewById(R.id.listView));
        // Each row pairs the contact's display name with the e-mail address read from the
        // provider.
        assertEquals("Erika Muster: erika@example.org", ((TextView) contacts.getChildAt(0)).getText().toString());
        // Choosing a contact fills the e-mail recipient, so the wizard moves on without any typed
        // address.
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        next(wizard);
        assertEquals(wizard.getString(R.string.GeoFencingSMS), title(wizard));
        recipient(wizard, 1).setText("+49 170 1234567");
        next(wizard);
        assertEquals(wizard.getString(R.string.GeoFencingRange), title(wizard));
        NumberPicker radius = (NumberPicker) wizard.findViewById(R.id.numberPicker);
        // The picker's value is an index into its displayed values, and the default entry is 50.
        assertEquals("50", radius.getDisplayedValues()[radius.getValue()]);
        radius.setValue(2);   // 250 m: the server takes the metres
        next(wizard);
        // The submission is asynchronous, so the test waits for the non-progress alert that
        // reports the result.
        TestSupport.await(() -> latestAlert() != null);
        assertEquals(wizard.getString(R.string.Geo_Fence_wurde_erstellt), latestAlert());
        assertTrue(wizard.isFinishing());

        // the vehicle leaves the depot at 07:37
        TrackingServer.advance(120);
        // The event title carries the radius that the wizard sent.
        assertTrue(eventTitles(car).contains("Geofence 250 m\n"));
    }

    @Test
    public void sensorAlarmSendsTheCheckedModeAndTheValue() {
        TestSupport.serverTime(-1, 6, 0); // yesterday 06:00 Berlin: the Sprinter stands at its depot until 07:37
        CarDetailActivity car = carDetail(SPRINTER, true);
        AlarmAlertActivity wizard = open(car, R.string.AlarmTitle, AlarmAlertActivity.class);
        // The alarm wizard asks for an e-mail recipient on page 0 and a phone number on page 1,
        // like the geofence wizard.
        recipient(wizard, 0).setText("dispo@fleet.example");
        next(wizard);
        recipient(wizard, 1).setText("+49 170 1234567");
        next(wizard);
        assertEquals(wizard.getString(R.string.AlarmLimit), title(wizard));
        // The mode label follows the device's bit display mode; this device's default shows the
        // bit value mode.
        assertEquals(wizard.getString(R.string.Bitwert), ((TextView) wizard.findViewById(R.id.alarmMode)).getText().toString());
        assertEquals("dispo@fleet.example", ((TextView) wizard.findViewById(R.id.email)).getText().toString());
        // Picking the equal mode decides the comparison word that shows up in the event title
        // below.
        wizard.findViewById(R.id.equal).performClick();
        ((SeekBar) wizard.findViewById(R.id.seekBar)).setProgress(181);   // above 127: the byte's upper bits
        // The value is shown in decimal and in hex: 181 = 11 × 16 + 5 = 0xb5.
        assertEquals("181 (0xb5)", ((TextView) wizard.findViewById(R.id.alarmValue)).getText().toString());
        next(wizard);
        ProgressDialog sent = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The progress dialog stays open and only changes its message, so the test waits until
        // "Senden" is replaced and then checks the result text.
        TestSupport.await(() -> !"Senden".equals(shadowOf(sent).getMessage().toString()));
        assertEquals("Alarm ist gesetzt", shadowOf(sent).getMessage().toString());
        // Only its positive button closes that dialog.
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(sent.isShowing());

        // the engine (bit 0) is on from 07:37
        TrackingServer.advance(120);
        // The event title combines the chosen mode with the value, here equal and 181.
        assertTrue(eventTitles(car).contains("Bitalarm equal 181\n"));
    }

    @Test
    public void alarmWizardsPagesVisitedAgainKeepTheEmailKeyboardAndTheModes() {
        CarDetailActivity car = carDetail(SPRINTER, false);
        DeviceManager.getDeviceManager().selectedDevice().bitDisplayMode = 2;   // a voltage input: lower or greater
        AlarmAlertActivity wizard = open(car, R.string.AlarmTitle, AlarmAlertActivity.class);
        recipient(wizard, 0).setText("dispo@fleet.example");
        next(wizard);
        // Going back to page 0 must restore the e-mail input type. Masking with TYPE_MASK_CLASS
        // compares only the input class, so variation flags do not matter, while a phone keyboard
        // would fail the check.
        wizard.onBackPressed();
        assertEquals(InputType.TYPE_CLASS_TEXT, recipient(wizard, 0).getInputType() & InputType.TYPE_MASK_CLASS);
        next(wizard);
        recipient(wizard, 1).setText("+49 170 1234567");
        // The limit page is entered twice. The second visit checks that building the page again
        // still leaves exactly two mode buttons, including greater.
        for (int visit = 0; visit < 2; visit++) {
            next(wizard);
            assertEquals(wizard.getString(R.string.Bordspannung), ((TextView) wizard.findViewById(R.id.alarmMode)).getText().toString());
            RadioGroup modes = (RadioGroup) wizard.findViewById(R.id.segment);
            assertEquals(2, modes.getChildCount());
            assertNotNull(modes.findViewById(R.id.greater));
            wizard.onBackPressed();
        }
    }

    @Test
    public void geofenceWizardKeepsItsPageOnABadAddressAndShowsTheServersError() {
        GeoFenceActivity wizard = open(carDetail(SPRINTER, true), R.string.GeoFencing, GeoFenceActivity.class);
        // An address without "@" is rejected, so the wizard stays on page 0 with its title
        // unchanged.
        recipient(wizard, 0).setText("dispo(at)fleet.example");
        next(wizard);
        assertEquals(0, page(wizard));
        assertEquals(wizard.getString(R.string.GeoFencing), title(wizard));
        recipient(wizard, 0).setText("dispo@fleet.example");
        next(wizard);
        // Text that is not a phone number keeps the wizard on the SMS page.
        recipient(wizard, 1).setText("Fahrer");
        next(wizard);
        assertEquals(1, page(wizard));
        recipient(wizard, 1).setText("+49 170 1234567");
        next(wizard);
        assertEquals(2, page(wizard));

        // Changing demo's password on the server makes the submission fail with the old
        // credentials. The alert then shows the server's raw reply, and the wizard still finishes.
        TestSupport.account("demo", "changed-meanwhile");
        next(wizard);
        TestSupport.await(() -> latestAlert() != null);
        assertEquals("return:=1;reason:=wrong user or password", latestAlert());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void webAccessIsGrantedWithTheSharekey() {
        FreigabeActivity wizard = open(carDetail(SPRINTER, false), R.string.WebAccess, FreigabeActivity.class);
        recipient(wizard, 0).setText("gast@fleet.example");
        next(wizard);
        // After the recipient page, the web-access wizard asks for the duration in days and hours,
        // then for the client.
        assertEquals(wizard.getString(R.string.Duration), title(wizard));
        ((NumberPicker) wizard.findViewById(R.id.dayPicker)).setValue(2);
        ((NumberPicker) wizard.findViewById(R.id.hourPicker)).setValue(5);
        next(wizard);
        assertEquals(wizard.getString(R.string.Client), title(wizard));
        ((NumberPicker) wizard.findViewById(R.id.accPicker)).setValue(1);
        // On the client page, the next step submits the grant.
        next(wizard);
        TestSupport.await(() -> latestAlert() != null);
        assertEquals(wizard.getString(R.string.Ihre_Freigabe_wurde_erteilt), latestAlert());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void manualPositionIsRequestedOnYesAndNoCloses() {
        TestSupport.serverTime(-1, 6, 0); // yesterday 06:00 Berlin: the Sprinter stands at its depot until 07:37
        CarDetailActivity car = carDetail(SPRINTER, true);
        GPSDevice device = DeviceManager.getDeviceManager().selectedDevice();
        // The last report is more than 12 hours older than the server's now: 12 × 60 × 60000 =
        // 43,200,000 ms.
        assertTrue(device.ts.getTime() < TrackingServer.now() - 12 * 60 * 60000L);
        ManposActivity no = open(car, R.string.ManPosTitle, ManposActivity.class);
        // The home text in the custom action bar is the "no" answer and closes the screen without
        // a request.
        no.getSupportActionBar().getCustomView().findViewById(R.id.homeText).performClick();
        assertTrue(no.isFinishing());

        ManposActivity yes = open(car, R.string.ManPosTitle, ManposActivity.class);
        // Menu item 200 is the "yes" answer, which sends the request and shows the success alert.
        shadowOf(yes).clickMenuItem(200);
        TestSupport.await(() -> latestAlert() != null);
        assertEquals(yes.getString(R.string.ManPosSuccess), latestAlert());
        assertTrue(yes.isFinishing());
        // the tracker reports where it stands now
        long asked = TrackingServer.now() - 60000;
        // The new report must be no older than one minute before the test's own "now". It arrives
        // with the list's update timer, which is why awaitUpdate is used.
        awaitUpdate(() -> device.ts.getTime() >= asked);
    }
}
