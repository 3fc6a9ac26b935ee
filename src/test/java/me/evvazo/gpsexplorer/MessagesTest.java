/*
 * Robolectric tests for the messages screen (DoIPActivity) and MessageComposeActivity: received
 * and sent lists with paging, opening and marking as read, delete, translate, and sending to one
 * or all vehicles, including a screen recreated mid-send and a server error. Each test logs in
 * through login, which waits for all four vehicles, and messages then selects a vehicle and builds
 * the screen from the intent VehicleMenu holds for its Messages entry. Rows are read through the
 * adapter with rows, and server state is checked with messenger API queries through
 * TestSupport.api. compose and send drive the compose screen through its toolbar icon and the
 * action bar's send item.
 */
package me.evvazo.gpsexplorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import me.evvazo.gpsexplorer.Controller.DoIPActivity;
import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.update.controller.messagecompose.MessageComposeActivity;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Before
    public void server() {
        // Each test starts from fresh server data and static state.
        TestSupport.reset();
    }

    @After
    public void stopBackground() {
        TestSupport.stopBackground();
    }

    // log in as demo and open the vehicle list with its vehicles loaded
    private MainActivity login() {
        Intent list = TestSupport.login("demo", "demo123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, list).setup().get();
        DeviceManager dm = DeviceManager.getDeviceManager();
        // Waits for all four vehicles, since the helpers below select them by id.
        TestSupport.await(() -> dm.mDevices != null && dm.mDevices.size() == 4);
        return main;
    }

    // the vehicle menu's Messages entry, for the selected vehicle
    private DoIPActivity messages(MainActivity main, int deviceId) {
        // The vehicle is selected before the menu is built, so the Messages intent is for that
        // vehicle.
        DeviceManager.getDeviceManager().selectDeviceWithID(deviceId);
        VehicleMenu menu = new VehicleMenu(main, false);
        // mTitles and mIntents are parallel lists, so the entry's title index gives its intent.
        Intent intent = menu.mIntents.get(menu.mTitles.indexOf(main.getString(R.string.Messages)));
        DoIPActivity activity = Robolectric.buildActivity(DoIPActivity.class, intent).setup().get();
        // The list is loaded asynchronously; a set adapter means the first page has arrived.
        TestSupport.await(() -> list(activity, R.id.listView).getAdapter() != null);
        return activity;
    }

    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    private static TextView label(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    // the rows' texts and times as shown, the footer last
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each row fresh, so rows that aren't laid
            // out are read as well.
            View row = list.getAdapter().getView(i, null, list);
            // Each row gives its text and its time label, joined by " | ", for example "Auftrag 11
            // | <time>".
            sb.append(label(row, R.id.favLabel).getText()).append(" | ").append(label(row, R.id.fmsBlockLabel).getText()).append('\n');
        }
        return sb.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean dotShown(View row) {
        GradientDrawable dot = (GradientDrawable) label(row, R.id.fmsBlockLabel).getCompoundDrawables()[2];
        // The unread dot is the time label's right compound drawable, and a color of 0 means it is
        // hidden.
        return dot.getColor().getDefaultColor() != 0;
    }

    private static boolean noDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // True once no dialog is left showing, which the open helper uses to wait for the
        // mark-read reply.
        return dialog == null || !dialog.isShowing();
    }

    private static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
    }

    // opens the row at position as a tap does, and waits for the mark-read reply
    private static void open(DoIPActivity activity, int position) {
        ListView list = list(activity, R.id.listView);
        // The position doubles as the item id passed to the click.
        list.performItemClick(list.getChildAt(position), position, position);
        TestSupport.await(MessagesTest::noDialog);
    }

    private static JSONArray sentTo(int deviceId) throws Exception {
        // inout=0 with count=50 lists up to 50 messages sent to the vehicle.
        return new JSONObject(TestSupport.api("module=messenger&action=list&format=json&inout=0&count=50&deviceid=" + deviceId)).getJSONArray("data");
    }

    private static View actionView(View view, String title) {
        // A depth-first search for a TextView with exactly this text; the first match wins, and
        // null means none was found.
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = actionView(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // taps the action bar's "Senden"
    private static void send(MessageComposeActivity compose) {
        actionView(compose.getWindow().getDecorView(), compose.getString(R.string.Senden)).performClick();
    }

    @Test
    public void receivedAndSentListsNewestFirstAndLoadMorePagesBack() throws Exception {
        for (int i = 1; i <= 11; i++) {
            // Eleven messages are sent to 1001 before login, enough for the sent list to page.
            TestSupport.api("module=messenger&action=set&deviceid=1001&message=Auftrag+" + i);
        }
        MainActivity main = login();
        DoIPActivity activity = messages(main, 1001);
        String received = rows(list(activity, R.id.listView));
        // The received list shows three rows, newest first, with a time ending in :55:00, and then
        // the Load more footer.
        assertTrue(received, received.matches("Fahrzeug beladen, fahre gleich los\\. \\| \\d{4}-\\d\\d-\\d\\d \\d\\d:55:00\n"
                + "Stau auf der A9.*\nPaket für Garching.*\nLoad more \\| \\[ 3 ]\n"));

        activity.findViewById(R.id.btnOut).performClick();
        TestSupport.await(() -> list(activity, R.id.list).getAdapter() != null);
        ListView sent = list(activity, R.id.list);
        // The sent list shows the 11 test messages, newest first, down to "Auftrag 2".
        assertEquals(11, sent.getAdapter().getCount());
        assertTrue(rows(sent).startsWith("Auftrag 11 | "));
        assertTrue(rows(sent).contains("Auftrag 2 | "));
        // the received list, still in the pager, keeps its own rows
        assertEquals(received, rows(list(activity, R.id.listView)));

        // Load more: the page before the last shown id
        View footer = sent.findViewById(R.id.footer);
        footer.performClick();
        // Load more adds the two older messages, giving 13 rows including "Auftrag 1".
        TestSupport.await(() -> sent.getAdapter().getCount() == 13);
        assertTrue(rows(sent).contains("Auftrag 1 | "));
        assertTrue(rows(sent).contains("Bitte Paket mit zurück ins Depot nehmen."));

        // no messages at all
        DoIPActivity empty = messages(main, 1003);
        // Vehicle 1003 has no messages, so its list holds one row with the empty text and no time.
        assertEquals(main.getString(R.string.Keine_Nachrichten) + " | \n", rows(list(empty, R.id.listView)));
    }

    @Test
    public void openingAMessageShowsItAndMarksItRead() throws Exception {
        MainActivity main = login();
        // The unread count of 1 is awaited before the screen opens, so the dot is shown on the
        // first row.
        TestSupport.await(() -> DeviceManager.getDeviceManager().mDevices.get(1001).numMessages == 1);
        DoIPActivity activity = messages(main, 1001);
        ListView list = list(activity, R.id.listView);
        assertTrue(dotShown(list.getChildAt(0)));

        open(activity, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detail).getVisibility());
        // The detail shows the message, three line breaks and then a " --- " footer.
        assertTrue(text(activity, R.id.detailText).startsWith("Fahrzeug beladen, fahre gleich los.\n\n\n --- "));
        // Opening the message marks it read on the server (read = 1).
        assertEquals(1, new JSONObject(TestSupport.api("module=messenger&action=list&format=json&inout=1&deviceid=1001"))
                .getJSONArray("data").getJSONObject(0).getInt("read"));

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back returns from the detail to the list, where the dot has gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.msglist).getVisibility());
        assertFalse(dotShown(list.getChildAt(0)));
        // the vehicle list's unread count falls with the next position update
        TestSupport.await(() -> DeviceManager.getDeviceManager().mDevices.get(1001).numMessages == 0);
    }

    @Test
    public void deleteRemovesTheOpenMessage() throws Exception {
        DoIPActivity activity = messages(login(), 1001);
        // Row 1 is the traffic message; deleting it closes the detail and drops its row.
        open(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.deleteall);
        TestSupport.await(() -> activity.findViewById(R.id.detail).getVisibility() == View.GONE);
        assertFalse(rows(list(activity, R.id.listView)).contains("Stau auf der A9"));

        activity.findViewById(R.id.refresh).performClick();
        // A refresh reloads from the server, and the deleted message stays gone among the three
        // rows.
        TestSupport.await(() -> list(activity, R.id.listView).getAdapter().getCount() == 3);
        assertFalse(rows(list(activity, R.id.listView)).contains("Stau auf der A9"));
    }

    @Test
    public void translateShowsTheMessageInTheDeviceLanguage() {
        DoIPActivity activity = messages(login(), 1001);
        open(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.action_translate);
        // The translated text carries an "[en] " prefix and a footer that ends with "de -> en";
        // the translation arrives asynchronously.
        TestSupport.await(() -> text(activity, R.id.detailText).startsWith("[en] "));
        assertTrue(text(activity, R.id.detailText), text(activity, R.id.detailText).matches(
                "(?s)\\[en] Stau auf der A9, ca\\. 20 Minuten später\\.\n\n\n --- .* ---\nde -> en"));
        // the menu again: the original text
        shadowOf(activity).clickMenuItem(R.id.action_translate);
        assertTrue(text(activity, R.id.detailText).startsWith("Stau auf der A9"));
    }

    // the compose icon of the messages screen
    private static MessageComposeActivity compose(DoIPActivity activity, ShadowActivity.IntentForResult[] started) {
        activity.findViewById(R.id.compose).performClick();
        started[0] = shadowOf(activity).getNextStartedActivityForResult();
        // The compose screen is started for a result with request code 1, and started[0] keeps the
        // intent for receiveResult.
        assertEquals(1, started[0].requestCode);
        return Robolectric.buildActivity(MessageComposeActivity.class, started[0].intent).setup().get();
    }

    @Test
    public void writeAndSendToTheVehicle() {
        DoIPActivity activity = messages(login(), 1001);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        MessageComposeActivity compose = compose(activity, started);
        ((EditText) compose.findViewById(R.id.edit_text_enter_message)).setText("Bitte\nzurückrufen");
        send(compose);
        TestSupport.await(compose::isFinishing);

        // The compose screen's result is handed back to the messages screen, which shows the sent
        // toast.
        shadowOf(activity).receiveResult(started[0].intent, shadowOf(compose).getResultCode(), shadowOf(compose).getResultIntent());
        assertEquals(activity.getString(R.string.Nachricht_gesendet), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnOut).performClick();
        TestSupport.await(() -> list(activity, R.id.list).getAdapter() != null);
        // The line break comes back from the server as "\r\n".
        assertTrue(rows(list(activity, R.id.list)).startsWith("Bitte\r\nzurückrufen | "));
    }

    @Test
    public void sendReachesTheScreenRecreatedMeanwhile() {
        DoIPActivity activity = messages(login(), 1001);
        activity.findViewById(R.id.compose).performClick();
        ActivityController<MessageComposeActivity> compose = Robolectric.buildActivity(MessageComposeActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        ((EditText) compose.get().findViewById(R.id.edit_text_enter_message)).setText("Bitte zurückrufen");
        // The sending dialog is taken before the recreate, to check that it has been dismissed
        // afterwards.
        send(compose.get());
        ProgressDialog sending = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        MessageComposeActivity rotated = compose.recreate().get(); // as on a rotation, while the reply is on its way
        assertFalse(sending.isShowing());
        TestSupport.await(rotated::isFinishing);
        // The recreated screen still gets the reply and finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(rotated).getResultCode());
    }

    @Test
    public void translatedSendCarriesTheOriginal() throws Exception {
        DoIPActivity activity = messages(login(), 1001);
        MessageComposeActivity compose = compose(activity, new ShadowActivity.IntentForResult[1]);
        EditText edit = (EditText) compose.findViewById(R.id.edit_text_enter_message);
        edit.setText("Bitte das Depot anrufen");

        compose.findViewById(R.id.selectTranslationView).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(picker).getView()).setValue(2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("\uD83C\uDDEB\uD83C\uDDF7", text(compose, R.id.translation_flag));
        assertEquals(compose.getString(R.string.language_french), text(compose, R.id.translation_language));

        compose.findViewById(R.id.showTranslationView).performClick();
        // Showing the translation replaces the text with the "[fr] " version; a second click
        // restores the original.
        TestSupport.await(() -> edit.getText().toString().equals("[fr] Bitte das Depot anrufen"));
        assertEquals(compose.getString(R.string.message_compose_hide_translation), text(compose, R.id.show_translation_text));
        compose.findViewById(R.id.showTranslationView).performClick();
        assertEquals("Bitte das Depot anrufen", edit.getText().toString());
        compose.findViewById(R.id.showTranslationView).performClick();
        TestSupport.await(() -> edit.getText().toString().startsWith("[fr] "));

        send(compose);
        TestSupport.await(compose::isFinishing);
        JSONObject sent = sentTo(1001).getJSONObject(0);
        // The sent message stores the translation as data with language fr, and the original as
        // translation with language de.
        assertEquals("[fr] Bitte das Depot anrufen", sent.getString("data"));
        assertEquals("fr", sent.getString("data_language"));
        assertEquals("Bitte das Depot anrufen", sent.getString("translation"));
        assertEquals("de", sent.getString("translation_language"));
    }

    @Test
    public void sendToAllSkipsVehiclesWithoutMessaging() throws Exception {
        MainActivity main = login();
        // The vehicle list's "message all" entry opens the compose screen for every vehicle.
        shadowOf(main).clickMenuItem(R.id.action_message_all);
        MessageComposeActivity compose = Robolectric.buildActivity(MessageComposeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) compose.findViewById(R.id.edit_text_enter_message)).setText("Feierabend um 17 Uhr");
        send(compose);
        TestSupport.await(compose::isFinishing);
        for (int id : new int[]{1001, 1002, 1004}) {
            assertEquals("Feierabend um 17 Uhr", sentTo(id).getJSONObject(0).getString("data"));
        }
        // 1001, 1002 and 1004 get the message, and 1003 gets none.
        assertEquals(0, sentTo(1003).length());
    }

    @Test
    public void sendErrorShowsTheAlert() {
        DoIPActivity activity = messages(login(), 1001);
        MessageComposeActivity compose = compose(activity, new ShadowActivity.IntentForResult[1]);
        // The server's "Bad Request" reply is shown as an alert, and the compose screen stays
        // open.
        send(compose); // nothing written: the server refuses it
        TestSupport.await(() -> latestAlert() != null);
        assertEquals("Bad Request", latestAlert());
        assertFalse(compose.isFinishing());
    }
}
