/*
 * Runs one shared 10-second timer that asks each registered component whether its own interval has
 * passed and, if so, calls updateNow on it. Components are registered in the constructor with an
 * interval in seconds and a flag for updating on the first tick. startUpdating resets every
 * listener's clock before scheduling the timer, and stopUpdating cancels the timer. Ticks do
 * nothing while the app is not in the foreground.
 */
package me.evvazo.gpsexplorer.update.manager;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.evvazo.gpsexplorer.GpsExplorer;
import me.evvazo.gpsexplorer.update.Repository;
import me.evvazo.gpsexplorer.update.utils.Updateable;
import me.evvazo.gpsexplorer.update.utils.debug.Logger;

public class UpdateManager implements IUpdateManager {
    private final List<UpdateListener> updateListeners = new ArrayList<>();
    private Timer timer;

    public UpdateManager() {
        // Jobs every 120 s, the FMS cache every 60 s, Bluetooth every 180 s and also on the first
        // tick; the lambdas read the Repository field each time an update runs.
        registerUpdateable(false, 120, () -> Repository.JOB_MANAGER);
        registerUpdateable(false, 60, () -> Repository.FMS_CACHE_MANAGER);
        registerUpdateable(true, 180, () -> Repository.BLUETOOTH_MANAGER);
    }

    @Override
    public void startUpdating() {
        // Cancelling the previous timer keeps a repeated start from leaving two timers ticking.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();

        // Clocks are reset before scheduling, so the first tick already sees the fresh start
        // times.
        for (UpdateListener updateListener : updateListeners) {
            updateListener.startUpdating();
        }

        // The first tick comes 10 s after start and then every 10 s on the Timer's own thread, so
        // an update runs at the first tick after its interval has passed.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkUpdates();
            }
        }, 10 * 1000, 10 * 1000);
    }

    @Override
    public void stopUpdating() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void checkUpdates() {
        // Skipped ticks leave lastUpdate untouched, so an overdue component updates on the first
        // tick back in the foreground.
        if (GpsExplorer.getInstance() == null || !GpsExplorer.getInstance().isAppInForeground()) {
            Logger.d("Didn't update because App is in background");
            return;
        }

        for (UpdateListener updateListener : updateListeners) {
            updateListener.checkUpdate();
        }
    }

    private void registerUpdateable(boolean updateOnStart, int updateIntervalSeconds, UpdateGetter updateGetter) {
        updateListeners.add(new UpdateListener(updateOnStart, updateIntervalSeconds, updateGetter));
    }

    private interface UpdateGetter {
        Updateable getUpdateable();
    }

    private static class UpdateListener {
        private final boolean updateOnStartUpdating;
        private final int interval;
        private final UpdateGetter updateGetter;
        private long lastUpdate;

        public UpdateListener(boolean updateOnStart, int updateIntervalSeconds, UpdateGetter updateGetter) {
            this.updateOnStartUpdating = updateOnStart;
            this.interval = updateIntervalSeconds;
            this.updateGetter = updateGetter;
        }

        private void checkUpdate() {
            long timePassed = SystemClock.elapsedRealtime() - lastUpdate;
            // A negative value only resets the stamp; this call still does not update, since
            // timePassed stays negative, and the next tick will.
            if (timePassed < 0) {
                lastUpdate = 0L;
            }
            // With lastUpdate 0, timePassed equals the time since boot, so it fires at once;
            // otherwise 180 needs 180000 ms.
            if (timePassed >= interval * 1000) {
                // The stamp is taken before updateNow, so the interval counts from the start of an
                // update.
                lastUpdate = SystemClock.elapsedRealtime();
                updateGetter.getUpdateable().updateNow();
            }
        }

        private void startUpdating() {
            // True makes the first tick update; false waits a full interval from the start.
            if (updateOnStartUpdating) {
                lastUpdate = 0;
            } else {
                lastUpdate = SystemClock.elapsedRealtime();
            }
        }
    }
}
