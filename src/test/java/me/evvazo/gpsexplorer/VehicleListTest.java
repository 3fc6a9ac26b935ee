/*
 * Robolectric tests of the vehicle list opened after login. They cover simple and detailed cells,
 * search, logout and a second account, the refresh interval from the preferences, tapping a
 * vehicle, the speedometer popup, FMS short-view fields, the Bluetooth trailer dialog and the
 * status board. Activities started through start have their controllers recorded, so that
 * stopBackground can tear them down after each test. Rows are filled by DeviceManager's
 * asynchronous refreshes, so most checks poll with TestSupport.await, and helpers lay views out at
 * 480 × 4000 px so that rows exist as child views before they are searched by name.
 */
package me.evvazo.gpsexplorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
import org.robolectric.shadows.ShadowSystemClock;

import me.evvazo.gpsexplorer.Controller.StatusBoardActivity;
import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Widget.DigiView;
import me.evvazo.gpsexplorer.Widget.SatCountView;
import me.evvazo.gpsexplorer.update.Repository;
import me.evvazo.gpsexplorer.update.controller.selectfmsfield.SelectFmsFieldActivity;
import trackingserver.TrackingServer;

// jobs J3-J6 and J20 of the vehicle list, from the login against the server stand-in
@RunWith(RobolectricTestRunner.class)
public class VehicleListTest {
    /**
     * Display names as the cells show them. The tests refer to the same vehicles by ID: 1001 is
     * the Sprinter, 1002 the Actros and 1003 the Caddy.
     */
    private static final String ACTROS = "Actros M-GX 202", CADDY = "Caddy M-GX 303", CRAFTER = "Crafter M-BK 404 (Nacht)",
            SPRINTER = "Sprinter M-GX 101";
    /**
     * Controllers of the activities started through start. A test that tears an activity down
     * itself removes that controller first, so it is not destroyed twice.
     */
    private final List<ActivityController<?>> mStarted = new ArrayList<>();

    @Before
    public void server() throws Exception {
        TestSupport.reset();
    }

    @After
    public void stopBackground() {
        // Each recorded activity is paused, stopped and destroyed before
        // TestSupport.stopBackground runs.
        for (ActivityController<?> c : mStarted) c.pause().stop().destroy();
        TestSupport.stopBackground();
    }

    private <T extends Activity> T start(Class<T> activity, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(activity, intent).setup();
        mStarted.add(c);
        return c.get();
    }


    // logs in as demo with the stored refresh interval (pref_auto_renew, s) and waits for the vehicles
    private MainActivity openList(String renew) {
        // commit writes the value synchronously, so it is stored before MainActivity reads it. The
        // interval is stored as a string, such as "1" or "600".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_auto_renew", renew).commit();
        Intent list = TestSupport.login("demo", "demo123");
        MainActivity main = start(MainActivity.class, list);
        // The Sprinter comes last in the list's order, so once its row appears, the list is
        // filled.
        TestSupport.await(() -> cell(main, SPRINTER) != null);
        return main;
    }

