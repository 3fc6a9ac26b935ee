package me.evvazo.gpsexplorer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import me.evvazo.gpsexplorer.Model.GPSAppSettings;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

// the Application: knows whether one of its activities is in the foreground
public class GpsExplorer extends Application implements Application.ActivityLifecycleCallbacks {
    private static GpsExplorer mInstance;
    private int mStartedActivities;

    public static GpsExplorer getInstance() {
        return mInstance;
    }

    public boolean isAppInForeground() {
        return mStartedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // pref_lock_screen: while it is on, the app's screens keep the screen on
        activity.getWindow().setFlags(GPSAppSettings.getSettings(activity).screenLockEnabled ? FLAG_KEEP_SCREEN_ON : 0, FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
