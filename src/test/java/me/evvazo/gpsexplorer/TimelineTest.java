/*
 * Drives the timeline screen with its route replay, and the speed graph screen, for vehicle 1004
 * through the UI, and checks what they show against the server's own packagelist reply for the
 * same day. Before each test the server and the DeviceManager are reset and the default time zone
 * is set to Berlin; after each test the background updates are stopped and the zone is restored.
 * open() logs in, loads the vehicles, selects 1004 and clicks the vehicle menu entry. The other
 * helpers wait for loaded state, such as the trip list or a drawn map, and drive menus and
 * dialogs. Replay timing moves the main looper's clock forward with idleFor instead of waiting in
 * real time.
 */
package me.evvazo.gpsexplorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import me.evvazo.gpsexplorer.Controller.SpeedGraphActivity;
import me.evvazo.gpsexplorer.Controller.TimelineActivity;
import me.evvazo.gpsexplorer.Model.DeviceManager;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

// J18-J19: the timeline with its route replay and the speed graph of vehicle 1004, opened from its vehicle menu
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    /**
     * The zone that was the default before the test, put back in stopBackground.
     */
    private TimeZone mZone;

    @Before
    public void server() {
        TestSupport.reset();
        // a phone in Germany: the server's days and times are Berlin's
        mZone = TimeZone.getDefault();
        // The app formats the server's times in the default zone, and Berlin matches the server's
        // days and times.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void stopBackground() {
        // Stops the updates that login starts so they do not run on into the next test.
        TestSupport.stopBackground();
        TimeZone.setDefault(mZone);
    }

    // logs in, loads the vehicles, selects 1004 and starts its menu entry titled title
    private <T extends AppCompatActivity> T open(Class<T> type, int title) {
        TestSupport.account("demo", "demo123");
        boolean[] loaded = new boolean[1];
        // The callback flag marks the end of the vehicle load; 1004 can only be selected once the
        // list is there.
        DeviceManager.getDeviceManager(Robolectric.buildActivity(MainActivity.class).get()).reloadCars(() -> loaded[0] = true);
        TestSupport.await(() -> loaded[0]);
        DeviceManager.getDeviceManager().selectDeviceWithID(1004);
        // CarDetailActivity is given its layout through the contentid extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarDetailActivity.class)
                .putExtra("contentid", R.layout.activity_car_detail);
        CarDetailActivity detail = Robolectric.buildActivity(CarDetailActivity.class, intent).setup().get();
        ListView menu = (ListView) detail.findViewById(R.id.car_detail_menu);
        int entry = 0;
        // Searches the menu adapter for the entry whose text equals the title string; a missing
        // title runs past the last item and throws.
        while (!detail.getString(title).equals(menu.getAdapter().getItem(entry))) {
            entry++;
        }
        shadowOf(menu).performItemClick(entry);
        // The click starts the chosen screen; its intent is captured here and used to build that
        // activity.
        Intent next = shadowOf(detail).getNextStartedActivity();
        return Robolectric.buildActivity(type, next).setup().get();
    }

    // the trip list once loaded (rows: the date header, the trips, the footer), laid out
    private static ListView trips(TimelineActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Loaded means timeLabel no longer shows its placeholder and the latest dialog, the
        // progress dialog, exists and has closed.
        TestSupport.await(() -> !"---    ----".equals(text(activity, R.id.timeLabel)) && ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        list.measure(0, 0);
        // List rows exist as children only after layout, and the 4000 px height leaves room for
        // every row of the day.
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static String text(Object root, int id) {
        // root is either a list row or an activity, because rows and screens both use this helper.
        View view = root instanceof View ? ((View) root).findViewById(id) : ((AppCompatActivity) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    // the day's trips as the server lists them (pakete: kmN, vonN, bisN, dauerN, ..)
    private static Map<String, String> serverTrips(Calendar day) throws Exception {
        // Queries the server directly with the MD5 password and a dd-MM-yyyy date. Calling
        // TestSupport.account also sets the API client's account back to demo.
        String query = "/?module=devices&action=get&mode=packagelist&deviceid=1004&user=demo&pwd="
                + TestSupport.account("demo", "demo123").md5Password()
                + "&date=" + new SimpleDateFormat("dd-MM-yyyy").format(day.getTime());
        String reply;
        try (InputStream in = new URL(TestSupport.SERVER + query).openStream()) {
            reply = new Scanner(in, StandardCharsets.ISO_8859_1.name()).useDelimiter("\\A").next();
        }
        Map<String, String> trips = new HashMap<>();
        // Drops everything through "pakete:=" and splits the rest on commas into key§value items;
        // items without § are skipped.
        for (String pair : reply.replaceAll(".*pakete:=", "").split(",")) {
            if (pair.contains("§")) {
                trips.put(pair.split("§")[0], pair.split("§")[1]);
            }
        }
        return trips;
    }

    private static void pickDay(AppCompatActivity activity, Calendar day) {
        shadowOf(activity).clickMenuItem(R.id.action_select_day);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog takes the month 0-based, the same as Calendar.MONTH, so the value
        // passes straight through.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    // the track menu: 0 full day, 1 selected trips
    private static void track(TimelineActivity activity, int choice) {
        shadowOf(activity).clickMenuItem(R.id.action_track);
        android.support.v7.app.AlertDialog menu = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Picks an entry of the track dialog by its position in the list.
        shadowOf(menu.getListView()).performItemClick(choice);
    }

    // the map of fragment id, once it shows a track
    private static GoogleMap map(AppCompatActivity activity, int id) {
        TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentById(id) != null);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        // Map map1 only has to exist, but any other map has to show at least one polyline before
        // it counts as ready.
        TestSupport.await(() -> map[0] != null && (id == R.id.map1 || !map[0].getPolylines().isEmpty()));
        return map[0];
    }

    private static List<Integer> flags(GoogleMap map) {
        List<Integer> flags = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Flags are told apart by the drawable resource ID of their icons.
            flags.add(marker.getIcon().getResourceId());
        }
        return flags;
    }

    private static int dp(AppCompatActivity activity, int dp) {
        // Converts dp to pixels with the display metrics; at density 1, 55 dp is 55 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }

    private static void idleFor(int seconds) {
        // Moves the looper's clock forward and runs the delayed tasks that fall due, such as
        // replay steps and download checks, without sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void timelineListsTheDaysTripsAndADayWithoutTrips() throws Exception {
        TimelineActivity activity = open(TimelineActivity.class, R.string.Zeitstrahl);
        ListView list = trips(activity);
        Map<String, String> trips = serverTrips(Calendar.getInstance());
        // Subtracting 2 removes the date header and the footer; what remains is the trip rows.
        int count = list.getAdapter().getCount() - 2;
        assertTrue(count > 0);
        // The server gives seven keys per trip, so the trip count is the map size divided by 7.
        assertEquals(String.valueOf(count), String.valueOf(trips.size() / 7));
        long seconds = 0, metres = 0;
        ViewGroup scale = (ViewGroup) activity.findViewById(R.id.imageInsert);
        for (int n = 1; n <= count; n++) {
            // Trip n is child n, because the header is child 0.
            View row = list.getChildAt(n);
            long dauer = Long.parseLong(trips.get("dauer" + n));
            assertEquals(String.valueOf(n), text(row, R.id.number));
            assertEquals(trips.get("von" + n) + " - " + trips.get("bis" + n), text(row, R.id.vonbis));
            // The expected duration: 125 s shows as "2min 5s", 120 s as "2min", and 45 s as "45s".
            assertEquals(dauer >= 60 ? dauer / 60 + "min" + (dauer % 60 > 0 ? " " + dauer % 60 + "s" : "") : dauer + "s",
                    text(row, R.id.dauer));
            // The km key holds metres, so 12345 shows as 12.35 km.
            assertEquals(String.format("%1.2f km", Long.parseLong(trips.get("km" + n)) / 1000.0), text(row, R.id.km));
            seconds += dauer;
            metres += Long.parseLong(trips.get("km" + n));
            // the time scale marks the trip (tagged with its number) from its start minute, 1 dp a minute
            String[] von = trips.get("von" + n).split(":");
            // The left margin is a 55 dp offset plus one dp per minute of the start time, so a
            // start at 08:30 gives 55 + 510 dp.
            assertEquals(dp(activity, 55) + dp(activity, Integer.parseInt(von[0]) * 60 + Integer.parseInt(von[1])),
                    ((ViewGroup.MarginLayoutParams) scale.findViewWithTag(n).getLayoutParams()).leftMargin);
        }
        // The expected total: 3725 s is "1h 02min " with a trailing space, and 125 s is "2min
        // 05s".
        String total = seconds >= 3600 ? String.format("%dh %02dmin ", seconds / 3600, seconds % 3600 / 60)
                : seconds >= 60 ? String.format("%dmin %02ds", seconds / 60, seconds % 60) : seconds + "s";
        assertEquals(total + String.format("    %1.2f km", metres / 1000.0), text(activity, R.id.timeLabel));
        // The footer row shows no text.
        assertEquals("", ((TextView) list.getAdapter().getView(count + 1, null, list)).getText().toString());

        // five days back the vehicle made no trips
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -5);
        pickDay(activity, day);
        // With no trips, the label shows "---" and zero kilometres.
        TestSupport.await(() -> "---    0.00 km".equals(text(activity, R.id.timeLabel)));
        // Only the header and a "no data" row remain, and the time scale has no marks.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("no data", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        assertEquals(0, scale.getChildCount());
    }

    @Test
    public void replayDrawsTheDayAndMovesTheCar() {
        TimelineActivity activity = open(TimelineActivity.class, R.string.Zeitstrahl);
        int count = trips(activity).getAdapter().getCount() - 2;
        track(activity, 0);
        // Running past 41 seconds passes both the 20 and 40 second checks while the download is
        // still loading.
        idleFor(41);   // still loading at the checks after 20 and 40 seconds: the download goes on, no alert
        GoogleMap map = map(activity, R.id.map);
        assertEquals(0, alerts(activity.getString(R.string.Download_failed)));
        List<LatLng> points = map.getPolylines().get(0).getPoints();
        // start flag, a pause flag between trips, stop flag
        List<Integer> flags = flags(map);
        // With count trips there is one start flag, count - 1 pause flags and one stop flag; for
        // example, 3 trips give start, pause, pause, stop.
        assertEquals(count + 1, flags.size());
        assertEquals(R.drawable.flag_start, (int) flags.get(0));
        assertEquals(R.drawable.flag_stop, (int) flags.get(count));
        assertEquals(Collections.nCopies(count - 1, R.drawable.flag_pause), flags.subList(1, count));
        // The start flag sits on the first point of the track.
        assertEquals(points.get(0), map.getMarkers().get(0).getPosition());

        // the track menu now plays: the play bar, then play moves the car one point a second
        shadowOf(activity).clickMenuItem(R.id.action_track);
        View bar = activity.findViewById(R.id.playbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.findViewById(R.id.play).performClick();
        // The car is the last marker added, after all the flags.
        Marker car = map.getMarkers().get(map.getMarkers().size() - 1);
        // Play moves the car to the next point straight away, and one second later to point 2,
        // with the seek bar following.
        assertEquals(points.get(1), car.getPosition());
        idleFor(1);
        assertEquals(points.get(2), car.getPosition());
        SeekBar seek = (SeekBar) bar.findViewById(R.id.seekbar);
        assertEquals(2, seek.getProgress());
        // pause stops it
        bar.findViewById(R.id.play).performClick();
        // While paused, three seconds pass and the car stays at point 2.
        idleFor(3);
        assertEquals(points.get(2), car.getPosition());
        // forward twice and back once step the car with the seek bar
        bar.findViewById(R.id.forward).performClick();
        bar.findViewById(R.id.forward).performClick();
        bar.findViewById(R.id.backward).performClick();
        // From point 2, two steps forward and one back end at point 3.
        assertEquals(3, seek.getProgress());
        assertEquals(points.get(3), car.getPosition());
        // the seek bar jumps
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, points.size() - 1, true);
        assertEquals(points.get(points.size() - 1), car.getPosition());
        // play at the last point ends the replay; play again starts it from the first point
        bar.findViewById(R.id.play).performClick();
        // After play at the last point ends the replay, the next play starts again from point 0
        // and moves at once to point 1.
        idleFor(1);
        bar.findViewById(R.id.play).performClick();
        assertEquals(points.get(1), car.getPosition());
        assertEquals(1, seek.getProgress());
    }

    @Test
    public void replayOfTheSelectedTripOnly() {
        TimelineActivity activity = open(TimelineActivity.class, R.string.Zeitstrahl);
        ListView list = trips(activity);
        // The last trip's row index is getCount() - 2, which is the trip count.
        int last = list.getAdapter().getCount() - 2;
        shadowOf(list).performItemClick(last);
        track(activity, 1);
        GoogleMap map = map(activity, R.id.map);
        List<Integer> flags = flags(map);
        // A single trip has no pause flag, only a start flag and a stop flag.
        assertEquals(2, flags.size());
        assertEquals(R.drawable.flag_start, (int) flags.get(0));
        assertEquals(R.drawable.flag_stop, (int) flags.get(1));
    }

    @Test
    public void failedDownloadAlertsOnce() {
        TimelineActivity activity = open(TimelineActivity.class, R.string.Zeitstrahl);
        trips(activity);
        // From here on, the API client uses a wrong password, so the track download fails.
        TestSupport.account("demo", "falsch");
        track(activity, 0);
        String failed = activity.getString(R.string.Download_failed);
        TestSupport.await(() -> alerts(failed) > 0);
        // The later checks during these 60 seconds must not raise a second alert.
        idleFor(60);
        assertEquals(1, alerts(failed));
        // No map fragment is added after a failed download.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.map));
    }

    private static int alerts(String message) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so it is excluded. String.valueOf turns a null
            // message into "null", which never matches.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                count++;
            }
        }
        return count;
    }

    // starts the full day's download and cancels its progress dialog, then lets the replies come in
    private static void cancelDownload(TimelineActivity activity) throws InterruptedException {
        track(activity, 0);
        ShadowDialog.getLatestDialog().cancel();
        // About two seconds of looper idling lets the replies that were already requested arrive
        // after the cancel.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void afterACancelledDownloadTheScreenStillLoads() throws Exception {
        TimelineActivity activity = open(TimelineActivity.class, R.string.Zeitstrahl);
        trips(activity);
        cancelDownload(activity);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickDay(activity, day);
        ListView list = trips(activity);
        // The list loads the picked day even after the cancel; its first row matches the server's
        // first trip for that day.
        assertEquals(serverTrips(day).get("von1") + " - " + serverTrips(day).get("bis1"), text(list.getChildAt(1), R.id.vonbis));
        cancelDownload(activity);
        track(activity, 0);
        // A fresh full-day download still draws the track after a second cancel.
        assertFalse(map(activity, R.id.map).getPolylines().isEmpty());
    }

    @Test
    public void speedGraphShowsTheDaysSpeedsAndReplays() throws Exception {
        SpeedGraphActivity activity = open(SpeedGraphActivity.class, R.string.about_address_string);
        // The graph has loaded once the maximum speed is no longer "0 km/h".
        TestSupport.await(() -> !"0 km/h".equals(text(activity, R.id.max_speed)));
        GraphView graph = (GraphView) activity.findViewById(R.id.graphview);
        float max = 0, sum = 0;
        int n = 0;
        List<DataPointInterface> points = new ArrayList<>();
        // The x range is wide enough to fetch every point of the first series.
        for (Iterator<?> it = graph.getSeries().get(0).getValues(-1e9, 1e9); it.hasNext(); n++) {
            DataPointInterface point = (DataPointInterface) it.next();
            points.add(point);
            sum += point.getY();
            max = Math.max(max, (float) point.getY());
        }
        assertEquals(String.format("%.1f km/h", max), text(activity, R.id.max_speed));
        // the average leaves out the zero points that mark each trip's start and end
        int trips = serverTrips(Calendar.getInstance()).size() / 7;
        // Each trip adds a zero point at its start and at its end; for example, 100 points and 3
        // trips give sum / 94.
        assertEquals(String.format("%.1f km/h", sum / (n - 2 * trips)), text(activity, R.id.av_speed));

        // two hints, one after the other
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int hint = 0; hint < 2; hint++) {
            idleFor(1);
            // Each hint is added as the decor view's last child and goes away on a click.
            View shown = decor.getChildAt(decor.getChildCount() - 1);
            assertTrue(shown instanceof MaterialShowcaseView);
            shown.performClick();
        }
        idleFor(1);
        assertFalse(decor.getChildAt(decor.getChildCount() - 1) instanceof MaterialShowcaseView);

        // scrolling the graph to a moment of the day shows its time and speed; a tap shows it on the small map
        double x = points.get(points.size() / 2).getX();
        graph.getViewport().doXScroll(x - 3 - (graph.getViewport().getMinX(false) + graph.getViewport().getMaxX(false)) / 2);
        String[] info = text(activity, R.id.info).split("\n");
        // The x value is in minutes of the day, so 510 shows as "08:30:00".
        assertEquals(String.format("%02d:%02d:00", (int) x / 60, (int) x % 60), info[0]);
        activity.findViewById(R.id.info).performClick();
        GoogleMap small = map(activity, R.id.map1);
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.map1).isHidden());
        // The small map's marker carries the second line of the info text as its snippet.
        assertEquals(info[1], small.getMarkers().get(0).getSnippet());

        // the replay button switches to the replay map, whose menu plays
        activity.findViewById(R.id.waypoint).performClick();
        GoogleMap replay = map(activity, R.id.map);
        assertEquals(R.drawable.flag_start, (int) flags(replay).get(0));
        shadowOf(activity).clickMenuItem(R.id.play);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playbar).getVisibility());

        // the hints show once
        SpeedGraphActivity again = Robolectric.buildActivity(SpeedGraphActivity.class, activity.getIntent()).setup().get();
        TestSupport.await(() -> !"0 km/h".equals(text(again, R.id.max_speed)));
        idleFor(2);
        ViewGroup decor2 = (ViewGroup) again.getWindow().getDecorView();
        assertFalse(decor2.getChildAt(decor2.getChildCount() - 1) instanceof MaterialShowcaseView);

        // a day without trips: the graph of the day before goes
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -5);
        pickDay(again, day);
        // Picking a day without trips empties the graph's series.
        TestSupport.await(() -> ((GraphView) again.findViewById(R.id.graphview)).getSeries().isEmpty());
    }
}
