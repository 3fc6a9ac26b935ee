/*
 * Form controller that creates an out-of-area alert around the selected device's current position.
 * The base class supplies the validated phone number and e-mail, and the range picker is set up
 * when section 2 shows. sendRequest turns these into one rule-setting API call carrying the
 * radius, converted coordinates and alert targets, then finishes the activity either way.
 */
package me.evvazo.gpsexplorer.GoeFence;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.widget.NumberPicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import me.evvazo.gpsexplorer.Controller.BaseActionActivity;
import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSApiUtils;
import me.evvazo.gpsexplorer.Model.GPSDevice;
import me.evvazo.gpsexplorer.R;

public class GeoFencingViewController extends BaseAlertViewController {
    private static final String LOG_TAG = "GeoFencingViewController";

    /**
     * Radii in metres; the picker index selects an entry, which is parsed into the number sent.
     */
    String [] rangeArray = {"50","100", "250", "500","1000","5000","10000"};
    NumberPicker pickRange;
    GeoFencingViewController(Context ctx)
    {
        super(ctx);
    }
    @Override
    public void onSpecialPageOn(int section) {

        // Only section 2 sets up the range picker, without wrap-around, over the seven radii.
        if(section==2)
        {
            pickRange = (NumberPicker)((AppCompatActivity)mContext).findViewById(R.id.numberPicker);
            if(pickRange!=null)
            {
                pickRange.setMinValue(0);
                pickRange.setMaxValue(rangeArray.length-1);
                pickRange.setDisplayedValues(rangeArray);
                pickRange.setWrapSelectorWheel(false);
                pickRange.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    }
                });
            }
        }
    }
    String titleForRow(int nRow,int nSection)
    {
        // Example: row 2 gives "250 m".
        return String.format("%s m",rangeArray[nRow]);
    }

    @Override
    public void sendRequest() {
        // Each plus sign becomes 00, e.g. "+49151" gives "0049151"; sms must already have been set
        // by validateValue.
        String num = sms.replace("+","00");
        String mail = this.mail;
        // Example: picker index 3 selects "500", sent as radius 500.
        int radius = Integer.valueOf( rangeArray[pickRange.getValue()]);// the selected radius in metres
        if(num==null) num = "";
        if(mail==null) mail = "";
        GPSDevice device = DeviceManager.getDeviceManager().selectedDevice();
        String lat = GPSApiUtils.gmaps2nmea(device.coordinates.latitude); // converted from Google Maps coordinates to NMEA
        String lon = GPSApiUtils.gmaps2nmea(device.coordinates.longitude); // converted from Google Maps coordinates to NMEA

        // Targets are joined with a comma, giving "email|MAIL,sms|NUM" when both are set; an empty
        // mail or number is left out.
        String onevent = "";
        if(mail.length()>0)
            onevent = "email|" + mail;
        if(num.length()>0)
            onevent += (onevent.length()>0 ? "," : "") + "sms|" + num;
        RequestParams params = new RequestParams();
        params.put("module", "rule");
        params.put("action", "set");
        params.put("deviceid", device.getIdNum());
        params.put("type", "protection");
        params.put("mode", "out"); // "in" or "out", in - Geo-In, out - Geo-out
        params.put("value", radius);
        params.put("lat", lat);
        params.put("lon", lon);
        params.put("onevent", onevent); // targets of the alert, 'email|' for e-mail, 'sms|' for a telephone number, may be a mix of both


        // Dismissed in both callbacks below.
        final ProgressDialog pd = ProgressDialog.show(mContext, "", "Senden");
        getHttpClient().apiCallWithParameters(params, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                pd.dismiss();
                GPSApiUtils.alertView(mContext,R.string.Geo_Fence_wurde_erstellt);
                ((BaseActionActivity)mContext).finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                // called when the request fails
                pd.dismiss();
                // Shows the server's response body as text when one came back, otherwise the
                // exception; either way the activity finishes.
                if(response!=null)
                    GPSApiUtils.alertView(mContext,new String(response));
                else
                    GPSApiUtils.alertView(mContext,e);
                ((BaseActionActivity)mContext).finish();
            }
        });
    }
}
