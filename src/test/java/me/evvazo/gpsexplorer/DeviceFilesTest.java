/*
 * Robolectric tests that run the app's file list, output box and job editor screens against the
 * test tracking server. TestSupport sets this server up before each test and stops background work
 * after it. Most tests log in, wait until DeviceManager holds every vehicle with a position,
 * select one vehicle and open a screen by clicking its row in CarDetailActivity's menu. They read
 * the results back through view lookups, the private menu of BaseActionActivity (by reflection)
 * and Robolectric shadows. The job editor test builds its views directly on a bare Activity and
 * needs no login.
 */
package me.evvazo.gpsexplorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.net.Uri;
import android.os.Parcel;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import me.evvazo.gpsexplorer.Controller.BaseActionActivity;
import me.evvazo.gpsexplorer.Controller.OutputBoxActivity;
import me.evvazo.gpsexplorer.HLD.HLDActivity;
import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSAPIClient;
import me.evvazo.gpsexplorer.Model.PlacemarkCache;
import me.evvazo.gpsexplorer.update.controller.job.senddestination.Destination;
import me.evvazo.gpsexplorer.update.controller.job.sendjob.JobDetails;
import me.evvazo.gpsexplorer.update.controller.job.sendjob.Station;
import me.evvazo.gpsexplorer.update.controller.job.sendjob.views.JobAddStationView_;
import me.evvazo.gpsexplorer.update.controller.job.sendjob.views.JobHeaderView;
import me.evvazo.gpsexplorer.update.controller.job.sendjob.views.JobHeaderView_;
import me.evvazo.gpsexplorer.update.controller.job.sendjob.views.JobStationView;
import me.evvazo.gpsexplorer.update.controller.job.sendjob.views.JobStationView_;
import trackingserver.TrackingServer;

// issue 12: the device files (one vehicle, all vehicles), the outbox, and the job editor's views
@RunWith(RobolectricTestRunner.class)
public class DeviceFilesTest {
    /**
     * Set by login(); it is the context for the detail Intent and the screen whose menu opens the
     * all-vehicles file list.
     */
    private MainActivity mMain;

    @Before
    public void server() throws Exception {
        TestSupport.reset();
    }

    @After
    public void stopBackground() {
        // Runs after every test, even a failed one, so waits and tasks started by one test do not
        // run on into the next.
        TestSupport.stopBackground();
    }

    // logs in and opens the vehicle list as the app does
    private MainActivity login() {
        Intent list = TestSupport.login("demo", "demo123");
        mMain = Robolectric.buildActivity(MainActivity.class, list).setup().get();
        DeviceManager devices = DeviceManager.getDeviceManager();
        // await polls until the whole condition holds, so a single vehicle whose ts is still null
        // keeps the wait going.
        TestSupport.await(() -> devices.getSortedDevices() != null && !devices.getSortedDevices().isEmpty()
                && devices.getSortedDevices().stream().allMatch(d -> d.ts != null)); // with their live positions
        return mMain;
    }

    // selects the vehicle as the list does and taps the entry of its menu (CarDetailActivity)
    private <T extends Activity> T openFromVehicleMenu(int deviceId, int title, Class<T> screen) {
        login();
        // The detail Intent carries only the layout id, so the vehicle has to be chosen through
        // DeviceManager's selection before the detail screen is built.
        DeviceManager.getDeviceManager().selectDeviceWithID(deviceId);
        Intent detail = new Intent(mMain, CarDetailActivity.class).putExtra("contentid", R.layout.activity_car_detail);
        CarDetailActivity car = Robolectric.buildActivity(CarDetailActivity.class, detail).setup().get();
        ListView menu = (ListView) car.findViewById(R.id.car_detail_menu);
        @SuppressWarnings("unchecked")
        int row = ((ArrayAdapter<String>) menu.getAdapter()).getPosition(car.getString(title));
        menu.performItemClick(null, row, row);
        // The click only records the started Intent in the shadow, so the target screen is built
        // from that Intent and sees the extras the menu put in.
        return Robolectric.buildActivity(screen, shadowOf(car).getNextStartedActivity()).setup().get();
    }

