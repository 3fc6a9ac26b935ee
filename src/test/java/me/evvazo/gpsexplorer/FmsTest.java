/*
 * Robolectric tests of a vehicle's FMS screens, opened from its detail menu after login, against
 * the test server whose clock the tests set and advance. Before each test the static
 * sharedController of FMSController is cleared by reflection, which drops the controller held by
 * an earlier test. Helpers lay lists out at a fixed size so their rows exist as children. They
 * read rows as label=value text with greyed labels marked, and reach the private mMenu and
 * mTitleProgress fields by reflection. A live refresh is triggered by advancing the server and
 * idling the main looper 15 s. Each visit after the first is rebuilt from the Intent the menu
 * started.
 */
package me.evvazo.gpsexplorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import me.evvazo.gpsexplorer.Controller.BaseActionActivity;
import me.evvazo.gpsexplorer.FMS.FMSController;
import me.evvazo.gpsexplorer.FMS.FMSDashboardActivity;
import me.evvazo.gpsexplorer.FMS.FMSMainActivity;
import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSAPIClient;
import trackingserver.TrackingServer;

// issue 11: the FMS pages, blocks, favourites and dashboard of a vehicle, from its menu after login
@RunWith(RobolectricTestRunner.class)
public class FmsTest {
    /**
     * Set by openFms from the Intent the detail menu started. reopen builds every later visit from
     * it, so later visits get the same extras without going through the menu.
     */
    private Intent mFmsIntent;

