/*
 * Form controller that grants access to the selected device for an e-mail address, for a chosen
 * time and client. The e-mail comes from the base class's validated field, the duration from day
 * and hour pickers set up when section 1 shows, and the client from a picker set up on section 2.
 * sendRequest, reached from the last page, combines these into one API call and closes the
 * activity whether the call succeeds or fails.
 */
package me.evvazo.gpsexplorer.GoeFence;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import me.evvazo.gpsexplorer.Controller.BaseActionActivity;
import me.evvazo.gpsexplorer.Model.GPSAPIClient;
import me.evvazo.gpsexplorer.Model.GPSApiUtils;
import me.evvazo.gpsexplorer.Model.GPSDevice;
import me.evvazo.gpsexplorer.R;

public class FreigabeViewController extends BaseAlertViewController {
    /**
     * Found when their pages appear; sendRequest assumes all three have been set.
     */
    NumberPicker pickDay,pickHour,pickClient;
    /**
     * Picker index equals the count shown, since both arrays start at zero.
     */
    String [] dayArray = {"0 days","1 days","2 days","3 days","4 days","5 days","6 days","7 days","8 days","9 days","10 days","11 days","12 days","13 days","14 days"};
    String [] hourArray = {"0 hours","1 hours","2 hours","3 hours","4 hours","5 hours","6 hours","7 hours","8 hours","9 hours","10 hours","11 hours","12 hours","13 hours","14 hours","15 hours","16 hours","17 hours","18 hours","19 hours","20 hours","21 hours","22 hours","23 hours"};
    /**
     * The picker index is sent as the client parameter: 0 for WebAccess, 1 for Waterjet-App.
     */
    String [] clientArray = {"WebAccess","Waterjet-App"};
    FreigabeViewController(Context ctx)
    {
        super(ctx);
    }
    @Override
    public void sendRequest() {
        // Example: 2 days and 5 hours gives valid = 2*24+5 = 53 hours; the default of 1 day and 0
        // hours gives 24.
        int days = pickDay.getValue();
        int hours = pickHour.getValue();
        int valid = days*24+hours;
        GPSDevice device = getDeviceManager().selectedDevice();
        // Returns without any request or dialog when no device is selected.
        if(device==null) return;
        final ProgressDialog pd = ProgressDialog.show(mContext, "", "Senden...", true, true);
        String shareKey = GPSAPIClient.getAccount().shareKey;
        // A missing share key is sent as an empty licence.
        if(shareKey==null) shareKey = "";
        String l =shareKey;
        int client = pickClient.getValue();

        RequestParams params = new RequestParams();
        params.put("module","devices");
        params.put("action","allowwebaccess");
        params.put("deviceid", device.getIdNum());
        params.put("email",mail); // the email the access is granted to
        params.put("valid",valid); // validity in hours
        params.put("licence",l);
        params.put("client",client);
        // Both outcomes dismiss the dialog, show a message and finish the hosting activity, so
        // mContext must be a BaseActionActivity.
        getHttpClient().apiCallWithParameters(params, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                pd.dismiss();
                GPSApiUtils.alertView(mContext,R.string.Ihre_Freigabe_wurde_erteilt);
                ((BaseActionActivity)mContext).finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                // called when the request fails
                pd.dismiss();
                GPSApiUtils.alertView(mContext,e);
                ((BaseActionActivity)mContext).finish();
            }
        });
    }

    /**
     * Hides the soft keyboard from whichever view has focus; requires mContext to be a
     * BaseAlertActivity.
     */
    private void hideKeypad()
    {
        View view = ((BaseAlertActivity)mContext).getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    @Override
    public void onSpecialPageOn(int section) {

        // Runs each time the page is reloaded, so earlier picker choices are reset: day to 1, hour
        // to 0 and client to WebAccess, all without wrap-around.
        if(section==1)
        {
            pickDay = (NumberPicker)((AppCompatActivity)mContext).findViewById(R.id.dayPicker);

            pickHour = (NumberPicker)((AppCompatActivity)mContext).findViewById(R.id.hourPicker);
            if(pickDay!=null)
            {
                pickDay.setMinValue(0);
                pickDay.setMaxValue(dayArray.length-1);
                pickDay.setDisplayedValues(dayArray);
                pickDay.setWrapSelectorWheel(false);
                pickDay.setValue(1);
                pickDay.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    }
                });
            }
            if(pickHour!=null)
            {
                pickHour.setMinValue(0);
                pickHour.setMaxValue(hourArray.length-1);
                pickHour.setDisplayedValues(hourArray);
                pickHour.setWrapSelectorWheel(false);
                pickHour.setValue(0);
                pickHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                    }
                });
            }

            hideKeypad();
        }
        else if(section==2)
        {
            pickClient = (NumberPicker)((AppCompatActivity)mContext).findViewById(R.id.accPicker);
            if(pickClient!=null)
            {
                pickClient.setMinValue(0);
                pickClient.setMaxValue(clientArray.length-1);
                pickClient.setDisplayedValues(clientArray);
                pickClient.setWrapSelectorWheel(false);
                pickClient.setValue(0);
                pickDay.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    }
                });
            }
            hideKeypad();
        }
    }


    String titleForRow(int nRow,int nSection)
    {
        // Always the same label, whatever row or section is asked for.
        return "Waterjet-App";
    }
    void didSelectRow(int row,int section)
    {

    }
    void gotoClient()
    {

    }
}