    private static Menu menu(BaseActionActivity activity) throws Exception {
        // mMenu is private to BaseActionActivity, so it is read by reflection; the tests then look
        // up item id 200 in it.
        Field field = BaseActionActivity.class.getDeclaredField("mMenu");
        field.setAccessible(true);
        return (Menu) field.get(activity);
    }

    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    // the rows of a file list: "name | size | time", and the icons
    private static List<String> files(ListView list, List<Integer> icons) {
        // Each row's view is built fresh from the adapter with no convertView, so rows outside the
        // visible area are read as well. A row reads like "name | 12 B | dd.MM.yyyy HH:mm". When
        // icons is not null, it gets the resource id of each row's icon in the same order.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.hld_name) + " | " + text(row, R.id.hld_size) + " | " + text(row, R.id.hld_time));
            if (icons != null) {
                icons.add(shadowOf(((ImageView) row.findViewById(R.id.hld_icon)).getDrawable()).getCreatedFromResId());
            }
        }
        return rows;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // the latest alert that is not the progress dialog
    private static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so a progress dialog still on top is reported as
        // null, the same as when no alert was shown.
        return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void vehicleFilesListAndAPictureUploadShowsInTheSentList() throws Exception {
        HLDActivity files = openFromVehicleMenu(1001, R.string.HLD_Files, HLDActivity.class);
        // The received list (R.id.listView) fills asynchronously, so the test waits for its first
        // row.
        TestSupport.await(() -> list(files, R.id.listView) != null && list(files, R.id.listView).getAdapter().getCount() > 0);
        // received yesterday 10:15 Berlin, shown in the device's zone
        ZonedDateTime written = Instant.ofEpochMilli(TrackingServer.now()).atZone(ZoneId.of("Europe/Berlin"))
                .minusDays(1).withHour(10).withMinute(15).withZoneSameInstant(ZoneId.systemDefault());
        List<Integer> icons = new ArrayList<>();
        List<String> received = files(list(files, R.id.listView), icons);
        assertEquals(1, received.size());
        assertTrue(received.get(0), received.get(0).matches("lieferschein_4711\\.txt \\| \\d+ B \\| "
                + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date.from(written.toInstant()))));
        assertEquals(R.drawable.hld_file, (int) icons.get(0));

        // btnOut switches to the sent list (R.id.list), which this vehicle has one entry in.
        files.findViewById(R.id.btnOut).performClick();
        TestSupport.await(() -> list(files, R.id.list).getAdapter().getCount() == 1);
        assertTrue(files(list(files, R.id.list), null).get(0).startsWith("tourplan.txt | "));

