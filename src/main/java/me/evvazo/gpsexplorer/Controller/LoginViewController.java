/*
 * Restores saved credentials from the private "account" preferences into a GPSAccount, then sends
 * a checkauth request through the shared HTTP client when startLogin is called. On success,
 * loginCompleted saves the credentials back and registers the account with GPSAPIClient. It then
 * starts the device, update, contact and FMS loaders, opens MainActivity and finishes the current
 * activity. On failure it picks an alert from the error message, and a "not activated" reply
 * offers a button that repeats the request with resendemail set. startLogin reads user, password
 * and email from mAccount, so the account must be loaded or set first.
 */
package me.evvazo.gpsexplorer.Controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import me.evvazo.gpsexplorer.FMS.FMSController;
import me.evvazo.gpsexplorer.MainActivity;
import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSAPIClient;
import me.evvazo.gpsexplorer.Model.GPSAccount;
import me.evvazo.gpsexplorer.Model.GPSApiUtils;
import me.evvazo.gpsexplorer.Model.GPSAppSettings;
import me.evvazo.gpsexplorer.Model.GPSBaseObj;
import me.evvazo.gpsexplorer.Model.GPSHttpResponseHandler;
import me.evvazo.gpsexplorer.R;
import me.evvazo.gpsexplorer.update.Repository;
import me.evvazo.gpsexplorer.update.utils.debug.Logger;

public class LoginViewController extends BaseActionController {
    /**
     * Set to true in startLogin and cleared in each response callback before loginCompleted runs,
     * so isPerformingLogin reports whether a request is outstanding.
     */
    private boolean performingLogin;

    public boolean isPerformingLogin() {
        return performingLogin;
    };

    private GPSAppSettings mSettings;

    public boolean canLoginAutomatically;

    private SharedPreferences preferences;
    private SharedPreferences.Editor mEditor;
    public GPSAccount mAccount;
    private ProgressDialog mPD;

    /**
     * Each stored value is copied into the new account only when it is non-empty, so an empty
     * string leaves the GPSAccount default in place; manLogin true also writes auto_login false to
     * the preferences.
     */
    public LoginViewController(Context context,boolean manLogin) {
        mContext = context;

        preferences = mContext.getSharedPreferences("account", Context.MODE_PRIVATE);
        mEditor = preferences.edit();
        mSettings = GPSAppSettings.newInstance(mContext);
        String devaccount = preferences.getString("name_preference","");
        String email = preferences.getString("stored_email","");
        String passwd = preferences.getString("passwd","");
        mAccount = new GPSAccount();
        if (!devaccount.isEmpty())
             mAccount.user = devaccount;
        if(!passwd.isEmpty())
             mAccount.password = passwd;
        if(!email.isEmpty())
            mAccount.email = email;
        // autoLogin is turned off when no password was loaded and the account still has a null
        // password.
        if (mAccount.password == null)
            mAccount.autoLogin = false;
        if (manLogin)
        {
            canLoginAutomatically = false;
            mEditor.putBoolean("auto_login", false);
            mEditor.apply();
        } else canLoginAutomatically = false;

    }

    public void setAccount(GPSAccount account)
    {
        mAccount = account;
    }