    private static void layout(View view) {
        // requestLayout forces a fresh pass even when the size is unchanged, so rows reflect the
        // adapter's latest data. The exact 480 × 4000 specs give room for every row.
        view.requestLayout();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    // the shown rows of a list or grid, each with its TextView nameId showing name
    private static View row(ViewGroup list, int nameId, String name) {
        layout(list);
        // Returns the first laid-out child whose name view matches, or null when there is none.
        // Children without that view ID are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(nameId);
            if (label != null && name.equals(label.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private static View cell(MainActivity main, String name) {
        // The name view ID depends on DeviceListVC.mDetailed, so the lookup works in both simple
        // and detailed mode.
        return row((ViewGroup) main.findViewById(R.id.lv_vehicles), DeviceListVC.mDetailed
                ? R.id.list_item_vehicle_detailed_vehicle_name : R.id.list_item_vehicle_simple_vehicle_name, name);
    }

    // taps the Actros' second short-view slot once the configuration is loaded (a tap while it reloads is ignored)
    // and the slot is filled or empty (a reply sent before the last save may bring the old one back); the check and
    // the tap run in one step of the wait, so that no reply is handled between them
    private static void tapShortView(MainActivity main, boolean filled) {
        boolean[] tapped = {false};
        // With ||, once tapped is true every later evaluation returns true without tapping again.
        // The assignment stores performClick's result, so a click that no listener handles leaves
        // tapped false and is tried again. getFmsShortViewField(1002, 1) is the Actros' zero-based
        // slot 1, which is short_view_2.
        TestSupport.await(() -> tapped[0] || Repository.DEVICES_MANAGER.isShortViewConfigLoaded()
                && (Repository.DEVICES_MANAGER.getFmsShortViewField(1002, 1) != null) == filled
                && (tapped[0] = cell(main, ACTROS).findViewById(R.id.short_view_2).performClick()));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int image(View view, int id) {
        // Returns the resource ID that the image's drawable was created from, as recorded by
        // Robolectric.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static List<String> names(MainActivity main) {
        // Reads the simple cells' name view, so it applies only while the list is in simple mode.
        ListView list = (ListView) main.findViewById(R.id.lv_vehicles);
        layout(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.list_item_vehicle_simple_vehicle_name));
        }
        return names;
    }

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Skips progress dialogs in the same way as in the actions tests, so it returns only
        // alerts that carry a message.
        return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
    }

    private static boolean red(View cell, int id) {
        // True when the image carries a red SRC_ATOP tint. The two filters are compared by
        // equality, not by identity.
        return new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP).equals(((ImageView) cell.findViewById(id)).getColorFilter());
    }

    @Test
    public void listShowsEveryVehicleInSimpleAndDetailedCells() {
        TestSupport.serverTime(0, 6, 0);   // all parked; the Actros last drove yesterday, its job of today is due
        // With an interval of 1 s, the refreshes follow one another quickly enough for the waits
        // below.
        MainActivity main = openList("1");
        TestSupport.await(() -> red(cell(main, ACTROS), R.id.list_item_vehicle_simple_status_indicator));
        // The four vehicles appear in name order.
        assertEquals(Arrays.asList(ACTROS, CADDY, CRAFTER, SPRINTER), names(main));
        assertEquals("0.0 km/h", text(cell(main, ACTROS), R.id.list_item_vehicle_simple_vehicle_speed));

        main.findViewById(R.id.switch_detail).performClick();
        ShadowLooper.idleMainLooper();
        View actros = cell(main, ACTROS);
        // The detailed cell pads the ID to six digits, so 1002 becomes "001002".
        assertEquals("ID:001002", text(actros, R.id.list_item_vehicle_detailed_vehicle_id));
        assertEquals("Tour Augsburg - Ingolstadt", text(actros, R.id.list_item_vehicle_detailed_vehicle_job));
        // Expects the mileage with a dot as thousands separator, for example three digits, a dot,
        // three digits and " km".
        assertTrue(text(actros, R.id.mileage_text_view).matches("\\d{3}\\.\\d{3} km"));
        assertEquals(R.drawable.batterie_voll, image(actros, R.id.list_item_vehicle_detailed_battery));
        assertEquals(R.drawable.dt_digitalanzeige_d2, image(actros, R.id.digital_status));
        assertEquals(R.drawable.statusboard_gruen, image(actros, R.id.list_item_vehicle_detailed_status_board));
        // The message indicator shows for the Actros and stays hidden for the Caddy.
        assertEquals(View.VISIBLE, actros.findViewById(R.id.list_item_vehicle_message).getVisibility());
        View caddy = cell(main, CADDY);
        assertEquals(R.drawable.batterie_leer, image(caddy, R.id.list_item_vehicle_detailed_battery));
        assertEquals(View.GONE, caddy.findViewById(R.id.list_item_vehicle_message).getVisibility());

        // pref_show_job off: the next refresh hides the job
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("pref_show_job", false).commit();
        // The preference is read at refresh time, so the job text disappears without reopening the
        // list.
        TestSupport.await(() -> text(cell(main, ACTROS), R.id.list_item_vehicle_detailed_vehicle_job).isEmpty());

        main.findViewById(R.id.switch_detail).performClick();
        ShadowLooper.idleMainLooper();
        // Switching back replaces the detailed cells with simple ones.
        assertNotNull(cell(main, ACTROS).findViewById(R.id.car_simple_cell));
    }

    // demo shares the vehicle with gast, as the web-access screen does
    private static void shareWithGast(int deviceId) throws Exception {
        // Calls the server's API directly, without any app screen. deviceId picks which of demo's
        // vehicles the gast account gets.
        TestSupport.api("module=devices&action=allowwebaccess&deviceid=" + deviceId
                + "&email=gast@fleet.example&valid=5&licence=7F3A-22C9-DEMO");
    }

    @Test
    public void afterLogoutTheNextAccountsListShowsItsOwnVehicles() throws Exception {
        MainActivity demo = openList("1");
        // Shares the Caddy, so it is the only vehicle the gast account sees after the switch.
        shareWithGast(1003);
        SettingActivity settings = start(SettingActivity.class, null);
        ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content)).pressedLogout();
        // Logout drops the manager's sorted devices, so no vehicle of the previous account stays
        // available to the next one.
        assertNull(DeviceManager.getDeviceManager().getSortedDevices());
        assertEquals(4, names(demo).size());   // the list behind still lays out its rows until the task is cleared
        for (ActivityController<?> c : mStarted) c.pause().stop().destroy();   // the login screen clears the task
        // Emptying the list keeps the @After teardown from destroying these controllers a second
        // time.
        mStarted.clear();