    @Before
    public void server() throws Exception {
        TestSupport.reset();
        Field shared = FMSController.class.getDeclaredField("sharedController");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    @After
    public void stopBackground() {
        TestSupport.stopBackground();
    }


    // logs in, selects the vehicle as the list does and taps FMS in its menu (CarDetailActivity)
    private ActivityController<FMSMainActivity> openFms(int deviceId) {
        Intent list = TestSupport.login("demo", "demo123");
        // the login keeps the account's files under /data/data/<package>: the app's data directory here
        GPSAPIClient.getAccount().setStorePath(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        DeviceManager devices = DeviceManager.getDeviceManager();
        TestSupport.await(() -> devices.getSortedDevices() != null && !devices.getSortedDevices().isEmpty());
        // The detail screen is built from an Intent with only a layout id, so the vehicle is
        // selected in DeviceManager first.
        devices.selectDeviceWithID(deviceId);

        Intent detail = new Intent(RuntimeEnvironment.getApplication(), CarDetailActivity.class).putExtra("contentid", R.layout.activity_car_detail);
        CarDetailActivity car = Robolectric.buildActivity(CarDetailActivity.class, detail).setup().get();
        ListView menu = (ListView) car.findViewById(R.id.car_detail_menu);
        @SuppressWarnings("unchecked")
        int row = ((ArrayAdapter<String>) menu.getAdapter()).getPosition(car.getString(R.string.FMS));
        menu.performItemClick(null, row, row);
        mFmsIntent = shadowOf(car).getNextStartedActivity();
        return reopen();
    }

    // the FMS screen again (the next visit), loaded
    private ActivityController<FMSMainActivity> reopen() {
        // setup() runs create through resume. The controller is returned only once fmslistView has
        // an adapter.
        ActivityController<FMSMainActivity> controller = Robolectric.buildActivity(FMSMainActivity.class, mFmsIntent).setup();
        TestSupport.await(() -> list(controller.get(), R.id.fmslistView).getAdapter() != null);
        return controller;
    }

    private static ListView list(BaseActionActivity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(BaseActionActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Without a measure and layout pass, a ListView has no child views, so getChildAt would find
     * no row. The fixed 480 by 3000 size lets many rows be laid out at once.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 3000);
    }

    private static void clickRow(ListView list, int position) {
        layout(list);
        // ListView children cover only the rows on screen, so the child index is the position
        // minus the first visible one. For example, first visible 0 and position 2 give child 2.
        // Idling the looper runs the work the click posts.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        ShadowLooper.idleMainLooper();
    }

    // the rows' label (and value) texts; a greyed label is marked "(grey)"
    private static List<String> rows(ListView list, int label, int value) {
        layout(list);
        List<String> rows = new ArrayList<>();
        // The adapter count includes footer views, so subtracting them stops the loop before the
        // footers. A row reads like "Fahrzeug(grey)" or "Geschwindigkeit=50 km/h"; value 0 gives
        // the label alone.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView labelView = row.findViewById(label);
            rows.add(labelView.getText() + (labelView.isEnabled() ? "" : "(grey)")
                    + (value == 0 ? "" : "=" + text(row, value)));
        }
        return rows;
    }

    private static MenuItem menuItem(BaseActionActivity activity, int id) throws Exception {
        Field field = BaseActionActivity.class.getDeclaredField("mMenu");
        field.setAccessible(true);
        return ((Menu) field.get(activity)).findItem(id);
    }

    private static int starIcon(FMSMainActivity activity) throws Exception {
        // Tells the filled star (stern) from the grey one (stern_grau) by the resource the icon
        // was created from.
        return shadowOf(menuItem(activity, R.id.fms_menu_fav).getIcon()).getCreatedFromResId();
    }

    private static void star(FMSMainActivity activity) throws Exception {
        activity.onOptionsItemSelected(menuItem(activity, R.id.fms_menu_fav));
    }

    // the next fms/get, 14 s after the last one
    private static void nextRefresh(Supplier<String> shown) {
        String before = shown.get();
        TrackingServer.advance(3); // past the next track point
        // Idling 15 s covers the 14 s interval, so the scheduled fms/get fires; the wait then
        // lasts until the watched text differs from before.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        TestSupport.await(() -> !before.equals(shown.get()));
    }

    private static boolean shows(View view, String text) {
        // Depth-first search for a TextView with exactly this text. isShown also requires every
        // ancestor to be visible, so a hidden tooltip does not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // the bar's progress wheel, shown while an fms/get runs
    private static boolean loading(BaseActionActivity activity) {
        try {
            Field progress = BaseActionActivity.class.getDeclaredField("mTitleProgress");
            progress.setAccessible(true);
            // A non-null mTitleProgress means the wheel is up. A reflection failure becomes an
            // AssertionError, so callers need no throws clause.
            return progress.get(activity) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String savedFavourites() throws Exception {
        File file = new File(GPSAPIClient.getAccount().fmsFavFilePath());
        // Returns "" while no favourites file exists. Otherwise the file holds one key per line,
        // each ending in a line break.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void fmsPagesListTheBlocksAndRefreshTheirValues() {
        TestSupport.serverTime(0, 10, 30); // vehicle 1002 drives 10:10-10:58 Berlin
        ActivityController<FMSMainActivity> screen = openFms(1002);
        FMSMainActivity fms = screen.get();
        assertEquals("FMS", text(fms, R.id.titleLabel));
        assertEquals("Fahrzeugdaten (FMS)", text(fms, R.id.descLabel));
        // "(grey)" is stripped because greying depends on the age of the data, which another test
        // checks.
        assertEquals(Arrays.asList("Fahrzeug", "Fahrer", "GPS"),
                rows(list(fms, R.id.fmslistView), R.id.list_item_vehicle_simple_vehicle_name, 0).stream()
                        .map(r -> r.replace("(grey)", "")).collect(Collectors.toList()));
        String first = text(fms, R.id.update_status);
        assertTrue(first, first.matches("Last change: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        nextRefresh(() -> text(fms, R.id.update_status));
        // The fixed-width yyyy-MM-dd HH:mm:ss text sorts the same way as time, so a greater string
        // means a later change.
        assertTrue(text(fms, R.id.update_status).compareTo(first) > 0);

        // left: no further fms/get
        TestSupport.await(() -> !loading(fms));
        screen.pause().stop().destroy();
        FMSController controller = FMSController.getFMSController(null);
        Object last = controller.fmsData;
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertFalse(loading(fms));
        assertSame(last, controller.fmsData);
    }

    @Test
    public void aVisitLeftBeforeItsValuesCameKeepsTheNextOneLoading() {
        openFms(1002).pause().stop().destroy();
        // left at once, while its fms/get runs; the next visit loads its list again
        Robolectric.buildActivity(FMSMainActivity.class, mFmsIntent).create().start().postCreate(null).resume().pause().stop().destroy();
        reopen();
    }

    @Test
    public void aLabelIsGreyedWhenItsValuesAreOlderThanFiveMinutesOrEmpty() throws Exception {
        FMSMainActivity fms = openFms(1001).get(); // no CAN bus: only its GPS block has values
        Field stamp = FMSController.class.getDeclaredField("mLastFMSTimestamp");
        stamp.setAccessible(true);
        FMSController controller = FMSController.getFMSController(null);

        // Worked example for vehicle 1001, whose Fahrzeug and Fahrer blocks have no values: a
        // timestamp one minute old keeps GPS active, while six minutes old greys it too. The limit
        // lies between, at five minutes.
        stamp.set(controller, new Date(System.currentTimeMillis() - 60000));
        assertEquals(Arrays.asList("Fahrzeug(grey)", "Fahrer(grey)", "GPS"),
                rows(list(fms, R.id.fmslistView), R.id.list_item_vehicle_simple_vehicle_name, 0));
        stamp.set(controller, new Date(System.currentTimeMillis() - 6 * 60000));
        assertEquals(Arrays.asList("Fahrzeug(grey)", "Fahrer(grey)", "GPS(grey)"),
                rows(list(fms, R.id.fmslistView), R.id.list_item_vehicle_simple_vehicle_name, 0));
    }

    @Test
    public void aBlockShowsItsFieldsAndTheStarTogglesAFavourite() throws Exception {
        TestSupport.serverTime(0, 10, 30); // vehicle 1002 drives 10:10-10:58 Berlin
        FMSMainActivity fms = openFms(1002).get();
        // Row 0 opens the Fahrzeug block. Its fields are checked at indexes 0, 2 and 6 of the
        // block list.
        clickRow(list(fms, R.id.fmslistView), 0);
        assertEquals("Fahrzeug", fms.getBarTitle().toString());
        assertEquals("Motor und Fahrt", text(fms, R.id.block_fms_title));
        List<String> fields = rows(list(fms, R.id.blocklistView), R.id.block_list_title, R.id.block_list_value);
        assertTrue(fields.toString(), fields.get(0).matches("Geschwindigkeit=\\d+ km/h"));
        assertTrue(fields.toString(), fields.get(2).matches("Tankfüllstand=\\d+ %"));
        assertTrue(fields.toString(), fields.get(6).matches("Fahrtrichtung=Vorwärts"));

        clickRow(list(fms, R.id.blocklistView), 2); // Tankfüllstand: its info shows as a tooltip
        // The tooltip appears only after the looper runs its posted work.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(shows(fms.getWindow().getDecorView(), "Füllstand des Kraftstofftanks in Prozent"));
        assertEquals(R.drawable.stern_grau, starIcon(fms));
        // Each press of the star toggles the favourite, and the icon follows: grey, then filled,
        // then grey again.
        star(fms);
        assertEquals(R.drawable.stern, starIcon(fms));
        star(fms);
        assertEquals(R.drawable.stern_grau, starIcon(fms));
    }

    @Test
    public void favouritesListLiveValuesAreDeletedAndKept() throws Exception {
        TestSupport.serverTime(0, 10, 30); // vehicle 1002 drives 10:10-10:58 Berlin
        ActivityController<FMSMainActivity> first = openFms(1002);
        FMSMainActivity fms = first.get();
        // The favourites tab is opened through the view of its menu item; R.id.all then returns to
        // the block list.
        fms.findViewById(R.id.fms_menu_fav).performClick(); // the favourites tab
        ShadowLooper.idleMainLooper();
        assertEquals("FMS favourites", fms.getBarTitle().toString());
        assertTrue(shows(fms.findViewById(R.id.fms_fav), fms.getString(R.string.Keine_Favoriten)));
        fms.findViewById(R.id.all).performClick();
        clickRow(list(fms, R.id.fmslistView), 0);
        clickRow(list(fms, R.id.blocklistView), 2);
        star(fms); // Tankfüllstand
        first.pause().stop().destroy();
        // After the visit ends, the favourites file holds the one starred key.
        assertEquals("fuel_level\n", savedFavourites());

        // next visit: the saved favourite has its star before the favourites tab is opened; star a second one
        ActivityController<FMSMainActivity> next = reopen();
        FMSMainActivity again = next.get();
        clickRow(list(again, R.id.fmslistView), 0);
        clickRow(list(again, R.id.blocklistView), 2);
        // On a fresh visit the star is already filled, so saved favourites are known before the
        // favourites tab is opened.
        assertEquals(R.drawable.stern, starIcon(again));
        clickRow(list(again, R.id.blocklistView), 0);
        star(again); // Geschwindigkeit
        next.pause().stop().destroy();
        // The second favourite is appended after the first, in the order they were starred.
        assertEquals("fuel_level\nwheel_based_speed\n", savedFavourites());

        // and the next: both listed with live values; one deleted
        ActivityController<FMSMainActivity> third = reopen();
        FMSMainActivity last = third.get();
        last.findViewById(R.id.fms_menu_fav).performClick();
        ShadowLooper.idleMainLooper();
        ListView favourites = list(last, R.id.favlistView);
        List<String> rows = rows(favourites, R.id.favLabel, R.id.favValue);
        assertEquals(2, rows.size());
        // Favourites are listed in saved order, each with its live formatted value.
        assertTrue(rows.toString(), rows.get(0).matches("Tankfüllstand=\\d+ %") && rows.get(1).matches("Geschwindigkeit=\\d+ km/h"));
        nextRefresh(() -> text(last.findViewById(R.id.fms_fav), R.id.update_status)); // live values

        clickRow(favourites, 0);
        last.onOptionsItemSelected(menuItem(last, R.id.fms_fav_edit));
        layout(favourites);
        // Edit mode needs a layout pass before the first row's delete button exists as a child
        // view.
        favourites.getChildAt(0).findViewById(R.id.btnDel).performClick();
        assertEquals(1, rows(favourites, R.id.favLabel, R.id.favValue).size());
        third.pause();
        // A pause alone is enough for the file to hold only the remaining favourite.
        assertEquals("wheel_based_speed\n", savedFavourites());
    }

    @Test
    public void dashboardShowsTheValuesAndProfileInLandscape() throws Exception {
        // before the strings load, a value is formatted as its key
        assertEquals("vorwaerts", FMSController.getFMSController(null).formattedDetailStringForUIType(10, "0"));
        TestSupport.serverTime(0, 10, 30); // vehicle 1002 drives 10:10-10:58 Berlin
        openFms(1002).pause().stop().destroy(); // an earlier visit
        ActivityController<FMSMainActivity> fms = reopen();
        fms.get().findViewById(R.id.fms_title).performClick();
        Intent intent = shadowOf(fms.get()).getNextStartedActivity();
        // The dashboard Intent asks for fullscreen, and the FMS screen is paused before the
        // dashboard starts.
        assertTrue(intent.getBooleanExtra("fullscreen", false));
        fms.pause();
        ActivityController<FMSDashboardActivity> board = Robolectric.buildActivity(FMSDashboardActivity.class, intent).create();
        FMSDashboardActivity dashboard = board.get();
        WebView web = (WebView) dashboard.findViewById(R.id.webview);
        // The dashboard page is loaded during create, before any values are pushed.
        assertEquals(TestSupport.SERVER + "/gps-explorer/dashboard/dashboard.html", shadowOf(web).getLastLoadedUrl()); // before its values
        board.start().postCreate(null).resume().visible();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, dashboard.getRequestedOrientation());
        assertTrue((dashboard.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Each refresh replaces the last loaded URL with a javascript:setValues call whose JSON
        // carries the device id and the formatted texts.
        for (int i = 0; i < 3; i++) { // each refresh pushes the values, formatted
            nextRefresh(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()));
            ShadowLooper.idleMainLooper();
            String js = shadowOf(web).getLastLoadedUrl();
            assertTrue(js, js.startsWith("javascript:setValues({") && js.contains("\"deviceid\":\"1002\"")
                    && js.contains("\"direction\":\"Vorwärts\"") && js.contains("\"driver_1_card\":\"Eingesteckt\""));
        }
        dashboard.findViewById(R.id.button_call).performClick();
        assertEquals("javascript:setProfile(\"Truck\");", shadowOf(web).getLastLoadedUrl());
        // Closing goes back to portrait and finishes the dashboard.
        dashboard.findViewById(R.id.button_close).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, dashboard.getRequestedOrientation());
        assertTrue(dashboard.isFinishing());
        board.pause().stop().destroy();
        // After the dashboard is destroyed, no observer is left on the controller, not even one
        // from the paused FMS screen.
        assertEquals(0, FMSController.getFMSController(null).countObservers());
    }
}
