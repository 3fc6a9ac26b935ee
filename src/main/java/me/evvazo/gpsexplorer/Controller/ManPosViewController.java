/*
 * Sends a manpos get request for the device that was selected when the controller was built. A
 * progress dialog is shown while the call runs. On either success or failure, it shows an alert
 * and finishes the hosting activity. OnNext is the entry point that triggers the send. The context
 * must be an AppCompatActivity, because both callbacks cast it to one.
 */
package me.evvazo.gpsexplorer.Controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import me.evvazo.gpsexplorer.Model.GPSApiUtils;
import me.evvazo.gpsexplorer.Model.GPSDevice;
import me.evvazo.gpsexplorer.R;

public class ManPosViewController extends BaseActionController {
    // 選択デバイス
    int _devID;

    public ManPosViewController(Context context) {
        mContext = context;
        // 選択デバイスからIDを取得
        GPSDevice device = getDeviceManager().selectedDevice();
        if (device != null) {
            _devID = device.getIdNum();
        } else {
            _devID = 0;
        }
    }

    // manposを送信する
    void sendManPos() {

        // Setup parameters
        RequestParams params = new RequestParams();
        params.put("module", "manpos");
        params.put("action", "get");
        // Example: with device 42 selected, the request carries deviceid=42, and with none
        // selected the parameter is left out.
        if(_devID!=0) {
            params.put("deviceid", _devID);
        }
        // The callbacks capture this dialog and dismiss it before the alert.
        ProgressDialog pd = GPSApiUtils.progressDlg(mContext, 0, R.string.Senden);

        getHttpClient().apiCallWithParameters(
                params,
                new AsyncHttpResponseHandler() {
                    // 送信が成功した場合は
                    // AlertViewで確認を表示し、メインリストを表示する
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        pd.dismiss();
                        GPSApiUtils.alertView(mContext, R.string.ManPosSuccess);
                        ((AppCompatActivity) mContext).finish();
                    }
                    // 送信が失敗した場合も
                    // AlertViewで確認を表示し、メインリストを表示する
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        pd.dismiss();
                        GPSApiUtils.alertView(mContext, error);
                        ((AppCompatActivity) mContext).finish();
                    }
                }
        );

    }

    // 右上のボタンが押されたの場合、
    // sendManPos()を呼び出す
    @Override
    public void OnNext(int step) {
        sendManPos();
    };
}