        // upload: the picker, then its picture goes to the vehicle
        assertNotNull(menu(files).findItem(200));
        files.onOptionsItemSelected(menu(files).findItem(200));
        // Selecting item 200 starts an ACTION_GET_CONTENT picker for images and waits for its
        // result.
        Intent picker = shadowOf(files).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // Switching back to the received list first means the later btnOut check shows that the
        // upload itself moved the screen to the sent list.
        files.findViewById(R.id.btnIn).performClick();
        TestSupport.await(() -> list(files, R.id.listView).getAdapter().getCount() == 1);
        // A 40x30 blue PNG is registered under the content Uri, so the activity reads these bytes
        // when it opens the picked Uri.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/42");
        shadowOf(files.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(files).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));

        // The sent list grows from one to two entries; the new picture is the first row. Its name
        // uses .jpg whatever the picked format was, and its size may be in B or kB with the
        // locale's separators.
        TestSupport.await(() -> list(files, R.id.list).getAdapter().getCount() == 2);
        assertTrue(((CompoundButton) files.findViewById(R.id.btnOut)).isChecked());
        icons.clear();
        String sent = files(list(files, R.id.list), icons).get(0);
        assertTrue(sent, sent.matches("IMG_\\d{8}_\\d{6}\\.jpg \\| [\\d.,]+ (B|kB) \\| .+"));
        assertEquals(R.drawable.hld_image_file, (int) icons.get(0));
    }

    @Test
    public void filesOfAllVehiclesFromTheListScreenHaveNoUpload() throws Exception {
        // The files entry of the vehicle list's own menu opens the file screen for all vehicles at
        // once.
        shadowOf(login()).clickMenuItem(R.id.action_files_all);
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        HLDActivity files = Robolectric.buildActivity(HLDActivity.class, intent).setup().get();
        TestSupport.await(() -> list(files, R.id.listView) != null && list(files, R.id.listView).getAdapter().getCount() > 0);
        // anyMatch is used because the received list spans every vehicle, so it may hold rows
        // other than this one.
        assertTrue(files(list(files, R.id.listView), null).stream().anyMatch(r -> r.startsWith("lieferschein_4711.txt | ")));
        files.findViewById(R.id.btnOut).performClick();
        TestSupport.await(() -> list(files, R.id.list).getAdapter().getCount() == 2);
        List<Integer> icons = new ArrayList<>();
        List<String> sent = files(list(files, R.id.list), icons);
        assertTrue(sent.get(0).startsWith("tourplan.txt | ") && sent.get(1).startsWith("frachtbrief.pdf | "));
        // The second sent row is the PDF, and its icon resource differs from the text and image
        // icons.
        assertEquals(R.drawable.hld_pdf_file, (int) icons.get(1));
        assertNull(menu(files).findItem(200));
    }

    @Test
    public void outboxSwitchesAnOutputAndTheLiveRefreshShowsIt() throws Exception {
        OutputBoxActivity outbox = openFromVehicleMenu(1001, R.string.Outbox, OutputBoxActivity.class);
        // Vehicle 1001 starts with Output 1 set. Clicking Output 3 clears Output 1, so only one
        // output is checked at a time.
        assertTrue(((CompoundButton) outbox.findViewById(R.id.output_1)).isChecked()); // as the vehicle stands
        outbox.findViewById(R.id.output_3).performClick();
        assertFalse(((CompoundButton) outbox.findViewById(R.id.output_1)).isChecked());

        // The first press of item 200 only shows the summary page and renames the item to the send
        // title. The second press sends.
        outbox.onOptionsItemSelected(menu(outbox).findItem(200));
        assertEquals(View.VISIBLE, outbox.findViewById(R.id.outbox_page_summary).getVisibility());
        assertEquals("Sprinter M-GX 101: Output 1 → Output 3", text(outbox.getWindow().getDecorView(), R.id.outbox_summary_text));
        assertEquals(outbox.getString(R.string.Senden), menu(outbox).findItem(200).getTitle().toString());

        outbox.onOptionsItemSelected(menu(outbox).findItem(200));
        TestSupport.await(outbox::isFinishing);
        assertEquals(outbox.getString(R.string.outbox_sent), latestAlert());

        // the next live refresh of the list keeps the new state: the server has it
        AtomicInteger refreshes = new AtomicInteger();
        DeviceManager.getDeviceManager().addObserver((o, what) -> refreshes.incrementAndGet());
        TestSupport.await(() -> refreshes.get() > 0);
        assertEquals(3, DeviceManager.getDeviceManager().selectedDevice().digi);
    }

    @Test
    public void outboxShowsTheServersRefusal() throws Exception {
        OutputBoxActivity outbox = openFromVehicleMenu(1002, R.string.Outbox, OutputBoxActivity.class);
        // Changing the stored password after login makes the server refuse the send.
        GPSAPIClient.getAccount().setPassword("changed-elsewhere");
        outbox.findViewById(R.id.output_4).performClick();
        outbox.onOptionsItemSelected(menu(outbox).findItem(200));
        outbox.onOptionsItemSelected(menu(outbox).findItem(200));
        TestSupport.await(outbox::isFinishing);
        // The alert carries the server's refusal text, and digi keeps vehicle 1002's earlier value
        // of 2.
        assertEquals("wrong user or password", latestAlert());
        assertEquals(2, DeviceManager.getDeviceManager().selectedDevice().digi);
    }

    @Test
    public void jobEditorViewsBindAndReport() throws Exception {
        // A bare Activity is enough as host for the generated view builders (the _ classes).
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JobHeaderView header = JobHeaderView_.build(activity);
        JobDetails details = new JobDetails();
        // With clickedSend set, binding an empty name shows the name error. Typing writes the text
        // back into details, and binding again clears the error.
        details.setClickedSend(true);
        header.bind(details);
        EditText name = (EditText) header.findViewById(R.id.job_name);
        assertEquals(activity.getString(R.string.job_header_error_name), String.valueOf(name.getError()));
        name.setText("Tour Nord");
        assertEquals("Tour Nord", details.getName());
        header.bind(details);
        assertNull(name.getError());

        Address berlin = new Address(Locale.GERMANY);
        berlin.setAddressLine(0, "Unter den Linden 1");
        berlin.setAddressLine(1, "10117 Berlin");
        LatLng where = new LatLng(52.517, 13.389);
        // The placemark is cached for the exact coordinate, so the station view can fill its
        // address from the cache.
        PlacemarkCache.sharedCache().addPlacemark(berlin, where);
        Station station = new Station(new Destination(where));
        station.setCompleteUntil(new Date(0));
        JobStationView view = JobStationView_.build(activity);
        AtomicReference<String> reported = new AtomicReference<>("");
        // Each callback appends its word, so the final string shows that every click reached its
        // own callback once, in click order. The fourth callback is null.
        view.setCallback(s -> reported.set(reported.get() + "delete "), s -> reported.set(reported.get() + "date "),
                s -> reported.set(reported.get() + "address "), null);
        view.bind(station);
        TestSupport.await(() -> text(view, R.id.job_address).contains("Berlin"));
        // The two address lines are joined with a comma and a line break.
        assertEquals("Unter den Linden 1,\n10117 Berlin", text(view, R.id.job_address));
        // completeUntil at epoch 0 is formatted in the JVM default zone, like the expected text.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(0)), text(view, R.id.job_station_due));
        ((EditText) view.findViewById(R.id.job_station_message)).setText("Rampe 3");
        assertEquals("Rampe 3", station.getMessageToDriver());
        view.findViewById(R.id.job_delete).performClick();
        view.findViewById(R.id.job_station_due).performClick();
        view.findViewById(R.id.job_address).performClick();
        assertEquals("delete date address ", reported.get());

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(station, 0);
        // The read position must go back to 0 after writing, or readParcelable would start past
        // the data.
        parcel.setDataPosition(0);
        Station back = parcel.readParcelable(Station.class.getClassLoader());
        assertEquals(where, back.getAddress().getCoordinate());
        // The add-station view only has to build without error.
        assertNotNull(JobAddStationView_.build(activity));
    }
}