        MainActivity gast = start(MainActivity.class, TestSupport.login("gast", "gast123"));
        TestSupport.await(() -> names(gast).equals(Collections.singletonList(CADDY)));
        // a vehicle comes while the list is open: the refresh keeps the search, then shows it
        EditText search = (EditText) gast.findViewById(R.id.vehicle_search);
        // The search is case-insensitive, since "caddy" finds "Caddy M-GX 303".
        search.setText("caddy");
        shareWithGast(1001);
        // Two devices in the manager show that a refresh has brought the newly shared Sprinter.
        // The list still shows only the Caddy, because the search text is kept.
        TestSupport.await(() -> DeviceManager.getDeviceManager().mDevices.size() == 2);
        assertEquals(Collections.singletonList(CADDY), names(gast));
        search.setText("");
        TestSupport.await(() -> names(gast).equals(Arrays.asList(CADDY, SPRINTER)));
    }

    @Test
    public void aChangedRefreshIntervalBringsTheVehiclesNewValues() {
        TestSupport.serverTime(0, 6, 0);
        MainActivity main = openList("600");   // the first refresh would come after 5 minutes
        SettingActivity settings = start(SettingActivity.class, null);
        // The interval is changed while the list is open. The wait below can only pass in time if
        // the list picks up the new 1 s interval.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("pref_auto_renew", "1").commit();
        TestSupport.await(() -> red(cell(main, ACTROS), R.id.list_item_vehicle_simple_status_indicator));
        assertEquals("0.0 km/h", text(cell(main, ACTROS), R.id.list_item_vehicle_simple_vehicle_speed));

        TrackingServer.advance(20);   // the Actros is on its way to Augsburg
        TestSupport.await(() -> !"0.0 km/h".equals(text(cell(main, ACTROS), R.id.list_item_vehicle_simple_vehicle_speed)));
        // mDevices is keyed by device ID, so 1002 is the Actros.
        assertTrue(DeviceManager.getDeviceManager().mDevices.get(1002).speed > 0);
    }

    @Test
    public void searchLeavesTheMatchingVehicles() {
        MainActivity main = openList("1");
        EditText search = (EditText) main.findViewById(R.id.vehicle_search);
        // "m-gx" matches three plates case-insensitively, and the Crafter's plate (M-BK) is left
        // out.
        search.setText("m-gx");
        TestSupport.await(() -> names(main).size() == 3);
        assertFalse(names(main).contains(CRAFTER));

        // a refresh, then another search
        int[] refreshes = {0};
        // DeviceManager notifies its observers on each refresh. Counting them lets the test wait
        // until at least one refresh has run after the search, before searching again.
        DeviceManager.getDeviceManager().addObserver((o, arg) -> refreshes[0]++);
        TestSupport.await(() -> refreshes[0] > 0);
        search.setText("nacht");
        TestSupport.await(() -> names(main).equals(Collections.singletonList(CRAFTER)));
        assertEquals(4, DeviceManager.getDeviceManager().getSortedDevices().size());   // what the other screens show
        search.setText("");
        TestSupport.await(() -> names(main).size() == 4);
    }

    @Test
    public void tappingAVehicleOpensItsScreen() {
        MainActivity main = openList("1");
        ListView list = (ListView) main.findViewById(R.id.lv_vehicles);
        ((EditText) main.findViewById(R.id.vehicle_search)).setText("caddy");
        TestSupport.await(() -> names(main).size() == 1);
        View caddy = cell(main, CADDY);
        // The click passes the row's adapter position, as a real tap would. The listener selects
        // the device and starts its detail screen.
        list.performItemClick(caddy, list.getPositionForView(caddy), 0);
        assertEquals(1003, DeviceManager.getDeviceManager().selectedDevice().getIdNum());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CarDetailActivity.class.getName(), next.getComponent().getClassName());
        CarDetailActivity detail = start(CarDetailActivity.class, next);
        assertEquals(CADDY, text(detail, R.id.car_detail_name));
    }

    @Test
    public void speedometerFollowsTheSelectedVehicle() {
        TestSupport.serverTime(0, 6, 0);
        MainActivity main = openList("1");
        TestSupport.await(() -> red(cell(main, ACTROS), R.id.list_item_vehicle_simple_status_indicator));
        // Selects the Actros directly, without tapping its row.
        DeviceManager.getDeviceManager().selectDeviceWithID(1002);
        CarDetailActivity detail = start(CarDetailActivity.class, new Intent(main, CarDetailActivity.class)
                .putExtra("contentid", R.layout.activity_car_detail));
        detail.findViewById(R.id.car_detail_tacho).performClick();
        // The tachometer button opens a PopupWindow, which is reached through the application's
        // shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        TextView speed = (TextView) popup.getContentView().findViewById(R.id.speed);
        assertEquals("0.0", speed.getText().toString());

        TrackingServer.advance(20);
        TestSupport.await(() -> DeviceManager.getDeviceManager().mDevices.get(1002).speed > 0);
        // Formats the speed as the popup does, with one decimal. The popup may update later than
        // the manager, so the next line waits for it.
        String now = String.format("%.1f", (float) DeviceManager.getDeviceManager().mDevices.get(1002).speed);
        TestSupport.await(() -> now.equals(speed.getText().toString()));
        // The popup's image button closes it.
        popup.getContentView().findViewById(R.id.imageButton).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void fmsShortViewFieldIsChosenKeptAndShown() {
        MainActivity main = openList("1");
        main.findViewById(R.id.switch_detail).performClick();
        // The detailed cell shows the field name and value that the stored short-view
        // configuration assigns to the Actros' slot 2.
        TestSupport.await(() -> "Kühlmitteltemperatur".equals(text(cell(main, ACTROS), R.id.short_view_2_name)));
        assertEquals("84", text(cell(main, ACTROS), R.id.short_view_2_value));

        // a filled slot: clear it for this vehicle
        tapShortView(main, true);
        assertEquals(main.getString(R.string.fms_short_view_clear_description), alert());
        // In the clear dialog, the negative button is the choice that applies to this vehicle.
        // Afterwards the slot shows the select-field prompt again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        TestSupport.await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(main.getString(R.string.fms_short_view_select_field), text(cell(main, ACTROS), R.id.short_view_2_name));

        // an empty slot: the picker with the favourites
        tapShortView(main, false);
        // The empty slot starts the field picker for a result, and its intent is reused both to
        // build the picker and to return its result.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        SelectFmsFieldActivity picker = start(SelectFmsFieldActivity.class, pick);
        RecyclerView fields = (RecyclerView) picker.findViewById(R.id.recycler_view);
        layout(fields);
        // The picker lists favourite fields, so Gesamtverbrauch and Tankfüllstand appear while
        // Motordrehzahl does not.
        View used = row(fields, R.id.fms_field_name, "Gesamtverbrauch");
        assertNotNull(row(fields, R.id.fms_field_name, "Tankfüllstand"));
        assertNull(row(fields, R.id.fms_field_name, "Motordrehzahl"));
        used.performClick();
        assertTrue(picker.isFinishing());
        // Robolectric does not pass the finished picker's result back by itself, so the test hands
        // it to the list.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // for all vehicles: saved, and the value shows
        assertEquals(main.getString(R.string.fms_short_view_apply_description), alert());
        // In the apply dialog, the positive button saves the choice for all vehicles, which is why
        // the Caddy also shows the field afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Once applied, the value is shown with one decimal.
        TestSupport.await(() -> text(cell(main, ACTROS), R.id.short_view_2_value).matches("\\d+\\.\\d"));
        assertEquals("Gesamtverbrauch", text(cell(main, CADDY), R.id.short_view_2_name));
        String[] config = {null};
        // Reads the saved FMSSHORTVIEW configuration back from the accounts data source, so the
        // check covers what the server stored, not just the screen. run() starts the request, and
        // the callback fills config.
        Repository.GPS_ACCOUNTS_DATA_SOURCE.getConfig("FMSSHORTVIEW")
                .success(json -> config[0] = json.getAsJsonObject().get("config").getAsString()).run();
        TestSupport.await(() -> config[0] != null);
        // The stored JSON maps device 1003's slot "1" to total_fuel_used and keeps an entry
        // mapping slot "0" to fuel_level.
        assertTrue(config[0], config[0].contains("\"1003\":{\"1\":\"total_fuel_used\"}"));
        assertTrue(config[0], config[0].contains("\"0\":\"fuel_level\""));
    }

    @Test
    public void bluetoothDialogListsTheTrailersTheVehicleCarries() {
        MainActivity main = openList("1");
        main.findViewById(R.id.switch_detail).performClick();
        // the background updates run every 10 s; the Bluetooth tags are due at the first run
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        TestSupport.await(() -> image(cell(main, ACTROS), R.id.list_item_vehicle_detailed_bluetooth) == R.drawable.bluetooth_icon_connected);
        cell(main, ACTROS).findViewById(R.id.list_item_vehicle_detailed_bluetooth).performClick();
        // The dialog lists a header line, followed by one line for each connected trailer tag,
        // giving its name and hardware address.
        assertEquals(main.getString(R.string.bluetooth_trailer_tags_connected) + "\nKühlauflieger KA-1 (AC:23:3F:A0:00:01)", alert());
        // the Sprinter's tag was last seen 3 hours ago
        cell(main, SPRINTER).findViewById(R.id.list_item_vehicle_detailed_bluetooth).performClick();
        // A tag last seen too long ago counts as not connected, so the Sprinter's dialog shows the
        // no-tags message.
        assertEquals(main.getString(R.string.bluetooth_trailer_no_tags_connected), alert());
    }

    @Test
    public void statusBoardShowsAllVehiclesAndFollowsTheList() {
        TestSupport.serverTime(0, 6, 0);
        MainActivity main = openList("1");
        TestSupport.await(() -> red(cell(main, ACTROS), R.id.list_item_vehicle_simple_status_indicator));
        shadowOf(main).clickMenuItem(R.id.action_statusboard);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StatusBoardActivity.class.getName(), next.getComponent().getClassName());
        // The observer count is taken before the board starts, so the check at the end can show
        // that the board's observer is gone again.
        int observers = DeviceManager.getDeviceManager().countObservers();
        StatusBoardActivity board = start(StatusBoardActivity.class, next);
        ViewGroup grid = (ViewGroup) board.findViewById(R.id.gridview);
        View actros = row(grid, R.id.name, ACTROS);
        // The board shows one cell for each of the four vehicles.
        assertEquals(4, grid.getChildCount());
        assertEquals("0.0 km/h", text(actros, R.id.Lbl_speed));
        assertEquals(11, ((SatCountView) actros.findViewById(R.id.satCountView)).getSatCount());
        // The digital view's state must match the value the server reports for the Actros.
        assertEquals(2, ((DigiView) actros.findViewById(R.id.Lbl_Digital)).getState());
        assertEquals(R.drawable.batterie_voll, image(actros, R.id.imageViewAkku));
        assertEquals(R.drawable.statusboard_gruen, image(actros, R.id.imageViewStatusboard));
        assertEquals(R.drawable.batterie_leer, image(row(grid, R.id.name, CADDY), R.id.imageViewAkku));

        TrackingServer.advance(20);
        // The board follows the manager's refreshes, so the Actros' speed changes on the board
        // without reopening it.
        TestSupport.await(() -> !"0.0 km/h".equals(text(row(grid, R.id.name, ACTROS), R.id.Lbl_speed)));
        board.findViewById(R.id.button_close).performClick();
        assertTrue(board.isFinishing());
        // the closed board no longer follows the vehicles
        mStarted.remove(mStarted.size() - 1).pause().stop().destroy();
        assertEquals(observers, DeviceManager.getDeviceManager().countObservers());
    }
}
