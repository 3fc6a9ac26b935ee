/*
 * Shows a web dashboard page in landscape and feeds it live FMS values. On creation it registers
 * as an observer of the shared FMSController and passes on the selected device's id. Each update
 * formats a copy of the controller's data and calls setValues in the page. The segmented control
 * switches the vehicle profile through setProfile in the page, and the segments and the close
 * button hide 4000 ms after they were last shown. onDestroy unregisters the observer and cancels
 * any pending hide.
 */
package me.evvazo.gpsexplorer.FMS;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.makeramen.segmented.SegmentedRadioGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import me.evvazo.gpsexplorer.Controller.BaseActionActivity;
import me.evvazo.gpsexplorer.Controller.BaseActionController;
import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSAPIClient;
import me.evvazo.gpsexplorer.Model.GPSDevice;
import me.evvazo.gpsexplorer.R;
import me.evvazo.gpsexplorer.Widget.AdvancedWebView;
import me.evvazo.gpsexplorer.update.utils.debug.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FMSDashboardActivity extends BaseActionActivity implements AdvancedWebView.Listener,
        RadioGroup.OnCheckedChangeListener, Observer {

    private static final String TAG = "GPS/FMS-ACTIVITY";
    private AdvancedWebView mWebView;
    /**
     * Current profile sent to the page; onCheckedChanged maps it to and from its button ids.
     */
    private String mProfile = "Car";
    SegmentedRadioGroup segmentImg;
    FloatingActionButton fab;
    /**
     * Holds the pending auto-hide of the accessory views; it is replaced on each show and emptied
     * in onDestroy.
     */
    Handler delayHandler = null;
    private static final String dashboardURL = GPSAPIClient.server("https://media.fleet-portal.example/gps-explorer/dashboard/dashboard.html");

    private static final int[] titles = new int[] {R.string.FMS_Dashboard};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mTitles = titles;
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.hide();
        }
        mController = new FMSDashboardVC(this);
        mController.setView(findViewById(R.id.container));
        // The FMS controller shares the base controller's HTTP client, and registering this
        // activity as an Observer makes it the receiver of update calls.
        FMSController.getFMSController(this).setHttpClient(BaseActionController.getHttpClient());
        FMSController.getFMSController(this).registerFMSObserver(this);
        final DeviceManager devman = DeviceManager.getDeviceManager(this);
        GPSDevice dev = devman.selectedDevice();
        // Without a selected device, no device id is set on the FMS controller.
        if (dev != null) {
            FMSController.getFMSController(this).setDeviceid(dev.getIdNum());
        }

        mWebView = (AdvancedWebView) findViewById(R.id.webview);
        mWebView.setListener(this, this);
        mWebView.setGeolocationEnabled(false);
        mWebView.setMixedContentAllowed(true);
        mWebView.setCookiesEnabled(true);
        mWebView.setThirdPartyCookiesEnabled(true);

        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                Toast.makeText(FMSDashboardActivity.this, "Finished loading", Toast.LENGTH_SHORT).show();
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Toast.makeText(FMSDashboardActivity.this, title, Toast.LENGTH_SHORT).show();

            }
        });

        WebSettings settings = mWebView.getSettings();
        // JavaScript must be enabled, since values and profile changes reach the page by loading
        // javascript: URLs.
        settings.setJavaScriptEnabled(true);

        // add HTTP headers
        mWebView.addHttpHeader("X-Requested-With", "");
        // loadd url
        mWebView.loadUrl(dashboardURL);

        /***
         * React on touch
         */
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each finger lift shows the controls again and restarts their hide timer;
                // returning false leaves the touch to the web view.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    showAccessoryViews();
                }
                return false;
            }
        });

        segmentImg = (SegmentedRadioGroup)findViewById(R.id.segment_img);
        segmentImg.setTransparent(true);
        segmentImg.setOnCheckedChangeListener(this);

        fab = (FloatingActionButton) findViewById(R.id.button_close);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                finish();
            }
        });

        // Show and hide the elements after delay
        segmentImg.CheckChange(segmentImg.getCheckedRadioButtonId(), -1);
        // Shows the controls at start so that the first hide timer begins.
        showAccessoryViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    protected void onPause() {
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removing pending messages stops the delayed hide from touching views after destruction.
        if (delayHandler != null) { delayHandler.removeCallbacksAndMessages(null); }
        FMSController.getFMSController(null).unregisterFMSObserver(this); // null: the controller keeps the screen it reports to
        mWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        mWebView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs only when the web view's onBackPressed returns true.
        if (!mWebView.onBackPressed()) { return; }
        super.onBackPressed();
    }
    @Override
    public void onExternalPageRequest(String url) {
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        // Together with onPageFinished, this keeps the web view invisible between the start and
        // the end of a page load.
        mWebView.setVisibility(View.INVISIBLE);
    }
    @Override
    public void onPageFinished(String url) {
        mWebView.setVisibility(View.VISIBLE);
    }
    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
    }
    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // lastId is the button of the profile before this change. For example, with "Truck" active
        // and button_camera checked, lastId is button_call, the profile becomes "Construction",
        // CheckChange(button_camera, button_call) runs and the page gets
        // setProfile("Construction"). An unknown id keeps the profile but still sends it to the
        // page.
        int lastId = R.id.button_add;
        if (mProfile.equals("Car")) {
            lastId = R.id.button_add;
        } else if (mProfile.equals("Truck")){
            lastId = R.id.button_call;
        } else if (mProfile.equals("Construction")){
            lastId = R.id.button_camera;
        }
        switch (id) {
            case R.id.button_add:
                mProfile = "Car";
                break;
            case R.id.button_call:
                mProfile = "Truck";
                break;
            case R.id.button_camera:
                mProfile = "Construction";
                break;
            default:
                break;
        }
        if (lastId != id){
            segmentImg.CheckChange(id, lastId);
        }
        String script = String.format("javascript:setProfile(\"%s\");", mProfile);
        mWebView.loadUrl(script);
    }

    public void didStartLoadingFMSData() {

    }

    public void didReceiveFMSFields(ArrayList<JSONObject> array, JSONObject block) {

    }

    public void fmsDidFailWithError(Error err) {

    }

    @Override
    public void update(Observable observable, Object aobj) {
        // Only the first block of the controller's data is sent; an empty list sends nothing.
        ArrayList<JSONObject> array = FMSController.getFMSController(this).getFMSData();
        if (array.size() > 0) {
            JSONObject block = array.get(0);
            sendFMSDataToWebView(block);
        }
    }

    /***
     * Formats the current FMS data and passes it to the dashboard page.
     */
    void sendFMSDataToWebView(JSONObject block) {
        // block is only checked for null; the values themselves come from the controller's
        // fmsData.
        if (block == null) return;
        JSONObject webData = FMSController.getFMSController(this).fmsData;
        FMSController fmsController = FMSController.getFMSController(this);
        try {
            webData = new JSONObject(webData.toString()); // formats a copy: the controller's values stay raw
            Date startDate = fmsController.mLastFMSTimestamp;
            if (startDate != null) {
                SimpleDateFormat formatter;
                formatter =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dtStart = formatter.format(startDate);
                webData.put("ts", dtStart);
            }
            String direction = null;
            String driver_1_card = null;
            String driver_2_card = null;
            // A missing key makes getString throw, so the value stays null and the page receives
            // "---".
            try { direction = webData.getString("direction"); }
            catch (JSONException ignored) {}
            if (direction == null) {
                webData.put("direction", "---");
            } else {
                // The direction is formatted with UI type 10, and the unformatted value is kept
                // under "direction_raw".
                String formatVal = fmsController.formattedDetailStringForUIType(10, direction);
                webData.put("direction_raw", direction);
                webData.put("direction", formatVal);
            }
            // Now convert the driver cards
            try { driver_1_card = webData.getString("driver_1_card"); }
            catch (JSONException ignored) {}
            if (driver_1_card == null) {
                webData.put("driver_1_card", "---");
            }
            else {
                // Driver cards are formatted with UI type 7 and keep their unformatted value under
                // a "_raw" key, like direction.
                String formatVal = fmsController.formattedDetailStringForUIType(7, driver_1_card);
                webData.put("driver_1_card_raw", driver_1_card);
                webData.put("driver_1_card", formatVal);
            }
            try { driver_2_card = webData.getString("driver_2_card"); }
            catch (JSONException ignored) {}
            if (driver_2_card == null) {
                webData.put("driver_2_card", "---");
            }
            else {
                String formatVal = fmsController.formattedDetailStringForUIType(7, driver_2_card);
                webData.put("driver_2_card_raw", driver_2_card);
                webData.put("driver_2_card", formatVal);
            }
            // Driver Activity
            webData.put("driver_1_workstate",
                    webData.has("driver_1_workstate") ?
                fmsController.formattedDetailStringForUIType(8, webData.getString("driver_1_workstate")) :
                                "---");
            // Work states use UI type 8, and overspeed and motion use type 6. Present keys are
            // overwritten with formatted text and absent ones become "---"; no raw copy is kept
            // for these.
            webData.put("driver_2_workstate",
                    webData.has("driver_2_workstate") ?
                    fmsController.formattedDetailStringForUIType(8, webData.getString("driver_2_workstate")) :
                    "---");
            webData.put("overspeed",
                    webData.has("overspeed") ?
                    fmsController.formattedDetailStringForUIType(6, webData.getString("overspeed")) :
                    "---");
            webData.put("motion",
                    webData.has("motion") ?
                            fmsController.formattedDetailStringForUIType(6, webData.getString("motion")) :
                            "---");

            // The whole object is inlined as a JavaScript literal in the call.
            final String js = String.format("javascript:setValues(%s);", webData.toString());
            // Posting to the main looper runs loadUrl on the UI thread, whichever thread called
            // this method.
            Handler handle = new Handler(Looper.getMainLooper());
            handle.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(js);
                }
            });
        }
        catch (Exception e) {
            // Any failure, including a missing fmsData, is logged and nothing is sent to the page.
            Logger.e(e,"Error while parsing fms data");
        }
    }

    void hideAccessoryViews() {
        segmentImg.setVisibility(View.GONE);
        fab.hide();
    }

    void showAccessoryViews() {
        segmentImg.setVisibility(View.VISIBLE);
        fab.show();
        hideAccessoryViewsWithDelay();
    }

    /**
     * Drops any earlier pending hide so that each call restarts the full 4000 ms window; touches
     * at 0 s and 3 s hide the controls at 7 s.
     */
    void hideAccessoryViewsWithDelay() {
        if (delayHandler != null) { delayHandler.removeCallbacksAndMessages(null); }
        delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideAccessoryViews();
            }
        }, 4000);
    }

}