    /**
     * Receives either a response or an error from every callback of startLogin and returns true
     * only on success. When notify is false, alerts are suppressed except for an "email sent"
     * message, which is still shown.
     */
    private boolean loginCompleted(GPSBaseObj obj, Throwable err, boolean notify) {
        // Dismisses the progress dialog created in startLogin before either branch runs.
        if (mPD != null)
            mPD.dismiss();
        mPD = null;
        if (err == null) {
            // Each feature flag is true only when its field equals exactly 1; for example,
            // dataoverip 0 or 2 gives false.
            mAccount.mCanUseDataOverIP = GPSApiUtils.getInt(obj, "dataoverip") == 1;
            mAccount.mCanUseGeofencing = GPSApiUtils.getInt(obj, "geofencing") == 1;
            mAccount.mCanUseManPos = GPSApiUtils.getInt(obj, "manpos") == 1;
            mAccount.mCanShare = GPSApiUtils.getInt(obj, "webaccess") == 1;
            mAccount.shareKey = GPSApiUtils.getString(obj, "sharekey");
            mAccount.setStorePath("/data/data/" + mContext.getApplicationInfo().packageName);

            // These keys are the ones the constructor reads, so the next controller pre-fills the
            // account with these values.
            mEditor.putString("name_preference", mAccount.user);

            mEditor.putString("stored_email", mAccount.email);

            mEditor.putString("passwd", mAccount.password);
            mEditor.apply();

            Logger.d("Saved data");
            getHttpClient();
            // The account is registered with GPSAPIClient before the device, update, contacts and
            // FMS loaders are started.
            GPSAPIClient.setAccount(mAccount);

            Intent i = new Intent(mContext, MainActivity.class);
            i.putExtra("bottombar", true);
            i.putExtra("contentid", R.layout.fragment_vehicles);
            // If MainActivity is already in the task, the activities above it are removed instead
            // of a new copy being stacked on top.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            DeviceManager.getDeviceManager().startUpdatingDevices();
            Repository.UPDATE_MANAGER.startUpdating();
            Repository.CONTACTS_MANAGER.cacheContacts();
            Repository.FMS_CACHE_MANAGER.loadFmsFields();
            Repository.FMS_CACHE_MANAGER.loadFmsFavorites();
            FMSController.getFMSController(mContext).setHttpClient(getHttpClient());
            FMSController.getFMSController(mContext).fmsGetUIStrings();
            ((Activity)mContext).startActivity(i);
            ((Activity)mContext).finish();
            // The pending registration keys are removed from the default preferences only after a
            // successful login.
            PreferenceManager.getDefaultSharedPreferences(mContext)
                    .edit()
                    .remove("register_account_date")
                    .remove("register_account_id")
                    .apply();
            return true;
        }
        // Example: a resend request (notify false) answered with "not activated" returns false
        // with no alert.
        if (!notify && !"email sent".equalsIgnoreCase(err.getMessage()))
            return false;
        // An error without a message falls back to the generic incorrect account or password
        // alert.
        if (err.getMessage() == null) {
            GPSApiUtils.alertView(
                    mContext,
                    R.string.Incorrect_GPS_Account_or_password
            );
            return false;
        }
        if (err.getMessage().equalsIgnoreCase("email sent"))
        {
            GPSApiUtils.alertView(
                    mContext,
                    R.string.email_sent_title,
                    R.string.email_sent_description
            );
            return false;
        }
        if (err.getMessage().equalsIgnoreCase("not activated"))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.email_not_activated_title)
                    .setMessage(R.string.email_not_activated_description)
                    .setPositiveButton("Ok", null)
                    .setNegativeButton(R.string.resend_email, (dialog, which) -> {
                    // Resend reruns startLogin with resendEmail true, which sends resendemail=1
                    // and passes notify false.
                    startLogin(true, null);
                    });
            // Any exception from show is ignored, and the method still returns false.
            try {
                builder.show();
            } catch (Exception e) {
            }
        }
        else
            GPSApiUtils.alertView(
                    mContext,
                    R.string.Incorrect_GPS_Account_or_password
            );
        return false;
    };

    /**
     * Sends the password twice, as its MD5 form in pwd and as given in loginpwd. Every callback
     * clears performingLogin, calls loginCompleted with notify equal to !resendEmail, and then
     * runs completion if one is given.
     */
    public void startLogin(boolean resendEmail, Runnable completion) {
        mPD = GPSApiUtils.progressDlg(mContext, 0, R.string.Loginning);
        performingLogin = true;
        RequestParams params = new RequestParams();
        params.put("module", "gpsaccounts");
        params.put("action", "checkauth");
        params.put("user",mAccount.user);
        params.put("pwd", mAccount.md5Password() );
        params.put("loginuser", mAccount.user);
        params.put("loginpwd", mAccount.password );
        params.put("loginemail", mAccount.email);
        params.put("platform", "android");
        params.put("resendemail", resendEmail? 1:0);
        getHttpClient().apiCallWithParameters(params, new GPSHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, GPSBaseObj response) {
                performingLogin = false;
                loginCompleted( response, null, !resendEmail );
                if (completion != null)
                    completion.run();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, GPSBaseObj errorResponse) {
                performingLogin = false;
                loginCompleted(null, throwable, !resendEmail);
                if (completion != null)
                    completion.run();
            }

            // This overload receives the body as a string and is handled the same way as the
            // object overload above.
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                performingLogin = false;
                loginCompleted(null, throwable, !resendEmail);
                if (completion != null)
                    completion.run();
            }
        });
    }
}
