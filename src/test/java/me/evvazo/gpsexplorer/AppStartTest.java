/*
 * Robolectric tests that drive the app from launch through login outcomes, registration, the
 * settings screen and logout, checking the activities started, the dialogs shown and the shared
 * state left behind. Each test begins with TestSupport.reset() and ends with
 * TestSupport.stopBackground(). Login and registration finish asynchronously, so the tests poll
 * with TestSupport.await until a condition holds before asserting.
 */
package me.evvazo.gpsexplorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSAPIClient;
import me.evvazo.gpsexplorer.Model.GPSAppSettings;
import me.evvazo.gpsexplorer.update.controller.register.RegisterAccountActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void server() {
        TestSupport.reset();
    }

    @After
    public void stopBackground() {
        TestSupport.stopBackground();
    }

    private LoginActivity login(String user, String password) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_account)).setText(user);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        // The click only starts the login; callers must wait for its result.
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    // the latest alert that is not the progress dialog
    private static String latestAlert() {
        // ProgressDialog is a subclass of AlertDialog, so a spinner that is still showing counts
        // as no alert here.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
    }

    private static String text(Activity activity, int id) {
        return activity.getString(id);
    }

    /**
     * The demo account logs in, and the started MainActivity must carry the vehicles layout as
     * contentid; building MainActivity from that same intent checks that the list appears and that
     * the message-to-all action follows the account's data-over-IP flag.
     */
    @Test
    public void loginOpensTheVehicleList() {
        LoginActivity activity = login("demo", "demo123");
        // Waits until LoginActivity finishes, which this test takes as the sign that the login
        // reply was handled.
        TestSupport.await(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.layout.fragment_vehicles, next.getIntExtra("contentid", 0));
        assertTrue(GPSAPIClient.getAccount().mCanUseDataOverIP);
        assertTrue(GPSAPIClient.getAccount().mCanShare);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.lv_vehicles));
        assertTrue(messageToAllOffered(main));
        GPSAPIClient.getAccount().mCanUseDataOverIP = false;   // as for a login reply with dataoverip=0
        assertFalse(messageToAllOffered(main));
    }

    /**
     * Builds a throwaway Menu from a PopupMenu so onCreateOptionsMenu has a Menu to fill, then
     * reports whether the action is visible.
     */
    private static boolean messageToAllOffered(MainActivity main) {
        Menu menu = new PopupMenu(main, main.findViewById(R.id.lv_vehicles)).getMenu();
        main.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_message_all).isVisible();
    }

    @Test
    public void wrongPasswordShowsTheAlert() {
        LoginActivity activity = login("demo", "falsch");
        // The alert appears asynchronously, so the test waits for one before comparing its text;
        // the login screen must stay open.
        TestSupport.await(() -> latestAlert() != null);
        assertEquals(text(activity, R.string.Incorrect_GPS_Account_or_password), latestAlert());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void notActivatedAccountOffersToResendTheEmail() {
        LoginActivity activity = login("neu", "neu123");
        // Waits for the not-activated alert specifically; its negative button asks for the mail
        // again, and the next alert must confirm it was sent.
        TestSupport.await(() -> text(activity, R.string.email_not_activated_description).equals(latestAlert()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        TestSupport.await(() -> text(activity, R.string.email_sent_description).equals(latestAlert()));
        assertFalse(activity.isFinishing());
    }

    /**
     * Clicking register starts the form for a result; building RegisterAccountActivity from that
     * intent gives the form the same extras the login screen sent.
     */
    private RegisterAccountActivity registerForm(LoginActivity login) {
        login.findViewById(R.id.register_button).performClick();
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(RegisterAccountActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fills every form field, submits, and expects the form to finish with RESULT_OK; feeding its
     * result intent back into the login screen must put the registered email into the login email
     * field.
     */
    @Test
    public void registerReturnsToLoginWithTheEmail() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        RegisterAccountActivity form = registerForm(login);
        type(form, R.id.register_contact_person, "Erika Muster");
        type(form, R.id.register_phone, "+49 30 1234");
        type(form, R.id.register_email, "erika@example.org");
        type(form, R.id.register_password, "geheim1");
        type(form, R.id.register_confirm_password, "geheim1");
        type(form, R.id.register_receiver, "Muster GmbH");
        type(form, R.id.register_street, "Hauptstr. 1");
        type(form, R.id.register_plz, "10115");
        type(form, R.id.register_city, "Berlin");
        // the stand-in takes a registration only as a form POST, the password in the body and not in the URL
        shadowOf(form).clickMenuItem(R.id.action_register);
        TestSupport.await(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // receiveResult delivers the form's result intent to the login activity's result handling
        // for the request it started.
        shadowOf(login).receiveResult(shadowOf(login).peekNextStartedActivity(), Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertEquals("erika@example.org", ((EditText) login.findViewById(R.id.login_email)).getText().toString());
    }

    /**
     * With only the passwords typed, and different, submitting marks the empty contact field and
     * puts the mismatch message on the confirm field while the form stays open.
     */
    @Test
    public void registerFormMarksEmptyAndDifferingFields() {
        RegisterAccountActivity form = registerForm(Robolectric.buildActivity(LoginActivity.class).setup().get());
        type(form, R.id.register_password, "geheim1");
        type(form, R.id.register_confirm_password, "geheim2");
        shadowOf(form).clickMenuItem(R.id.action_register);
        assertNotNull(((EditText) form.findViewById(R.id.register_contact_person)).getError());
        assertEquals(text(form, R.string.error_passwords_not_matching),
                String.valueOf(((EditText) form.findViewById(R.id.register_confirm_password)).getError()));
        assertFalse(form.isFinishing());
    }

    /**
     * Robolectric does not lay out the list by itself, so the RecyclerView is measured and laid
     * out at 480 by 4000 pixels to create its rows; only rows that fit in that height can be
     * found. The matching row is clicked and the main looper idled, so work posted by the click
     * runs before returning.
     */
    private static void clickPreference(SettingsFragment fragment, int titleRes) {
        RecyclerView list = fragment.getListView();
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        String title = fragment.getString(titleRes);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = (TextView) row.findViewById(android.R.id.title);
            if (label != null && title.equals(label.getText().toString())) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test when no row shows the title.
        fail("no preference " + title);
    }

    private static SettingsFragment settings(SettingActivity activity) {
        // The settings fragment sits in the activity's content container.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static boolean keepsScreenOn(Activity activity) {
        // Tests the FLAG_KEEP_SCREEN_ON bit of the window attributes.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Opens the vehicle list logged in, waits for its adapter, pauses it, then commits new
     * preference values while an observer on GPSAppSettings records the keys it is told about. The
     * values arrive translated: map type 1, labels off, "30" becoming a refresh interval of 30000,
     * and theme 1 selecting HellTheme.
     */
    @Test
    public void changedSettingsReachTheirObservers() {
        ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class,
                TestSupport.login("demo", "demo123")).setup();
        ListView vehicles = (ListView) list.get().findViewById(R.id.lv_vehicles);
        TestSupport.await(() -> vehicles.getAdapter() != null);
        // The list is paused so it sits in the background while SettingActivity is open, and is
        // resumed later to check that it picks up the screen lock setting.
        list.pause();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        GPSAppSettings settings = GPSAppSettings.getSettings();
        List<Object> keys = new ArrayList<>();
        java.util.Observer observer = (o, key) -> keys.add(key);
        settings.addObserver(observer);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("pref_map_type", "1")
                .putBoolean("pref_vehicle_labels", false)
                .putString("pref_auto_renew", "30")
                .putString("pref_theme", "1")
                .putString("pref_list_type", "1")
                .putBoolean("pref_lock_screen", true)
                .commit();
        assertEquals(1, settings.mapType);
        assertFalse(settings.showCarLabels);
        assertEquals(30000, settings.refreshInterval);
        assertEquals(R.style.HellTheme, settings.themeID);
        assertTrue(keys.contains("mapType"));
        assertTrue(keys.contains("showCarLabels"));
        assertTrue(keys.contains("theme"));
        settings.deleteObserver(observer);
        // the list shows the detailed cells; this screen and the list, when it is back, keep the screen on
        assertNotNull(vehicles.getAdapter().getView(0, null, vehicles).findViewById(R.id.car_detail_cell));
        assertTrue(keepsScreenOn(activity));
        assertTrue(keepsScreenOn(list.resume().get()));
        // the settings outlive the test: back to the defaults
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("pref_map_type", "0")
                .putBoolean("pref_vehicle_labels", true)
                .putString("pref_auto_renew", "10")
                .putString("pref_theme", "0")
                .putString("pref_list_type", "0")
                .putBoolean("pref_lock_screen", false)
                .commit();
        // Turning pref_lock_screen off clears the keep-screen-on flag again on the open settings
        // screen.
        assertFalse(keepsScreenOn(activity));
        list.pause().stop().destroy();
        assertEquals(0, settings.countObservers());   // the closed list no longer follows the settings
    }

    /**
     * About and legal each open a dialog, dismissed before the next click so getLatestDialog
     * checks the new one; feedback swaps FeedbackFragment into the content container.
     */
    @Test
    public void aboutLegalAndFeedbackOpen() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        clickPreference(settings(activity), R.string.action_about_title);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        clickPreference(settings(activity), R.string.action_legal_title);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        clickPreference(settings(activity), R.string.action_feedback_title);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof FeedbackFragment);
    }

    /**
     * After logging in, the log-out preference must start LoginActivity, clear the account, and
     * leave DeviceManager with no update timer and no device list.
     */
    @Test
    public void logoutReturnsToLoginWithUpdatesStopped() throws Exception {
        LoginActivity login = login("demo", "demo123");
        TestSupport.await(login::isFinishing);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        clickPreference(settings(activity), R.string.action_log_out_title);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(GPSAPIClient.getAccount());
        // updateTimer is private, so reflection reads it; renaming that field breaks this test.
        Field timer = DeviceManager.class.getDeclaredField("updateTimer");
        timer.setAccessible(true);
        assertNull(timer.get(DeviceManager.getDeviceManager()));
        assertNull(DeviceManager.getDeviceManager().mDevices);
    }
}
