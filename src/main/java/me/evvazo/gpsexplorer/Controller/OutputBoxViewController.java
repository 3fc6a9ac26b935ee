package me.evvazo.gpsexplorer.Controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import me.evvazo.gpsexplorer.Model.GPSApiUtils;
import me.evvazo.gpsexplorer.Model.GPSBaseObj;
import me.evvazo.gpsexplorer.Model.GPSDevice;
import me.evvazo.gpsexplorer.Model.GPSHttpResponseHandler;
import me.evvazo.gpsexplorer.R;

// the selected vehicle's digital outputs (GPSDevice.digi: the one output on, 1-4, 0 none):
// step 0 switch them, step 1 the summary, step 2 "Senden"
public class OutputBoxViewController extends BaseActionController {
    private static final int[] SWITCH_IDS = {R.id.output_1, R.id.output_2, R.id.output_3, R.id.output_4};
    private static final int[] OUTPUT_NAMES = {R.string.output_1, R.string.output_2, R.string.output_3, R.string.output_4};

    private GPSDevice mDevice;
    private int mDigi;
    private CompoundButton[] mSwitches = new CompoundButton[4];

    public OutputBoxViewController(Context context) {
        mContext = context;
        mDevice = getDeviceManager().selectedDevice();
        mDigi = mDevice != null ? mDevice.digi : 0;
        for (int i = 0; i < 4; i++) {
            mSwitches[i] = (CompoundButton) ((AppCompatActivity) mContext).findViewById(SWITCH_IDS[i]);
            mSwitches[i].setChecked(mDigi == i + 1);
        }
        // one output at a time: switching one on switches the others off
        for (CompoundButton s : mSwitches) {
            s.setOnCheckedChangeListener((button, checked) -> {
                if (checked) {
                    for (CompoundButton other : mSwitches) {
                        if (other != button) {
                            other.setChecked(false);
                        }
                    }
                }
            });
        }
    }

    private int selectedDigi() {
        for (int i = 0; i < 4; i++) {
            if (mSwitches[i].isChecked()) {
                return i + 1;
            }
        }
        return 0;
    }

    private String outputName(int digi) {
        return mContext.getString(digi == 0 ? R.string.outbox_none : OUTPUT_NAMES[digi - 1]);
    }

    private void showPage(boolean summary) {
        AppCompatActivity activity = (AppCompatActivity) mContext;
        activity.findViewById(R.id.outbox_page_outputs).setVisibility(summary ? View.GONE : View.VISIBLE);
        activity.findViewById(R.id.outbox_page_summary).setVisibility(summary ? View.VISIBLE : View.GONE);
    }

    void sendDigi(final int digi) {
        RequestParams params = new RequestParams();
        params.put("module", "devices");
        params.put("action", "setdigi");
        if (mDevice != null) {
            params.put("deviceid", mDevice.getIdNum());
        }
        params.put("digi", digi);
        ProgressDialog pd = GPSApiUtils.progressDlg(mContext, 0, R.string.Senden);

        getHttpClient().apiCallWithParameters(params, new GPSHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, GPSBaseObj obj) {
                pd.dismiss();
                mDevice.digi = (short) digi;
                GPSApiUtils.alertView(mContext, R.string.outbox_sent);
                ((AppCompatActivity) mContext).finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                pd.dismiss();
                GPSApiUtils.alertView(mContext, error);
                ((AppCompatActivity) mContext).finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, GPSBaseObj obj) {
                pd.dismiss();
                GPSApiUtils.alertView(mContext, error);
                ((AppCompatActivity) mContext).finish();
            }
        });
    }

    @Override
    public void OnNext(int step) {
        if (step == 1) {
            String name = mDevice != null ? mDevice.name : "";
            ((TextView) ((AppCompatActivity) mContext).findViewById(R.id.outbox_summary_text)).setText(
                    mContext.getString(R.string.outbox_change, name, outputName(mDigi), outputName(selectedDigi())));
            showPage(true);
        } else if (step == 2) {
            sendDigi(selectedDigi());
        }
    }

    @Override
    public void OnPrev(int step) {
        showPage(false);
    }
}
