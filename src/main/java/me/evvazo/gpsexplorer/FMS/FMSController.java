/*
 * Polls a server for the live FMS readings of one device and merges them with a separately fetched
 * field layout into a sorted tree of pages, blocks and fields for display. One shared instance
 * from getFMSController is driven by its observers. The first registration fetches UI strings and
 * the layout, the layout response triggers the data request, and each data response starts a
 * BackgroundTask. That task builds the tree, notifies observers and schedules the next data
 * request 14 seconds later on the main looper. The FMSFormatter methods turn raw field values into
 * display text.
 */
package me.evvazo.gpsexplorer.FMS;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.Base64;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

import me.evvazo.gpsexplorer.Controller.BaseActionActivity;
import me.evvazo.gpsexplorer.Model.GPSAPIClient;
import me.evvazo.gpsexplorer.Model.GPSAccount;
import me.evvazo.gpsexplorer.Model.GPSApiUtils;
import me.evvazo.gpsexplorer.Model.GPSBaseObj;
import me.evvazo.gpsexplorer.Model.GPSBaseObjArray;
import me.evvazo.gpsexplorer.Model.GPSHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FMSController extends Observable implements FMSFormatter {

    private static final String LOG_TAG = "FMSCtl";

    /**
     * Only used to initialise mUpdateInterval; the delay between refetches is a separate literal
     * in BackgroundTask.onPostExecute.
     */
    private static final float kUpdateFMSInterval = 7.0f;
    private static final int kMaxFMSTimestampAge = 300; // unused for the moment

    /**
     * Set by processFMS from the "ts" value of the data it just processed, and reset to null by
     * setDeviceid so no timestamp from the previous device survives a switch.
     */
    Date mLastFMSTimestamp;

    /**
     * Created lazily on the first getFMSController call and reused afterwards, so every caller of
     * getFMSController shares one set of requests, caches and observers.
     */
    private static FMSController sharedController;

    /**
     * The list returned by getFMSData; the same instance is cleared and refilled, so a caller
     * holding it sees its contents change on later getFMSData calls.
     */
    private ArrayList<JSONObject> mFMSData;

    /**
     * Latest processed tree written by BackgroundTask; getFMSData consumes it once by copying it
     * into mFMSData and setting it back to null.
     */
    private JSONObject[] mReturnArray;

    /**
     * Every request goes through mHttpClient, so it must be set before startUpdatingFMS,
     * registerFMSObserver or setDeviceid can start updates.
     */
    public void setHttpClient(GPSAPIClient httpClient) {
        mHttpClient = httpClient;
    }

    GPSAPIClient mHttpClient;
    /**
     * Last non-null context given to getFMSController; whenever it is non-null it is cast to
     * BaseActionActivity to toggle the progress bar, so it must be such an activity.
     */
    private Context mContext;
    /**
     * User name and MD5 password hash of the current account; both are read again on every
     * startUpdatingFMS and sent with the layout and UI-string requests.
     */
    private String mTheAcc;
    private String mThePwd;
    /**
     * Selects the language both in the resource request and in the response object picked out for
     * mFmsUIStrings.
     */
    private String mLang = "de_de";
    /**
     * Set for each data response and cleared only in onCancelled, so after a normal run it still
     * refers to the finished task.
     */
    private BackgroundTask mBKTask = null;
    /**
     * Bound to the main looper so the delayed refetch runs fmsGetData on the UI thread;
     * stopUpdatingFMS removes every pending callback from it.
     */
    private final Handler mRefetchHandler = new Handler(Looper.getMainLooper());

    /**
     * A null context keeps whatever context was stored before, so callers without a context still
     * get the instance wired to the last activity that passed one.
     */
    public static FMSController getFMSController(Context context) {
        if (sharedController == null) {
            sharedController = new FMSController();
        }
        if (context!= null) {
            sharedController.mContext = context;
        }

        return sharedController;
    }

    /**
     * Refills the list only when a new result is waiting. For example, after a run that produced 3
     * pages the first call copies those 3 pages and clears mReturnArray. Later calls return the
     * same 3 pages until another run finishes. Before any result the list is empty.
     */
    public ArrayList<JSONObject> getFMSData() {
        if (mFMSData == null) {
            mFMSData = new ArrayList<JSONObject>();
        }
        if (mReturnArray != null) {
            mFMSData.clear();
            Collections.addAll(mFMSData, mReturnArray);
            mReturnArray = null;
        }
        return mFMSData;
    }

    /**
     * Direct construction yields an instance separate from the shared one, with its own observers
     * and no client or context until they are set.
     */
    public FMSController() {

    }

    // the device/object for which the FMS info is to be retrieved from the server
    public JSONObject fmsData;
    /**
     * Device id sent with every layout and data request; setDeviceid treats 0 as "no device".
     */
    private int mDeviceid = 700464;

    /**
     * Passing the current id returns immediately with no reset. A new id drops the cached data,
     * the layout and the timestamp, so the next start refetches the layout before any data.
     * mFmsUIStrings is kept because its request does not depend on the device.
     */
    public void setDeviceid(int deviceid)
    {
        if (deviceid == mDeviceid) { return; }

        mDeviceid = deviceid;

        fmsData = null;
        fmsFields = null;
        mLastFMSTimestamp = null;

        // stop AND re-start timed updates
        stopUpdatingFMS();
        // Updates restart only for a non-zero id while someone is observing; with id 0 or no
        // observers, polling stays stopped until the next registerFMSObserver call that brings the
        // count to 1.
        if (mDeviceid != 0 && countObservers()>0) {
            startUpdatingFMS();
        }
    }

    /**
     * Layout array from the "getfields" request: pages holding "blocks", each holding "fields";
     * null means it has to be fetched again before data can be processed.
     */
    private JSONArray fmsFields;

    private float mUpdateInterval = kUpdateFMSInterval;

    /**
     * Handle of the pending data request; a non-null value tells startUpdatingFMS that a request
     * is already under way, so none is duplicated.
     */
    private RequestHandle fmsDataTask;

    /**
     * Handle of the pending layout request, cleared in each of its response callbacks and by
     * stopUpdatingFMS.
     */
    private RequestHandle fmsFieldsTask;

    /**
     * Polling starts only on the change from zero to one observer. Observable.addObserver ignores
     * an observer that is already registered, so registering it again leaves the count unchanged
     * and does not restart anything.
     */
    public void registerFMSObserver(Observer observer) {
        if (observer != null) {
            this.addObserver(observer);

            if (this.countObservers() == 1) {
                startUpdatingFMS();
            }
        }
    }

    /**
     * Updates stop only when the last observer leaves; removing an observer that was never added
     * changes nothing.
     */
    public void unregisterFMSObserver(Observer observer) {
        if (observer != null) {
            this.deleteObserver(observer);

            if (this.countObservers() == 0) {
                stopUpdatingFMS();
            }
        }
    }

    /**
     * Nulling each handle after cancelling lets the next startUpdatingFMS issue fresh requests
     * instead of treating the cancelled ones as pending.
     */
    void stopUpdatingFMS() {
        if (fmsDataTask != null) {fmsDataTask.cancel(true); fmsDataTask = null;}
        if (fmsFieldsTask != null) {fmsFieldsTask.cancel(true); fmsFieldsTask = null;}
        if (mFmsUIStringsTask != null) {mFmsUIStringsTask.cancel(true); mFmsUIStringsTask = null;}
        // Cancelling the task makes AsyncTask call onCancelled instead of onPostExecute, which is
        // what keeps a running task from scheduling another refetch.
        if (mBKTask != null) {mBKTask.cancel(true);}
        // Removes an already scheduled refetch; without this line polling would resume up to 14
        // seconds after stopping.
        mRefetchHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The UI-string request runs alongside the rest. The data request waits for the layout: when
     * the layout is missing it is fetched and its success handler calls fmsGetData. When it is
     * cached, data is fetched directly unless a layout or data request is still pending.
     */
    void startUpdatingFMS() {
        GPSAccount gpsAccount = GPSAPIClient.getAccount();
        mTheAcc = String.valueOf(gpsAccount.user);
        mThePwd = gpsAccount.md5Password();

        // Skipped when the strings are cached or already being fetched, so repeated starts do not
        // send duplicate resource requests.
        if (mFmsUIStrings == null && mFmsUIStringsTask == null) {
            fmsGetUIStrings();
        }

        if (fmsFields == null && fmsFieldsTask == null) {
            utilityGetFields();
        }
        else if (fmsFieldsTask == null && fmsDataTask == null) {
            fmsGetData();
        }
    }

    /**
     * Caches are dropped only when nobody observes, so no observer loses data it is showing.
     * mReturnArray and mFMSData are left as they are. The null fields make the next
     * startUpdatingFMS fetch UI strings and layout again.
     */
    void receivedMemoryWarning(Object notification) {
        if (this.countObservers() == 0) {
            // all observers are fine with having their data dropped from memory

            fmsData = null;
            fmsFields = null;

            mFmsUIStrings = null;
        }
    }

    void failWithReason(String reason) {
    }

    void failWithError(Error error) {
    }

    /**
     * Observable.notifyObservers only calls observers after setChanged, and clears the flag again.
     * The caller is BackgroundTask.doInBackground, so observers run on the worker thread and must
     * post any UI work themselves.
     */
    private void succeedWithData(JSONObject[] data) {
        this.setChanged();
        this.notifyObservers(data);
    }

    private JSONObject lastRawFMSData() {
        return fmsData;
    }

    /**
     * Reads "ts" as a UTC time in the form year-month-day hour:minute:second. A null fmsData, a
     * missing key or a parse error all land in the catch block, and the current time is returned
     * instead. The formatter is local to the call, so the worker thread shares no SimpleDateFormat
     * instance.
     */
    private Date fmsDate() {
        try {
            String timestamp = fmsData.getString("ts");

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            return dateFormat.parse(timestamp);
        }
        catch (Exception e) {
        }

        return new Date();
    }

    // call only when fmsData, fmsFields are present!
    JSONObject[] processFMS() {
        // Sort keys are compared as strings, so "10" sorts before "9"; an element without
        // "sortkey" compares equal to everything, and its place then depends on the stable sort
        // order.
        Comparator<JSONObject> jobjSortcomparator = new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject jobj1, JSONObject jobj2) {
                try {
                    String sk1 = jobj1.getString("sortkey");
                    String sk2 = jobj2.getString("sortkey");
                    return sk1.compareTo(sk2);
                }
                catch (JSONException e) {
                    return 0;
                }
            }
        };

        // One output entry per layout page, in layout order; only blocks and fields are sorted,
        // the pages themselves are not.
        JSONObject[] processedFMS = new JSONObject[fmsFields.length()];

        try {
            // Walks three levels, page to block to field, and builds a new object at each level,
            // so the cached layout itself is never changed.
            for (int pixq=0, ptotcount=fmsFields.length(); pixq<ptotcount; ++pixq) {
                JSONObject pobj = fmsFields.getJSONObject(pixq);
                JSONArray blocksarray = pobj.getJSONArray("blocks");

                JSONObject[] processedBlocks = new JSONObject[blocksarray.length()];

                for (int bixq=0, btotcount=blocksarray.length(); bixq<btotcount; ++bixq) {
                    JSONObject bobj = blocksarray.getJSONObject(bixq);
                    JSONArray fieldsarray = bobj.getJSONArray("fields");

                    JSONObject[] processedFields = new JSONObject[fieldsarray.length()];

                    for (int fixq=0, ftotcount=fieldsarray.length(); fixq<ftotcount; ++fixq) {
                        JSONObject fobj = fieldsarray.getJSONObject(fixq);

                        // Labels arrive Base64 encoded and are decoded with the platform default
                        // charset; a field without "flabel", "flabelinfo1" or "flabelinfo2" throws
                        // JSONException and ends the whole run.
                        String flabel    = new String(Base64.decode(fobj.getString("flabel")    ,Base64.DEFAULT));
                        String flabel1   = new String(Base64.decode(fobj.getString("flabelinfo1"),Base64.DEFAULT));
                        String flabel2   = new String(Base64.decode(fobj.getString("flabelinfo2"),Base64.DEFAULT));

                        Object fvalue;
                        String fname = fobj.getString("fname");

                        // The live value is looked up in the device data under the field's
                        // "fname"; a missing value becomes "" so the field is still listed with an
                        // empty value.
                        try {
                            fvalue = ((fname != null)
                                    ? fmsData.get(fname)
                                    : "");
                        }
                        catch (JSONException e) {
                            fvalue = "";
                        }

                        JSONObject newobj = new JSONObject();
                        newobj.put("fname", fname);
                        newobj.put("flabel", flabel);
                        newobj.put("finfo1", flabel1);
                        newobj.put("finfo2", flabel2);

                        // fvalue keeps its JSON type from the data, such as a number or string;
                        // formattedDetailStringForField later reads it back as a string.
                        newobj.put("fvalue", fvalue);
                        newobj.put("fui",    fobj.getString("fui"));

                        // Records the Java type name of the raw "fui" value, e.g. "Integer" or
                        // "String", while "fui" itself is stored as a string one line above.
                        String fuiclass = fobj.get("fui").getClass().getSimpleName();
                        newobj.put("fuiclass",fuiclass);
                        // "fresinfo1" becomes the display unit and "fsort" the key the comparator
                        // sorts by.
                        newobj.put("unit", fobj.getString("fresinfo1"));
                        newobj.put("sortkey", fobj.getString("fsort"));

                        processedFields[fixq] = newobj;
                    }

                    // Fields are sorted inside each block before the block object is built, so the
                    // stored array is already in display order.
                    Arrays.sort(processedFields, jobjSortcomparator);
                    String blabel    = new String(Base64.decode(bobj.getString("blabel")    ,Base64.DEFAULT));
                    String blabelinfo= new String(Base64.decode(bobj.getString("blabelinfo"),Base64.DEFAULT));

                    JSONObject newobj = new JSONObject();
                    newobj.put("bname",   bobj.getString("bname"));
                    newobj.put("sortkey", bobj.getString("bsort"));
                    newobj.put("blabel",  blabel);
                    newobj.put("binfo",   blabelinfo);
                    newobj.put("fields",  processedFields);

                    processedBlocks[bixq] = newobj;
                }

                // Blocks are sorted within their page the same way, by their "bsort" value.
                Arrays.sort(processedBlocks, jobjSortcomparator);
                String plabel    = new String(Base64.decode(pobj.getString("plabel")    ,Base64.DEFAULT));
                String plabelinfo= new String(Base64.decode(pobj.getString("plabelinfo"),Base64.DEFAULT));

                JSONObject newobj = new JSONObject();
                newobj.put("pname",   pobj.getString("pname"));
                newobj.put("sortkey", pobj.getString("psort"));
                newobj.put("plabel",  plabel);
                newobj.put("pinfo",   plabelinfo);
                newobj.put("blocks",  processedBlocks);

                processedFMS[pixq] = newobj;
            }
        }
        catch (JSONException e) {
            return null;
        }

        // The timestamp is updated only after a complete, successful run.
        mLastFMSTimestamp = fmsDate();
        return processedFMS;
    }

    /**
     * Asks the utility module for the nested FMS field layout of the current device. Only a JSON
     * array response is accepted as the layout; it is stored and immediately chained into
     * fmsGetData. An object response or a failure only clears the handle. fmsFields then stays
     * null, no data request follows, and the layout is fetched again on the next startUpdatingFMS.
     */
    void utilityGetFields() {

        RequestParams reqparams = new RequestParams();
        reqparams.put("module","utility");
        reqparams.put("action","getfields");
        reqparams.put("user",mTheAcc);
        reqparams.put("pwd",mThePwd);
        reqparams.put("format","json");
        reqparams.put("nozlib","1");
        reqparams.put("nested","true");
        reqparams.put("mod","fms");
        reqparams.put("language","de_de");
        reqparams.put("deviceid", String.valueOf(mDeviceid));

        fmsFieldsTask = mHttpClient.apiCallWithParameters(reqparams,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jobj) {
                        fmsFieldsTask = null;
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray jarr) {
                        fmsFieldsTask = null;
                        fmsFields = jarr;
                        fmsGetData();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        fmsFieldsTask = null;
                        // A failure that comes with a response string shows an alert through the
                        // stored context; the JSON-error variant below stays silent.
                        GPSApiUtils.alertView(mContext, throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        fmsFieldsTask = null;
                    }
                });
    }

    /**
     * Requests the current readings of mDeviceid and turns the progress bar on when a context is
     * set. A successful object response is stored and processed by a new BackgroundTask, which
     * turns the bar off and schedules the next call. On either failure the bar is turned off and
     * nothing is scheduled, so polling halts until startUpdatingFMS runs again.
     */
    void fmsGetData() {
        notifyObservers();
        RequestParams reqparams = new RequestParams();
        reqparams.put("module","fms");
        reqparams.put("action","get");
        reqparams.put("deviceid", String.valueOf(mDeviceid));

        if (mContext != null) {
            ((BaseActionActivity)mContext).showProgressOnBar(true);
        }
        fmsDataTask = mHttpClient.apiCallWithParameters(reqparams, new GPSHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, GPSBaseObj baseObj) {
                // The response object is kept as the raw data that processFMS reads field values
                // from and fmsDate reads "ts" from.
                fmsData = baseObj;
                fmsDataTask = null;

                // A fresh task per response, because an AsyncTask instance can be executed only
                // once; processing runs off the main thread.
                mBKTask = new BackgroundTask();
                mBKTask.execute("");
            }

            // An array response does not fit the expected single object, so it only clears
            // handles; no processing or refetch follows.
            @Override
            public void onSuccess(int statusCode, Header[] headers, GPSBaseObjArray baseObjArray) {
                fmsDataTask = null;
                mFmsUIStringsTask = null;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, GPSBaseObj baseObj) {
                if (mContext != null) {
                    ((BaseActionActivity)mContext).showProgressOnBar(false);
                }
                fmsDataTask = null;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (mContext != null) {
                    ((BaseActionActivity)mContext).showProgressOnBar(false);
                }
                fmsDataTask = null;
            }
        });
    }

    /**
     * Handle of the pending resource request; startUpdatingFMS checks it together with
     * mFmsUIStrings to avoid a second request.
     */
    private RequestHandle mFmsUIStringsTask;
    /**
     * The language-specific string table used by uiStringForKey; null until loaded or after a
     * memory warning.
     */
    private JSONObject mFmsUIStrings;

    /**
     * Loads the translated UI strings for mLang. A success picks the object "uifactory", then its
     * mLang entry. If either is missing the strings stay null and uiStringForKey keeps returning
     * the bare keys. Only the string-style failure alerts the user.
     */
    public void fmsGetUIStrings() {
        RequestParams params = new RequestParams();
        params.put("module","utility");
        params.put("action","getresources");
        params.put("user",mTheAcc);
        params.put("pwd",mThePwd);
        params.put("format","json");
        params.put("nozlib","1");
        params.put("mod","uifactory");
        params.put("language",mLang);

        mFmsUIStringsTask = mHttpClient.apiCallWithParameters(params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jobj) {
                mFmsUIStringsTask = null;

                try {
                    mFmsUIStrings = jobj.getJSONObject("uifactory").getJSONObject(mLang);
                }
                catch (JSONException e) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jarr) {
                mFmsUIStringsTask = null;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mFmsUIStringsTask = null;
                GPSApiUtils.alertView(mContext, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                mFmsUIStringsTask = null;
            }
        });

    }

    /**
     * Falls back to the key itself whenever no translation is available, e.g. uiStringForKey("ja")
     * returns "ja" before the strings arrive or when the table has no such entry.
     */
    public String uiStringForKey(String key) {
        String val;

        try {
            val = (mFmsUIStrings != null) ? mFmsUIStrings.getString(key) : null;
        }
        catch (JSONException ex) {
                val = null;
        }

        if (val == null) { val = key; }

        return val;
    }

    // -----------------------------------------------------------------------------------
    // FMSFormatter protocol support

    @Override
    public String formattedDetailStringForField(JSONObject field) {
        try {
            String fieldvalue = field.getString("fvalue");
            if ((fieldvalue != null) && (!fieldvalue.isEmpty())) {
                int uiType = Integer.valueOf(field.getString("fui")).intValue();
                return formattedDetailStringForUIType(uiType, fieldvalue);
            }
        }
        catch (JSONException ex) {}

        return null;
    }

    // handle UITypes with formatting; uiType is the numeric "fui" code of the field
    @Override
    public String formattedDetailStringForUIType(int uiType, String theValue) {
        // Stays "" for unknown codes and for values that fail to parse, because the catch block
        // leaves it untouched.
        String result = "";

        try {
            switch (uiType) {
                case 1: {
                    result = theValue;
                }
                break;

                case 2: {
                    // Codes 2, 3, 4 and 31 round to 0, 1, 2 and 4 decimals, e.g. "7.6" with code 2
                    // gives "8". String.format uses the default locale, so a German locale shows
                    // "12,3" for "12.345" with code 3.
                    result = String.format("%.0f", Float.valueOf(theValue).floatValue()) ;
                }
                break;

                case 3: {
                    result = String.format("%.1f", Float.valueOf(theValue).floatValue()) ;
                }
                break;

                case 4: {
                    result = String.format("%.2f", Float.valueOf(theValue).floatValue()) ;
                }
                break;

                case 5: {
                    // The enumerated codes map an integer state to a resource key through
                    // uiStringForKey; a value such as "1.0" is not a base-10 integer, so parseInt
                    // throws and the result is "".
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("aus"); break;
                        case 1: result = uiStringForKey("an");      break;
                        case 2: result = uiStringForKey("fehler");  break;
                        default: result = uiStringForKey("undefined"); break;
                    }
                }
                break;

                case 6: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("nein");  break;
                        case 1: result = uiStringForKey("ja");    break;
                        case 2: result = uiStringForKey("fehler"); break;
                        default: result = uiStringForKey("undefined"); break;
                    }
                }
                break;

                case 7: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("nicht_eingesteckt"); break;
                        case 1: result = uiStringForKey("eingesteckt");       break;
                        case 2: result = uiStringForKey("fehler");            break;
                        default: result = uiStringForKey("undefined");         break;
                    }
                }
                break;

                case 8: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("pause");      break;
                        case 1: result = uiStringForKey("fahrer_frei"); break;
                        case 2: result = uiStringForKey("arbeit");     break;
                        case 3: result = uiStringForKey("fahrt");      break;
                        // States 4 and 5 have no entry here and fall through to the "undefined"
                        // key, as does every unlisted number in these inner switches.
                        case 6: result = uiStringForKey("fehler");     break;
                        default: result = uiStringForKey("undefined"); break;
                    }
                }
                break;

                case 9: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("normal");          break;
                        case 1: result = uiStringForKey("15min_vor_4");  break;
                        case 2: result = uiStringForKey("4_erreicht");     break;
                        case 3: result = uiStringForKey("15min_vor_9");  break;
                        case 4: result = uiStringForKey("9_erreicht");     break;
                        case 5: result = uiStringForKey("15min_vor_16"); break;
                        case 6: result = uiStringForKey("16_erreicht");    break;
                        // For this code the error state is 14 rather than 2, unlike most of the
                        // two- and three-state codes above.
                        case 14:result = uiStringForKey("fehler");          break;
                        default:result = uiStringForKey("undefined");        break;
                    }
                }
                break;

                case 10: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("vorwaerts");  break;
                        case 1: result = uiStringForKey("rueckwaerts"); break;
                        default: result = uiStringForKey("undefined"); break;
                    }
                }
                break;

                case 11: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("nicht_betaetigt"); break;
                        case 1: result = uiStringForKey("betaetigt");       break;
                        default: result = uiStringForKey("undefined");     break;
                    }
                }
                break;

                case 13: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("pause");             break;
                        case 1: result = uiStringForKey("fahrer_verfuegbar"); break;
                        case 2: result = uiStringForKey("arbeitszeit");       break;
                        case 3: result = uiStringForKey("fahrzeit");          break;
                        case 6: result = uiStringForKey("fehler");            break;
                        default: result = uiStringForKey("undefined");        break;
                    }
                }
                break;

                case 14: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("geschlossen"); break;
                        case 1: result = uiStringForKey("offen");          break;
                        case 2: result = uiStringForKey("fehler");        break;
                        default: result = uiStringForKey("undefined");     break;
                    }
                }
                break;

                case 15: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("deaktiviert");     break;
                        case 1: result = uiStringForKey("aktiviert");       break;
                        case 2: result = uiStringForKey("fehler");          break;
                        default: result = uiStringForKey("undefined");       break;
                    }
                }
                break;

                case 16: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("tueren_deaktiviert");        break;
                        case 1: result = uiStringForKey("mind_tuer_aktiviert");           break;
                        case 2: result = uiStringForKey("fehler");             break;
                        default:result = uiStringForKey("undefined");           break;
                    }
                }
                break;

                case 17: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("unverschlossen"); break;
                        case 1: result = uiStringForKey("verschlossen");      break;
                        case 2: result = uiStringForKey("fehler");           break;
                        default: result = uiStringForKey("undefined");        break;
                    }
                }
                break;

                case 18: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("unterstuetzt");          break;
                        case 1: result = uiStringForKey("nicht_unterstuetzt");    break;
                        default: result = uiStringForKey("undefined");    break;
                    }
                }
                break;

                case 19: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("aus");           break;
                        case 1: result = uiStringForKey("parkl_an");     break;
                        case 2: result = uiStringForKey("frontsch_an");  break;
                        case 3: result = uiStringForKey("frontsch_parkl_an"); break;
                        case 8: result = uiStringForKey("follow_me_aktiv"); break;
                        case 14:result = uiStringForKey("fehler");      break;
                        default:result = uiStringForKey("undefined");     break;
                    }
                }
                break;

                case 20: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("aus");                  break;
                        case 1: result = uiStringForKey("linker_blinker");        break;
                        case 2: result = uiStringForKey("rechter_blinker");          break;
                        case 14:result = uiStringForKey("fehler");              break;
                        default:result = uiStringForKey("undefined");       break;
                    }
                }
                break;

                case 21: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("aus");       break;
                        case 1: result = uiStringForKey("halten");    break;
                        case 2: result = uiStringForKey("fernbedienung_halten");      break;
                        case 3: result = uiStringForKey("standby");   break;
                        case 4: result = uiStringForKey("fernbedienung_standby");     break;
                        case 5: result = uiStringForKey("gesetzt"); break;
                        case 6: result = uiStringForKey("verlangsamen");     break;
                        case 7: result = uiStringForKey("fortsetzen");break;
                        case 8: result = uiStringForKey("beschleunigen");    break;
                        case 9: result = uiStringForKey("beschleunigung_ueberschreiben");   break;
                        case 10: result = uiStringForKey("vorprogrammierte_geschwindigkeit_1"); break;
                        case 11: result = uiStringForKey("vorprogrammierte_geschwindigkeit_2"); break;
                        case 12: result = uiStringForKey("vorprogrammierte_geschwindigkeit_3"); break;
                        case 13: result = uiStringForKey("vorprogrammierte_geschwindigkeit_4"); break;
                        case 14: result = uiStringForKey("vorprogrammierte_geschwindigkeit_5"); break;
                        case 15: result = uiStringForKey("vorprogrammierte_geschwindigkeit_6"); break;
                        case 16: result = uiStringForKey("vorprogrammierte_geschwindigkeit_7"); break;
                        case 17: result = uiStringForKey("vorprogrammierte_geschwindigkeit_8"); break;
                        default: result = uiStringForKey("undefined");     break;
                    }
                }
                break;

                case 22: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("nicht_eingelegt"); break;
                        case 1: result = uiStringForKey("eingelegt");       break;
                        case 2: result = uiStringForKey("fehler");          break;
                        default:result = uiStringForKey("undefined");        break;
                    }
                }
                break;

                case 23: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("inside_bus");           break;
                        case 1: result = uiStringForKey("outside_bus");        break;
                        case 2: result = uiStringForKey("fehler");          break;
                        default:result = uiStringForKey("undefined");        break;
                    }
                }
                break;

                case 24: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("aus");                  break;
                        case 1: result = uiStringForKey("starter_aktiv_kein_gang"); break;
                        case 2: result = uiStringForKey("starter_aktiv_gang");          break;
                        case 3: result = uiStringForKey("start_erfolgt");    break;
                        case 4: result = uiStringForKey("start_motor");      break;
                        case 5: result = uiStringForKey("start_glueh");      break;
                        case 6: result = uiStringForKey("start_gang");   break;
                        case 7: result = uiStringForKey("start_wegfahr"); break;
                        case 8: result = uiStringForKey("start_uebertemp");     break;
                        case 12:result = uiStringForKey("start_fehlgeschlagen"); break;
                        // States 13 and 14 both map to the same "fehler" key.
                        case 13:result = uiStringForKey("fehler");       break;
                        case 14:result = uiStringForKey("fehler");       break;
                        default:result = uiStringForKey("undefined");        break;
                    }
                }
                break;

                case 25: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("aus");            break;
                        case 1: result = uiStringForKey("rot");            break;
                        case 2: result = uiStringForKey("gelb");           break;
                        case 3: result = uiStringForKey("info");            break;
                        default:result = uiStringForKey("undefined");        break;
                    }
                }
                break;

                case 26: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("aus");          break;
                        case 1: result = uiStringForKey("langsam");      break;
                        case 2: result = uiStringForKey("medium");       break;
                        case 3: result = uiStringForKey("schnell");      break;
                        case 4: result = uiStringForKey("intervall_1");  break;
                        case 5: result = uiStringForKey("intervall_2");  break;
                        // The key contains a "ü" written as a Unicode escape, so the resource
                        // table must use that exact character for the lookup to succeed.
                        case 6: result = uiStringForKey("spr\u00fchen"); break;
                        default:result = uiStringForKey("undefined");    break;
                    }
                }
                break;

                case 27: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("min_1_tuer_geoeffnet");        break;
                        case 1: result = uiStringForKey("letzte_tuer_geschlossen");           break;
                        case 2: result = uiStringForKey("alle_tueren_geschlossen");             break;
                        case 14: result = uiStringForKey("fehler");             break;
                        default:result = uiStringForKey("undefined");           break;
                    }
                }
                break;

                case 28: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("abblendlicht");        break;
                        case 1: result = uiStringForKey("fernlicht");           break;
                        case 2: result = uiStringForKey("fehler");             break;
                        default:result = uiStringForKey("undefined");           break;
                    }
                }
                break;

                case 30: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("standard");        break;
                        case 1: result = uiStringForKey("anz_bitdaten");    break;
                        case 2: result = uiStringForKey("bordspannung");    break;
                        case 3: result = uiStringForKey("temperatur");      break;
                        case 4: result = uiStringForKey("druck_in_bar");    break;
                        // Unlisted values of this code fall back to the key "keine" instead of
                        // "undefined".
                        default:result = uiStringForKey("keine");        break;
                    }
                }
                break;

                case 31: {
                    result = String.format("%.4f", Float.valueOf(theValue).floatValue()) ;
                }
                break;

                case 32: {
                    int i = Integer.parseInt(theValue,  10);
                    switch (i) {
                        case 0: result = uiStringForKey("drehzahlregler_niedrigster_leerlauf");     break;
                        case 1: result = uiStringForKey("gaspedal");       break;
                        case 2: result = uiStringForKey("tempomat");    break;
                        case 3: result = uiStringForKey("pto_drehzahlregler");       break;
                        case 4: result = uiStringForKey("fahrgeschwindigkeitssteuerung");      break;
                        case 5: result = uiStringForKey("asr_kontrolle");  break;
                        case 6: result = uiStringForKey("getriebekontrolle");    break;
                        case 8: result = uiStringForKey("drehmoment_limit");   break;
                        case 9: result = uiStringForKey("drehzahlregler_maximum");     break;
                        case 14:result = uiStringForKey("andere");    break;
                        default:result = uiStringForKey("undefined");     break;
                    }
                }
                break;

                case 33: {
                    // A four-character positive integer is split digit by digit, e.g. "1234"
                    // becomes "1.2/3.4". "0000" or "-123" fail the test and are returned
                    // unchanged. "12345" is returned unchanged without being parsed because of the
                    // length check. "12a4" throws NumberFormatException and gives "".
                    if (theValue.length() == 4 && Integer.valueOf(theValue).intValue() > 0) {
                        char c1 = theValue.charAt(0);
                        char c2 = theValue.charAt(1);
                        char c3 = theValue.charAt(2);
                        char c4 = theValue.charAt(3);

                        result = String.format("%c.%c/%c.%c", c1,c2,c3,c4);
                    }
                    else {
                        result = theValue;
                    }
                }
                break;

                default:
                    // Unlisted codes, such as 12 or 29, produce an empty string rather than the
                    // raw value.
                    result = "";
                break;
            }
        }
        catch (NumberFormatException e) {
            //no further processing is possible
        }
        return result;
    }

    /**
     * Runs processFMS on an AsyncTask worker thread and, back on the main thread, ends the
     * progress display and schedules the next poll.
     */
    private class BackgroundTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The field is overwritten even with null; getFMSData only refills its list for a
            // non-null result, so a failed run leaves the previous list in place.
            mReturnArray = processFMS();
            if (mReturnArray != null) {
                // Observers get the same array that getFMSData will later copy, and they get it on
                // this worker thread.
                succeedWithData(mReturnArray);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mContext != null) {
                ((BaseActionActivity)mContext).showProgressOnBar(false);
            }
            // The next poll comes 2000*7 = 14000 ms later, whether or not processing succeeded.
            // Because the handler uses the main looper, fmsGetData then runs on the UI thread;
            // stopUpdatingFMS removes this callback.
            mRefetchHandler.postDelayed(new Runnable() {
                public void run() {
                    fmsGetData();
                }
            }, 2000*7);
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancellation, so a cancelled task never
            // schedules another poll; the reference is dropped here rather than in
            // stopUpdatingFMS.
            mBKTask = null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }
}
